// Stand-in plumbing for the Naver map SDK, with no SDK class of its own: the part of an overlay that
// NaverMap (this package) uses to draw it on the map's view and to pass its taps on to the map.
// com.naver.maps.map.overlay.Overlay extends it; the real SDK draws overlays in its native engine.
package com.naver.maps.map;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import com.naver.maps.geometry.LatLng;

public abstract class OverlayBase {
    NaverMap map;
    View view;

    protected OverlayBase() {
    }

    /** Puts the overlay on newMap, or takes it off its map when newMap is null. */
    protected final void attach(NaverMap newMap) {
        if (map == newMap) {
            return;
        }
        if (map != null) {
            map.overlays.remove(this);
            map.requestRender();
        }
        map = newMap;
        if (newMap != null) {
            newMap.overlays.add(this);
            newMap.requestRender();
        }
    }

    protected final NaverMap attachedMap() {
        return map;
    }

    protected final void requestRender() {
        if (map != null) {
            map.requestRender();
        }
    }

    protected final PointF toScreen(LatLng coord) {
        return map.toScreen(coord);
    }

    /** The line through the coordinates, in screen pixels. */
    protected final Path toScreenPath(java.util.List<LatLng> coords) {
        Path path = new Path();
        for (int i = 0; i < coords.size(); i++) {
            PointF point = toScreen(coords.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        return path;
    }

    protected final float metersToPixels(double meters, double latitude) {
        return map.metersToPixels(meters, latitude);
    }

    /** A tap that the overlay's own listener did not consume goes to the map's click listener. */
    protected final void passClick(LatLng coord) {
        if (map != null && coord != null) {
            map.click(map.toScreen(coord), coord);
        }
    }

    /** Drawing order between overlay kinds (the SDK's global z-index). */
    protected abstract int globalZIndex();

    /** Drawing order within a kind (the overlay's z-index). */
    protected abstract int localZIndex();

    protected abstract View createView(Context context);

    /** Brings the view up to date with the overlay and the camera; the map calls it on each redraw. */
    protected abstract void updateView(View view);
}
