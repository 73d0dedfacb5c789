// Stand-in for the Naver map SDK class com.naver.maps.map.overlay.CircleOverlay: a circle of a radius
// in metres around a centre, drawn on the map's view.
package com.naver.maps.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import com.naver.maps.geometry.LatLng;

public final class CircleOverlay extends Overlay {
    private LatLng center;
    private double radius;
    private int color = Color.WHITE;
    private int outlineWidth;
    private int outlineColor = Color.BLACK;

    public void setCenter(LatLng center) {
        this.center = center;
        requestRender();
    }

    /** Radius in metres. */
    public void setRadius(double radius) {
        this.radius = radius;
        requestRender();
    }

    public void setColor(int color) {
        this.color = color;
        requestRender();
    }

    /** Outline width in pixels. */
    public void setOutlineWidth(int outlineWidth) {
        this.outlineWidth = outlineWidth;
        requestRender();
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
        requestRender();
    }

    @Override
    protected int globalZIndex() {
        return -200000;
    }

    @Override
    protected View createView(Context context) {
        return new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (center == null || attachedMap() == null) {
                    return;
                }
                PointF point = toScreen(center);
                float pixels = metersToPixels(radius, center.latitude);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(color);
                canvas.drawCircle(point.x, point.y, pixels, paint);
                if (outlineWidth > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(outlineWidth);
                    paint.setColor(outlineColor);
                    canvas.drawCircle(point.x, point.y, pixels, paint);
                }
            }
        };
    }

    @Override
    protected void updateView(View view) {
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.invalidate();
    }
}
