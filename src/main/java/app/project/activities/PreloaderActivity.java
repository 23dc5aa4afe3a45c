/*
 * Startup screen that makes sure the tour list is loaded before moving on. While tours are not yet
 * loaded, it spins a loader image, shows a toast and asks ToursProvider to load them. A local
 * broadcast on the "local:ToursProvider" action then triggers the next step. It opens HelpActivity
 * on first run or MainActivity otherwise, and finishes itself so back navigation does not return
 * here.
 */
package app.project.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.project.App;
import app.project.R;
import app.project.misc.Preferences;
import app.project.providers.ToursProvider;
import app.project.utils.SysUtils;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

public class PreloaderActivity extends Activity {

    protected static final long ROTATE_DURATION = 30000;
    protected static final float ROTATE_VALUE = 360;
    protected static final float SCALE_VALUE = 1.2f;

    protected LocalBroadcastManager broadcastManager;
    protected ImageView loaderView;
    protected ObjectAnimator rotateAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preloader);

        broadcastManager = App.self.getLocalBroadcastManager();

        loaderView = (ImageView) findViewById(R.id.loader);

        // One full turn every 30 seconds at constant speed, repeated forever; the animator only
        // runs once onResume starts it.
        rotateAnimator = ObjectAnimator.ofFloat(loaderView, "rotation", ROTATE_VALUE);
        rotateAnimator.setDuration(ROTATE_DURATION);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        ViewHelper.setScaleX(loaderView, SCALE_VALUE);
        ViewHelper.setScaleY(loaderView, SCALE_VALUE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registering before load() is called means the receiver is already in place when the
        // completion broadcast is sent. Because onPause unregisters it, a broadcast that arrives
        // while paused is lost, and the next onResume checks isToursLoaded instead.
        broadcastManager.registerReceiver(toursLoadedReceiver, new IntentFilter("local:ToursProvider"));

        if (!App.self.state.isToursLoaded) {
            rotateAnimator.start();
            SysUtils.showToast(R.string.app_preloader_loading);
            ToursProvider.load();
        }
        else {
            loadNecessaryActivity();
        }
    }

    protected void loadNecessaryActivity()
    {
        // The flag defaults to true, so help is shown whenever the preference has never been
        // stored.
        if (Preferences.getBoolean("IS_FIRST_RUN", true)) {
            startActivity(new Intent(this, HelpActivity.class));
        }
        else {
            startActivity(new Intent(this, MainActivity.class));
        }

        finish();
    }

    @Override
    protected void onPause()
    {
        broadcastManager.unregisterReceiver(toursLoadedReceiver);
        // onResume starts it again while the tours are still loading.
        rotateAnimator.cancel();
        super.onPause();
    }

    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected final BroadcastReceiver toursLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // An error extra only adds a toast; the activity moves on either way.
            if (intent.getStringExtra("EXTRA_ERROR") != null) {
                SysUtils.showToast(R.string.app_preloader_error);
            }

            loadNecessaryActivity();
        }
    };
}
