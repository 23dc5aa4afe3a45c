/*
 * Wraps one Android MediaPlayer with a loaded flag, track info and two sets of listeners. Loading
 * prepares a local file synchronously. The playback and seek calls work only once a load has
 * succeeded. Every change in state goes through onStateUpdated, which updates the phone-state
 * monitoring and then runs the update listeners. Completion and error callbacks from the player
 * feed into the same path. getOrCreateInstance keeps two shared instances in App.self.state, slot
 * 1 for global playback and slot 0 otherwise.
 */
package app.project.models;

import android.media.MediaPlayer;

import app.project.App;
import app.project.services.PhoneStateService;
import app.project.utils.SysUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;

public class MediaPlayerInfo {
    /**
     * Set only after setDataSource and prepare both succeed. It guards every player call below, so
     * the player is never used while it is idle or in an error state.
     */
    protected boolean isMediaLoaded;
    protected String mediaPath;
    protected String trackName = "";
    protected MediaPlayer mediaPlayer;
    /**
     * HashSet keeps one copy of each Runnable, so adding the same listener twice still runs it
     * once per event. Iteration order is not defined.
     */
    protected HashSet<Runnable> onUpdatedListeners = new HashSet<Runnable>();
    protected HashSet<Runnable> onCompletionListeners = new HashSet<Runnable>();

    public MediaPlayerInfo() {
        mediaPlayer = new MediaPlayer();

        // Returning false makes the player also call the completion listener, so an error runs the
        // completion listeners too, and with this handler, onStateUpdated twice.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                isMediaLoaded = false;
                SysUtils.logf("MediaPlayer error: what=", what, ", extra=", extra);
                onStateUpdated();

                return false;
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                for (Runnable listener : onCompletionListeners) {
                    listener.run();
                }

                onStateUpdated();
            }
        });
    }

    protected void onStateUpdated() {
        // Reports "playing" only when media is loaded, so an unloaded or failed player never
        // reports true. Monitoring goes on through a call, so the call's end is heard.
        PhoneStateService.changeState(isMediaLoaded && mediaPlayer.isPlaying() || App.self.state.isOnPhoneCall);

        for (Runnable listener : onUpdatedListeners) {
            listener.run();
        }
    }

    public void addOnUpdatedListener(Runnable listener) {
        onUpdatedListeners.add(listener);
    }

    public void removeOnUpdatedListener(Runnable listener) {
        onUpdatedListeners.remove(listener);
    }

    public void addOnCompletionListener(Runnable listener) {
        onCompletionListeners.add(listener);
    }

    public void removeOnCompletionListener(Runnable listener) {
        onCompletionListeners.remove(listener);
    }

    public void loadMedia(String mediaPath) {
        loadMedia(mediaPath, "");
    }

    /**
     * Reloading the path that is already loaded returns at once and keeps the old trackName. Any
     * other call resets the player and stores the new path and name before trying to open the
     * file. If the file is missing or prepare fails, the flag stays false but the path and name
     * stay stored.
     */
    public void loadMedia(String mediaPath, String trackName) {
        if (isMediaLoaded && mediaPath != null && mediaPath.equals(this.mediaPath)) {
            return;
        }

        mediaPlayer.reset();
        isMediaLoaded = false;
        this.mediaPath = mediaPath;
        this.trackName = trackName;

        try {
            // A null path makes the File constructor throw NullPointerException, which the outer
            // catch logs.
            File file = new File(mediaPath);

            if (file.exists()) {
                FileInputStream input = new FileInputStream(file);

                // The inner catch keeps a failed setDataSource or prepare from skipping
                // input.close().
                try {
                    mediaPlayer.setDataSource(input.getFD());
                    mediaPlayer.prepare();
                    isMediaLoaded = true;
                } catch (Exception ex) {
                    SysUtils.log(ex);
                }

                input.close();
            }
        } catch (Exception ex) {
            SysUtils.log(ex);
        }

        mediaPlayer.setVolume(1.0f, 1.0f);
        onStateUpdated();
    }

    /**
     * The amount is in seconds and is converted to milliseconds, clamped at the start. For
     * example, at 5000 ms, backward(10) gives max(0, -5000) = 0.
     */
    public void backward(int amount) {
        if (isMediaLoaded) {
            mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() - amount * 1000));
            onStateUpdated();
        }
    }

    public boolean play() {
        if (isMediaLoaded && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            onStateUpdated();
            return true;
        }

        return false;
    }

    public boolean pause() {
        if (isMediaLoaded && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            onStateUpdated();
            return true;
        }

        return false;
    }

    /**
     * Rewinds only a playing track, so a paused track keeps its position.
     */
    public boolean stop() {
        if (isMediaLoaded && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            onStateUpdated();
            return true;
        }

        return false;
    }

    public boolean unload() {
        if (isMediaLoaded) {
            mediaPlayer.stop();
            isMediaLoaded = false;
            onStateUpdated();
        }

        return false;
    }

    public void forward(int amount) {
        if (isMediaLoaded) {
            // Clamped at the track length. At 170000 ms of 180000, forward(30) gives min(180000,
            // 200000) = 180000.
            mediaPlayer.seekTo(Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + amount * 1000));
            onStateUpdated();
        }
    }

    public void seekTo(int seconds) {
        if (isMediaLoaded) {
            // Unlike backward and forward, the target is not clamped here.
            mediaPlayer.seekTo(seconds * 1000);
            onStateUpdated();
        }
    }

    /**
     * Whole seconds, truncated. 125400 ms gives 125. It is 0 when nothing is loaded.
     */
    public int getDuration() {
        return isMediaLoaded ? mediaPlayer.getDuration() / 1000 : 0;
    }

    public int getCurrentPosition() {
        return isMediaLoaded ? mediaPlayer.getCurrentPosition() / 1000 : 0;
    }

    public boolean isPlaying() {
        return isMediaLoaded ? mediaPlayer.isPlaying() : false;
    }

    public boolean getIsMediaLoaded() {
        return isMediaLoaded;
    }

    public String getTrackName() {
        return trackName;
    }

    /**
     * Returns null until getOrCreateInstance has filled the slot.
     */
    public static MediaPlayerInfo getInstance(boolean isGlobal) {
        return App.self.state.mediaPlayerInfos[isGlobal ? 1 : 0];
    }

    public static MediaPlayerInfo getOrCreateInstance(boolean isGlobal) {
        int index = (isGlobal ? 1 : 0);
        MediaPlayerInfo instance = App.self.state.mediaPlayerInfos[index];

        if (instance == null) {
            instance = new MediaPlayerInfo();
            App.self.state.mediaPlayerInfos[index] = instance;
        }

        return instance;
    }
}
