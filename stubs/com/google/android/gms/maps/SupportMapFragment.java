/* Stand-in for the Google Maps Android API, which cannot be had here: keeps what it is given, draws nothing. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment whose view is an empty FrameLayout. Each view gets a new GoogleMap, as a map lives
 * in its view.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap();
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Null until the fragment has its view.
     */
    public final GoogleMap getMap() {
        return getView() == null ? null : map;
    }
}
