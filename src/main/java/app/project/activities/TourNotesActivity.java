/*
 * Shows and edits the user's own note for one tour, looked up by the id in the launching intent,
 * with a second tab listing its places. While open, it stores the tour's lowerSku in the shared
 * app state and clears it through DownloadTourProvider when the activity finishes. On pause, the
 * note text from the notes fragment is saved and reported to analytics only if it changed.
 */
package app.project.activities;

import android.os.Bundle;

import app.project.App;
import app.project.R;
import app.project.fragments.TourNotesFragment;
import app.project.fragments.TourPlacesFragment;
import app.project.misc.AnalyticsHelper;
import app.project.models.Tour;
import app.project.providers.DownloadTourProvider;

public class TourNotesActivity extends BaseNotesActivity {

    public static final String EXTRA_TOUR_ID = "EXTRA_TOUR_ID";

    protected Tour tour;

    protected TourNotesFragment tourNotesFragment;
    protected TourPlacesFragment tourPlacesFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        tour = Tour.findById(getIntent().getLongExtra(EXTRA_TOUR_ID, 0));

        if (tour != null) {
            getSupportActionBar().setTitle(getString(R.string.app_tour_notes_inner_title, tour.city));
            // Set only when the tour exists, while finish() clears it unconditionally.
            App.self.state.currentLowerSku = tour.lowerSku;
        }
    }

    public Tour getTour() {
        return tour;
    }

    @Override
    protected void initAdapter()
    {
        tourNotesFragment = new TourNotesFragment();
        tourPlacesFragment = new TourPlacesFragment();

        adapter.add(R.string.app_tour_notes_my_notes_title, tourNotesFragment);
        adapter.add(R.string.app_tour_notes_location_notes_title, tourPlacesFragment);
    }

    @Override
    protected String getShareSubject()
    {
        return tour == null ? "" : tour.name;
    }

    @Override
    protected String getShareText()
    {
        return tour == null || tourNotesFragment == null ? "" : tourNotesFragment.getNote();
    }

    @Override
    protected void onCanShareChanged()
    {
        if (tour != null) {
            AnalyticsHelper.trackTourNotesViewModeChanged(tour.sku, canShare);
        }
    }

    @Override
    protected void onSharePressed()
    {
        if (tour != null) {
            AnalyticsHelper.trackTourNotesShare(tour.sku);
        }
    }

    @Override
    protected void onPause()
    {
        if (tour != null && tourNotesFragment != null) {
            final String note = tourNotesFragment.getNote();

            // Skipping unchanged text avoids a database write and a save event each time the
            // screen is paused.
            if (!tour.note.equals(note)) {
                tour.note = note;
                tour.updateNote();

                AnalyticsHelper.trackTourNotesSave(tour.sku);
            }
        }

        super.onPause();
    }

    @Override
    public void finish()
    {
        // Runs on every finish, including when the tour was never found and nothing was stored.
        super.finish();
        DownloadTourProvider.clearCurrentLowerSku();
    }
}
