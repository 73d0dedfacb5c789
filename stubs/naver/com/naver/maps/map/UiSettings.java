// Stand-in for the Naver map SDK class com.naver.maps.map.UiSettings: which built-in map controls
// are shown. The stand-in map draws no controls; it holds the settings.
package com.naver.maps.map;

public final class UiSettings {
    boolean zoomControlEnabled = true;
    boolean compassEnabled = true;
    boolean scaleBarEnabled = true;
    boolean indoorLevelPickerEnabled = true;
    boolean locationButtonEnabled = false;

    UiSettings() {
    }

    public void setZoomControlEnabled(boolean enabled) {
        zoomControlEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setScaleBarEnabled(boolean enabled) {
        scaleBarEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }

    public void setLocationButtonEnabled(boolean enabled) {
        locationButtonEnabled = enabled;
    }
}
