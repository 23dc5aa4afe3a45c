/* Stand-in for the analytics service, which cannot be had here: each view and event goes to the log. */
package app.project.misc;

import android.util.Log;

import java.util.Map;

/**
 * Logs one line per call under the tag "Tracker".
 */
public class TrackerImpl extends Tracker {
    public static final String TAG = "Tracker";

    @Override
    public void startViewTracking(String appScreen) {
        Log.i(TAG, "startViewTracking " + appScreen);
    }

    @Override
    public void stopViewTracking() {
        Log.i(TAG, "stopViewTracking");
    }

    @Override
    public void sendView(String appScreen) {
        Log.i(TAG, "view " + appScreen);
    }

    @Override
    public void sendEvent(String category, String action, String label, long value, Map<Integer, String> dimensions) {
        Log.i(TAG, "event " + category + " " + action + " label=" + label + " value=" + value + " dimensions=" + dimensions);
    }
}
