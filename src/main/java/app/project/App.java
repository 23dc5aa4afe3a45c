/*
 * Creates the process-wide objects once at start-up: the static self reference, the shared State,
 * a main-thread Handler, a writable database and the path of the private downloads folder. Other
 * code reaches them through App.self, so they exist only after onCreate has run.
 */
package app.project;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import app.project.database.DbOpenHelper;
import app.project.models.State;

/**
 * The application: holds the process-wide state, the database and the folder for downloads.
 */
public class App extends Application {

    public static App self;

    public State state;
    public SQLiteDatabase db;
    public Handler handler;
    public String internalRoot;

    @Override
    public void onCreate() {
        super.onCreate();

        self = this;
        state = new State();
        handler = new Handler(Looper.getMainLooper());
        db = new DbOpenHelper(this).getWritableDatabase();
        // getDir creates the private folder if it is missing, so downloads always have a directory
        // to write into.
        internalRoot = getDir("downloads", MODE_PRIVATE).getPath();
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
