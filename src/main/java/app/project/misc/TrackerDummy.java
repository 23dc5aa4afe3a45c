/*
 * A Tracker whose every method is empty, so calls through it record and send nothing.
 */
package app.project.misc;

import java.util.Map;

public class TrackerDummy extends Tracker {
    @Override
    public void sendView(String appScreen) {
    }

    /**
     * Also receives the calls from the shorter sendEvent overloads inherited from Tracker.
     */
    @Override
    public void sendEvent(
            String category,
            String action,
            String label,
            long value,
            Map<Integer, String> customDimensions) {
    }

    @Override
    public void startViewTracking(String appScreen) {
    }

    @Override
    public void stopViewTracking() {
    }
}
