// Stand-in for Google Play services location: com.google.android.gms.location.LocationSettingsResponse.
package com.google.android.gms.location;

/** The answer of a successful location settings check (the app reads nothing from it). */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
