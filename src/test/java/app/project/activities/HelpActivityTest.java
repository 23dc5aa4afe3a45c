/*
 * Tests both ways HelpActivity ends. On a first run, reaching the pager's last page finishes it,
 * starts the main screen and stores that the first run is over. Opened from the main menu, its
 * close button finishes it and starts nothing.
 */
package app.project.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.project.AppTestCase;
import app.project.R;
import app.project.misc.Preferences;

import org.junit.Test;

public class HelpActivityTest extends AppTestCase {

    @Test
    public void firstRunSwipeToTheBlankLastPageOpensMain() {
        HelpActivity help = startActivity(HelpActivity.class, null);

        // Page 1 is not the last page, so the screen stays open.
        help.viewPager.setCurrentItem(1);
        assertFalse(help.isFinishing());

        help.viewPager.setCurrentItem(help.adapter.getCount() - 1);

        assertTrue(help.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        // The default passed is true, so false proves that the value was stored.
        assertFalse(Preferences.getBoolean(Preferences.IS_FIRST_RUN, true));
    }

    @Test
    public void helpFromTheMainMenuOnlyReturnsOnClose() {
        setFirstRun(false);
        MainActivity main = startActivity(MainActivity.class, null);

        shadowOf(main).clickMenuItem(R.id.menu_help);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpActivity help = startActivity(HelpActivity.class, intent);
        help.findViewById(R.id.close).performClick();

        assertTrue(help.isFinishing());
        // Nothing is started, so closing returns to the main screen already underneath.
        assertNull(shadowOf(help).getNextStartedActivity());
    }
}
