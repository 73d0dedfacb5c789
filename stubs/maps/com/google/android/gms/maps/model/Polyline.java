// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Polyline: a line through points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final OverlayLayer layer;
    List<LatLng> points;
    float width;
    int color;

    Polyline(OverlayLayer layer, PolylineOptions options) {
        this.layer = layer;
        this.points = new ArrayList<LatLng>(options.points);
        this.width = options.width;
        this.color = options.color;
    }

    /** Copies the points, as the SDK does, so later changes to the caller's list need another call. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
        layer.changed();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setWidth(float width) {
        this.width = width;
        layer.changed();
    }

    public void setColor(int color) {
        this.color = color;
        layer.changed();
    }

    public void remove() {
        layer.remove(this);
    }
}
