/*
 * Shows and edits the note for one place, looked up by the id in the launching intent, inside the
 * tabbed notes screen that BaseNotesActivity supplies. onCreate loads the place and its tour.
 * initAdapter fills the base adapter with a notes tab and a description tab, and the share and
 * analytics hooks read from those same fields. On pause, the text held by the notes fragment is
 * written back to the place only when it differs from the stored note.
 */
package app.project.activities;

import android.os.Bundle;

import app.project.R;
import app.project.fragments.PlaceDescriptionFragment;
import app.project.fragments.PlaceNotesFragment;
import app.project.misc.AnalyticsHelper;
import app.project.models.Place;
import app.project.models.Tour;

public class PlaceNotesActivity extends BaseNotesActivity {

    public static final String EXTRA_PLACE_ID = "EXTRA_PLACE_ID";

    protected Place place;
    protected Tour tour;

    protected PlaceNotesFragment placeNotesFragment;
    protected PlaceDescriptionFragment placeDescriptionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing extra gives id 0. When no place is found, place stays null, so the share
        // methods return empty strings and the analytics and save steps do nothing.
        place = Place.findById(getIntent().getLongExtra(EXTRA_PLACE_ID, 0));

        if (place != null) {
            tour = Tour.findById(place.tourId);
            getSupportActionBar().setTitle(place.name);
        }
    }

    public Place getPlace() {
        return place;
    }

    @Override
    protected void initAdapter()
    {
        placeNotesFragment = new PlaceNotesFragment();
        placeDescriptionFragment = new PlaceDescriptionFragment();

        adapter.add(R.string.app_tour_notes_location_notes_title, placeNotesFragment);
        adapter.add(R.string.app_tour_notes_description_title, placeDescriptionFragment);
    }

    @Override
    protected String getShareSubject()
    {
        return place == null ? "" : place.name;
    }

    @Override
    protected String getShareText()
    {
        return place == null || placeNotesFragment == null ? "" : placeNotesFragment.getNote();
    }

    @Override
    protected void onCanShareChanged()
    {
        if (place != null && tour != null) {
            AnalyticsHelper.trackPlaceNotesViewModeChanged(tour.sku, place.name, canShare);
        }
    }

    @Override
    protected void onSharePressed()
    {
        if (place != null && tour != null) {
            AnalyticsHelper.trackPlaceNotesShare(tour.sku, place.name);
        }
    }

    @Override
    protected void onPause()
    {
        if (place != null && placeNotesFragment != null) {
            final String note = placeNotesFragment.getNote();

            // Comparing first avoids a database write and a save event when the user opened the
            // note but changed nothing.
            if (!place.note.equals(note)) {
                place.note = note;
                place.updateNote();

                if (tour != null) {
                    AnalyticsHelper.trackPlaceNotesSave(tour.sku, place.name);
                }
            }
        }

        super.onPause();
    }
}
