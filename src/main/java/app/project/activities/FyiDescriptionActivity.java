/*
 * Shows one fyi entry's HTML description and can switch to a map of its point, hosted in a
 * FyiMapFragment. The entry is loaded by the id in the intent. When its tour resolves, the tour's
 * lower sku is stored in app state as the current one, and finish clears it through
 * DownloadTourProvider. Menu items call setMapVisible, which swaps the two containers, attaches or
 * detaches the fragment, records the flag and invalidates the menu so onPrepareOptionsMenu shows
 * only the opposite action. The description-only extra locks the screen to the description.
 */
package app.project.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.project.App;
import app.project.R;
import app.project.fragments.FyiMapFragment;
import app.project.models.Fyi;
import app.project.models.Tour;
import app.project.providers.DownloadTourProvider;

import java.util.LinkedList;

import net.nightwhistler.htmlspanner.HtmlSpanner;

public class FyiDescriptionActivity extends BaseActivity {

    /**
     * EXTRA_FYI_ID carries a long id (0 when absent); EXTRA_DESCRIPTION_ONLY is a boolean that
     * defaults to false.
     */
    public static final String
            EXTRA_FYI_ID = "EXTRA_FYI_ID",
            EXTRA_DESCRIPTION_ONLY = "EXTRA_DESCRIPTION_ONLY";

    ///////////////
    // Variables //
    ///////////////

    // Variables: views
    protected ViewGroup descriptionContainerViewGroup;
    protected TextView descriptionView;
    protected ViewGroup mapContainerViewGroup;
    protected FyiMapFragment fyiMapFragment;
    // Variables: other
    protected Fyi fyi;
    /**
     * isMapVisible mirrors what setMapVisible last applied and starts false; isDescriptionOnly is
     * read once in onCreate.
     */
    protected boolean isMapVisible, isDescriptionOnly;

    ////////////////////////////////////
    // Override: Activity (life cycle) //
    ////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Super
        super.onCreate(savedInstanceState);
        // Set content view
        setContentView(R.layout.activity_fyi_description);
        // Cache views
        descriptionContainerViewGroup = (ViewGroup) findViewById(R.id.description_container);
        descriptionView = (TextView) findViewById(R.id.description);
        mapContainerViewGroup = (ViewGroup) findViewById(R.id.map_container);
        // An existing fragment, for example one restored after recreation, is reused; a new one is
        // added only when none is found, so the container never holds two.
        fyiMapFragment = (FyiMapFragment) getSupportFragmentManager().findFragmentById(R.id.fyi_map);
        if (fyiMapFragment == null) {
            fyiMapFragment = FyiMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.fyi_map, fyiMapFragment).commit();
        }
        // Update variables
        fyi = Fyi.findById(getIntent().getLongExtra(EXTRA_FYI_ID, 0));
        isDescriptionOnly = getIntent().getBooleanExtra(EXTRA_DESCRIPTION_ONLY, false);
        if (fyi != null) {
            final Tour tour = Tour.findById(fyi.tourId);
            if (tour != null)
                App.self.state.currentLowerSku = tour.lowerSku;
        }
        // Bind model to views
        if (fyi != null) {
            // 1. Fyis
            final LinkedList<Fyi> fyis = new LinkedList<>();
            // The map list holds at most this one entry, and only if it has a point; an empty list
            // keeps the map menu item hidden.
            if (fyi.hasPoint) fyis.add(fyi);
            // 2. Description
            String description = fyi.description;
            // Rewrites a heading whose only content is a span with a font-size style into a bold
            // paragraph that keeps the span's text. Example: <h2><span
            // style="font-size:20px">Title</span></h2> becomes <p><strong>Title</strong></p>.
            // Character classes make the tag names case-insensitive, and only spans whose text
            // contains no "<" match.
            description = description.replaceAll(
                    "<\\s*[hH][0-9]\\s*>" +
                    "\\s*<\\s*[sS][pP][aA][nN]\\s[^>]*font-size[^>]*>([^<]+)<\\s*/\\s*[sS][pP][aA][nN]\\s*>" +
                    "\\s*<\\s*/\\s*[hH][0-9]\\s*>",
                    "<p><strong>$1</strong></p>");
            // 3. Bind
            fyiMapFragment.setFyis(fyis);
            // HtmlSpanner turns the cleaned HTML into styled text for the TextView.
            descriptionView.setText(new HtmlSpanner().fromHtml(description));
            getSupportActionBar().setTitle(fyi.name);
        }
        isMapVisible = false;
        // Configure action bar (home as up | show title)
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * Any request to show the map is forced to false in description-only mode, so that mode always
     * ends on the description with the fragment detached.
     */
    public void setMapVisible(boolean isMapVisible) {
        // Check necessity
        if (isDescriptionOnly) isMapVisible = false;
        // Show/hide
        if (isMapVisible) {
            descriptionContainerViewGroup.setVisibility(View.INVISIBLE);
            mapContainerViewGroup.setVisibility(View.VISIBLE);
            if (fyiMapFragment != null) {
                fyiMapFragment.tryAttach(getSupportFragmentManager());
            }
        } else {
            descriptionContainerViewGroup.setVisibility(View.VISIBLE);
            mapContainerViewGroup.setVisibility(View.INVISIBLE);
            if (fyiMapFragment != null) {
                fyiMapFragment.tryDetach(getSupportFragmentManager());
            }
        }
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
        getMenuInflater().inflate(R.menu.menu_fyi_description, menu);
        // Super
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The map action shows only outside description-only mode, while the description is shown, and
     * when the fragment has at least one entry; the description action shows only while the map is
     * visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Bind model to menu
        menu.findItem(R.id.menu_fyi_map).setVisible(!isDescriptionOnly && !isMapVisible &&
                fyiMapFragment != null && !fyiMapFragment.getFyis().isEmpty());
        menu.findItem(R.id.menu_fyi_description).setVisible(!isDescriptionOnly && isMapVisible);
        // Super
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true because both handled items consume the selection; any other item is
        // passed to super.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_fyi_map:         setMapVisible(true);  break;
            case R.id.menu_fyi_description: setMapVisible(false); break;
            default: result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The current lower sku set in onCreate is cleared after the activity finishes.
     */
    @Override
    public void finish() {
        // Super
        super.finish();
        // Reset lower sku
        DownloadTourProvider.clearCurrentLowerSku();
    }

}
