// Stand-in for the Naver map SDK enum com.naver.maps.map.CameraAnimation: how a camera move is
// animated. The stand-in moves at once and reports the move as animated.
package com.naver.maps.map;

public enum CameraAnimation {
    Linear,
    Easing
}
