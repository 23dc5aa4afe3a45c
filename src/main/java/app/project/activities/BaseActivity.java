/*
 * Shared behaviour for the app's screens. Each screen caches the local broadcast manager, shows
 * the up arrow with the title, and closes when the up item is pressed. finish() always calls
 * overrideFinishTransition after super.finish(), so a subclass changes the closing animation by
 * overriding that hook alone. The class can also check for Google Play services and offer the
 * system's recovery dialog.
 */
package app.project.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import app.project.App;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Base of the app's screens: the local broadcast manager, the home-as-up item that closes the
 * screen, and the transitions of starting and finishing.
 */
public class BaseActivity extends AppCompatActivity {

    protected static final int REQUEST_CODE_PLAY_SERVICES = 9000;

    protected LocalBroadcastManager broadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = App.self.getLocalBroadcastManager();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // setDisplayOptions with a single argument replaces every display flag, so only the up
            // arrow and the title stay on and options such as the logo are cleared.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes this screen, returning to whichever screen started it
        // instead of a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void startActivity(Intent intent, int enterAnim, int exitAnim) {
        super.startActivity(intent);
        // overridePendingTransition has to come right after the start call to apply to this
        // transition.
        overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void finish() {
        super.finish();
        overrideFinishTransition();
    }

    /**
     * Runs after every finish(); screens that close another way override it.
     */
    protected void overrideFinishTransition() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * With showDialog, a missing but installable Play services shows the system's dialog.
     */
    protected boolean isGooglePlayServicesAvailable(boolean showDialog) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        if (showDialog && GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            // The request code is what the result of the user's action in the dialog is reported
            // back with.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_CODE_PLAY_SERVICES);

            if (dialog != null) {
                dialog.show();
            }
        }

        return false;
    }
}
