// Stand-in for the Naver map SDK class com.naver.maps.map.CameraUpdate: a camera change that
// NaverMap.moveCamera applies to the current camera position.
package com.naver.maps.map;

import com.naver.maps.geometry.LatLng;

public class CameraUpdate {
    private final LatLng target;
    private final double zoom;
    private final double zoomBy;
    private final CameraPosition position;
    CameraAnimation animation;
    long duration;

    private CameraUpdate(LatLng target, double zoom, double zoomBy, CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
        this.position = position;
    }

    public static CameraUpdate zoomTo(double zoom) {
        return new CameraUpdate(null, zoom, 0, null);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, Double.NaN, 1, null);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, Double.NaN, -1, null);
    }

    public static CameraUpdate scrollTo(LatLng target) {
        return new CameraUpdate(target, Double.NaN, 0, null);
    }

    public static CameraUpdate toCameraPosition(CameraPosition position) {
        return new CameraUpdate(null, Double.NaN, 0, position);
    }

    public CameraUpdate animate(CameraAnimation animation) {
        return animate(animation, 0);
    }

    /**
     * Duration is stored here but is read nowhere in this stub, where moveCamera jumps to the new
     * position at once; the SDK animates the camera over that many milliseconds.
     */
    public CameraUpdate animate(CameraAnimation animation, long duration) {
        this.animation = animation;
        this.duration = duration;
        return this;
    }

    /** The camera position that this update gives when applied to current. */
    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        LatLng newTarget = target != null ? target : current.target;
        double newZoom = !Double.isNaN(zoom) ? zoom : current.zoom + zoomBy;
        return new CameraPosition(newTarget, newZoom, current.tilt, current.bearing);
    }
}
