// Stand-in for the Daum (Kakao) map SDK class net.daum.android.map.MapEngineManager: the map engine's
// state. The GL swap is stopped while no MapView is shown on a window.
package net.daum.android.map;

public class MapEngineManager {
    private static final MapEngineManager INSTANCE = new MapEngineManager();
    private volatile boolean stopGlSwap = true;

    private MapEngineManager() {
    }

    public static MapEngineManager getInstance() {
        return INSTANCE;
    }

    public boolean getStopGlSwap() {
        return stopGlSwap;
    }

    /** Set by MapView as it is shown on a window (false) or taken off it (true). */
    public void setStopGlSwap(boolean stopGlSwap) {
        this.stopGlSwap = stopGlSwap;
    }
}
