/*
 * Connects a player control layout to a MediaPlayerInfo instance picked by isGlobalPlayer. Each
 * button press calls mpInfo first and then notifies the optional InfoListener. While the host is
 * resumed, a Timer posts a position refresh to the main thread every 100 ms, and an update
 * listener on mpInfo redraws the buttons, duration and seek bar. onResume and onPause must be
 * called in pairs from the host's lifecycle, or the timer keeps running and the listener stays
 * registered. Stop, pause and both time labels are optional, so every use of them is null-checked.
 */
package app.project.misc;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.project.App;
import app.project.R;
import app.project.models.MediaPlayerInfo;
import app.project.utils.StrUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerManager {
    /**
     * Seconds handed to mpInfo.backward and mpInfo.forward on each press of the backward and
     * forward views.
     */
    protected static final int SEEK_SECONDS = 15;

    protected Activity activity;

    protected View backwardView;
    protected View playView;
    protected View pauseView;
    protected View stopView;
    protected View forwardView;

    protected TextView currentPositionView;
    protected TextView durationView;

    protected SeekBar positionBarView;

    protected boolean isGlobalPlayer;
    protected InfoListener infoListener;
    protected MediaPlayerInfo mpInfo;

    /**
     * Cleared while the user drags the seek bar, so the 100 ms refresh does not pull the thumb
     * back to the playing position mid-drag; set again when the drag ends.
     */
    protected boolean canUpdatePosition = true;

    /**
     * Posted to the main thread by the timer task, because the Timer's own thread must not touch
     * views.
     */
    protected final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };

    /**
     * Registered with mpInfo only between onResume and onPause, so player state changes redraw the
     * views only while the host is in front.
     */
    protected final Runnable onMediaPlayerUpdatedListener = new Runnable() {
        @Override
        public void run() {
            updateViews();
        }
    };

    /**
     * Both are non-null only between onResume and onPause; a non-null task also shows that a
     * refresh is already scheduled.
     */
    protected Timer updatePositionTimer;
    protected TimerTask updatePositionTimerTask;

    /**
     * Backward, play, forward and the position bar must exist under bundleRoot, because they are
     * used without null checks.
     */
    public PlayerManager(Activity activity, ViewGroup bundleRoot,
            boolean isGlobalPlayer) {
        this.activity = activity;
        this.isGlobalPlayer = isGlobalPlayer;

        backwardView = bundleRoot.findViewById(R.id.backward);
        playView = bundleRoot.findViewById(R.id.play);
        pauseView = bundleRoot.findViewById(R.id.pause);
        stopView = bundleRoot.findViewById(R.id.stop);
        forwardView = bundleRoot.findViewById(R.id.forward);
        currentPositionView = (TextView) bundleRoot.findViewById(R.id.current_position);
        durationView = (TextView) bundleRoot.findViewById(R.id.duration);
        positionBarView = (SeekBar) bundleRoot.findViewById(R.id.position);

        // The click handlers read the mpInfo field when a click arrives, so assigning it at the
        // end of the constructor is enough.
        backwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpInfo.backward(SEEK_SECONDS);

                if (infoListener != null) {
                    infoListener.onBackwardPressed();
                }
            }
        });

        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlaying();

                if (infoListener != null) {
                    infoListener.onPlayPressed();
                }
            }
        });

        if (stopView != null) {
            stopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mpInfo.stop();

                    if (infoListener != null) {
                        infoListener.onStopPressed();
                    }
                }
            });
        }

        if (pauseView != null) {
            pauseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mpInfo.pause();

                    if (infoListener != null) {
                        infoListener.onPausePressed();
                    }
                }
            });
        }

        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpInfo.forward(SEEK_SECONDS);

                if (infoListener != null) {
                    infoListener.onForwardPressed();
                }
            }
        });

        positionBarView
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        canUpdatePosition = false;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Re-enabled before seeking, so the next timer tick shows the new
                        // position.
                        canUpdatePosition = true;

                        // The bar's max is set to mpInfo.getDuration(), so progress and player
                        // positions share one unit and the released value goes straight to seekTo.
                        mpInfo.seekTo(seekBar.getProgress());
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                    }
                });

        // startPlaying looks up the instance of the opposite kind, so a global and a local player
        // are not heard at once.
        mpInfo = MediaPlayerInfo.getOrCreateInstance(isGlobalPlayer);

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void loadMedia(String mediaPath) {
        // An empty track name is passed when none is given.
        loadMedia(mediaPath, "");
    }

    public void loadMedia(String mediaPath, String trackName) {
        mpInfo.loadMedia(mediaPath, trackName);
    }

    public void setInfoListener(InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /**
     * With no media loaded, the bar gets max 1 and progress 0 and is disabled, so it cannot be
     * dragged to seek. With media loaded, isPlaying decides whether play or the stop and pause
     * pair is shown, and only one of the two is visible.
     */
    protected void updateViews() {
        if (!mpInfo.getIsMediaLoaded()) {
            playView.setVisibility(View.VISIBLE);

            if (stopView != null) {
                stopView.setVisibility(View.GONE);
            }

            if (pauseView != null) {
                pauseView.setVisibility(View.GONE);
            }

            if (currentPositionView != null) {
                currentPositionView.setText("");
            }

            if (durationView != null) {
                durationView.setText("");
            }

            positionBarView.setMax(1);
            positionBarView.setProgress(0);
            positionBarView.setEnabled(false);
        } else {
            int duration = mpInfo.getDuration();

            positionBarView.setMax(duration);
            positionBarView.setEnabled(true);

            if (durationView != null) {
                durationView.setText(StrUtils.getTimeString(duration));
            }

            if (mpInfo.isPlaying()) {
                playView.setVisibility(View.GONE);

                if (stopView != null) {
                    stopView.setVisibility(View.VISIBLE);
                }

                if (pauseView != null) {
                    pauseView.setVisibility(View.VISIBLE);
                }
            } else {
                playView.setVisibility(View.VISIBLE);

                if (stopView != null) {
                    stopView.setVisibility(View.GONE);
                }

                if (pauseView != null) {
                    pauseView.setVisibility(View.GONE);
                }
            }

            // Called last so the bar position and text match the new max at once instead of
            // waiting for the next timer tick.
            updatePosition();
        }
    }

    /**
     * Runs every 100 ms while resumed and after each updateViews, and does nothing while no media
     * is loaded; during a drag only the bar is held still, and the position text keeps updating.
     */
    protected void updatePosition() {
        if (mpInfo.getIsMediaLoaded()) {
            int currentPosition = mpInfo.getCurrentPosition();

            if (canUpdatePosition) {
                positionBarView.setProgress(currentPosition);
            }

            if (currentPositionView != null) {
                currentPositionView.setText(StrUtils.getTimeString(currentPosition));
            }
        }
    }

    public void onResume() {
        // Keeps a repeated onResume from scheduling a second refresh.
        if (updatePositionTimerTask == null) {
            updatePositionTimerTask = new TimerTask() {
                @Override
                public void run() {
                    App.self.handler.post(updatePositionRunnable);
                }
            };

            // A cancelled Timer cannot take new tasks, so a new one is built each time.
            if (updatePositionTimer != null) {
                updatePositionTimer.cancel();
            }

            updatePositionTimer = new Timer();
            // The first tick comes after 100 ms, then one every 100 ms.
            updatePositionTimer.schedule(updatePositionTimerTask, 100, 100);
        }

        // Redraws right after registering so the views match the player before any update arrives.
        mpInfo.addOnUpdatedListener(onMediaPlayerUpdatedListener);
        updateViews();
    }

    /**
     * Stops the timer thread and unregisters the listener, so the player no longer calls into this
     * manager's views.
     */
    public void onPause() {
        if (updatePositionTimerTask != null) {
            updatePositionTimerTask.cancel();
            updatePositionTimerTask = null;
        }

        if (updatePositionTimer != null) {
            updatePositionTimer.cancel();
            updatePositionTimer = null;
        }

        mpInfo.removeOnUpdatedListener(onMediaPlayerUpdatedListener);
    }

    /**
     * The other player is paused only when play() reports success. It is looked up here, since it
     * may be created after this manager; it is null while no instance of the other kind exists,
     * since getInstance does not create one.
     */
    public void startPlaying() {
        MediaPlayerInfo mpInfoOther = MediaPlayerInfo.getInstance(!isGlobalPlayer);
        if (mpInfo.play() && mpInfoOther != null) {
            mpInfoOther.pause();
        }
    }

    public void stopPlaying() {
        // Unloads the media rather than calling mpInfo.stop() as the stop view does.
        mpInfo.unload();
    }

    public void pausePlaying() {
        mpInfo.pause();
    }

    /**
     * Each callback runs on the click, after the matching mpInfo call.
     */
    public interface InfoListener {
        void onBackwardPressed();

        void onPlayPressed();

        void onStopPressed();

        void onPausePressed();

        void onForwardPressed();
    }

    /**
     * Empty implementations, so a listener can override only the presses it needs.
     */
    public static class InfoListenerAdapter implements InfoListener {
        @Override
        public void onBackwardPressed() {
        }

        @Override
        public void onPlayPressed() {
        }

        @Override
        public void onStopPressed() {
        }

        @Override
        public void onPausePressed() {
        }

        @Override
        public void onForwardPressed() {
        }
    }
}
