/*
 * Lists the visible places of one tour, each row showing the place name and an icon telling
 * whether it already has a note. The constructor loads the first cursor through refresh(), which
 * can be called again to swap in a fresh query result. newView inflates a row and caches its child
 * views in a ViewHolder tag, which bindView then fills from the current cursor row.
 */
package app.project.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.project.R;
import app.project.database.DbCursor;
import app.project.models.Place;

public class TourPlacesAdapter extends CursorAdapter {
	protected LayoutInflater layoutInflater;
	protected long tourId;
	protected Drawable addNotesDrawable;
	protected Drawable editNotesDrawable;

	public TourPlacesAdapter(Context context, long tourId_) {
		// Starts with no cursor and no flags; the refresh() call at the end of the constructor
		// supplies the data.
		super(context, null, 0);
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tourId = tourId_;

		addNotesDrawable = context.getResources().getDrawable(R.drawable.app_notes_empty);
		editNotesDrawable = context.getResources().getDrawable(R.drawable.app_notes);

		refresh();
	}

	public void refresh() {
		// changeCursor closes the previous cursor when it swaps in the new one.
		changeCursor(Place.findVisibleByTourIdCursor(tourId));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.list_location_tour_notes, parent, false);
		view.setTag(new ViewHolder(view));
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		String name = DbCursor.getString(cursor, "name");
		String note = DbCursor.getString(cursor, "note");

		holder.nameView.setText(name);

		// Whitespace-only notes count as empty, so they get the add-note icon.
		if (note.trim().length() != 0) {
			holder.noteView.setImageDrawable(editNotesDrawable);
		}
		else {
			holder.noteView.setImageDrawable(addNotesDrawable);
		}
	}

	protected static class ViewHolder {
		public TextView nameView;
		public ImageView noteView;

		public ViewHolder(ViewGroup view) {
			nameView = (TextView) view.findViewById(R.id.location_name);
			noteView = (ImageView) view.findViewById(R.id.note_image);
		}
	}
}
