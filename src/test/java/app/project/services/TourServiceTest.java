/*
 * Runs a tour end to end under Robolectric against the bos_freedom_trail download. Starting the
 * tour from the map's menu makes the app start TourService, which each test builds from the
 * recorded intent. Simulated GPS fixes stand in for walking, and advancing the main looper stands
 * in for a track ending. The tests check which place's track plays, the map's title, the
 * foreground notification, the ping alarm through TourReceiver, and that the tour stops after its
 * last place. All fixes share fixTime and fixElapsedNanos, so their order and minute offsets
 * decide each fix's timestamps.
 */
package app.project.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import app.project.App;
import app.project.AppTestCase;
import app.project.R;
import app.project.activities.MapActivity;
import app.project.models.MediaPlayerInfo;
import app.project.models.Tour;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;

public class TourServiceTest extends AppTestCase {

    /**
     * The running service, set by startTour; tests read its foreground notification through its
     * shadow.
     */
    private TourService service;
    private long fixTime = System.currentTimeMillis();
    /**
     * Starts at zero and gains exactly one minute per fix, whatever offset is passed, so only the
     * wall-clock time can go backwards.
     */
    private long fixElapsedNanos;

    /**
     * Opens the tour's map, starts the tour from its menu, which then offers pause, and runs the
     * service the app started.
     */
    private MapActivity startTour() {
        Tour tour = downloadTour("bos_freedom_trail");
        MapActivity map = startActivity(MapActivity.class,
                new Intent(App.self, MapActivity.class).putExtra(MapActivity.EXTRA_TOUR_ID, tour.id));
        // After the click, a fresh menu is inflated and prepared so the test can see that the
        // activity now offers pause instead of start.
        shadowOf(map).clickMenuItem(R.id.menu_map_start_tour);
        Menu menu = new RoboMenu(map);
        map.getMenuInflater().inflate(R.menu.menu_map, menu);
        map.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_map_pause_tour).isVisible());
        assertFalse(menu.findItem(R.id.menu_map_start_tour).isVisible());
        Intent started = shadowOf(App.self).getNextStartedService();
        assertEquals(TourService.class.getName(), started.getComponent().getClassName());
        // No flags and start id 1; get() keeps the service instance for the later notification
        // checks.
        service = Robolectric.buildService(TourService.class, started).create().startCommand(0, 1).get();
        return map;
    }

    /**
     * A GPS fix the given minutes after the last one, sent to the registered location listeners.
     */
    private void fix(double lat, double lon, int minutes) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The 60000L literal keeps the product a long; for example, an offset of -3 stamps the fix
        // 180000 ms before the previous one.
        location.setTime(fixTime += minutes * 60000L);
        // 60000000000 ns is one minute.
        location.setElapsedRealtimeNanos(fixElapsedNanos += 60000000000L);
        shadowOf((LocationManager) App.self.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static void playToEnd() {
        // The tests treat 61 seconds of main-looper time as enough for the current track to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void startedTourPlaysEachReachedPlaceUntilTheLast() {
        MapActivity map = startTour();
        TextView title = (TextView) map.findViewById(R.id.top_info).findViewById(R.id.title);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        // the ping alarm reaches TourReceiver, which starts the service again
        AlarmManager alarms = (AlarmManager) App.self.getSystemService(Context.ALARM_SERVICE);
        // Peeking leaves the alarm scheduled, which is why the last test can check that it is
        // gone.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Intent ping = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TourReceiver.class.getName(), ping.getComponent().getClassName());
        // Cleared so that the next started service read is the one TourReceiver asks for, not the
        // tour's first start.
        shadowOf(App.self).clearStartedServices();
        new TourReceiver().onReceive(App.self, ping);
        assertEquals(TourService.class.getName(),
                shadowOf(App.self).getNextStartedService().getComponent().getClassName());

        // the first place plays at the start; after it a fix at the second place plays that one
        MediaPlayerInfo player = MediaPlayerInfo.getInstance(true);
        assertEquals("/audio/1.mp3", player.getTrackName());
        playToEnd();
        // One minute after the start, at the second place's coordinates.
        fix(42.3588, -71.0638, 1);
        assertTrue(player.isPlaying());
        assertEquals("/audio/2.mp3", player.getTrackName());
        assertEquals("State House", title.getText().toString());

        // a fix at the last place waits for the playing audio, then plays the last place
        fix(42.36, -71.0568, 1);
        // The second track is still playing, so the fix at the last place does not cut it off.
        assertEquals("/audio/2.mp3", player.getTrackName());
        playToEnd();
        // After track 2 ends, the tour goes straight to track 4.
        assertEquals("/audio/4.mp3", player.getTrackName());
        assertEquals("Faneuil Hall", title.getText().toString());

        // after the last place the tour stops (earlier stops, of phone monitoring, are dropped first)
        while (shadowOf(App.self).getNextStoppedService() != null) {
        }
        playToEnd();
        assertFalse(App.self.state.isTourStarted);
        assertEquals(TourService.class.getName(),
                shadowOf(App.self).getNextStoppedService().getComponent().getClassName());
        // The ping alarm is cancelled when the tour stops.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void notificationTapReopensTheRunningTour() {
        startTour();
        MediaPlayerInfo player = MediaPlayerInfo.getInstance(true);
        assertTrue(player.isPlaying());

        // The notification's content intent is unwrapped to its saved Intent, and the map is
        // started with it as a tap would.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        MapActivity map = startActivity(MapActivity.class, tap);
        assertTrue(App.self.state.isTourStarted);
        assertTrue(player.isPlaying());
        // The reopened map shows the first place, whose audio is still playing.
        assertEquals("Boston Common", ((TextView) map.findViewById(R.id.top_info).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void fixMuchOlderThanTheLastPlaysNothing() {
        startTour();
        MediaPlayerInfo player = MediaPlayerInfo.getInstance(true);
        // The first track ends here, so the player is idle before any fix arrives.
        playToEnd();

        // still at the first place, then at the second place but three minutes before that fix
        fix(42.3554, -71.064, 1);
        // fixTime moves +1 then -3 minutes, so this fix is stamped three minutes before the
        // previous one and plays nothing, even though it is at the second place.
        fix(42.3588, -71.0638, -3);
        assertFalse(player.isPlaying());
        assertEquals("/audio/1.mp3", player.getTrackName());

        // The time moves from -2 to +2 minutes after the start, one minute after the last accepted
        // fix, so this fix at the second place plays its track.
        fix(42.3589, -71.0638, 4);
        assertTrue(player.isPlaying());
        assertEquals("/audio/2.mp3", player.getTrackName());
    }
}
