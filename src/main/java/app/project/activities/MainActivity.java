/*
 * Shows a tabbed pager that starts with only the buy-list page and adds my-tours, tour-notes and
 * FYI pages once downloaded tours exist. tryAddExtraPages runs on resume and from two local
 * broadcast receivers, which are registered in onResume and unregistered in onPause, and a flag
 * stops the pages from being added twice. Selecting a page sets fragmentType, which
 * onPrepareOptionsMenu reads to show help only on the buy page and a map/list toggle on the FYI
 * page. The toggle keeps isFyiMapVisible in step with the FYI fragment.
 */
package app.project.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import app.project.R;
import app.project.adapters.TabsAdapter;
import app.project.fragments.BuyListFragment;
import app.project.fragments.FyiFragment;
import app.project.fragments.MyToursFragment;
import app.project.fragments.TourNotesListFragment;
import app.project.models.TourListItem;

import com.astuetz.PagerSlidingTabStrip;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Menu modes that onPageSelected picks from the pager position and onPrepareOptionsMenu reads
     * to set item visibility.
     */
    protected static final int TYPE_BUY = 0;
    protected static final int TYPE_FYI = 1;
    protected static final int TYPE_OTHER = 2;

    protected PagerSlidingTabStrip tabStripView;
    protected ViewPager viewPager;
    protected TabsAdapter adapter;
    /**
     * Set once the extra pages are added, so later calls to tryAddExtraPages do nothing.
     */
    protected boolean extraPagesAdded;
    protected int fragmentType;
    /**
     * Kept so the menu can ask whether FYIs exist and can switch the fragment's view; null until
     * the extra pages are added.
     */
    protected FyiFragment fyiFragment;
    /**
     * Mirrors the FYI fragment's map state: when true the menu offers the list option, and when
     * false it offers the map option.
     */
    protected boolean isFyiMapVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Get the view pager and the tab strip, and create the tabs adapter
        tabStripView = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new TabsAdapter(getSupportFragmentManager());
        adapter.add(R.string.app_buy_list_title, new BuyListFragment());
        viewPager.setAdapter(adapter);
        tabStripView.setViewPager(viewPager);
        tabStripView.setOnPageChangeListener(this);

        // The buy list is the only page at creation and sits at position 0, so the menu starts in
        // buy mode.
        fragmentType = TYPE_BUY;
        isFyiMapVisible = false;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * Adds the three pages at most once, in the order that onPageSelected's positions 1 to 3
     * assume; it also does nothing while the adapter or tab strip is missing.
     */
    protected void tryAddExtraPages() {
        if (!extraPagesAdded && adapter != null && tabStripView != null && TourListItem.hasDownloadedTours()) {
            extraPagesAdded = true;
            fyiFragment = new FyiFragment();
            adapter.add(R.string.app_my_tours_title, new MyToursFragment());
            adapter.add(R.string.app_tour_notes_title, new TourNotesListFragment());
            adapter.add(R.string.app_fyi_title, fyiFragment);

            // notify the data set changes
            adapter.notifyDataSetChanged();
            tabStripView.notifyDataSetChanged();
        }
    }

    /**
     * Only a broadcast without an EXTRA_ERROR string leads to the page check.
     */
    protected final BroadcastReceiver toursLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("EXTRA_ERROR") == null) {
                tryAddExtraPages();
            }
        }
    };

    protected final BroadcastReceiver tourDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("EXTRA_ERROR") == null) {
                tryAddExtraPages();
                // Rebuilding the menu makes onPrepareOptionsMenu run again against the current
                // state.
                supportInvalidateOptionsMenu();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers listen only while the activity is resumed; the direct call afterwards picks up
        // tours downloaded while nothing was listening.
        broadcastManager.registerReceiver(toursLoadedReceiver, new IntentFilter("local:ToursProvider"));
        broadcastManager.registerReceiver(tourDownloadedReceiver, new IntentFilter("local:DownloadTourProvider.Downloaded"));
        tryAddExtraPages();
    }

    @Override
    protected void onPause() {
        broadcastManager.unregisterReceiver(toursLoadedReceiver);
        broadcastManager.unregisterReceiver(tourDownloadedReceiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (fragmentType) {
            case TYPE_BUY:
                menu.findItem(R.id.menu_help).setVisible(true);
                menu.findItem(R.id.menu_fyi_map).setVisible(false);
                menu.findItem(R.id.menu_fyi_list).setVisible(false);
                break;
            case TYPE_FYI:
                menu.findItem(R.id.menu_help).setVisible(false);
                // The map option needs the list to be showing and the fragment to report FYIs; a
                // null fragment hides it.
                menu.findItem(R.id.menu_fyi_map).setVisible(!isFyiMapVisible && fyiFragment != null && fyiFragment.hasFyis());
                menu.findItem(R.id.menu_fyi_list).setVisible(isFyiMapVisible);
                break;
            case TYPE_OTHER:
                menu.findItem(R.id.menu_help).setVisible(false);
                menu.findItem(R.id.menu_fyi_map).setVisible(false);
                menu.findItem(R.id.menu_fyi_list).setVisible(false);
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Help and the two FYI toggles count as handled, and other ids go to the base class.
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class), android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.menu_fyi_map:
                if (fyiFragment != null) {
                    // show the tour location map
                    isFyiMapVisible = true;
                    fyiFragment.setMapVisible(true);

                    supportInvalidateOptionsMenu();
                }
                break;
            case R.id.menu_fyi_list:
                if (fyiFragment != null) {
                    // show the tour location list
                    isFyiMapVisible = false;
                    fyiFragment.setMapVisible(false);

                    supportInvalidateOptionsMenu();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }

        return handled;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Positions follow the add order: 0 is the buy list, 1 my tours, 2 tour notes and 3 FYI;
        // any other position leaves the mode unchanged.
        switch (position) {
            case 0:
                fragmentType = TYPE_BUY;
                break;
            case 1:
                fragmentType = TYPE_OTHER;
                break;
            case 2:
                fragmentType = TYPE_OTHER;
                break;
            case 3:
                fragmentType = TYPE_FYI;
                break;
            default:
                break;
        }
        // Invalidating the menu makes onPrepareOptionsMenu reapply visibility for the new mode.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void overrideFinishTransition() {
    }
}
