// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.StreetViewPanoramaLocation:
// where a Street View panorama is.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    /**
     * Only the position is kept. The SDK's class also carries links and panoId.
     */
    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
