/*
 * Builds a two-button alert telling the user a tour was updated. The positive button finishes the
 * hosting activity, and the negative button, which has no listener, just dismisses the dialog.
 */
package app.project.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import app.project.R;

public class TourUpdatedDialogFragment extends DialogFragment {

    public static TourUpdatedDialogFragment newInstance() {
        return new TourUpdatedDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_dialog_tour_updated_title)
                .setMessage(R.string.app_dialog_tour_updated_message)
                .setPositiveButton(R.string.app_dialog_tour_updated_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A click can arrive after the fragment is detached, when getActivity()
                        // returns null, so the activity is finished only if it is still there.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                })
                .setNegativeButton(R.string.app_dialog_tour_updated_negative, null)
                .create();
    }

}
