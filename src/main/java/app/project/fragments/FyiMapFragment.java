/*
 * Shows a list of Fyi places as red markers on a Google map and reports which place's info window
 * the user tapped. onStart sets up the map once per view, installs a custom info window and a
 * click handler, and then waits for layout. tryInitMarkers can place markers and fit the camera
 * only after the view has a nonzero measured size. The googleMapInitialized flag is shared by
 * tryInitMarkers and setFyis, so a list set before layout is drawn when layout happens, and a list
 * set after that is redrawn at once. markerIdToFyiIdMap links each marker back to its Fyi id for
 * the click callback.
 */
package app.project.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.project.R;
import app.project.models.Fyi;
import app.project.utils.SysUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

public class FyiMapFragment extends SupportMapFragment {

    /**
     * Camera zoom used when only a single Fyi is shown.
     */
    protected static final float SINGLE_FYI_ZOOM = 17.423439f;

    /**
     * Padding around the Fyi bounds when several Fyis are shown.
     */
    protected static final int MAP_BOUNDS_PADDING_DP = 70;

    /**
     * Set in onStart and reset to null in onDestroyView; the null check in onStart is what makes
     * the setup run once per view.
     */
    protected GoogleMap googleMap;
    protected TextView infoTitleView;
    protected ViewGroup infoWindowViewGroup;

    /**
     * Keys are the ids the map gives to markers. The map is cleared and refilled together with the
     * markers in tryInitMarkers, so it only holds ids of markers that are on the map now.
     */
    protected HashMap<String, Long> markerIdToFyiIdMap = new HashMap<String, Long>();

    protected List<Fyi> fyis;
    protected FyiClickedListener fyiClickedListener;
    /**
     * True once the current list, or its absence, has been handled. setFyis clears it to force a
     * redraw, and onStart clears it whenever a new map is obtained.
     */
    protected boolean googleMapInitialized;

