/* Stand-in for the Google Maps Android API, which cannot be had here: keeps what it is given, draws nothing. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where a camera move goes: a null target or a NaN zoom keeps the current one. Made by
 * CameraUpdateFactory.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
