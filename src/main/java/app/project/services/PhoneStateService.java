/*
 * Pauses audio playback while the phone rings or a call is active, and keeps the shared
 * `App.self.state.isOnPhoneCall` flag in step with the call state so other code can react to it.
 * `changeState` records whether monitoring is wanted and starts or stops this service to match.
 * Once started, `onStartCommand` registers the call-state listener and a completion callback on
 * the player from `MediaPlayerInfo.getInstance(true)`, and `onDestroy` removes both. The
 * completion callback reports an auto-pause event that carries the current call flag.
 */
package app.project.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.project.App;
import app.project.misc.AnalyticsHelper;
import app.project.models.MediaPlayerInfo;
import app.project.models.Tour;

/**
 * Implements a phone state service.
 */
public class PhoneStateService extends Service {
    /**
     * Binder.
     */
    protected final IBinder binder = new PhoneStateBinder();

    /**
     * Service is running (target state).
     */
    protected boolean isPhoneStateListened = false;
    /**
     * Phone state manager.
     */
    protected TelephonyManager telephonyManager;
    /**
     * Listens phone state change.
     */
    protected final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                // Ringing and off-hook are handled alike, so playback pauses as soon as a call
                // rings, not only once it is answered.
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    App.self.state.isOnPhoneCall = true;
                    // `getInstance` may return null, which skips that player; only this player's
                    // pause is reported to analytics, and only while a tour is current.
                    MediaPlayerInfo mpInfo = MediaPlayerInfo.getInstance(true);
                    if (mpInfo != null) {
                        Tour currentTour = App.self.state.currentTour;
                        mpInfo.pause();
                        if (currentTour != null) {
                            AnalyticsHelper.trackMapPlayerAutoPause(currentTour.sku, mpInfo.getTrackName(),
                                    true);
                        }
                    }
                    // The second player instance is paused too, but without an analytics event.
                    mpInfo = MediaPlayerInfo.getInstance(false);
                    if (mpInfo != null) {
                        mpInfo.pause();
                    }
                }
                break;
                case TelephonyManager.CALL_STATE_IDLE:
                // Idle and any unrecognised state both clear the call flag, so playback logic
                // elsewhere is no longer blocked.
                default: {
                    App.self.state.isOnPhoneCall = false;
                }
                break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    /**
     * Listens media player state change.
     */
    protected final Runnable onMediaPlayerCompletionListener = new Runnable() {
        @Override
        public void run() {
            // Reports the track end as an auto-pause, passing whether a call was in progress at
            // that moment as the last argument.
            MediaPlayerInfo mpInfo = MediaPlayerInfo.getInstance(true);
            Tour currentTour = App.self.state.currentTour;
            if (mpInfo != null && currentTour != null) {
                AnalyticsHelper.trackMapPlayerAutoPause(currentTour.sku, mpInfo.getTrackName(),
                        App.self.state.isOnPhoneCall);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // May be null, which is why the listen calls below check it.
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs the registration once per service instance, because repeated start commands would
        // otherwise register the listeners again. `onDestroy` reads the same flag to decide
        // whether to unregister.
        if (!isPhoneStateListened) {
            isPhoneStateListened = true;
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            // If no player exists when the service starts, no completion callback is attached, and
            // nothing here attaches it later.
            MediaPlayerInfo mpInfo = MediaPlayerInfo.getInstance(true);
            if (mpInfo != null) {
                mpInfo.addOnCompletionListener(onMediaPlayerCompletionListener);
            }
        }
        // With `START_STICKY` a killed service is recreated; the new instance starts with the flag
        // false, so it registers again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Undoes exactly what `onStartCommand` set up, and only if it ran.
        if (isPhoneStateListened) {
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            MediaPlayerInfo mpInfo = MediaPlayerInfo.getInstance(true);
            if (mpInfo != null) {
                mpInfo.removeOnCompletionListener(onMediaPlayerCompletionListener);
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Turns phone state monitoring on or off.
     */
    public static void changeState(boolean isPhoneStateMonitored) {
        // Calling with the current value does nothing. For example, `changeState(true)` twice
        // starts the service only once.
        if (App.self.state.isPhoneStateMonitored != isPhoneStateMonitored) {
            App.self.state.isPhoneStateMonitored = isPhoneStateMonitored;

            Intent serviceIntent = new Intent(App.self, PhoneStateService.class);
            if (isPhoneStateMonitored) {
                // starting service
                App.self.startService(serviceIntent);
            } else {
                // stopping service
                App.self.stopService(serviceIntent);
                // The listener that would reset this flag on idle is unregistered once the service
                // stops, so it is cleared here. Otherwise a stale true would keep blocking place
                // playback.
                App.self.state.isOnPhoneCall = false;
            }
        }
    }

    /**
     * Binds {@link PhoneStateService}.
     */
    public class PhoneStateBinder extends Binder {
        public PhoneStateService getService() {
            // Bound clients get the running service instance directly.
            return PhoneStateService.this;
        }
    }
}
