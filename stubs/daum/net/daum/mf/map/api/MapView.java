// Stand-in for the Daum (Kakao) map SDK class net.daum.mf.map.api.MapView: a FrameLayout that holds the
// map centre, zoom level, map type, POI items, circles and the engine's polylines, draws them (Web
// Mercator around the centre; zoom level L is scale 2^(18-L)), shows a POI item's callout balloon from
// the adapter, and calls the map-view and POI-item listeners on taps, drags and camera changes.
package net.daum.mf.map.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.daum.android.map.MapEngineManager;
import net.daum.mf.map.n.api.internal.NativePolylineOverlayManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {
    public enum MapType {
        Standard,
        Satellite,
        Hybrid
    }

    /**
     * Nothing here sets or calls this listener, because this stub checks no API key; the Daum SDK
     * authenticates the app key and reports the result through it.
     */
    public interface OpenAPIKeyAuthenticationResultListener {
        void onDaumMapOpenAPIKeyAuthenticationResult(MapView mapView, int resultCode, String resultMessage);
    }

    public interface MapViewEventListener {
        void onMapViewInitialized(MapView mapView);

        void onMapViewCenterPointMoved(MapView mapView, MapPoint mapCenterPoint);

        void onMapViewZoomLevelChanged(MapView mapView, int zoomLevel);

        void onMapViewSingleTapped(MapView mapView, MapPoint mapPoint);

        void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint);

        void onMapViewLongPressed(MapView mapView, MapPoint mapPoint);

        void onMapViewDragStarted(MapView mapView, MapPoint mapPoint);

        void onMapViewDragEnded(MapView mapView, MapPoint mapPoint);

        void onMapViewMoveFinished(MapView mapView, MapPoint mapPoint);
    }

    /** Called only while current-location tracking is on, which the stand-in is never asked for. */
    public interface CurrentLocationEventListener {
        void onCurrentLocationUpdate(MapView mapView, MapPoint currentLocation, float accuracyInMeters);

        void onCurrentLocationDeviceHeadingUpdate(MapView mapView, float headingAngle);

        void onCurrentLocationUpdateFailed(MapView mapView);

        void onCurrentLocationUpdateCancelled(MapView mapView);
    }

    public interface POIItemEventListener {
        void onPOIItemSelected(MapView mapView, MapPOIItem poiItem);

        void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem);

        void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem, MapPOIItem.CalloutBalloonButtonType buttonType);

        /**
         * Never called here, because no POI item can be dragged in this stub; the Daum SDK calls
         * it once a draggable item has been moved.
         */
        void onDraggablePOIItemMoved(MapView mapView, MapPOIItem poiItem, MapPoint newMapPoint);
    }

    private static final int MIN_ZOOM_LEVEL = -2;
    private static final int MAX_ZOOM_LEVEL = 14;
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;
    private static boolean tileCachePersistent;

    private final List<MapPOIItem> poiItems = new ArrayList<>();
    private final List<MapCircle> circles = new ArrayList<>();
    private final List<MapPolyline> polylines = new ArrayList<>();
    private final Map<MapPOIItem, ImageView> poiViews = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestures;
    private MapViewEventListener mapViewEventListener;
    private CurrentLocationEventListener currentLocationEventListener;
    private POIItemEventListener poiItemEventListener;
    private CalloutBalloonAdapter calloutBalloonAdapter;
    private MapType mapType = MapType.Standard;
    private volatile MapPoint center = MapPoint.mapPointWithGeoCoord(37.5666102, 126.9783881);
    private volatile int zoomLevel = 3;
    private MapPOIItem balloonItem;
    private View balloon;
    private boolean initialized;
    private boolean dragging;
    private boolean renderPending;
    private float tapX = -1, tapY = -1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tapX = e.getX();
                tapY = e.getY();
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mapViewEventListener != null) {
                    mapViewEventListener.onMapViewDoubleTapped(MapView.this, fromScreen(e.getX(), e.getY()));
                }
                zoomIn(true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mapViewEventListener != null) {
                    mapViewEventListener.onMapViewLongPressed(MapView.this, fromScreen(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dragging) {
                    dragging = true;
                    if (mapViewEventListener != null) {
                        mapViewEventListener.onMapViewDragStarted(MapView.this, fromScreen(e2.getX(), e2.getY()));
                    }
                }
                center = fromScreen(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
                requestRender();
                if (mapViewEventListener != null) {
                    mapViewEventListener.onMapViewCenterPointMoved(MapView.this, center);
                }
                return true;
            }
        });
        showMapType();
    }

    /**
     * The flag is stored and never read, so no tiles are cached; in the Daum SDK it turns on a
     * persistent map-tile cache.
     */
    public static void setMapTilePersistentCacheEnabled(boolean enabled) {
        tileCachePersistent = enabled;
    }

    public void setMapViewEventListener(MapViewEventListener listener) {
        mapViewEventListener = listener;
    }

    public void setCurrentLocationEventListener(CurrentLocationEventListener listener) {
        currentLocationEventListener = listener;
    }

    public void setPOIItemEventListener(POIItemEventListener listener) {
        poiItemEventListener = listener;
    }

    public void setCalloutBalloonAdapter(CalloutBalloonAdapter adapter) {
        calloutBalloonAdapter = adapter;
    }

    /**
     * Only the view's background colour changes; this stub draws no map, satellite or hybrid
     * tiles, unlike the Daum SDK.
     */
    public void setMapType(MapType mapType) {
        this.mapType = mapType;
        showMapType();
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * The animated argument is ignored: the level jumps at once, and the listener hears of it now
     * or on the main thread's next turn, while the Daum SDK animates the zoom when asked.
     */
    public void setZoomLevel(int level, boolean animated) {
        int newLevel = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, level));
        if (newLevel == zoomLevel) {
            return;
        }
        zoomLevel = newLevel;
        requestRender();
        onMain(() -> {
            if (mapViewEventListener != null) {
                mapViewEventListener.onMapViewZoomLevelChanged(this, newLevel);
                mapViewEventListener.onMapViewMoveFinished(this, center);
            }
        });
    }

    public void zoomIn(boolean animated) {
        setZoomLevel(zoomLevel - 1, animated);
    }

    public void zoomOut(boolean animated) {
        setZoomLevel(zoomLevel + 1, animated);
    }

    /**
     * Here too the animated argument is ignored: the centre jumps at once instead of panning as in
     * the Daum SDK.
     */
    public void setMapCenterPoint(MapPoint point, boolean animated) {
        if (point.latitude == center.latitude && point.longitude == center.longitude) {
            return;
        }
        center = point;
        requestRender();
        onMain(() -> {
            if (mapViewEventListener != null) {
                mapViewEventListener.onMapViewCenterPointMoved(this, point);
                mapViewEventListener.onMapViewMoveFinished(this, point);
            }
        });
    }

    public void addPOIItem(MapPOIItem item) {
        synchronized (poiItems) {
            poiItems.add(item);
        }
        requestRender();
    }

    public void removePOIItem(MapPOIItem item) {
        synchronized (poiItems) {
            poiItems.remove(item);
        }
        requestRender();
    }

    public void removeAllPOIItems() {
        synchronized (poiItems) {
            poiItems.clear();
        }
        requestRender();
    }

    public MapPOIItem findPOIItemByTag(int tag) {
        synchronized (poiItems) {
            for (MapPOIItem item : poiItems) {
                if (item.tag == tag) {
                    return item;
                }
            }
        }
        return null;
    }

    public void addCircle(MapCircle circle) {
        synchronized (circles) {
            circles.add(circle);
        }
        postInvalidate();
    }

    public void removeAllCircles() {
        synchronized (circles) {
            circles.clear();
        }
        postInvalidate();
    }

    public void removeAllPolylines() {
        NativePolylineOverlayManager.removeAllPolylines();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MapEngineManager.getInstance().setStopGlSwap(false);
        NativePolylineOverlayManager.bind(this, polylines);
        if (!initialized) {
            initialized = true;
            handler.post(() -> {
                if (mapViewEventListener != null) {
                    mapViewEventListener.onMapViewInitialized(this);
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        MapEngineManager.getInstance().setStopGlSwap(true);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            if (mapViewEventListener != null) {
                mapViewEventListener.onMapViewDragEnded(this, fromScreen(event.getX(), event.getY()));
                mapViewEventListener.onMapViewMoveFinished(this, center);
            }
        }
        return true;
    }

    /** A tap on the map away from any POI item: closes the balloon and reports the tapped point. */
    @Override
    public boolean performClick() {
        super.performClick();
        MapPoint point = tapX >= 0 ? fromScreen(tapX, tapY) : center;
        tapX = tapY = -1;
        hideBalloon();
        if (mapViewEventListener != null) {
            mapViewEventListener.onMapViewSingleTapped(this, point);
        }
        return true;
    }

    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }

    private void showMapType() {
        setBackgroundColor(mapType == MapType.Standard ? Color.rgb(242, 239, 233)
                : mapType == MapType.Satellite ? Color.rgb(46, 59, 43) : Color.rgb(58, 74, 54));
    }

    private void requestRender() {
        synchronized (poiViews) {
            if (renderPending) {
                return;
            }
            renderPending = true;
        }
        handler.post(this::render);
    }

    /** Brings the POI item views and the balloon up to date, then redraws circles and polylines. */
    private void render() {
        synchronized (poiViews) {
            renderPending = false;
        }
        List<MapPOIItem> items;
        synchronized (poiItems) {
            items = new ArrayList<>(poiItems);
        }
        for (Iterator<Map.Entry<MapPOIItem, ImageView>> it = poiViews.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MapPOIItem, ImageView> entry = it.next();
            if (!items.contains(entry.getKey())) {
                removeView(entry.getValue());
                it.remove();
            }
        }
        if (balloonItem != null && !items.contains(balloonItem)) {
            hideBalloon();
        }
        for (MapPOIItem item : items) {
            ImageView view = poiViews.get(item);
            if (view == null) {
                view = new ImageView(getContext());
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                view.setOnClickListener(v -> onPOIItemTouched(item));
                showImage(item, view);
                addView(view);
                poiViews.put(item, view);
            }
            placePOIItem(item, view);
        }
        if (balloon != null) {
            balloon.bringToFront();
            placeBalloon();
        }
        invalidate();
    }

    private void showImage(MapPOIItem item, ImageView view) {
        if (item.markerType == MapPOIItem.MarkerType.CustomImage && item.customImageResourceId != 0) {
            view.setImageResource(item.customImageResourceId);
        }
        if (view.getDrawable() == null) {
            // Built-in marker types are drawn as a plain coloured oval, not the Daum SDK's pin
            // images.
            ShapeDrawable pin = new ShapeDrawable(new OvalShape());
            pin.getPaint().setColor(item.markerType == MapPOIItem.MarkerType.RedPin ? Color.rgb(230, 60, 50)
                    : item.markerType == MapPOIItem.MarkerType.YellowPin ? Color.rgb(250, 200, 30) : Color.rgb(40, 110, 240));
            float density = getResources().getDisplayMetrics().density;
            pin.setIntrinsicWidth((int) (24 * density));
            pin.setIntrinsicHeight((int) (34 * density));
            view.setImageDrawable(pin);
        }
    }

    private void placePOIItem(MapPOIItem item, ImageView view) {
        if (item.mapPoint == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        Drawable drawable = view.getDrawable();
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        PointF point = toScreen(item.mapPoint);
        view.setTranslationX(point.x - item.anchorX * width);
        view.setTranslationY(point.y - item.anchorY * height);
    }

    private void onPOIItemTouched(MapPOIItem item) {
        if (poiItemEventListener != null) {
            poiItemEventListener.onPOIItemSelected(this, item);
        }
        if (item.showCalloutBalloonOnTouch) {
            showBalloon(item);
        }
    }

    private void showBalloon(MapPOIItem item) {
        hideBalloon();
        // getPressedCalloutBalloon is never asked for. With no adapter, or when the adapter gives
        // null, a plain white TextView of the item name takes the place of the Daum SDK's default
        // balloon.
        View content = calloutBalloonAdapter != null ? calloutBalloonAdapter.getCalloutBalloon(item) : null;
        if (content == null) {
            TextView text = new TextView(getContext());
            text.setText(item.itemName);
            text.setBackgroundColor(Color.WHITE);
            content = text;
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        FrameLayout box = new FrameLayout(getContext());
        box.addView(content);
        box.setOnClickListener(v -> onBalloonTouched(item));
        balloonItem = item;
        balloon = box;
        addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        placeBalloon();
    }

    private void placeBalloon() {
        ImageView poiView = poiViews.get(balloonItem);
        if (poiView == null || balloonItem.mapPoint == null) {
            return;
        }
        balloon.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        PointF point = toScreen(balloonItem.mapPoint);
        float top = point.y - balloonItem.anchorY * poiView.getLayoutParams().height;
        balloon.setTranslationX(point.x - balloon.getMeasuredWidth() / 2f);
        balloon.setTranslationY(top - balloon.getMeasuredHeight());
    }

    private void hideBalloon() {
        if (balloon != null) {
            removeView(balloon);
            balloon = null;
            balloonItem = null;
        }
    }

    private void onBalloonTouched(MapPOIItem item) {
        if (poiItemEventListener != null) {
            poiItemEventListener.onCalloutBalloonOfPOIItemTouched(this, item);
            poiItemEventListener.onCalloutBalloonOfPOIItemTouched(this, item, MapPOIItem.CalloutBalloonButtonType.MainButton);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = getResources().getDisplayMetrics().density;
        List<MapCircle> circleCopy;
        synchronized (circles) {
            circleCopy = new ArrayList<>(circles);
        }
        for (MapCircle circle : circleCopy) {
            PointF point = toScreen(circle.center);
            float radius = metersToPixels(circle.radius, circle.center.latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.fillColor);
            canvas.drawCircle(point.x, point.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(circle.strokeColor);
            canvas.drawCircle(point.x, point.y, radius, paint);
        }
        List<MapPolyline> lineCopy;
        synchronized (polylines) {
            lineCopy = new ArrayList<>(polylines);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        for (MapPolyline line : lineCopy) {
            List<MapPoint> points;
            synchronized (line.points) {
                points = new ArrayList<>(line.points);
            }
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF point = toScreen(points.get(i));
                if (i == 0) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            paint.setColor(line.lineColor);
            canvas.drawPath(path, paint);
        }
    }

    private double worldSize() {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, 18 - zoomLevel);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private PointF toScreen(MapPoint point) {
        double size = worldSize();
        double x = (mercatorX(point.longitude) - mercatorX(center.longitude)) * size + getWidth() / 2.0;
        double y = (mercatorY(point.latitude) - mercatorY(center.latitude)) * size + getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    private MapPoint fromScreen(float x, float y) {
        double size = worldSize();
        double mx = mercatorX(center.longitude) + (x - getWidth() / 2.0) / size;
        double my = mercatorY(center.latitude) + (y - getHeight() / 2.0) / size;
        return MapPoint.mapPointWithGeoCoord(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
    }

    private float metersToPixels(double meters, double latitude) {
        return (float) (meters * worldSize() / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude))));
    }
}
