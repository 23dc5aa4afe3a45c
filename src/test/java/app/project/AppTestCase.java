package app.project;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.project.misc.Preferences;
import app.project.models.Tour;
import app.project.providers.DownloadTourProvider;
import app.project.providers.ToursProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.zalnevex.billing.util.IabHelper;

import toursserver.ToursServer;

/**
 * The host's part of every test: the stub tours server on a copy of the sample data, a store that
 * owns nothing, media the player can open, and a main looper run until the app's work is done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected File dataDir;
    protected ToursServer server;

    @Before
    public void startHost() throws Exception {
        // A new process has a new broadcast manager; the host keeps the static one of the last
        // test, with the receivers of its screens.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The animation library keeps its running animations from test to test; the host drops
        // the frame they wait for.
        ValueAnimator.clearAllAnimations();
        IabHelper.reset();
        dataDir = Files.createTempDirectory("tours").toFile();
        copyTree(new File("stubs/data").toPath(), dataDir.toPath());
        server = ToursServer.start(dataDir);
    }

    @After
    public void stopHost() {
        if (server != null) {
            server.stop();
        }
    }

    protected static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Runs the main looper, while background work goes on, until the condition holds (10 s at
     * most).
     */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T startActivity(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Starts the app from its launcher activity and waits until it has left for the next screen.
     */
    protected static Intent launchApp() {
        Activity preloader = Robolectric.buildActivity(app.project.activities.PreloaderActivity.class).setup().get();
        waitFor(() -> preloader.isFinishing());
        return shadowOf(preloader).getNextStartedActivity();
    }

    /**
     * Loads the listing from the stub server, as the app's start does.
     */
    protected static void loadTours() {
        ToursProvider.load();
        waitFor(() -> App.self.state.isToursLoaded);
    }

    /**
     * A tour the store reports owned, loaded and downloaded through the app's own providers.
     */
    protected static Tour downloadTour(String lowerSku) {
        IabHelper.markOwned(lowerSku);
        loadTours();
        Tour tour = Tour.findByLowerSku(lowerSku);
        DownloadTourProvider.download(tour, Tour.computePurchaseReceipt(App.self.state.purchaseMap.get(lowerSku)));
        waitFor(() -> !DownloadTourProvider.isDownloading(tour.id));
        return Tour.findById(tour.id);
    }

    protected static void setFirstRun(boolean firstRun) {
        Preferences.putBoolean(Preferences.IS_FIRST_RUN, firstRun);
    }
}
