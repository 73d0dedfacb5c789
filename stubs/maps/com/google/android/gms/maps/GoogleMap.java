// Stand-in for the Google Maps SDK's com.google.android.gms.maps.GoogleMap: holds the camera, map
// type and overlays that the app sets, draws them on a plain view (no map tiles), shows the open
// info window as a text bubble, and calls the app's listeners: camera move on every camera change,
// marker click on a tap on a marker (or performMarkerClick), info-window click on a tap on the
// bubble (or performInfoWindowClick).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.OverlayLayer;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final MapLayout view;
    private final TextView infoWindow;
    private final OverlayLayer layer;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private OnMarkerClickListener markerClickListener = null;
    private OnInfoWindowClickListener infoWindowClickListener = null;
    private OnCameraMoveListener cameraMoveListener = null;

    GoogleMap(Context context) {
        view = new MapLayout(context);
        infoWindow = new TextView(context);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(Color.WHITE);
        bubble.setStroke(1, Color.GRAY);
        infoWindow.setBackground(bubble);
        infoWindow.setTextColor(Color.BLACK);
        infoWindow.setGravity(Gravity.CENTER);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        infoWindow.setPadding(pad, pad, pad, pad);
        infoWindow.setVisibility(View.GONE);
        infoWindow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performInfoWindowClick(layer.getInfoWindowMarker());
            }
        });
        view.addView(infoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        layer = new OverlayLayer(new Runnable() {
            public void run() {
                refresh();
            }
        });
        setMapType(MAP_TYPE_NORMAL);
    }

    /** The view that shows this map (the fragment's view). */
    View getView() {
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        return layer.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return layer.addPolyline(options);
    }

    public Circle addCircle(CircleOptions options) {
        return layer.addCircle(options);
    }

    public void clear() {
        layer.clear();
    }

    public void setMapType(int type) {
        // A value other than the three constants, such as the SDK's MAP_TYPE_TERRAIN (3), is kept
        // as it is and shown with the normal ground colour.
        mapType = type;
        // No tiles: the ground colour tells the map types apart.
        view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? Color.rgb(52, 64, 44) : type == MAP_TYPE_HYBRID ? Color.rgb(70, 84, 60) : Color.rgb(236, 232, 222));
    }

    public int getMapType() {
        return mapType;
    }

    public CameraPosition getCameraPosition() {
        // Tilt and bearing are always 0 here, since this camera neither tilts nor rotates, unlike
        // the SDK's camera.
        return new CameraPosition(target, zoom, 0f, 0f);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            target = update.target;
        if (!Float.isNaN(update.zoom))
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        refresh();
        // The listener runs once per update, at once and on the caller's thread, whereas the SDK
        // expects map calls on the main thread and reports a move repeatedly while the camera
        // travels.
        if (cameraMoveListener != null)
            cameraMoveListener.onCameraMove();
    }

    /** The stand-in does not animate: the camera arrives at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /**
     * A click on a marker. The listener comes first; when it returns false (or there is none) the
     * map does what the SDK does by default: opens the marker's info window and centres on it.
     */
    public boolean performMarkerClick(Marker marker) {
        // The SDK's GoogleMap has no public performMarkerClick; there only a tap on the map
        // reaches this click path.
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
            return true;
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return true;
    }

    /** A click on a marker's open info window. */
    public void performInfoWindowClick(Marker marker) {
        if (marker != null && marker.isInfoWindowShown() && infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** Updates the info window bubble and redraws; runs on the main thread. */
    private void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            view.post(new Runnable() {
                public void run() {
                    refresh();
                }
            });
            return;
        }
        Marker marker = layer.getInfoWindowMarker();
        if (marker == null) {
            infoWindow.setVisibility(View.GONE);
        } else {
            String text = marker.getTitle() + (marker.getSnippet() != null ? "\n" + marker.getSnippet() : "");
            if (!text.equals(infoWindow.getText().toString()))
                infoWindow.setText(text);
            infoWindow.setVisibility(View.VISIBLE);
        }
        placeInfoWindow();
        view.invalidate();
    }

    /** Puts the bubble above its marker (again after each layout, when its size is known). */
    private void placeInfoWindow() {
        Marker marker = layer.getInfoWindowMarker();
        if (marker == null)
            return;
        float density = view.getResources().getDisplayMetrics().density;
        float x = OverlayLayer.screenX(marker.getPosition(), target, zoom, density, view.getWidth());
        float y = OverlayLayer.screenY(marker.getPosition(), target, zoom, density, view.getHeight());
        infoWindow.setTranslationX(x - infoWindow.getWidth() / 2f);
        infoWindow.setTranslationY(y - infoWindow.getHeight() - 40 * density);
    }

    /** The map's view: draws the overlays, pans on a drag and clicks the marker under a tap. */
    private class MapLayout extends FrameLayout {
        private float downX, downY, lastX, lastY;
        private boolean dragging = false;

        MapLayout(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            layer.draw(canvas, getResources(), target, zoom, getWidth(), getHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            placeInfoWindow();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float density = getResources().getDisplayMetrics().density;
            // Only a one-finger drag and a tap are handled; the SDK's pinch, double-tap and rotate
            // gestures do nothing here.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                        dragging = true;
                    if (dragging) {
                        // The centre moves against the drag: world point under the centre, shifted.
                        double scale = 256.0 * density * Math.pow(2, zoom);
                        double wx = OverlayLayer.worldX(target.longitude, zoom, density) - (event.getX() - lastX);
                        double wy = OverlayLayer.worldY(target.latitude, zoom, density) - (event.getY() - lastY);
                        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / scale))));
                        moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, wx / scale * 360.0 - 180.0)));
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        Marker marker = layer.markerAt(event.getX(), event.getY(), target, zoom, density, getWidth(), getHeight());
                        if (marker != null)
                            performMarkerClick(marker);
                        else
                            layer.hideInfoWindow();
                    }
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
