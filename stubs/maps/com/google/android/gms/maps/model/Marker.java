// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Marker: a pin on the map
// with an optional info window (title and snippet).
package com.google.android.gms.maps.model;

public final class Marker {
    private final OverlayLayer layer;
    LatLng position;
    BitmapDescriptor icon;
    String title;
    String snippet;
    final float zIndex;
    final float anchorU, anchorV;
    private Object tag;

    Marker(OverlayLayer layer, MarkerOptions options) {
        this.layer = layer;
        this.position = options.position != null ? options.position : new LatLng(0, 0);
        this.icon = options.icon;
        this.title = options.title;
        this.snippet = options.snippet;
        this.zIndex = options.zIndex;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        this.position = latlng;
        layer.changed();
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
        layer.changed();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Opens this marker's info window (closing any other); a marker without a title has none. */
    public void showInfoWindow() {
        layer.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return layer.getInfoWindowMarker() == this;
    }

    public void remove() {
        layer.remove(this);
    }
}
