/*
 * Defines the analytics calls the app makes and keeps one shared implementation on App.self.state,
 * created lazily by getInstance; the shorter sendEvent overloads fill in value 0 and null
 * dimensions.
 */
package app.project.misc;

import app.project.App;

import java.util.Map;

public abstract class Tracker {
    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized Tracker getInstance() {
        if (App.self.state.trackerInst == null) {
            App.self.state.trackerInst = new TrackerImpl();
        }

        return App.self.state.trackerInst;
    }

    public abstract void startViewTracking(String appScreen);

    public abstract void stopViewTracking();

    public abstract void sendView(String appScreen);

    public void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, 0, null);
    }

    public void sendEvent(String category, String action, String label, long value) {
        sendEvent(category, action, label, value, null);
    }

    public void sendEvent(String category, String action, String label, Map<Integer, String> dimensions) {
        sendEvent(category, action, label, 0, dimensions);
    }

    public abstract void sendEvent(
            String category,
            String action,
            String label,
            long value,
            Map<Integer, String> dimensions);
}
