// Stand-in for the Naver map SDK class com.naver.maps.map.overlay.Overlay: the base of everything put
// on a NaverMap (map, tag, z-index, click listener).
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.OverlayBase;

public abstract class Overlay extends OverlayBase {
    public interface OnClickListener {
        boolean onClick(Overlay overlay);
    }

    private Object tag;
    private int zIndex;
    private OnClickListener onClickListener;

    public void setMap(NaverMap map) {
        attach(map);
    }

    public boolean isAdded() {
        return attachedMap() != null;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        requestRender();
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    @Override
    protected int localZIndex() {
        return zIndex;
    }

    NaverMap currentMap() {
        return attachedMap();
    }

    /** A tap on the overlay's view at coord: the listener may consume it, else the map gets it. */
    void click(LatLng coord) {
        if (onClickListener != null && onClickListener.onClick(this)) {
            return;
        }
        passClick(coord);
    }
}
