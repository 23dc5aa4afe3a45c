/*
 * Tests the tour page, BuyActivity, against the stub server and empty store that AppTestCase
 * starts for each test. Each test loads the listing, opens the page for one tour by its id, then
 * presses the page's buttons and checks its views, toasts, provider state and the tour re-read
 * from storage. The cases are a preview download and playback, a purchase the store refuses, an
 * owned tour whose download closes the page, and server files deleted from the test's data copy
 * before the page opens.
 */
package app.project.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.project.App;
import app.project.AppTestCase;
import app.project.R;
import app.project.models.Fyi;
import app.project.models.MediaPlayerInfo;
import app.project.models.Place;
import app.project.models.Tour;
import app.project.providers.DownloadPreviewProvider;
import app.project.providers.DownloadTourProvider;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.zalnevex.billing.util.IabHelper;

public class BuyActivityTest extends AppTestCase {

    protected Tour tour;

    /**
     * The listing is loaded first so that the lookup by lower SKU finds the tour. The tour is kept
     * in the field because each test later refreshes it or asks the providers about its id.
     */
    protected BuyActivity openTourPage() {
        loadTours();
        tour = Tour.findByLowerSku("bos_freedom_trail");
        return startActivity(BuyActivity.class, new Intent().putExtra(BuyActivity.EXTRA_TOUR_ID, tour.id));
    }

    protected static String text(BuyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTourAndPlaysItsPreview() {
        // The product has to be listed before the page opens. Its description and price are what
        // the short description and the buy button show, the price inside "Buy for $4.99".
        IabHelper.listProduct("bos_freedom_trail", "Sixteen sites in one walk.", "$4.99");
        BuyActivity activity = openTourPage();
        assertEquals("Freedom Trail", text(activity, R.id.header));
        assertEquals("Sixteen sites in one walk.", text(activity, R.id.short_description));
        assertEquals("A walk from the Common to Faneuil Hall.", text(activity, R.id.description));
        assertEquals("Buy for $4.99", text(activity, R.id.buy));

        activity.findViewById(R.id.preview_btn).performClick();
        View player = activity.findViewById(R.id.player_wrap);
        // The preview button only starts a download. The player wrapper turns visible once that
        // ends, so the looper runs until then.
        waitFor(() -> player.getVisibility() == View.VISIBLE);
        assertTrue(DownloadPreviewProvider.isDownloaded(tour.id));
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress);
        // A finished download leaves the bar determinate and full, at 100.
        assertFalse(progress.isIndeterminate());
        assertEquals(100, progress.getProgress());

        player.findViewById(R.id.play).performClick();
        // The instance with false is the one the preview's play and stop buttons drive. Each
        // button press hides itself and shows the other.
        MediaPlayerInfo preview = MediaPlayerInfo.getInstance(false);
        assertTrue(preview.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.stop).getVisibility());
        player.findViewById(R.id.stop).performClick();
        assertFalse(preview.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void buyingFromTheUnpaidStoreFails() {
        // Nothing is listed or marked owned, and startHost reset the store, so the purchase fails.
        BuyActivity activity = openTourPage();

        activity.findViewById(R.id.buy).performClick();
        // The failure toast is only posted once the looper runs.
        idle();

        String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
        assertTrue(toast, toast.startsWith("Error purchasing"));
        // The tour is re-read from storage, so the check sees what the failed purchase saved and
        // not the state of the object loaded earlier.
        tour.refresh();
        assertFalse(tour.isPurchased);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void ownedTourDownloadsAndThePageCloses() {
        // With the tour owned, the page opens with the buy button gone and the download button in
        // its place.
        IabHelper.markOwned("bos_freedom_trail");
        BuyActivity activity = openTourPage();
        assertEquals(View.GONE, activity.findViewById(R.id.buy).getVisibility());

        activity.findViewById(R.id.download).performClick();
        // The page closes as soon as download is pressed, before the download has ended. That is
        // why the test then waits on the provider.
        assertTrue(activity.isFinishing());
        waitFor(() -> !DownloadTourProvider.isDownloading(tour.id));

        tour.refresh();
        assertTrue(tour.isDownloaded);
        List<Place> places = tour.findVisiblePlaces();
        assertEquals(4, places.size());
        assertEquals("Boston Common", places.get(0).name);
        // The default place carries the tour's own name.
        assertEquals(tour.name, tour.findDefaultPlace().name);
        for (Place place : places) {
            assertTrue(new File(DownloadTourProvider.getAudioFilePath(tour.id, place.id)).isFile());
        }
        Cursor fyis = Fyi.findAllByTourIdCursor(tour.id);
        assertEquals(2, fyis.getCount());
        fyis.close();
        // the plotted segment's three points, then the directions service's path on to the third place
        assertEquals(4, tour.routePointList.size());
        LatLng last = tour.routePointList.getLast();
        assertEquals(42.3570, last.latitude, 1e-5);
        assertEquals(-71.0587, last.longitude, 1e-5);
    }

    @Test
    public void filesMissingOnTheServerShowTheErrorAndBringTheirButtonsBack() {
        // Deleting from the test's own copy of the sample data makes the server fail those two
        // requests, and the next test starts from a fresh copy.
        new File(dataDir, "previews/bos_freedom_trail.avi").delete();
        new File(dataDir, "tour_bos_freedom_trail.json").delete();
        IabHelper.markOwned("bos_freedom_trail");
        BuyActivity activity = openTourPage();
        View preview = activity.findViewById(R.id.preview_btn);
        View download = activity.findViewById(R.id.download);

        preview.performClick();
        // The preview button turns clickable again only when its failed download ends.
        waitFor(() -> preview.isClickable());
        assertEquals(App.self.getString(R.string.app_api_error_server), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertFalse(DownloadPreviewProvider.isDownloaded(tour.id));

        download.performClick();
        // Pressing download disables the button at once. It comes back only after the server
        // error.
        assertFalse(download.isClickable());
        waitFor(() -> download.isClickable());

        assertEquals(App.self.getString(R.string.app_api_error_server), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, download.getVisibility());
        tour.refresh();
        assertFalse(tour.isDownloaded);
        // A failed download leaves no visible places behind.
        assertTrue(tour.findVisiblePlaces().isEmpty());
    }
}
