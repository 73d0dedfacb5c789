// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Circle: a circle of a radius
// in metres around a point.
package com.google.android.gms.maps.model;

public final class Circle {
    final LatLng center;
    final double radius;
    final int strokeColor, fillColor;
    final float strokeWidth;

    Circle(CircleOptions options) {
        this.center = options.center != null ? options.center : new LatLng(0, 0);
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.strokeWidth = options.strokeWidth;
    }
}
