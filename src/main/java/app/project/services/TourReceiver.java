package app.project.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver used for pings.
 */
public class TourReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // making service to do job
        context.startService(new Intent(context, TourService.class));
    }
}
