// Stand-in for Google Play services location: com.google.android.gms.location.LocationSettingsStatusCodes.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    /** Location settings are not satisfied, but the user can change them (same value as the library's). */
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
