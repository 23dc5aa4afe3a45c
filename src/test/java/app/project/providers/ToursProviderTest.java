/*
 * Tests tour updates started by ToursProvider.load: when the listing shows a newer version of a
 * downloaded tour, the stored tour is replaced but keeps its notes and audio files. If the tour's
 * map screen is open, the update waits as a draft until the user confirms a dialog that closes the
 * screen. publishNewVersion rewrites the served JSON in dataDir before load is called, and
 * assertUpdated checks the stored result.
 */
package app.project.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import app.project.App;
import app.project.AppTestCase;
import app.project.activities.MapActivity;
import app.project.models.Place;
import app.project.models.Tour;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;

public class ToursProviderTest extends AppTestCase {

    protected static final String SKU = "bos_freedom_trail";
    /**
     * The listing carries this value in its /Date(...)/ form, and the tests wait until the stored
     * version equals it.
     */
    protected static final long NEW_VERSION = 1500000000000L;

    /**
     * The server lists a newer version of the tour in which only the second place's audio changed;
     * the other audio files are gone from the server, so the update must keep the ones it has.
     */
    protected void publishNewVersion() throws IOException {
        File listingFile = new File(dataDir, "tours.json");
        JSONObject listing = (JSONObject) JSONValue.parse(Files.readString(listingFile.toPath()));
        // Only the entry whose ITunesId equals SKU gets the new version; the other tours keep
        // theirs.
        for (Object node : (List<?>) listing.get("Tours")) {
            if (SKU.equals(((Map<?, ?>) node).get("ITunesId"))) {
                ((JSONObject) node).put("Version", "/Date(" + NEW_VERSION + ")/");
            }
        }
        Files.write(listingFile.toPath(), listing.toJSONString().getBytes(StandardCharsets.UTF_8));

        File tourFile = new File(dataDir, "tour_" + SKU + ".json");
        JSONObject tourNode = (JSONObject) JSONValue.parse(Files.readString(tourFile.toPath()));
        List<?> pois = (List<?>) tourNode.get("Pois");
        // The place at index 1 gets the new version, and every other place's audio file is deleted
        // from the served data, so those files can only come from the copies already downloaded.
        for (int i = 0; i < pois.size(); i++) {
            JSONObject poi = (JSONObject) pois.get(i);
            if (i == 1) {
                poi.put("Version", "/Date(" + NEW_VERSION + ")/");
            } else {
                // Served audio lives at audio/ + SKU + the place's AudioPath.
                Files.delete(new File(dataDir, "audio/" + SKU + poi.get("AudioPath")).toPath());
            }
        }
        Files.write(tourFile.toPath(), tourNode.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Passes only if the tour is downloaded, no draft is left, it has placeCount visible places
     * and every one of them has its audio file on disk.
     */
    protected static void assertUpdated(long tourId, int placeCount) {
        Tour tour = Tour.findById(tourId);
        assertTrue(tour.isDownloaded);
        assertTrue(Tour.computeDraftIdList().isEmpty());
        List<Place> places = tour.findVisiblePlaces();
        assertEquals(placeCount, places.size());
        for (Place place : places) {
            assertTrue(new File(DownloadTourProvider.getAudioFilePath(tourId, place.id)).exists());
        }
    }

    @Test
    public void newerVersionTakesTheTourPlaceKeepingNotesAndAudio() throws IOException {
        Tour tour = downloadTour(SKU);
        tour.note = "Bring water";
        // The notes are written with updateNote before the update, so the update has stored notes
        // to carry over.
        tour.updateNote();
        Place place = tour.findVisiblePlaces().get(0);
        place.note = "Start here";
        place.updateNote();
        publishNewVersion();

        // load finishes in the background, so the test polls until the stored version changes.
        ToursProvider.load();
        waitFor(() -> Tour.findById(tour.id).version == NEW_VERSION);

        assertUpdated(tour.id, 4);
        assertEquals("Bring water", Tour.findById(tour.id).note);
        assertEquals("Start here", Tour.findById(tour.id).findVisiblePlaces().get(0).note);
    }

    @Test
    public void updateOfAnOpenTourWaitsUntilItsScreenCloses() throws IOException {
        Tour tour = downloadTour(SKU);
        publishNewVersion();
        MapActivity map = startActivity(MapActivity.class,
                new Intent(App.self, MapActivity.class).putExtra(MapActivity.EXTRA_TOUR_ID, tour.id));

        ToursProvider.load();
        // The update is held as a downloaded draft, and a second fragment on the map screen is the
        // update dialog beside the map fragment; the test waits for both.
        waitFor(() -> Tour.findDownloadedDraftByLowerSku(SKU) != null
                && map.getSupportFragmentManager().getFragments().size() > 1);

        // Until the user confirms, the stored tour keeps its old version.
        assertEquals(tour.version, Tour.findById(tour.id).version);
        DialogFragment dialog = null;
        // If more than one DialogFragment is attached, the last one found is used.
        for (Object fragment : map.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                dialog = (DialogFragment) fragment;
            }
        }
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Tour.findById(tour.id).version == NEW_VERSION);

        assertTrue(map.isFinishing());
        assertUpdated(tour.id, 4);
    }
}
