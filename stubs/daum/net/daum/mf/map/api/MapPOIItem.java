// Stand-in for the Daum (Kakao) map SDK class net.daum.mf.map.api.MapPOIItem: a marker with a name, a
// point, an image, a tag and a user object, shown by MapView.
package net.daum.mf.map.api;

public class MapPOIItem {
    public enum MarkerType {
        BluePin,
        RedPin,
        YellowPin,
        CustomImage
    }

    public enum ShowAnimationType {
        NoAnimation,
        DropFromHeaven
    }

    public enum CalloutBalloonButtonType {
        MainButton,
        LeftSideButton,
        RightSideButton
    }

    String itemName;
    MapPoint mapPoint;
    MarkerType markerType = MarkerType.BluePin;
    ShowAnimationType showAnimationType = ShowAnimationType.NoAnimation;
    int customImageResourceId;
    float anchorX = 0.5f;
    float anchorY = 1f;
    boolean showCalloutBalloonOnTouch = true;
    Object userObject;
    int tag;

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setMapPoint(MapPoint mapPoint) {
        this.mapPoint = mapPoint;
    }

    public MapPoint getMapPoint() {
        return mapPoint;
    }

    public void setMarkerType(MarkerType markerType) {
        this.markerType = markerType;
    }

    /**
     * Stored only, since this stub's MapView never animates a marker, while the Daum SDK drops the
     * marker in for DropFromHeaven.
     */
    public void setShowAnimationType(ShowAnimationType showAnimationType) {
        this.showAnimationType = showAnimationType;
    }

    public void setCustomImageResourceId(int customImageResourceId) {
        this.customImageResourceId = customImageResourceId;
    }

    /** Anchor as a fraction of the image, (0,0) top left to (1,1) bottom right. */
    public void setCustomImageAnchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public void setShowCalloutBalloonOnTouch(boolean showCalloutBalloonOnTouch) {
        this.showCalloutBalloonOnTouch = showCalloutBalloonOnTouch;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
