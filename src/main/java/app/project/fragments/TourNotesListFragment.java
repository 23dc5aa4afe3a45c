/*
 * Lists downloaded tours and opens the notes screen for the chosen tour, passing its id under
 * EXTRA_TOUR_ID.
 */
package app.project.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.project.R;
import app.project.activities.TourNotesActivity;
import app.project.adapters.DownloadedTourListAdapter;

public class TourNotesListFragment extends BaseDownloadedFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_tour_notes_list, container, false);
        createViews(viewGroup,savedInstanceState);
        return viewGroup;
    }

    @Override
    protected void onListClicked(int pos) {
        // Unlike MyToursFragment, the id goes straight into the intent, with no tour lookup and no
        // analytics event.
        activity.startActivity(new Intent(activity, TourNotesActivity.class)
                .putExtra("EXTRA_TOUR_ID",((DownloadedTourListAdapter)adapter).getTourIdByPosition(pos)));
    }

    @Override
    protected void createAdapter() {
        // True as the last flag is what sets this adapter apart from the one in MyToursFragment.
        adapter = new DownloadedTourListAdapter(activity, itemsView, emptyView, true);
    }
}
