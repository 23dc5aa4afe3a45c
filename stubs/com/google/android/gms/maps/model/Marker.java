/* Stand-in for the Google Maps Android API, which cannot be had here: keeps what it is given, draws nothing. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker. Showing its info window asks the map's
 * InfoWindowAdapter for the window, then for its contents, as a drawn map would.
 */
public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final GoogleMap map;
    private boolean infoWindowShown;

    public Marker(String id, MarkerOptions options, GoogleMap map) {
        this.id = id;
        this.options = options;
        this.map = map;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    /**
     * One window is open at a time, so the other markers' windows close.
     */
    public void showInfoWindow() {
        for (Marker marker : map.getMarkers()) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null && adapter.getInfoWindow(this) == null) {
            adapter.getInfoContents(this);
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
