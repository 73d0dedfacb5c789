// Stand-in for the Daum (Kakao) map SDK class net.daum.mf.map.api.MapCircle: a circle of a radius in
// metres, drawn by MapView.
package net.daum.mf.map.api;

public class MapCircle {
    final MapPoint center;
    final int radius;
    final int strokeColor;
    final int fillColor;
    int tag;

    public MapCircle(MapPoint center, int radius, int strokeColor, int fillColor) {
        this.center = center;
        this.radius = radius;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
