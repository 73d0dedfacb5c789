// Stand-in for the Naver map SDK class com.naver.maps.map.overlay.PathOverlay: a route line through at
// least two coordinates, drawn on the map's view (the pattern image is held, not drawn).
package com.naver.maps.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.FrameLayout;

import com.naver.maps.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PathOverlay extends Overlay {
    private List<LatLng> coords = new ArrayList<>();
    private int width;
    private int outlineWidth;
    private int color = Color.WHITE;
    private OverlayImage patternImage;
    private int patternInterval;

    /** Copies coords; a path needs at least two, as in the SDK. */
    public void setCoords(List<LatLng> coords) {
        if (coords.size() < 2) {
            throw new IllegalArgumentException("coords.size() < 2");
        }
        this.coords = new ArrayList<>(coords);
        requestRender();
    }

    /** Width in pixels. */
    public void setWidth(int width) {
        this.width = width;
        requestRender();
    }

    /** Outline width in pixels. */
    public void setOutlineWidth(int outlineWidth) {
        this.outlineWidth = outlineWidth;
        requestRender();
    }

    public void setColor(int color) {
        this.color = color;
        requestRender();
    }

    public void setPatternImage(OverlayImage patternImage) {
        this.patternImage = patternImage;
        requestRender();
    }

    /** Distance between pattern images in pixels. */
    public void setPatternInterval(int patternInterval) {
        this.patternInterval = patternInterval;
        requestRender();
    }

    @Override
    protected int globalZIndex() {
        return -100000;
    }

    @Override
    protected View createView(Context context) {
        return new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (coords.size() < 2 || attachedMap() == null) {
                    return;
                }
                Path path = toScreenPath(coords);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                if (outlineWidth > 0) {
                    // The outline is always black here, since this stub has no outline colour to
                    // set; the SDK lets the outline colour be changed.
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(width + 2 * outlineWidth);
                    canvas.drawPath(path, paint);
                }
                paint.setColor(color);
                paint.setStrokeWidth(width);
                canvas.drawPath(path, paint);
            }
        };
    }

    @Override
    protected void updateView(View view) {
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.invalidate();
    }
}
