/*
 * Reads and writes boolean flags in the shared preferences obtained from App.self.
 */
package app.project.misc;

import android.content.SharedPreferences;

import app.project.App;

public class Preferences {

    public static final String IS_FIRST_RUN = "IS_FIRST_RUN";

    public static boolean getBoolean(String key, boolean defValue) {
        return App.self.getSharedPreferences().getBoolean(key, defValue);
    }

    /**
     * commit writes synchronously, so the value is stored before this method returns.
     */
    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = App.self.getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
