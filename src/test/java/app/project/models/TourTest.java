/*
 * Tests the Tour model against the app's database: a tour parsed from listing JSON is inserted,
 * list rows are written for it, and its purchase and download marks are set and cleared.
 */
package app.project.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.project.database.DbCursor;

import java.util.LinkedHashMap;

import net.minidev.json.JSONValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourTest {

    /**
     * A tour's row and its list rows through QueryBuilder and DbCursor: the purchase mark reaches
     * the tour's list row only, the download mark its city's header row too.
     */
    @Test
    public void marksReachTheTourAndItsListRows() {
        Tour tour = new Tour(JSONValue.parse("{\"ITunesId\":\"bos\",\"Name\":\"Trail\",\"Region\":{\"City\":\"Boston\"}}"));
        tour.insert();
        LinkedHashMap<String, TourListItem> map = new LinkedHashMap<>();
        // The LinkedHashMap keeps the header row before the tour's row, and the fetches below
        // expect the rows in that order.
        new TourListItem(0, "Boston", "BOSTON").appendToMap(map, "BOSTON");
        new TourListItem(tour.id, "Trail", "BOSTON").appendToMap(map, "BOSTON");
        TourListItem.replaceAll(map);

        tour.markAsPurchased();
        tour.markAsDownloaded();

        Tour found = Tour.findById(tour.id);
        assertEquals("Trail", found.name);
        assertTrue(found.isPurchased && found.isDownloaded);
        DbCursor rows = TourListItem.findAllCursor();
        assertTrue(rows.fetch());
        assertFalse(rows.getBoolean("isPurchased"));
        assertTrue(rows.getBoolean("isDownloaded"));
        assertTrue(rows.fetch());
        assertTrue(rows.getBoolean("isPurchased") && rows.getBoolean("isDownloaded"));
        rows.close();

        // Clearing the download mark leaves no list row marked as downloaded, the header row
        // included.
        tour.unmarkAsDownloaded();
        assertFalse(Tour.findById(tour.id).isDownloaded);
        assertFalse(TourListItem.hasDownloadedTours());
    }
}
