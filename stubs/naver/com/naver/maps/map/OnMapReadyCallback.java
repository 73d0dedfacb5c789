// Stand-in for the Naver map SDK interface com.naver.maps.map.OnMapReadyCallback.
package com.naver.maps.map;

public interface OnMapReadyCallback {
    void onMapReady(NaverMap naverMap);
}
