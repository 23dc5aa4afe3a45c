/*
 * Tests the store list on the main screen: tours grouped under city header rows, purchase and
 * download marks, download progress, store details taken from the store listing, and a retry after
 * a failed load. openStoreList starts MainActivity, waits until App.self.state.isToursLoaded and
 * returns the attached BuyListFragment. row asks the adapter for a view with no view to reuse, so
 * each call builds a fresh row from the current state.
 */
package app.project.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.project.App;
import app.project.AppTestCase;
import app.project.R;
import app.project.activities.MainActivity;
import app.project.models.Tour;
import app.project.providers.DownloadTourProvider;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;
import org.zalnevex.billing.util.IabHelper;

import toursserver.ToursServer;

public class BuyListFragmentTest extends AppTestCase {

    protected static BuyListFragment openStoreList() {
        MainActivity main = startActivity(MainActivity.class, null);
        waitFor(() -> App.self.state.isToursLoaded);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BuyListFragment) {
                return (BuyListFragment) fragment;
            }
        }
        // This is reached only when no attached fragment is a BuyListFragment.
        throw new AssertionError("no store list");
    }

    protected static View row(BuyListFragment list, int position) {
        return list.itemsView.getAdapter().getView(position, null, list.itemsView);
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void toursAreGroupedUnderCitiesWithTheirMarksAndDownloadProgress() throws Exception {
        // The listing puts London between the two Boston tours.
        Path listing = new File(dataDir, "tours.json").toPath();
        JSONObject root = (JSONObject) JSONValue.parse(Files.readString(listing));
        List<Object> listed = (List<Object>) root.get("Tours");
        // remove(2) then add(1, ...) moves the third entry to second place, for example [A, B, C]
        // becomes [A, C, B], and the rows below still group both Boston tours under one header.
        listed.add(1, listed.remove(2));
        Files.writeString(listing, root.toJSONString());
        // West End is owned but not downloaded, while Freedom Trail is downloaded.
        IabHelper.markOwned("lon_west_end");
        downloadTour("bos_freedom_trail");
        Tour westEnd = Tour.findByLowerSku("lon_west_end");
        BuyListFragment list = openStoreList();

        // There are five rows, with city headers at positions 0 and 3 and the tours after each.
        assertEquals(5, list.itemsView.getCount());
        String[] names = {"Boston", "Freedom Trail", "Harbour Walk", "London", "West End"};
        for (int i = 0; i < names.length; i++) {
            // Header rows hide the item part and show their text in the header view, while tour
            // rows show the title.
            boolean header = i == 0 || i == 3;
            assertEquals(names[i], text(row(list, i), header ? R.id.header : R.id.title));
            assertEquals(header ? View.GONE : View.VISIBLE, visibility(row(list, i), R.id.item));
        }
        // Freedom Trail shows the purchased mark, Harbour Walk shows neither mark, and West End,
        // owned but not downloaded, shows the download mark.
        assertEquals(View.VISIBLE, visibility(row(list, 1), R.id.purchased_indicator));
        assertEquals(View.GONE, visibility(row(list, 2), R.id.purchased_indicator));
        assertEquals(View.GONE, visibility(row(list, 2), R.id.download_indicator));
        assertEquals(View.VISIBLE, visibility(row(list, 4), R.id.download_indicator));

        // A server that accepts but never answers keeps the download going.
        server.stop();
        server = null;
        // Loopback port 80 is bound with a backlog of 5, and accept is never called, so the
        // download's request gets no reply while the socket stays open.
        try (ServerSocket silent = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"))) {
            DownloadTourProvider.download(westEnd, "data");
            idle();
            // While West End is downloading, its row shows the progress views and hides its
            // description.
            assertEquals(View.VISIBLE, visibility(row(list, 4), R.id.progress));
            assertEquals(View.VISIBLE, visibility(row(list, 4), R.id.progress_indicator));
            assertEquals(View.GONE, visibility(row(list, 4), R.id.description));
        }
        // Once the socket closes, the test waits for the first download to stop before starting
        // another for the same tour.
        waitFor(() -> !DownloadTourProvider.isDownloading(westEnd.id));

        // With a real server again, the download completes and the row switches to the purchased
        // mark.
        server = ToursServer.start(dataDir);
        DownloadTourProvider.download(westEnd, "data");
        waitFor(() -> !DownloadTourProvider.isDownloading(westEnd.id));
        idle();
        assertEquals(View.VISIBLE, visibility(row(list, 4), R.id.purchased_indicator));
    }

    @Test
    public void loadErrorShowsRetryWhichLoadsAgain() throws Exception {
        // Without a server the load fails, so the empty view with its retry button shows and the
        // list is hidden.
        server.stop();
        server = null;
        MainActivity main = startActivity(MainActivity.class, null);
        View empty = main.findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.items).getVisibility());

        server = ToursServer.start(dataDir);
        main.findViewById(R.id.retry).performClick();
        waitFor(() -> App.self.state.isToursLoaded);
        idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.items).getVisibility());
        // After the retry, the list holds the same five rows as a normal load.
        assertEquals(5, ((ListView) main.findViewById(R.id.items)).getCount());
    }

    @Test
    public void ownedAndStoreListedToursAreMarked() {
        IabHelper.markOwned("bos_freedom_trail");
        // The store lists bos_harbour with a description and a price, and only Freedom Trail is
        // owned.
        IabHelper.listProduct("bos_harbour", "The wharves", "$2.99");
        BuyListFragment list = openStoreList();

        // Freedom Trail is owned but not downloaded, so it shows the download mark.
        assertEquals(View.VISIBLE, visibility(row(list, 1), R.id.download_indicator));
        // the listing's "TO_bos_harbour" takes the store's details of "bos_harbour" and its SKU
        assertEquals("The wharves", text(row(list, 2), R.id.description));
        assertEquals("Harbour Walk", Tour.findByLowerSku("bos_harbour").name);
    }
}
