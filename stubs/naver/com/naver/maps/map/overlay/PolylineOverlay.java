// Stand-in for the Naver map SDK class com.naver.maps.map.overlay.PolylineOverlay: a plain line through
// at least two coordinates, drawn on the map's view.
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

public final class PolylineOverlay extends Overlay {
    private List<LatLng> coords = new ArrayList<>();
    private int width = 1;
    private int color = Color.BLACK;

    /** Copies coords; a line needs at least two, as in the SDK. */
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

    public void setColor(int color) {
        this.color = color;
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
                if (coords.size() < 2 || attachedMap() == null) {
                    return;
                }
                // This stub strokes the line itself on the Canvas of a full-size Android View,
                // through the projected screen points; the Naver SDK draws its overlays within the
                // map's own rendering, not through an Android View.
                Path path = toScreenPath(coords);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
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
