/*
 * Lists downloaded tours and opens the map screen for the tour the user picks, after logging an
 * analytics event with the tour's sku. It overrides createAdapter and onListClicked from
 * BaseDownloadedFragment to supply the adapter and the click action.
 */
package app.project.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.project.R;
import app.project.activities.MapActivity;
import app.project.adapters.DownloadedTourListAdapter;
import app.project.misc.AnalyticsHelper;
import app.project.models.Tour;

public class MyToursFragment extends BaseDownloadedFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_my_tours, container, false);
        createViews(viewGroup,savedInstanceState);
        return viewGroup;
    }

    @Override
    protected void onListClicked(int pos) {
        // The adapter turns the position into a tour id and the tour is looked up by it; if no
        // tour is found, the click does nothing.
        final Tour clickedTour = Tour.findById(((DownloadedTourListAdapter)adapter).getTourIdByPosition(pos));
        if (clickedTour != null) {
            AnalyticsHelper.trackMyToursOpenTour(clickedTour.sku);
            activity.startActivity(
                    new Intent(activity, MapActivity.class)
                            .putExtra("EXTRA_TOUR_ID", clickedTour.id));
        }
    }

    @Override
    protected void createAdapter() {
        // The last argument is false here and true in TourNotesListFragment, which is the only
        // difference between the two adapters.
        adapter = new DownloadedTourListAdapter(activity, itemsView, emptyView, false);
    }
}
