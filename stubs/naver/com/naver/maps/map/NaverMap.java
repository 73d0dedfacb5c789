// Stand-in for the Naver map SDK class com.naver.maps.map.NaverMap: holds the camera, the overlays put
// on it, layer groups, map type and UI settings, draws the overlays as plain views on the map's view
// (Web Mercator around the camera target; tilt and bearing are held but not drawn), and calls the
// camera-change and map-click listeners.
package com.naver.maps.map;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.naver.maps.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NaverMap {
    public enum MapType {
        Basic,
        Satellite,
        Hybrid
    }

    public interface OnMapClickListener {
        void onMapClick(PointF point, LatLng coord);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(int reason, boolean animated);
    }

    /** CameraUpdate.REASON_DEVELOPER: the camera moved by a moveCamera call. */
    private static final int REASON_DEVELOPER = 0;
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;
    static final CameraPosition DEFAULT_CAMERA = new CameraPosition(new LatLng(37.5666102, 126.9783881), 14);

    final List<OverlayBase> overlays = new ArrayList<>();
    private final List<OnCameraChangeListener> cameraChangeListeners = new ArrayList<>();
    private final Set<String> layerGroups = new HashSet<>(Collections.singleton("building"));
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnMapClickListener mapClickListener;
    private CameraPosition camera;
    private double minZoom = 0;
    private double maxZoom = 21;
    private MapType mapType = MapType.Basic;
    private FrameLayout surface;
    private boolean renderPending;
    private float touchX = -1, touchY = -1;

    NaverMap(CameraPosition camera) {
        this.camera = camera;
    }

    /** Shows the map on surface (the map fragment's view), or on nothing when surface is null. */
    void bind(FrameLayout surface) {
        this.surface = surface;
        if (surface == null) {
            return;
        }
        showMapType();
        surface.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_UP) {
                touchX = event.getX();
                touchY = event.getY();
            }
            return false;
        });
        surface.setOnClickListener(v -> {
            PointF point = touchX >= 0 ? new PointF(touchX, touchY) : new PointF(v.getWidth() / 2f, v.getHeight() / 2f);
            touchX = touchY = -1;
            click(point, fromScreen(point));
        });
        surface.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                requestRender();
            }
        });
        requestRender();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoom(double minZoom) {
        this.minZoom = minZoom;
        moveCamera(CameraUpdate.zoomTo(camera.zoom));
    }

    public void setMaxZoom(double maxZoom) {
        this.maxZoom = maxZoom;
        moveCamera(CameraUpdate.zoomTo(camera.zoom));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera);
        double zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        if (next.target.latitude == camera.target.latitude && next.target.longitude == camera.target.longitude
                && zoom == camera.zoom && next.tilt == camera.tilt && next.bearing == camera.bearing) {
            return;
        }
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        requestRender();
        for (OnCameraChangeListener listener : new ArrayList<>(cameraChangeListeners)) {
            // The reason here is always REASON_DEVELOPER, and each listener is called once per
            // move, because this stub has no pan or zoom gestures and does not animate; the SDK
            // also reports gesture and control moves and calls listeners repeatedly while the
            // camera moves.
            listener.onCameraChange(REASON_DEVELOPER, update.animation != null);
        }
    }

    public void addOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListeners.add(listener);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setMapType(MapType mapType) {
        this.mapType = mapType;
        showMapType();
    }

    public boolean isLayerGroupEnabled(String group) {
        return layerGroups.contains(group);
    }

    /**
     * The set is only held and nothing is drawn for it, unlike the SDK, which shows or hides that
     * group's features on the map.
     */
    public void setLayerGroupEnabled(String group, boolean enabled) {
        if (enabled) {
            layerGroups.add(group);
        } else {
            layerGroups.remove(group);
        }
    }

    /**
     * The map type only picks a flat background colour in this stub; the SDK draws map tiles of
     * that type.
     */
    private void showMapType() {
        if (surface != null) {
            surface.setBackgroundColor(mapType == MapType.Basic ? Color.rgb(242, 239, 233)
                    : mapType == MapType.Satellite ? Color.rgb(46, 59, 43) : Color.rgb(58, 74, 54));
        }
    }

    void click(PointF point, LatLng coord) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point, coord);
        }
    }

    void requestRender() {
        if (renderPending || surface == null) {
            return;
        }
        renderPending = true;
        handler.post(this::render);
    }

    /** Redraws the overlays as children of the surface, lowest global z-index, then z-index, first. */
    private void render() {
        renderPending = false;
        if (surface == null) {
            return;
        }
        List<OverlayBase> sorted = new ArrayList<>(overlays);
        Collections.sort(sorted, (a, b) -> a.globalZIndex() != b.globalZIndex()
                ? Integer.compare(a.globalZIndex(), b.globalZIndex()) : Integer.compare(a.localZIndex(), b.localZIndex()));
        surface.removeAllViews();
        for (OverlayBase overlay : sorted) {
            if (overlay.view == null) {
                overlay.view = overlay.createView(surface.getContext());
            }
            if (overlay.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.view.getParent()).removeView(overlay.view);
            }
            surface.addView(overlay.view);
            overlay.updateView(overlay.view);
        }
    }

    private double worldSize() {
        float density = surface != null ? surface.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        return 256 * density * Math.pow(2, camera.zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    PointF toScreen(LatLng coord) {
        double size = worldSize();
        int width = surface != null ? surface.getWidth() : 0;
        int height = surface != null ? surface.getHeight() : 0;
        double x = (mercatorX(coord.longitude) - mercatorX(camera.target.longitude)) * size + width / 2.0;
        double y = (mercatorY(coord.latitude) - mercatorY(camera.target.latitude)) * size + height / 2.0;
        return new PointF((float) x, (float) y);
    }

    LatLng fromScreen(PointF point) {
        double size = worldSize();
        int width = surface != null ? surface.getWidth() : 0;
        int height = surface != null ? surface.getHeight() : 0;
        double mx = mercatorX(camera.target.longitude) + (point.x - width / 2.0) / size;
        double my = mercatorY(camera.target.latitude) + (point.y - height / 2.0) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
    }

    float metersToPixels(double meters, double latitude) {
        return (float) (meters * worldSize() / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude))));
    }
}
