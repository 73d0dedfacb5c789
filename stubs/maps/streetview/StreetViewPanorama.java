// Stand-in for the Google Maps SDK's com.google.android.gms.maps.StreetViewPanorama, under the
// package that GoogleStreetActivity imports. It holds the gesture and street-name settings and the
// place asked for; the stand-in has imagery everywhere, so the panorama is at that place.
package streetview;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    private boolean panningGestures = true;
    private boolean userNavigation = true;
    private boolean zoomGestures = true;
    private boolean streetNames = true;
    private StreetViewPanoramaLocation location = null;

    public StreetViewPanorama() {
    }

    public void setPanningGesturesEnabled(boolean enabled) {
        panningGestures = enabled;
    }

    public boolean isPanningGesturesEnabled() {
        return panningGestures;
    }

    public void setUserNavigationEnabled(boolean enabled) {
        userNavigation = enabled;
    }

    public boolean isUserNavigationEnabled() {
        return userNavigation;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGestures;
    }

    public void setStreetNamesVisible(boolean visible) {
        streetNames = visible;
    }

    public boolean isStreetNamesEnabled() {
        return streetNames;
    }

    /** Opens the panorama nearest to position within radius metres: here, position itself. */
    public void setPosition(LatLng position, int radius) {
        // The location is set at once. The SDK loads the panorama and updates its location later,
        // through its change listener.
        location = new StreetViewPanoramaLocation(position);
    }

    /** Where the panorama is, or null before setPosition. */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }
}
