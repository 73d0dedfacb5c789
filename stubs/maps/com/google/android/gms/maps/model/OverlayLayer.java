// Part of the stand-in for the Google Maps SDK, with no public counterpart in the SDK: the SDK's
// renderer keeps and draws a map's markers, lines and circles. GoogleMap owns one OverlayLayer
// and its view calls draw(); Marker and Polyline report their changes here, and the layer passes
// each change on to the map.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class OverlayLayer {
    private final Runnable onChange;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private Marker infoWindowMarker = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** onChange runs after every change, so the map can redraw. */
    public OverlayLayer(Runnable onChange) {
        this.onChange = onChange;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        changed();
        return circle;
    }

    /** Removes every marker, line and circle. */
    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        infoWindowMarker = null;
        changed();
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public void hideInfoWindow() {
        infoWindowMarker = null;
        changed();
    }

    void showInfoWindow(Marker marker) {
        if (!markers.contains(marker) || marker.title == null)
            return;
        infoWindowMarker = marker;
        changed();
    }

    void remove(Object overlay) {
        markers.remove(overlay);
        polylines.remove(overlay);
        if (overlay == infoWindowMarker)
            infoWindowMarker = null;
        changed();
    }

    void changed() {
        onChange.run();
    }

    /** World pixel x of a longitude at a zoom (256 dp tiles, Web Mercator). */
    public static double worldX(double lng, float zoom, float density) {
        return (lng + 180.0) / 360.0 * 256.0 * density * Math.pow(2, zoom);
    }

    /** World pixel y of a latitude at a zoom (256 dp tiles, Web Mercator). */
    public static double worldY(double lat, float zoom, float density) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        double y = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        return y * 256.0 * density * Math.pow(2, zoom);
    }

    /** The topmost marker drawn within 24 dp of screen point (x, y), or null. */
    public Marker markerAt(float x, float y, LatLng target, float zoom, float density, int width, int height) {
        Marker found = null;
        double best = 24 * density;
        // Distance is measured to the marker's point, not to its drawn image as the SDK does. The
        // <= test lets a later marker in z order win a tie.
        for (Marker m : sortedMarkers()) {
            double mx = screenX(m.position, target, zoom, density, width);
            double my = screenY(m.position, target, zoom, density, height);
            double d = Math.hypot(mx - x, my - y);
            if (d <= best) {
                best = d;
                found = m;
            }
        }
        return found;
    }

    /** Screen x of a point on a view of the given width whose centre shows target. */
    public static float screenX(LatLng p, LatLng target, float zoom, float density, int width) {
        return (float) (worldX(p.longitude, zoom, density) - worldX(target.longitude, zoom, density) + width / 2.0);
    }

    /** Screen y of a point on a view of the given height whose centre shows target. */
    public static float screenY(LatLng p, LatLng target, float zoom, float density, int height) {
        return (float) (worldY(p.latitude, zoom, density) - worldY(target.latitude, zoom, density) + height / 2.0);
    }

    private List<Marker> sortedMarkers() {
        List<Marker> sorted = new ArrayList<Marker>(markers);
        Collections.sort(sorted, new Comparator<Marker>() {
            public int compare(Marker a, Marker b) {
                return Float.compare(a.zIndex, b.zIndex);
            }
        });
        return sorted;
    }

    /** Draws circles, then lines, then markers by z-index, for a camera at target and zoom. */
    public void draw(Canvas canvas, Resources res, LatLng target, float zoom, int width, int height) {
        float density = res.getDisplayMetrics().density;
        // Circles always sit under lines and lines under markers, whatever their z-index. The SDK
        // stacks circles and lines by z-index.
        for (Circle c : circles) {
            float cx = screenX(c.center, target, zoom, density, width), cy = screenY(c.center, target, zoom, density, height);
            double metresPerPx = 156543.03392 * Math.cos(Math.toRadians(c.center.latitude)) / Math.pow(2, zoom) / density;
            float r = (float) (c.radius / metresPerPx);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.fillColor);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.strokeWidth);
            paint.setColor(c.strokeColor);
            canvas.drawCircle(cx, cy, r, paint);
        }
        for (Polyline l : polylines) {
            if (l.points.size() < 2)
                continue;
            Path path = new Path();
            for (int i = 0; i < l.points.size(); i++) {
                float x = screenX(l.points.get(i), target, zoom, density, width), y = screenY(l.points.get(i), target, zoom, density, height);
                if (i == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(l.width);
            paint.setColor(l.color);
            canvas.drawPath(path, paint);
        }
        // The open info window is tracked by infoWindowMarker but never drawn, unlike the SDK,
        // which shows the title and snippet above the marker.
        for (Marker m : sortedMarkers()) {
            float x = screenX(m.position, target, zoom, density, width), y = screenY(m.position, target, zoom, density, height);
            Bitmap bitmap = m.icon != null ? m.icon.getBitmap(res) : null;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x - m.anchorU * bitmap.getWidth(), y - m.anchorV * bitmap.getHeight(), null);
            } else {
                // The SDK's default pin, in its hue (red when none is given).
                float hue = m.icon != null && m.icon.getHue() >= 0 ? m.icon.getHue() : BitmapDescriptorFactory.HUE_RED;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
                // A plain dot 12 dp above the point, not the SDK's pin shape, and the marker's
                // anchor is ignored.
                canvas.drawCircle(x, y - 12 * density, 8 * density, paint);
            }
        }
    }
}
