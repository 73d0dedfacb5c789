// Stand-in for the Daum (Kakao) map SDK class net.daum.mf.map.n.api.internal.NativePolylineOverlayManager:
// the engine's polyline layer. Each polyline put on the map gets an id above 0; the shown MapView draws
// the layer.
package net.daum.mf.map.n.api.internal;

import android.view.View;

import net.daum.mf.map.api.MapPolyline;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NativePolylineOverlayManager {
    private static final Map<Integer, MapPolyline> polylines = new LinkedHashMap<>();
    private static int lastId;
    private static View surface;
    private static List<MapPolyline> drawn;

    /** Called by MapView when it is shown: it draws the polylines kept in drawn. */
    public static synchronized void bind(View mapView, List<MapPolyline> drawnPolylines) {
        surface = mapView;
        drawn = drawnPolylines;
        publish();
    }

    public static synchronized int addPolylineToMap(MapPolyline polyline) {
        polylines.put(++lastId, polyline);
        publish();
        return lastId;
    }

    public static synchronized void removePolyline(int id) {
        if (polylines.remove(id) != null) {
            publish();
        }
    }

    public static synchronized void removeAllPolylines() {
        polylines.clear();
        publish();
    }

    private static void publish() {
        if (drawn == null) {
            return;
        }
        synchronized (drawn) {
            drawn.clear();
            drawn.addAll(polylines.values());
        }
        surface.postInvalidate();
    }
}
