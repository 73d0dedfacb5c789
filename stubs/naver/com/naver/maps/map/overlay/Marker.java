// Stand-in for the Naver map SDK class com.naver.maps.map.overlay.Marker: an icon at a position, drawn
// as an ImageView on the map's view; tapping it calls its click listener.
package com.naver.maps.map.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.NaverMap;

public final class Marker extends Overlay {
    private LatLng position;
    private OverlayImage icon;
    private OverlayImage shownIcon;
    private int width;
    private int height;
    private PointF anchor = new PointF(0.5f, 1f);
    InfoWindow infoWindow;
    int drawnHeight;

    public void setPosition(LatLng position) {
        this.position = position;
        requestRender();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(OverlayImage icon) {
        this.icon = icon;
        requestRender();
    }

    /** Width in pixels; 0 is the icon's own width. */
    public void setWidth(int width) {
        this.width = width;
        requestRender();
    }

    /** Height in pixels; 0 is the icon's own height. */
    public void setHeight(int height) {
        this.height = height;
        requestRender();
    }

    public void setAnchor(PointF anchor) {
        this.anchor = anchor;
        requestRender();
    }

    /** Taking the marker off its map also closes an info window open on it. */
    @Override
    public void setMap(NaverMap map) {
        if (map == null && infoWindow != null) {
            infoWindow.close();
        }
        super.setMap(map);
    }

    @Override
    protected int globalZIndex() {
        return 200000;
    }

    @Override
    protected View createView(Context context) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setOnClickListener(v -> click(position));
        return view;
    }

    @Override
    protected void updateView(View view) {
        ImageView image = (ImageView) view;
        if (position == null) {
            image.setVisibility(View.GONE);
            return;
        }
        image.setVisibility(View.VISIBLE);
        if (shownIcon != icon || image.getDrawable() == null) {
            if (icon != null) {
                icon.showIn(image);
            }
            if (icon == null || image.getDrawable() == null) {
                // With no icon, or an icon that gives no drawable, this stub shows a plain green
                // oval of 22 by 30 dp, not the SDK's default marker image.
                ShapeDrawable pin = new ShapeDrawable(new OvalShape());
                pin.getPaint().setColor(Color.rgb(3, 199, 90));
                float density = view.getResources().getDisplayMetrics().density;
                pin.setIntrinsicWidth((int) (22 * density));
                pin.setIntrinsicHeight((int) (30 * density));
                image.setImageDrawable(pin);
            }
            shownIcon = icon;
        }
        Drawable drawable = image.getDrawable();
        int w = width > 0 ? width : Math.max(drawable.getIntrinsicWidth(), 1);
        int h = height > 0 ? height : Math.max(drawable.getIntrinsicHeight(), 1);
        image.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        PointF point = toScreen(position);
        image.setTranslationX(point.x - anchor.x * w);
        image.setTranslationY(point.y - anchor.y * h);
        drawnHeight = (int) (anchor.y * h);
    }
}
