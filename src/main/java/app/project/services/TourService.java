/*
 * Runs a location-driven audio tour. While a tour is started, a foreground service takes GPS
 * fixes, keeps the best one, and plays the audio of any tour place the fix falls inside, other
 * than the current place. `changeState` flips the shared `isTourStarted` flag, starts or stops the
 * service, and manages a repeating alarm whose broadcast sends the service another start command.
 * Place lookup has two triggers: a better fix arriving while nothing plays, and the player
 * finishing a track. All tour state lives in `App.self.state`, including `isOnPhoneCall`, and
 * `ACTION_BROADCAST` tells listeners that the current place or tour state changed.
 */
package app.project.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import app.project.App;
import app.project.R;
import app.project.activities.MapActivity;
import app.project.misc.AnalyticsHelper;
import app.project.models.MediaPlayerInfo;
import app.project.models.Place;
import app.project.models.State;
import app.project.providers.DownloadTourProvider;

import java.util.Calendar;
import java.util.Iterator;

/**
 * Implements a tour service.
 */
public class TourService extends Service {
    /**
     * Foreground notification ID.
     */
    protected static final int NOTIFICATION_ID = 1;
    /**
     * Ping interval.
     */
    protected static final long PING_INTERVAL = 10000;
    /**
     * Minimal location update time.
     */
    protected static final long TIME_BETWEEN_UPDATES = 1000;
    /**
     * Minimal location update movement.
     */
    protected static final float UPDATE_DISTANCE_THRESHOLD_METERS = 1.0f;
    /**
     * Time delta used to detect better location.
     */
    protected static final int TIME_DELTA = 2 * 60 * 1000;
    /**
     * Maximal reasonable distance change between two locations.
     */
    protected static final float MAX_REASONABLE_DISTANCE_CHANGE_METERS = 500 * 1000;

    /**
     * Outgoing broadcast action.
     */
    public static final String ACTION_BROADCAST = "local:TourService";

    /**
     * Binder.
     */
    protected final IBinder binder = new TourBinder();

    /**
     * Location manager.
     */
    protected LocationManager locationManager;
    /**
     * Foreground mode.
     */
    protected boolean isForegroundStarted = false;

