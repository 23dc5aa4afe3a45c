/* Stand-in for the Google Maps Android API, which cannot be had here: keeps what it is given, draws nothing. */
package com.google.android.gms.maps;

/**
 * The map's controls; nothing is drawn, so settings are accepted and dropped.
 */
public class UiSettings {
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
