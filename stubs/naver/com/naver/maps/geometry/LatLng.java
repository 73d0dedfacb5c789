// Stand-in for the Naver map SDK class com.naver.maps.geometry.LatLng: a WGS84 coordinate, latitude
// first.
package com.naver.maps.geometry;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
