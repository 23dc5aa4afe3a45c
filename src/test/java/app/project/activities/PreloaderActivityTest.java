/*
 * Checks where PreloaderActivity sends the user once the tour listing load ends: to HelpActivity
 * on a first run or after a failed load, to MainActivity on later runs, with a toast showing the
 * error text on failure.
 */
package app.project.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.project.App;
import app.project.AppTestCase;
import app.project.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PreloaderActivityTest extends AppTestCase {

    @Test
    public void firstRunOpensHelpAfterTheListingHasLoaded() {
        // setup() takes the activity through create, start and resume, so the spinner animation is
        // already running.
        ActivityController<PreloaderActivity> controller = Robolectric.buildActivity(PreloaderActivity.class).setup();
        PreloaderActivity preloader = controller.get();
        assertTrue(preloader.rotateAnimator.isStarted());
        // The screen finishes itself after the listing loads, and only then is the next started
        // intent read.
        waitFor(() -> preloader.isFinishing());
        Intent next = shadowOf(preloader).getNextStartedActivity();

        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(App.self.state.isToursLoaded);
        // the closed screen is paused, and its loader stops
        controller.pause();
        assertFalse(preloader.rotateAnimator.isStarted());
    }

    @Test
    public void laterRunOpensMain() {
        setFirstRun(false);

        Intent next = launchApp();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedLoadShowsTheErrorAndMovesOn() {
        // With the server stopped and the field cleared, the listing load fails.
        server.stop();
        server = null;

        Intent next = launchApp();

        assertEquals(App.self.getString(R.string.app_preloader_error), ShadowToast.getTextOfLatestToast());
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
    }
}
