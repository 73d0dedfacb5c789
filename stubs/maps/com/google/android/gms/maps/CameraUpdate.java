// Stand-in for the Google Maps SDK's com.google.android.gms.maps.CameraUpdate: a camera change made
// by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    /** New centre, or null to keep it. */
    final LatLng target;
    /** New zoom, or NaN to keep it. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