    public static FyiMapFragment newInstance() {
        return new FyiMapFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on first start or after onDestroyView dropped the old map; a restart with the same
        // view skips all of this setup.
        if (googleMap == null) {
            if (getActivity() == null) {
                SysUtils.log("FyiMapFragment.onStart: getActivity() == null");
            } else {
                googleMap = getMap();
                // A fresh map has no markers, so the flag is reset and the next successful
                // tryInitMarkers draws the list on it.
                googleMapInitialized = false;

                if (googleMap == null) {
                    SysUtils.log("FyiMapFragment.onStart: Failed to initialize map");
                } else {

                    // Configure google map
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    googleMap.setIndoorEnabled(false);
                    googleMap.setMyLocationEnabled(true);
                    googleMap.setTrafficEnabled(false);
                    googleMap.getUiSettings().setCompassEnabled(true);

                    // Inflate and set custom info window
                    infoWindowViewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.bubble_fyi, null);
                    infoTitleView = (TextView) infoWindowViewGroup.findViewById(R.id.title);

                    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            // Returning null keeps the default window frame, and the map then asks
                            // getInfoContents for what goes inside it.
                            return null;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            // One inflated view is reused for every marker; only its title text
                            // changes.
                            infoTitleView.setText(marker.getTitle());
                            return infoWindowViewGroup;
                        }
                    });

                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            // Markers without an entry, such as ones removed by an earlier redraw,
                            // are ignored, as are taps while no listener is set.
                            Long fyiId = markerIdToFyiIdMap.get(marker.getId());
                            if (fyiId != null && fyiClickedListener != null) {
                                fyiClickedListener.onFyiClicked(fyiId);
                            }
                        }
                    });

                    // Init markers
                    final View mapView = getView();
                    if (mapView == null) {
                        SysUtils.log("FyiMapFragment.onStart: Cannot get map view");
                    } else {
                        // If the observer is not alive, no listener is added, so no layout pass
                        // will draw markers on this map.
                        if (!mapView.getViewTreeObserver().isAlive()) {
                            SysUtils.log("FyiMapFragment.onStart: View tree observer is not alive");
                        } else {

                            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                @SuppressLint("NewApi")
                                public void onGlobalLayout() {
                                    // Layout passes can come before the view has a size, so the
                                    // listener stays until tryInitMarkers returns true. It then
                                    // removes itself so that later layouts do not redraw.
                                    if (tryInitMarkers()) {
                                        // Below API 16 (Jelly Bean) only the older
                                        // removeGlobalOnLayoutListener name exists, which is why
                                        // the lint warning is suppressed.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        } else {
                                            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false and draws nothing while the view is missing or unmeasured, no activity is
     * attached or there is no map. Fitting the camera to bounds needs the view's size, which is
     * why both measured sides must be nonzero.
     */
    protected boolean tryInitMarkers() {
        boolean ret = false;
        if ((getView() == null || getView().getMeasuredHeight() == 0 || getView().getMeasuredWidth() == 0) ||
                getActivity() == null ||
                googleMap == null) {

            SysUtils.logf(
                    "FyiMapFragment.tryInitMarkers: Failed to init markers - ",
                    "getView()", getView() == null ? "==" : "!=",
                    "null, getView().getMeasuredHeight()==", getView() == null ? 0 : getView().getMeasuredHeight(),
                    ", getView().getMeasuredWidth()==", getView() == null ? 0 : getView().getMeasuredWidth(),
                    ", getActivity()", getActivity() == null ? "==" : "!=", "null",
                    ", googleMap", googleMap == null ? "==" : "!=", "null");
        } else {
            // An already drawn map counts as success, so the layout listener can detach without
            // drawing again.
            if (googleMapInitialized || fyis == null) {
                // With no Fyis yet the map counts as drawn, so setFyis draws them when they come.
                googleMapInitialized = true;
                ret = true;
            } else {
                // Old markers and their ids are removed first, so stale markers cannot report
                // clicks.
                googleMap.clear();
                markerIdToFyiIdMap.clear();

                // Collects every point so that the camera can fit all of them, e.g. with two Fyis
                // both points stay visible inside 70 dp of padding converted to pixels.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Fyi fyi : fyis) {
                    builder.include(fyi.point);
                    Marker marker = googleMap.addMarker(new MarkerOptions().position(fyi.point).title(fyi.name).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                    markerIdToFyiIdMap.put(marker.getId(), fyi.id);
                }

                if (fyis.size() == 1) {
                    // Zoom when showing a single place. Otherwise, camera will be too close.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fyis.get(0).point, SINGLE_FYI_ZOOM));
                } else {
                    // An empty list adds no markers and leaves the camera where it was.
                    if (!fyis.isEmpty()) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), SysUtils.dpToPx(getActivity(), MAP_BOUNDS_PADDING_DP)));
                    }
                }

                googleMapInitialized = true;
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map goes with its view, so a reattached fragment sets up the new one in onStart.
        googleMap = null;
    }

    /**
     * Attaching rebuilds the view; because onDestroyView dropped the map, onStart then sets up a
     * new one.
     */
    public void tryAttach(FragmentManager fragmentManager) {
        if (isDetached()) {
            fragmentManager.beginTransaction().attach(this).commit();
        }
    }

    public void tryDetach(FragmentManager fragmentManager) {
        if (!isDetached()) {
            fragmentManager.beginTransaction().detach(this).commit();
        }
    }

    /**
     * Clearing the flag first makes tryInitMarkers redraw instead of taking the already-drawn
     * shortcut. Before the first draw the flag is false, and the pending layout listener draws the
     * stored list.
     */
    public void setFyis(List<Fyi> fyis) {
        this.fyis = fyis;
        if (googleMapInitialized) {
            googleMapInitialized = false;
            tryInitMarkers();
        }
    }

    public List<Fyi> getFyis() {
        return fyis;
    }

    public void setFyiClickedListener(FyiClickedListener fyiClickedListener) {
        this.fyiClickedListener = fyiClickedListener;
    }

    public FyiClickedListener getFyiClickedListener() {
        return fyiClickedListener;
    }

    public void removeFyiClickedListener() {
        fyiClickedListener = null;
    }

    /**
     * Receives the id of the Fyi whose info window was tapped.
     */
    public interface FyiClickedListener {
        public void onFyiClicked(long id);
    }
}
