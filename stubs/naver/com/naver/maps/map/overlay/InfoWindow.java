// Stand-in for the Naver map SDK class com.naver.maps.map.overlay.InfoWindow: a window opened above a
// marker, showing the view that its adapter gives; tapping it calls its click listener.
package com.naver.maps.map.overlay;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.naver.maps.map.NaverMap;

public final class InfoWindow extends Overlay {
    public abstract static class ViewAdapter {
        public abstract View getView(InfoWindow infoWindow);
    }

    private ViewAdapter adapter;
    private PointF anchor = new PointF(0.5f, 1f);
    private Marker marker;
    private FrameLayout box;

    public void setAdapter(ViewAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setAnchor(PointF anchor) {
        this.anchor = anchor;
        requestRender();
    }

    /** The marker that the window is open on, or null while it is closed. */
    public Marker getMarker() {
        return marker;
    }

    public void open(Marker marker) {
        if (this.marker != null && this.marker != marker) {
            this.marker.infoWindow = null;
        }
        if (marker.currentMap() == null) {
            close();
            return;
        }
        this.marker = marker;
        marker.infoWindow = this;
        super.setMap(marker.currentMap());
        refresh();
    }

    public void close() {
        if (marker != null) {
            marker.infoWindow = null;
            marker = null;
        }
        super.setMap(null);
    }

    /** Asks the adapter again for the window's view, if the window is open. */
    public void invalidate() {
        if (isAdded()) {
            refresh();
        }
    }

    /** A window is only put on a map by open; setMap(null) closes it. */
    @Override
    public void setMap(NaverMap map) {
        if (map == null) {
            close();
        } else if (marker != null) {
            super.setMap(map);
        }
    }

    private void refresh() {
        if (box != null) {
            fill();
        }
        requestRender();
    }

    private void fill() {
        View content = adapter != null && marker != null ? adapter.getView(this) : null;
        if (content == null) {
            box.removeAllViews();
        } else if (content.getParent() != box) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            box.removeAllViews();
            box.addView(content);
        }
    }

    @Override
    protected int globalZIndex() {
        return 400000;
    }

    @Override
    protected View createView(Context context) {
        box = new FrameLayout(context);
        box.setOnClickListener(v -> click(marker != null ? marker.getPosition() : null));
        fill();
        return box;
    }

    @Override
    protected void updateView(View view) {
        if (marker == null || marker.getPosition() == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        PointF point = toScreen(marker.getPosition());
        view.setTranslationX(point.x - anchor.x * view.getMeasuredWidth());
        view.setTranslationY(point.y - marker.drawnHeight - anchor.y * view.getMeasuredHeight());
    }
}
