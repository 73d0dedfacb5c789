// Stand-in for the Naver map SDK class com.naver.maps.map.overlay.OverlayImage: an icon from a
// drawable resource or a bitmap.
package com.naver.maps.map.overlay;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class OverlayImage {
    private final int resourceId;
    private final Bitmap bitmap;

    private OverlayImage(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    public static OverlayImage fromResource(int resourceId) {
        return new OverlayImage(resourceId, null);
    }

    public static OverlayImage fromBitmap(Bitmap bitmap) {
        return new OverlayImage(0, bitmap);
    }

    void showIn(ImageView view) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(resourceId);
        }
    }
}
