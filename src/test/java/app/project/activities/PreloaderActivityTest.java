package app.project.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.project.App;
import app.project.AppTestCase;
import app.project.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PreloaderActivityTest extends AppTestCase {

    @Test
    public void firstRunOpensHelpAfterTheListingHasLoaded() {
        Intent next = launchApp();

        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(App.self.state.isToursLoaded);
    }

    @Test
    public void laterRunOpensMain() {
        setFirstRun(false);

        Intent next = launchApp();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedLoadShowsTheErrorAndMovesOn() {
        server.stop();
        server = null;

        Intent next = launchApp();

        assertEquals(App.self.getString(R.string.app_preloader_error), ShadowToast.getTextOfLatestToast());
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
    }
}
