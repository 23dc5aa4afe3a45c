/*
 * Fills the note field with the note of the place held by the hosting PlaceNotesActivity.
 */
package app.project.fragments;

import app.project.activities.PlaceNotesActivity;
import app.project.models.Place;

public class PlaceNotesFragment extends BaseNotesFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so the field shows the place's current note.
        Place place = ((PlaceNotesActivity)activity).getPlace();

        if (place != null) {
            noteView.setText(place.note);
        }
    }
}
