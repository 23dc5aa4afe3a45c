/*
 * Shows one tour on a Google map, with a sliding bottom panel that holds an audio player and the
 * selected place's title and description. onCreate only binds views. onResume runs init once,
 * after the Play Services check passes. init resolves the tour from the intent, syncs the shared
 * App.self.state, then sets up the map, the info window and the panel. The route and markers wait
 * for the map view's first global layout, and the opening place waits for the panel's first
 * slide-range computation. Broadcasts from TourService and DownloadTourProvider are handled only
 * between onResume and onPause, and camera moves are reported to analytics after a one-second
 * debounce.
 */
package app.project.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.project.App;
import app.project.R;
import app.project.fragments.dialogs.TourUpdatedDialogFragment;
import app.project.misc.AnalyticsHelper;
import app.project.misc.PlayerManager;
import app.project.models.Place;
import app.project.models.State;
import app.project.models.Tour;
import app.project.providers.DownloadTourProvider;
import app.project.services.TourService;
import app.project.utils.AnimUtils;
import app.project.utils.GeomUtils;
import app.project.utils.StrUtils;
import app.project.utils.SysUtils;
import app.project.widget.MapWrapperLayout;
import app.project.widget.SlidingUpPanelLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivity extends BaseActivity {

    public static final String EXTRA_TOUR_ID = "EXTRA_TOUR_ID";

    protected static final float ROUTE_WIDTH_PX = 5.0f;
    protected static final float CIRCLE_STROKE_WIDTH_PX = 2.0f;
    protected static final int MAP_BOUNDS_PADDING_DP = 70;
    /**
     * Zoom used whenever the camera centers on a single place: when a tour starts and when a
     * tour-state broadcast arrives with a current place.
     */
    protected static final float START_TOUR_ZOOM = 17.423439f;

    /**
     * Makes onResume call init only once. It stays false while Play Services is unavailable, so a
     * later resume tries again.
     */
    protected boolean activityInitialized;
    protected State state;
    protected Tour tour;

    /**
     * Filled in initTourOnMap and read by both info-window click handlers to find the Place behind
     * a tapped marker.
     */
    protected HashMap<String, Place> markerIdToPlaceMap = new HashMap<>();
    /**
     * Stays empty until the first place is shown; it is attached to every player and slide
     * analytics event.
     */
    protected String currentAudioPath = "";
    protected Location currentLocation;
    protected CameraPosition currentCameraPosition;
    protected Marker currentMarker;
    protected boolean googleMapInitialized;
    /**
     * Both anchor points are panel fractions computed on the panel's first layout and are 0 until
     * then. A middleAnchorPoint of 0 means no middle anchor exists, so showPlace leaves the panel
     * where it is.
     */
    protected float playerAnchorPoint;
    protected float middleAnchorPoint;

    protected PlayerManager playerManager;
    protected GoogleMap googleMap;

    protected int circleStrokeColor;
    protected int routeColor;
    protected int titleHeightPx;

    protected View googleMapView;
    protected ViewGroup infoWindowViewGroup;
    protected TextView infoTitleView;
    protected Button infoPlayBtn;

    protected MapWrapperLayout.OnInfoWindowElemTouchListener infoPlayClickedListener;
    protected Drawable bubblePlayDefaultDrawable;
    protected Drawable bubblePlayPressedDrawable;

    protected MapWrapperLayout mapWrapperViewGroup;
    protected SlidingUpPanelLayout slidingPanelViewGroup;
    protected ImageView draggerImageView;
    protected Drawable draggerUpDrawable;
    protected Drawable draggerDownDrawable;
    protected ViewGroup topInfoViewGroup;
    protected TextView titleView;
    protected ViewGroup playerWrapViewGroup;
    protected TextView descriptionView;

    /**
     * Timer and task together debounce camera changes; both are replaced on each change and nulled
     * by stopCameraChangedTimer.
     */
    protected Timer cameraChangedTimer;
    protected TimerTask cameraChangedTimerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application-wide state object; fields written here are shared with TourService and
        // the rest of the app.
        state = App.self.state;
        activityInitialized = false;

        // init views
        setContentView(R.layout.activity_map);
        mapWrapperViewGroup = (MapWrapperLayout) findViewById(R.id.map_wrapper);
        slidingPanelViewGroup = (SlidingUpPanelLayout) findViewById(R.id.sliding_panel);
        draggerImageView = (ImageView) findViewById(R.id.dragger_image);
        topInfoViewGroup = (ViewGroup) findViewById(R.id.top_info);
        titleView = (TextView) findViewById(R.id.title);
        playerWrapViewGroup = (ViewGroup) findViewById(R.id.player_wrap);
        descriptionView = (TextView) findViewById(R.id.description);

        // add back button (home as up | show title)
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * Called only from onResume, after Play Services is confirmed. The player is created before
     * the tour lookup so onResume and onPause can use it even without a tour.
     */
    protected void init() {
        // init player
        playerManager = new PlayerManager(this, playerWrapViewGroup, true);

        // init current tour
        tour = Tour.findById(getIntent().getLongExtra(EXTRA_TOUR_ID, 0));
        // A missing extra gives id 0. If no tour matches, the else branch clears the shared tour
        // fields instead.
        if (tour != null) {
            state.currentLowerSku = tour.lowerSku;
            // Shared tour fields are reset only when switching to a different tour. Reopening the
            // same tour keeps currentPlace and the started flag, so a running tour carries on.
            if (state.currentTour == null || state.currentTour.id != tour.id) {
                // A tour that is still flagged as started is told to change state before the
                // shared fields move to the new tour.
                if (state.isTourStarted) {
                    TourService.changeState(false);
                }
                // empty state
                state.currentTour = tour;
                state.currentTourPlaces = tour.findVisiblePlaces();
                state.currentPlace = null;
            }

            initResources();

            // When the map cannot be set up, the info window, panel and player listeners are never
            // wired, but the title is still set.
            if (initMap()) {
                initInfoWindow();

                initSlidingPanel();

                // add player events listener
                playerManager.setInfoListener(new PlayerManager.InfoListenerAdapter() {
                    @Override
                    public void onBackwardPressed() {
                        AnalyticsHelper.trackMapPlayerBackward(tour.sku, currentAudioPath);
                    }

                    @Override
                    public void onPlayPressed() {
                        AnalyticsHelper.trackMapPlayerPlay(tour.sku, currentAudioPath);
                    }

                    @Override
                    public void onPausePressed() {
                        AnalyticsHelper.trackMapPlayerPause(tour.sku, currentAudioPath);
                    }

                    @Override
                    public void onForwardPressed() {
                        AnalyticsHelper.trackMapPlayerForward(tour.sku, currentAudioPath);
                    }
                });
            }

            // set tour name as title
            getSupportActionBar().setTitle(tour.name);
        } else {
            if (state.isTourStarted) {
                TourService.changeState(false);
            }

            // empty state
            state.currentLowerSku = null;
            state.currentTour = null;
            state.currentTourPlaces = null;
            state.currentPlace = null;
        }

        // Set even when the tour is missing or the map failed, so init is not retried on later
        // resumes.
        activityInitialized = true;
    }

    protected void initResources() {
        Resources res = getResources();
        draggerUpDrawable = res.getDrawable(R.drawable.app_dragger_up);
        draggerDownDrawable = res.getDrawable(R.drawable.app_dragger_down);
        bubblePlayDefaultDrawable = res.getDrawable(R.drawable.app_bubble_play_default);
        bubblePlayPressedDrawable = res.getDrawable(R.drawable.app_bubble_play_pressed);

        circleStrokeColor = res.getColor(R.color.app_map_circle_stroke);
        routeColor = res.getColor(R.color.app_map_route);

        titleHeightPx = res.getDimensionPixelOffset(R.dimen.app_map_title_height);
    }

    /**
     * Builds the map only while googleMap is null. It returns false when the map, its view, or a
     * live view tree observer is unavailable, and each failure is logged. With a map already
     * present it returns true and registers nothing again.
     */
    protected boolean initMap() {
        boolean result = true;

        if (googleMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            googleMap = mapFragment.getMap();
            // Reset here so callers do not animate the camera until initTourOnMap has drawn the
            // tour.
            googleMapInitialized = false;
            if (googleMap == null) {
                SysUtils.log("MapActivity.initMap: Failed to initialize map");
                result = false;
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setIndoorEnabled(false);
                // Turns on the location layer that feeds onMyLocationChange and the my-location
                // button.
                googleMap.setMyLocationEnabled(true);
                googleMap.setTrafficEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(true);

                googleMapView = mapFragment.getView();
                result = googleMapView != null;
                if (!result) {
                    SysUtils.log("MapActivity.initMap: Cannot get map view");
                } else {
                    result = googleMapView.getViewTreeObserver().isAlive();
                    if (!result) {
                        SysUtils.log("MapActivity.initMap: View tree observer is not alive");
                    } else {
                        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                            @Override
                            public void onMyLocationChange(Location location) {
                                currentLocation = location;
                            }
                        });

                        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                            @Override
                            public boolean onMyLocationButtonClick() {
                                if (currentLocation != null) {
                                    AnalyticsHelper.trackMapLocationDetection(tour.sku, currentLocation.getLatitude(), currentLocation.getLongitude());
                                }
                                // Returning false lets the map still run its default my-location
                                // behavior after the tap is tracked.
                                return false;
                            }
                        });

                        // Each camera change cancels any pending report and schedules a new one
                        // for 1000 ms later. For example, three changes 300 ms apart produce a
                        // single report about one second after the last change. The timer task
                        // posts through App.self.handler, so the runnable does not run on the
                        // Timer's own thread.
                        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition position) {
                                stopCameraChangedTimer();
                                currentCameraPosition = position;
                                cameraChangedTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        App.self.handler.post(cameraChangedRunnable);
                                    }
                                };
                                cameraChangedTimer = new Timer();
                                cameraChangedTimer.schedule(cameraChangedTimerTask, 1000);
                            }
                        });

                        // Drawing waits for the map view's first layout, because moving the camera
                        // with newLatLngBounds and padding needs the map's size.
                        googleMapView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {

                                    @Override
                                    @SuppressLint("NewApi")
                                    public void onGlobalLayout() {
                                        // The listener removes itself before drawing, so
                                        // initTourOnMap runs once. The older method name is used
                                        // below API 16.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            googleMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        } else {
                                            googleMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                        initTourOnMap();
                                    }

                                });
                    }
                }
            }
        }

        return result;
    }

    /**
     * One inflated bubble view is reused for every marker; getInfoContents refills it each time a
     * window opens.
     */
    protected void initInfoWindow() {
        infoWindowViewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.bubble_map, null);
        infoTitleView = (TextView) infoWindowViewGroup.findViewById(R.id.title);
        infoPlayBtn = (Button) infoWindowViewGroup.findViewById(R.id.play);

        // Google Maps draws info windows as static images, so the play button gets a touch
        // listener tied to mapWrapperViewGroup, set up with the map below. Pressing play shows the
        // place, starts playback and opens the panel to the middle anchor.
        infoPlayClickedListener = new MapWrapperLayout.OnInfoWindowElemTouchListener(infoPlayBtn, bubblePlayDefaultDrawable, bubblePlayPressedDrawable) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                Place place = markerIdToPlaceMap.get(marker.getId());
                if (place != null) {
                    showPlace(place, true, middleAnchorPoint);
                }
            }
        };

        infoPlayBtn.setOnTouchListener(infoPlayClickedListener);

        mapWrapperViewGroup.init(googleMap);

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Returning null keeps the default window frame and lets getInfoContents supply only
            // the contents.
            public View getInfoWindow(Marker marker) {
                return null;
            }

            // Records the marker for the play-button listener, for the wrapper layout and for the
            // close-tracking in onMapClick.
            public View getInfoContents(Marker marker) {
                infoTitleView.setText(marker.getTitle());
                infoPlayClickedListener.setMarker(marker);
                mapWrapperViewGroup.setMarkerWithInfoWindow(marker, infoWindowViewGroup);
                currentMarker = marker;
                AnalyticsHelper.trackMapInfoWindowOpened(tour.sku, marker.getTitle());
                return infoWindowViewGroup;
            }
        });

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Tapping the window body shows the place without autoplay, opening the panel to
                // the middle anchor.
                Place place = markerIdToPlaceMap.get(marker.getId());
                if (place != null) {
                    showPlace(place, false, middleAnchorPoint);
                }
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // Only a map tap clears currentMarker and reports the window as closed.
                if (currentMarker != null) {
                    AnalyticsHelper.trackMapInfoWindowClosed(tour.sku, currentMarker.getTitle());
                    currentMarker = null;
                }
            }
        });
    }

    /**
     * Anchor points depend on measured heights, so they are computed in the slide-range callback
     * and only on the first layout.
     */
    protected void initSlidingPanel() {
        slidingPanelViewGroup.setSlideRangeComputedListener(new SlidingUpPanelLayout.SlideRangeComputedListener() {
            @Override
            public void onSlideRangeComputed(int slideRange, boolean firstLayout) {
                if (firstLayout) {
                    LinkedList<Float> anchorPoints = new LinkedList<>();
                    int playerWrapHeight = playerWrapViewGroup.getMeasuredHeight();

                    // For example, a slideRange of 1000 px and a player height of 200 px give a
                    // playerAnchorPoint of 0.8. That is above 0.5, so middleAnchorPoint is 0.3 and
                    // the anchors are [0.8, 0.3]. A 600 px player gives 0.4, so middleAnchorPoint
                    // becomes 0 and only one anchor is set.
                    playerAnchorPoint = (1f - ((float) playerWrapHeight / (float) slideRange));
                    anchorPoints.add(playerAnchorPoint);

                    if (playerAnchorPoint > 0.5f) {
                        middleAnchorPoint = playerAnchorPoint - 0.5f;
                        anchorPoints.add(middleAnchorPoint);
                    } else {
                        middleAnchorPoint = 0f;
                    }
                    slidingPanelViewGroup.setAnchorPoints(anchorPoints);

                    // now we can set minimum height to make player visible entirely
                    slidingPanelViewGroup.setSlideableViewMinimumHeight(playerWrapHeight);
                    // Deferred to this point so playerAnchorPoint is known before showPlace
                    // expands the panel to it.
                    initPlaceInfo();
                }
            }
        });

        slidingPanelViewGroup.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelCollapsed(View panel) {
                draggerImageView.setImageDrawable(draggerUpDrawable);
                AnimUtils.expand(topInfoViewGroup);
                AnalyticsHelper.trackMapSlide(tour.sku, currentAudioPath, 0);
            }

            @Override
            public void onPanelAnchored(View panel, float anchorPoint) {
                draggerImageView.setImageDrawable(draggerUpDrawable);
                AnimUtils.expand(topInfoViewGroup);
                // The slide code is 0 when collapsed, 1 at the player anchor, 2 at the other
                // anchor, and 3 when expanded.
                AnalyticsHelper.trackMapSlide(tour.sku, currentAudioPath, SlidingUpPanelLayout.isAnchorPointsEquals(anchorPoint, playerAnchorPoint) ? 1 : 2);
            }

            @Override
            public void onPanelExpanded(View panel) {
                draggerImageView.setImageDrawable(draggerDownDrawable);
                AnimUtils.collapse(topInfoViewGroup);
                AnalyticsHelper.trackMapSlide(tour.sku, currentAudioPath, 3);
            }
        });
    }

    /**
     * Uses state.currentTourPlaces, which init set for this tour. The first place is green, the
     * last is magenta and the rest are red. With a single place the first-place test wins, so it
     * is green.
     */
    protected void initTourOnMap() {
        googleMap.addPolyline(new PolylineOptions().width(ROUTE_WIDTH_PX).color(routeColor).addAll(tour.routePointList));

        int placeIndex = 0;
        int placesCount = state.currentTourPlaces.size();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Place place : state.currentTourPlaces) {
            float markerColor;
            if (++placeIndex == 1) {
                markerColor = BitmapDescriptorFactory.HUE_GREEN;
            } else if (placeIndex == placesCount) {
                markerColor = BitmapDescriptorFactory.HUE_MAGENTA;
            } else {
                markerColor = BitmapDescriptorFactory.HUE_RED;
            }
            bounds.include(place.point);
            googleMap.addCircle(new CircleOptions().center(place.point).radius(place.radius).strokeColor(circleStrokeColor).strokeWidth(CIRCLE_STROKE_WIDTH_PX));
            Marker marker = googleMap.addMarker(new MarkerOptions().position(place.point).title(place.name).icon(BitmapDescriptorFactory.defaultMarker(markerColor)));
            // Marker ids are the keys the info-window handlers use to get back to the Place.
            markerIdToPlaceMap.put(marker.getId(), place);
        }

        // move camera to bounds
        if (placesCount != 0) {
            // Skipped when there are no places, because building bounds with no points included
            // throws.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), SysUtils.dpToPx(this, MAP_BOUNDS_PADDING_DP)));
        }
        // Marks the map as drawn; start-tour and tour-state camera animations check this flag.
        googleMapInitialized = true;
    }

    /**
     * A started tour with a current place opens the panel at the player anchor. Otherwise the
     * tour's default place is shown with anchor 0, so the panel stays put.
     */
    protected void initPlaceInfo() {
        if (state.isTourStarted && state.currentPlace != null) {
            showPlace(state.currentPlace, false, playerAnchorPoint);
        } else {
            Place defaultPlace = tour.findDefaultPlace();
            if (defaultPlace != null) {
                showPlace(defaultPlace, false, 0);
            }
        }
    }

    /**
     * Changes only the texts and the analytics audio path; the player and the shared state are
     * left alone.
     */
    protected void updatePlaceInfo(Place place) {
        currentAudioPath = place.audioPath;
        titleView.setText(place.name);
        descriptionView.setText(StrUtils.fromHtml(place.description));
    }

    /**
     * Fills the texts, sets state.currentPlace, and loads the player. It starts playback only when
     * autoPlay is set, and expands the panel only for a nonzero anchorPoint.
     */
    protected void showPlace(Place place, boolean autoPlay, float anchorPoint) {
        updatePlaceInfo(place);

        // init player
        if (place.isDefault) {
            // A default place is never stored as the current place. Its audio file path is built
            // from the first visible place's id, and its own audioPath is passed as the second
            // argument.
            state.currentPlace = null;
            // The check keeps get(0) from failing when the tour has no visible places.
            if (!state.currentTourPlaces.isEmpty()) {
                playerManager.loadMedia(DownloadTourProvider.getAudioFilePath(tour.id, state.currentTourPlaces.get(0).id), place.audioPath);
            }
        } else {
            state.currentPlace = place;
            playerManager.loadMedia(DownloadTourProvider.getAudioFilePath(tour.id, place.id), place.audioPath);
        }

        if (autoPlay) {
            playerManager.startPlaying();
        }

        // show player
        if (anchorPoint != 0) {
            slidingPanelViewGroup.expandPane(anchorPoint);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of start or pause is visible, chosen by the shared started flag.
        menu.findItem(R.id.menu_map_start_tour).setVisible(!state.isTourStarted);
        menu.findItem(R.id.menu_map_pause_tour).setVisible(state.isTourStarted);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_map_start_tour:
                // With no current place this is a fresh start: the first place is shown at the
                // player anchor and the camera zooms to it. With a current place it counts as a
                // resume. With no places the tap is consumed and nothing changes.
                if (state.currentPlace == null) {
                    if (state.currentTourPlaces == null || state.currentTourPlaces.isEmpty()) {
                        return true;
                    }

                    Place firstPlace = state.currentTourPlaces.get(0);
                    showPlace(firstPlace, false, playerAnchorPoint);
                    // Before the tour is drawn the camera is left alone, though the first place is
                    // still shown.
                    if (googleMapInitialized) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(firstPlace.point, START_TOUR_ZOOM));
                    }

                    if (tour != null) {
                        AnalyticsHelper.trackMapTourStart(tour.sku);
                    }
                } else if (tour != null) {
                    AnalyticsHelper.trackMapTourResume(tour.sku);
                }

                TourService.changeState(true);
                // Rebuilds the menu so onPrepareOptionsMenu swaps the start and pause items.
                supportInvalidateOptionsMenu();
                return true;
            case R.id.menu_map_pause_tour:
                TourService.changeState(false);
                if (tour != null) {
                    AnalyticsHelper.trackMapTourPause(tour.sku);
                }
                supportInvalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!activityInitialized) {
            // The early return skips init, the player resume and the receiver registration for
            // this resume.
            if (!isGooglePlayServicesAvailable(true)) {
                return;
            }

            init();
        }

        if (playerManager != null) {
            playerManager.onResume();
        }

        // add tour state receiver when activity is vissible to user
        broadcastManager.registerReceiver(tourStateUpdatedReceiver, new IntentFilter("local:TourService"));

        // Both receivers are registered here and unregistered in onPause, so broadcasts are
        // handled only while the screen is visible.
        broadcastManager.registerReceiver(tourUpdatedReceiver, new IntentFilter("local:DownloadTourProvider.UpdatedCurrent"));
    }

    @Override
    protected void onPause() {
        // remove tour state receiver when activity is not vissible to user anymore
        broadcastManager.unregisterReceiver(tourStateUpdatedReceiver);

        broadcastManager.unregisterReceiver(tourUpdatedReceiver);

        if (playerManager != null) {
            playerManager.onPause();
        }

        // Cancels any pending camera report so none is sent after the screen is left.
        stopCameraChangedTimer();
        super.onPause();
    }

    /**
     * Cancels and nulls both the task and the timer; it does nothing when no report is pending.
     */
    protected void stopCameraChangedTimer() {
        if (cameraChangedTimerTask != null) {
            cameraChangedTimerTask.cancel();
            cameraChangedTimerTask = null;
        }
        if (cameraChangedTimer != null) {
            cameraChangedTimer.cancel();
            cameraChangedTimer = null;
        }
    }

    @Override
    public void finish() {
        // A started tour is reported as stopped and its state is changed to not started. Otherwise
        // only the player is stopped. Either way the shared tour fields are cleared below.
        if (state.isTourStarted) {
            if (tour != null) {
                AnalyticsHelper.trackMapTourStop(tour.sku);
            }
            TourService.changeState(false);
        } else {
            if (playerManager != null) {
                playerManager.stopPlaying();
            }
        }

        state.currentTour = null;
        state.currentTourPlaces = null;
        state.currentPlace = null;

        super.finish();

        // clear current lower sku
        DownloadTourProvider.clearCurrentLowerSku();
    }

    /**
     * Runs on the handler one second after the last camera change. It reports the camera target
     * and the deltas that GeomUtils.zoomToDelta derives from the map view and the position.
     */
    protected final Runnable cameraChangedRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentCameraPosition != null && tour != null && googleMapView != null) {
                double[] deltas = GeomUtils.zoomToDelta(googleMapView, currentCameraPosition);
                AnalyticsHelper.trackMapCameraChanged(tour.sku, currentCameraPosition.target.latitude, currentCameraPosition.target.longitude, deltas[0], deltas[1]);
            }
        }
    };

    /**
     * On a tour-state broadcast, a current place refreshes only the texts and recenters the
     * camera, without reloading the player. Otherwise the default place is shown with anchor 0.
     * The menu is rebuilt in every case.
     */
    protected final BroadcastReceiver tourStateUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tour != null) {
                if (state.currentPlace != null) {
                    updatePlaceInfo(state.currentPlace);
                    if (googleMapInitialized) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(state.currentPlace.point, START_TOUR_ZOOM));
                    }
                } else {
                    Place defaultPlace = tour.findDefaultPlace();
                    if (defaultPlace != null) {
                        showPlace(defaultPlace, false, 0);
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Any update broadcast for the current tour shows a TourUpdatedDialogFragment.
     */
    protected final BroadcastReceiver tourUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TourUpdatedDialogFragment.newInstance().show(getSupportFragmentManager(), null);
        }
    };
}