    /**
     * Last detected location (best one).
     */
    protected volatile Location lastLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Seeds the comparison with the cached GPS fix. A fresh fix more than two minutes newer
        // replaces it regardless of accuracy.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        isForegroundStarted = false;
    }

    /**
     * Tries to find a place and then play it if possible.
     */
    protected void findPlaceAndTryPlay() {
        State appState = App.self.state;
        // Nothing happens unless a tour is started with a non-empty place list, no call is in
        // progress and a location is known.
        if (!(appState.isTourStarted && appState.currentTour != null &&
                appState.currentTourPlaces != null && !appState.currentTourPlaces.isEmpty()) ||
                appState.isOnPhoneCall || lastLocation == null) {
            return;
        }

        if (appState.currentPlace != null) {
            // Places are matched by id here. The tour ends on the first lookup after the last
            // place was picked, for example when its audio completes, not at the moment that place
            // is entered.
            if (appState.currentTourPlaces.get(appState.currentTourPlaces.size() - 1).id == appState.currentPlace.id) {
                AnalyticsHelper.trackMapTourStop(appState.currentTour.sku);
                appState.currentPlace = null;
                // Clears the started flag, cancels the ping alarm, stops this service and pauses
                // the player.
                changeState(false);
                App.self.getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_BROADCAST));
                return;
            }
            // Still inside the current place, so its audio is neither reloaded nor restarted.
            if (appState.currentPlace.isInside(lastLocation)) {
                return;
            }
        }
        // The first matching place in list order wins. If the user has left the current place and
        // no other place matches, `currentPlace` keeps its old value.
        for (Place place : appState.currentTourPlaces) {
            if (place != appState.currentPlace && place.isInside(lastLocation)) {
                appState.currentPlace = place;
                // Created on demand, so it is never null here, unlike `getInstance`.
                MediaPlayerInfo mp = MediaPlayerInfo.getOrCreateInstance(true);
                mp.loadMedia(DownloadTourProvider.getAudioFilePath(appState.currentTour.id, place.id),
                        place.audioPath);
                mp.play();
                AnalyticsHelper.trackMapPlayerPlay(appState.currentTour.sku, place.audioPath);
                App.self.getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_BROADCAST));
                // Stops after the first match, so overlapping places never both start playing.
                break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The ping alarm sends a start command on every interval, so this guard keeps setup to
        // once per service instance.
        if (!isForegroundStarted) {
            isForegroundStarted = true;

            // Requests GPS fixes no more often than every 1000 ms and only after at least 1 m of
            // movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    TIME_BETWEEN_UPDATES, UPDATE_DISTANCE_THRESHOLD_METERS, gpsLocationListener);
            // The tap reopens the running tour's map; without its id the map would stop the tour.
            Intent mapIntent = new Intent(App.self, MapActivity.class);
            if (App.self.state.currentTour != null) {
                mapIntent.putExtra(MapActivity.EXTRA_TOUR_ID, App.self.state.currentTour.id);
            }
            // `FLAG_UPDATE_CURRENT` refreshes the tour id extra on a reused pending intent with
            // the same request code.
            PendingIntent pIntent = PendingIntent.getActivity(App.self, 0,
                    mapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(App.self)
                    .setSmallIcon(R.drawable.app_launcher)
                    .setContentIntent(pIntent)
                    .setContentTitle(App.self.getString(R.string.app_name))
                    .setContentText(App.self.getString(R.string.app_tour_service_active))
                    .setAutoCancel(false)
                    .setOngoing(true);
            startForeground(NOTIFICATION_ID, builder.build());
            // When a track finishes, the next place lookup runs even if the location has not
            // changed.
            MediaPlayerInfo.getOrCreateInstance(true).addOnCompletionListener(onMediaPlayerCompletionListener);
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tears down only what `onStartCommand` set up.
        if (isForegroundStarted) {
            locationManager.removeUpdates(gpsLocationListener);
            stopForeground(true);
            MediaPlayerInfo.getOrCreateInstance(true).removeOnCompletionListener(onMediaPlayerCompletionListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Listens media player state change.
     */
    protected final Runnable onMediaPlayerCompletionListener = new Runnable() {
        @Override
        public void run() {
            findPlaceAndTryPlay();
        }
    };

    /**
     * Starts or stops the tour.
     */
    public static void changeState(boolean isTourStarted) {
        // Calling with the current state does nothing, so no duplicate alarm or start is issued.
        if (App.self.state.isTourStarted != isTourStarted) {
            App.self.state.isTourStarted = isTourStarted;

            AlarmManager am = (AlarmManager)App.self.getSystemService(Context.ALARM_SERVICE);
            Intent serviceIntent = new Intent(App.self, TourService.class);
            // Set and cancel build this intent with the same request code and target, so
            // `am.cancel` matches the alarm set on start.
            PendingIntent pendingPingIntent = PendingIntent.getBroadcast(App.self, 0,
                    new Intent(App.self, TourReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

            if (isTourStarted) {
                // starting service
                App.self.startService(serviceIntent);
                // The first ping is due immediately and then repeats about every 10 s; inexact
                // timing lets the system batch it.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                        PING_INTERVAL, pendingPingIntent);
                // continue autoplay
                MediaPlayerInfo mpInfo = MediaPlayerInfo.getInstance(true);
                if (mpInfo != null) {
                    // Resumes a player left paused by an earlier stop.
                    mpInfo.play();
                }
            } else {
                // stopping service
                am.cancel(pendingPingIntent);
                App.self.stopService(serviceIntent);
                // pause autoplay
                MediaPlayerInfo mpInfo = MediaPlayerInfo.getInstance(true);
                if (mpInfo != null) {
                    mpInfo.pause();
                }
            }
        }
    }

    /**
     * Compares two locations.
     */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // With no previous fix, any fix counts as better.
        if (currentBestLocation == null) {
            // nothing to compare to
            return true;
        }

        // checking time
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // `TIME_DELTA` is 120000 ms. A fix 3 minutes newer wins at once, and one 3 minutes older
        // loses at once.
        boolean isSignificantlyNewer = timeDelta > TIME_DELTA;
        boolean isSignificantlyOlder = timeDelta < -TIME_DELTA;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // checking location
        int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Compares two location providers.
     */
    protected static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Listens locations changes.
     */
    protected class GpsLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Lookup runs only while nothing plays, so moving into another place never cuts off a
            // track. The completion callback handles it once the track ends.
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
                MediaPlayerInfo mp = MediaPlayerInfo.getOrCreateInstance(true);
                if (!mp.isPlaying()) {
                    findPlaceAndTryPlay();
                }
            }
        }

        /**
         * Provider and status changes are ignored.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Location change listener.
     */
    protected GpsLocationListener gpsLocationListener = new GpsLocationListener();

    /**
     * Binds {@link TourService}.
     */
    public class TourBinder extends Binder {
        public TourService getService() {
            // Bound clients get the running service instance directly.
            return TourService.this;
        }
    }
}
