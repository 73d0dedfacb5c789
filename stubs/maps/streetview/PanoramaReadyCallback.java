// Stand-in for the Google Maps SDK's com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback
// (onStreetViewPanoramaReady), under the package and names that GoogleStreetActivity imports.
package streetview;

public interface PanoramaReadyCallback {
    void onPanoramaReady(StreetViewPanorama panorama);
}
