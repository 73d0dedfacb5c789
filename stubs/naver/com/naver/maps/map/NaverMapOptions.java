// Stand-in for the Naver map SDK class com.naver.maps.map.NaverMapOptions: the initial options that
// MapFragment.newInstance hands to the map it creates.
package com.naver.maps.map;

public final class NaverMapOptions {
    CameraPosition camera;
    boolean useTextureView;

    public NaverMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    /** Draws the map on a TextureView instead of a SurfaceView (the stand-in draws plain views). */
    public NaverMapOptions useTextureView(boolean useTextureView) {
        this.useTextureView = useTextureView;
        return this;
    }
}
