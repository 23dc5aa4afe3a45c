/*
 * Checks that tapping the first tour in the store list logs an event under TrackerImpl.TAG, by
 * comparing the exact text of the last log entry: UX and TOUCH, the open-tour label, value 0, and
 * dimension 3 holding the tour's SKU.
 */
package app.project.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import app.project.App;
import app.project.AppTestCase;
import app.project.R;
import app.project.activities.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsHelperTest extends AppTestCase {

    @Test
    public void openingATourFromTheStoreListReachesTheTracker() {
        MainActivity main = startActivity(MainActivity.class, null);
        waitFor(() -> App.self.state.isToursLoaded);
        idle();

        // Row 0 is a city header, so position 1 is the first tour.
        shadowOf((ListView) main.findViewById(R.id.items)).performItemClick(1);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TrackerImpl.TAG);
        assertEquals("event UX TOUCH label=EVENT_GUIDEMAPVIEWCONTROLLER_OPEN_TOUR value=0 dimensions={3=bos_freedom_trail}",
                logs.get(logs.size() - 1).msg);
    }
}
