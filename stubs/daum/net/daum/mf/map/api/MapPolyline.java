// Stand-in for the Daum (Kakao) map SDK class net.daum.mf.map.api.MapPolyline: a coloured line through
// points, drawn by MapView once put on the map.
package net.daum.mf.map.api;

import java.util.ArrayList;
import java.util.List;

public class MapPolyline {
    final List<MapPoint> points = new ArrayList<>();
    int lineColor;

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public void addPoint(MapPoint point) {
        synchronized (points) {
            points.add(point);
        }
    }
}
