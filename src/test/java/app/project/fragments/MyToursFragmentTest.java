/*
 * Checks that the My Tours page of MainActivity lists only downloaded tours under a city header,
 * and that tapping a tour starts MapActivity with that tour's id.
 */
package app.project.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import app.project.AppTestCase;
import app.project.R;
import app.project.activities.MainActivity;
import app.project.activities.MapActivity;
import app.project.models.Tour;

import org.junit.Test;

public class MyToursFragmentTest extends AppTestCase {

    @Test
    public void downloadedTourOpensItsMap() {
        Tour tour = downloadTour("bos_freedom_trail");
        MainActivity main = startActivity(MainActivity.class, new Intent());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page 1 of the pager is the My Tours page, and idling lets it build its list.
        pager.setCurrentItem(1);
        idle();

        MyToursFragment fragment = (MyToursFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        ListView list = (ListView) fragment.getView().findViewById(R.id.items);
        shadowOf(list).populateItems();
        // Boston's header row, then its one downloaded tour; tours not downloaded are left out
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Boston", ((TextView) list.getChildAt(0).findViewById(R.id.header)).getText().toString());
        assertEquals("Freedom Trail", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // The header row is disabled, so the list does not treat it as a clickable item.
        assertFalse(list.getAdapter().isEnabled(0));

        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        // A missing extra would read as the default 0 and so fail this check.
        assertEquals(tour.id, next.getLongExtra(MapActivity.EXTRA_TOUR_ID, 0));
    }
}
