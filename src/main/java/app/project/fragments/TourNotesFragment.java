/*
 * Fills the note field with the note of the tour held by the hosting TourNotesActivity.
 */
package app.project.fragments;

import app.project.activities.TourNotesActivity;
import app.project.models.Tour;

public class TourNotesFragment extends BaseNotesFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so the field shows the tour's current note.
        Tour tour = ((TourNotesActivity)activity).getTour();

        if (tour != null) {
            noteView.setText(tour.note);
        }
    }
}
