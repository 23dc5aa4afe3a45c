/*
 * Lists the places of the tour held by the hosting TourNotesActivity and opens PlaceNotesActivity
 * for a tapped row, passing the row id as the place id. The adapter is built only when the
 * activity has a tour, and it is refreshed on every resume.
 */
package app.project.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.project.R;
import app.project.activities.PlaceNotesActivity;
import app.project.activities.TourNotesActivity;
import app.project.adapters.TourPlacesAdapter;
import app.project.models.Tour;

/**
 * The places of the tour shown by TourNotesActivity, each with its note icon; a tap opens the
 * place's notes.
 */
public class TourPlacesFragment extends BaseListFragment {

    protected TourPlacesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_tour_places, container, false);
        createItemsView(viewGroup, savedInstanceState);

        // The cast ties this fragment to TourNotesActivity; any other host throws
        // ClassCastException here.
        Tour tour = ((TourNotesActivity) activity).getTour();

        if (tour != null) {
            adapter = new TourPlacesAdapter(activity, tour.id);
            itemsView.setAdapter(adapter);
        }

        itemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click's id argument, the adapter's row id, is sent on unchanged as the place
                // id.
                activity.startActivity(new Intent(activity, PlaceNotesActivity.class)
                        .putExtra(PlaceNotesActivity.EXTRA_PLACE_ID, id));
            }
        });

        return viewGroup;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A note written meanwhile shows its icon.
        if (adapter != null) {
            // Without a tour there is no adapter, so both the refresh and the list stay empty.
            adapter.refresh();
        }

        restoreItemsViewState();
    }
}
