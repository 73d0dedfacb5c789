// Stand-in for the Daum (Kakao) map SDK class net.daum.mf.map.task.MapTaskManager: runs tasks against
// the map engine. The stand-in engine has no thread of its own, so a task runs at once on the caller's
// thread (the engine's overlay calls are thread-safe).
package net.daum.mf.map.task;

public class MapTaskManager {
    private static final MapTaskManager INSTANCE = new MapTaskManager();

    private MapTaskManager() {
    }

    public static MapTaskManager getInstance() {
        return INSTANCE;
    }

    public void queueTask(Runnable task, boolean stopGlSwap) {
        task.run();
    }
}
