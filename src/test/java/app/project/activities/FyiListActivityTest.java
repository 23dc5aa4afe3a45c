/*
 * Tests the FYI screens reached from the main screen's FYI tab, with two tours downloaded. Clicks
 * on list rows, menu items and a map marker open the city list, its map and the description
 * screen. The helpers fill list views so their rows exist, and read menu items the same way the
 * activity sets them up. The checks cover the section order of rows, marker counts, and titles
 * across these screens.
 */
package app.project.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.project.AppTestCase;
import app.project.R;
import app.project.fragments.FyiFragment;
import app.project.fragments.FyiMapFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

public class FyiListActivityTest extends AppTestCase {

    /**
     * Without populateItems the list has no child views, so getChildAt and performItemClick would
     * find no rows.
     */
    private static ListView list(View root) {
        ListView list = (ListView) root.findViewById(R.id.items);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * A new menu is created and then prepared, so the item's visibility reflects the activity's
     * current state rather than an earlier menu.
     */
    private static boolean visible(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(itemId).isVisible();
    }

    private static String title(FyiDescriptionActivity fyi) {
        return fyi.getSupportActionBar().getTitle().toString();
    }

    /**
     * Two tours give two cities. Page 3 of the pager is the tab whose fragment the tests read back
     * from the adapter at the same index, and idle lets the page switch finish.
     */
    private static MainActivity mainOnFyiTab() {
        downloadTour("bos_freedom_trail");
        downloadTour("lon_west_end");
        MainActivity main = startActivity(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        idle();
        return main;
    }

    @Test
    public void cityOpensItsFyisUnderHeadersAndTheirDescriptions() {
        MainActivity main = mainOnFyiTab();
        // Boston, then London; each city shows only its own FYIs.
        shadowOf(list(main.adapter.getItem(3).getView())).performItemClick(0);
        FyiListActivity city = startActivity(FyiListActivity.class, shadowOf(main).getNextStartedActivity());

        ListView items = list(city.getWindow().getDecorView());
        StringBuilder rows = new StringBuilder();
        // Header rows and FYI rows are separate items. A row with a visible header adds "#" and
        // the header text, and any other row adds its title. So the expected string puts the two
        // FYIs at positions 1 and 3, the positions clicked below.
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView header = (TextView) items.getChildAt(i).findViewById(R.id.header);
            rows.append(header.getVisibility() == View.VISIBLE ? "#" + header.getText()
                    : ((TextView) items.getChildAt(i).findViewById(R.id.title)).getText()).append(',');
        }
        assertEquals("#Food,Union Oyster House,#History,Boston Tea Party,", rows.toString());

        assertTrue(visible(city, R.id.menu_fyi_map));
        city.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fyi_map));
        idle();
        // There is one marker for two FYIs, because Boston Tea Party has no point.
        List<Marker> markers = city.fyiMapFragment.getMap().getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Union Oyster House", markers.get(0).getTitle());
        city.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fyi_list));
        idle();
        // Showing the map a second time is checked to still hold one marker, not a repeat of the
        // first set.
        city.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fyi_map));
        idle();
        assertEquals(1, city.fyiMapFragment.getMap().getMarkers().size());

        // Position 1 is the Union Oyster House row, the first FYI under the Food header.
        shadowOf(items).performItemClick(1);
        Intent intent = shadowOf(city).getNextStartedActivity();
        FyiDescriptionActivity fyi = startActivity(FyiDescriptionActivity.class, intent);
        assertEquals("Union Oyster House", title(fyi));
        assertEquals("An old oyster bar.", fyi.descriptionView.getText().toString().trim());
        assertTrue(visible(fyi, R.id.menu_fyi_map));
        // The description's map carries only the FYI it describes.
        assertEquals(1, fyi.fyiMapFragment.getFyis().size());

        // An FYI without a point has no map.
        shadowOf(items).performItemClick(3);
        fyi = startActivity(FyiDescriptionActivity.class, shadowOf(city).getNextStartedActivity());
        assertEquals("Boston Tea Party", title(fyi));
        assertFalse(visible(fyi, R.id.menu_fyi_map));
    }

    @Test
    public void mainMenuShowsTheFyiMapWhoseMarkerOpensTheDescription() {
        MainActivity main = mainOnFyiTab();
        // The menu shows whichever view is not on screen: map while the list shows, and list while
        // the map shows.
        assertTrue(visible(main, R.id.menu_fyi_map));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fyi_map));
        idle();
        assertTrue(visible(main, R.id.menu_fyi_list));

        FyiFragment fragment = (FyiFragment) main.adapter.getItem(3);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fyi_list));
        idle();
        assertTrue(visible(main, R.id.menu_fyi_map));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.list_container).getVisibility());

        // the map shown again has a new view, which gets the markers and their listener
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fyi_map));
        idle();
        GoogleMap map = ((FyiMapFragment) fragment.getChildFragmentManager()
                .findFragmentById(R.id.map_container)).getMap();
        List<Marker> markers = map.getMarkers();
        // The map from the main menu shows two markers, where the Boston city map showed one.
        assertEquals(2, markers.size());
        // The info window listener is called directly, as a tap on the marker would. The
        // description it opens must have that marker's title.
        map.getOnInfoWindowClickListener().onInfoWindowClick(markers.get(1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(markers.get(1).getTitle(), title(startActivity(FyiDescriptionActivity.class, intent)));
    }
}
