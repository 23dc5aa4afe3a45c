/*
 * Exercises the phone-call handling end to end under Robolectric. Playing a tour's audio from the
 * map makes the app ask for PhoneStateService, which the test then builds and starts itself,
 * because the shadow application only records started services. A simulated ringing call must
 * pause both the map's player and a separate local player and set the app's isOnPhoneCall flag.
 * Setting the call state back to idle must clear that flag.
 */
package app.project.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.project.App;
import app.project.AppTestCase;
import app.project.R;
import app.project.activities.MapActivity;
import app.project.models.MediaPlayerInfo;
import app.project.models.Tour;
import app.project.providers.DownloadTourProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephonyManager;

public class PhoneStateServiceTest extends AppTestCase {

    @Test
    public void ringingCallPausesThePlayersUntilItEnds() {
        Tour tour = downloadTour("bos_freedom_trail");
        MapActivity map = startActivity(MapActivity.class,
                new Intent(App.self, MapActivity.class).putExtra(MapActivity.EXTRA_TOUR_ID, tour.id));
        // a second (local) player, as a tour preview has, loaded before the map's audio plays
        MediaPlayerInfo local = MediaPlayerInfo.getOrCreateInstance(false);
        // Index 1 loads the second visible place's downloaded audio into the local player, apart
        // from whatever the map plays.
        local.loadMedia(DownloadTourProvider.getAudioFilePath(tour.id, tour.findVisiblePlaces().get(1).id));
        map.findViewById(R.id.player_wrap).findViewById(R.id.play).performClick();
        // The true flag picks the player that the map's play button drives; the false flag above
        // gave the separate local one.
        MediaPlayerInfo player = MediaPlayerInfo.getInstance(true);
        assertTrue(player.isPlaying());

        // Starting playback is what requested the service, and the shadow only recorded the
        // intent, so the service is built from that intent to make it actually listen.
        Intent started = shadowOf(App.self).getNextStartedService();
        assertEquals(PhoneStateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PhoneStateService.class, started).create().startCommand(0, 1);
        // The local player is started after the service is running, so both players are playing
        // when the call arrives.
        local.play();
        assertTrue(local.isPlaying());

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) App.self.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // The checks run only after idle(), so the call-state change has been handled by then.
        idle();
        assertFalse(player.isPlaying());
        assertFalse(local.isPlaying());
        assertTrue(App.self.state.isOnPhoneCall);
        // the service keeps listening through the call
        assertNull(shadowOf(App.self).getNextStoppedService());

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertFalse(App.self.state.isOnPhoneCall);
    }
}
