// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.BitmapDescriptor: a marker image,
// made by BitmapDescriptorFactory from a bitmap, a drawable resource or a default pin hue.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The image to draw, decoding a resource on first use; null for a default pin. */
    Bitmap getBitmap(Resources res) {
        if (bitmap == null && resourceId != 0)
            bitmap = BitmapFactory.decodeResource(res, resourceId);
        return bitmap;
    }

    /** Hue of a default pin (0..360), or -1 when this is an image. */
    float getHue() {
        return hue;
    }
}
