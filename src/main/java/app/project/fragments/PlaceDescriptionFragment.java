/*
 * Shows the HTML description of the place held by the hosting PlaceNotesActivity as formatted
 * text.
 */
package app.project.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.project.R;
import app.project.activities.PlaceNotesActivity;
import app.project.models.Place;
import app.project.utils.StrUtils;

public class PlaceDescriptionFragment extends BaseFragment {

    protected TextView descriptionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_place_description, container, false);

        descriptionView = (TextView) viewGroup.findViewById(R.id.description);

        // The cast requires a PlaceNotesActivity host. The description is read only once, when the
        // view is created; with no place, the text view keeps its layout default.
        Place place = ((PlaceNotesActivity)activity).getPlace();

        if (place != null) {
            descriptionView.setText(StrUtils.fromHtml(place.description));
        }

        return viewGroup;
    }
}
