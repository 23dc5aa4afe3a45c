/*
 * Shows a single note text box and hands its trimmed content to the caller through getNote.
 */
package app.project.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.project.R;

public class BaseNotesFragment extends BaseFragment {

	protected EditText noteView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_base_notes, container, false);
		noteView = (EditText) viewGroup.findViewById(R.id.note);
		return viewGroup;
	}

	/**
	 * This method returns currently typed by user note.
	 */
	public String getNote() {
		// Needs onCreateView to have run; leading and trailing whitespace is dropped, so "  hi \n"
		// becomes "hi".
		return String.valueOf(noteView.getText()).trim();
	}

}
