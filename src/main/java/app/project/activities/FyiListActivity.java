/*
 * Lists fyi entries either for a city, given by a city code and name in the intent, or for a tour,
 * given by a tour id. The adapter and the map fragment are both built from the same city code and
 * tour id pair, and the map receives only entries found by Fyi.findPoints. Tapping a row opens
 * FyiDescriptionActivity for that row's entry. The list and map views are toggled through the
 * options menu in the same way as the description screen. While resumed, the activity listens for
 * tour-download broadcasts and refreshes the list so that new content appears.
 */
package app.project.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.project.R;
import app.project.adapters.FyiListAdapter;
import app.project.adapters.RefreshableAdapter;
import app.project.fragments.FyiMapFragment;
import app.project.misc.AnalyticsHelper;
import app.project.models.Fyi;
import app.project.models.Tour;

public class FyiListActivity extends BaseActivity {

    /**
     * The presence of EXTRA_CITY_CODE chooses the mode: with it, the screen is in city mode and
     * titled from EXTRA_CITY; without it, the tour is looked up from EXTRA_TOUR_ID.
     */
    public static final String
            EXTRA_CITY_CODE = "EXTRA_CITY_CODE",
            EXTRA_CITY      = "EXTRA_CITY",
            EXTRA_TOUR_ID   = "EXTRA_TOUR_ID";

    ///////////////
    // Variables //
    ///////////////

    // Variables: views
    protected ListView itemsView;
    protected TextView emptyView;
    protected ViewGroup listContainerViewGroup;
    protected ViewGroup mapContainerViewGroup;
    protected FyiMapFragment fyiMapFragment;
    // Variables: other
    protected FyiListAdapter adapter;
    protected String cityCode;
    protected String city;
    /**
     * tourId is 0 when the extra is absent, and it is still passed to the queries in city mode.
     */
    protected long tourId;
    /**
     * Set only in tour mode and null in city mode, which is why the view-mode analytics in
     * setMapVisible fires only for tours.
     */
    protected Tour tour;
    protected boolean isMapVisible;

    ////////////////////////////////////
    // Override: Activity (life cycle) //
    ////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Super
        super.onCreate(savedInstanceState);
        // Set content view
        setContentView(R.layout.activity_fyi_list);
        // Cache views
        itemsView = (ListView) findViewById(R.id.items);
        emptyView = (TextView) findViewById(R.id.empty);
        listContainerViewGroup = (ViewGroup) findViewById(R.id.list_container);
        mapContainerViewGroup = (ViewGroup) findViewById(R.id.map_container);
        fyiMapFragment = (FyiMapFragment) getSupportFragmentManager().findFragmentById(R.id.fyi_map);
        if (fyiMapFragment == null) {
            fyiMapFragment = FyiMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.fyi_map, fyiMapFragment).commit();
        }
        // Set listener
        itemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter maps the clicked row position to its fyi id for the description
                // screen.
                startActivity(new Intent(FyiListActivity.this, FyiDescriptionActivity.class).putExtra(
                        FyiDescriptionActivity.EXTRA_FYI_ID, adapter.getFyiIdByPosition(position)));
            }
        });
        // Update variables
        cityCode = getIntent().getStringExtra(EXTRA_CITY_CODE);
        city     = getIntent().getStringExtra(EXTRA_CITY);
        tourId   = getIntent().getLongExtra(EXTRA_TOUR_ID, 0);
        // Tour mode: the title is built from the tour's city; city mode: from the city name extra.
        if (cityCode == null) {
            tour = Tour.findById(tourId);
            getSupportActionBar().setTitle(getString(R.string.app_fyi_list_title, tour.city));
        } else {
            tour = null;
            getSupportActionBar().setTitle(getString(R.string.app_fyi_list_title, city));
        }
        // Both filter values are passed, and the adapter below receives the same pair, so the map
        // points and the list come from one selection.
        fyiMapFragment.setFyis(Fyi.findPoints(cityCode, tourId));
        adapter = new FyiListAdapter(this, itemsView, emptyView, cityCode, tourId);
        itemsView.setAdapter(adapter);
        isMapVisible = false;
        // Configure action bar (home as up | show title)
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * Swaps the list and map containers and attaches or detaches the fragment. It reports the new
     * mode to analytics only when a tour is known, then stores the flag and invalidates the menu
     * so it shows only the opposite action.
     */
    public void setMapVisible(boolean isMapVisible) {
        // Show/hide
        if (isMapVisible) {
            listContainerViewGroup.setVisibility(View.INVISIBLE);
            mapContainerViewGroup.setVisibility(View.VISIBLE);
            if (fyiMapFragment != null) {
                fyiMapFragment.tryAttach(getSupportFragmentManager());
            }
        } else {
            listContainerViewGroup.setVisibility(View.VISIBLE);
            mapContainerViewGroup.setVisibility(View.INVISIBLE);
            if (fyiMapFragment != null) {
                fyiMapFragment.tryDetach(getSupportFragmentManager());
            }
        }
        // Analytics
        if (tour != null)
            AnalyticsHelper.trackFyiViewModeChanged(tour.sku, isMapVisible);
        // Update variables
        this.isMapVisible = isMapVisible;
        // Invalidate options menu
        supportInvalidateOptionsMenu();
    }

    ////////////////////////////////////
    // Override: Activity (menu; nav) //
    ////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate
        getMenuInflater().inflate(R.menu.menu_fyi_list, menu);
        // Super
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The map action needs the list view showing and at least one point in the fragment; the list
     * action shows only while the map is visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Bind model to menu
        menu.findItem(R.id.menu_fyi_map).setVisible(!isMapVisible &&
                fyiMapFragment != null && !fyiMapFragment.getFyis().isEmpty());
        menu.findItem(R.id.menu_fyi_list).setVisible(isMapVisible);
        // Super
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items return true; any other item is passed to super.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_fyi_map:  setMapVisible(true);  break;
            case R.id.menu_fyi_list: setMapVisible(false); break;
            default: result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregistration in onPause, so downloads that finish while the screen is
        // hidden are not reflected until the adapter is refreshed some other way.
        broadcastManager.registerReceiver(tourDownloadedReceiver,
                new IntentFilter("local:DownloadTourProvider.Downloaded"));
    }

    @Override
    public void onPause() {
        broadcastManager.unregisterReceiver(tourDownloadedReceiver);
        super.onPause();
    }

    /**
     * Refreshes only when the adapter is a RefreshableAdapter and the broadcast has no error. The
     * intent's tour id is not checked, so any finished tour download refreshes the list.
     */
    final protected BroadcastReceiver tourDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null && adapter instanceof RefreshableAdapter &&
                    intent.getStringExtra("EXTRA_ERROR") == null) {
                adapter.refresh();
            }
        }
    };

}
