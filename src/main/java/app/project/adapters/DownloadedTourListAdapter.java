/*
 * Cursor-backed list of downloaded tours grouped under header rows. With isForNotes set, it also
 * marks each tour by whether it has a note. Rows with tourId 0 are headers and are disabled; other
 * rows show a title and description. refresh() reloads the cursor and toggles between the list and
 * empty views by row count.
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
import app.project.models.TourListItem;
import app.project.utils.SysUtils;

public class DownloadedTourListAdapter extends CursorAdapter implements RefreshableAdapter {

    protected View listView;
    protected View emptyView;
    protected LayoutInflater layoutInflater;
    protected boolean isForNotes;

    /**
     * Both icons are loaded only in notes mode, and bindView reads them only when isForNotes is
     * true, so they stay null otherwise.
     */
    protected Drawable editNotesDrawable;
    protected Drawable addNotesDrawable;

    public DownloadedTourListAdapter(
            final Context context,
            final View listView,
            final View emptyView,
            final boolean isForNotes
    )
    {
        super(context, null, 0);
        this.listView = listView;
        this.emptyView = emptyView;
        this.isForNotes = isForNotes;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (isForNotes) {
            addNotesDrawable = context.getResources().getDrawable(R.drawable.app_notes_empty);
            editNotesDrawable = context.getResources().getDrawable(R.drawable.app_notes);
        }

        refresh();
    }

    @Override
    public void refresh()
    {
        // changeCursor closes the previous cursor before updateVisibility counts the rows of the
        // new one.
        changeCursor(TourListItem.findAllDownloadedToursCursor());
        updateVisibility();
    }

    protected void updateVisibility()
    {
        try {
            // Zero rows hides the list and shows the empty view; any exception here is only
            // logged.
            if (getCount() == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            SysUtils.log(ex);
        }
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
    {
        final ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.list_downloaded_tour, parent, false);
        viewGroup.setTag(new ViewHolder(viewGroup));

        return viewGroup;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
        final ViewHolder holder = (ViewHolder) view.getTag();

        final long tourId = DbCursor.getLong(cursor, "tourId");
        final String name = DbCursor.getString(cursor, "name");

        // tourId 0 marks a group header, so only its header text is shown.
        if (tourId == 0) {
            holder.headerView.setText(name);

            holder.headerView.setVisibility(View.VISIBLE);
            holder.itemViewGroup.setVisibility(View.GONE);
        }
        else {
            final String description = DbCursor.getString(cursor, "description");

            holder.headerView.setVisibility(View.GONE);
            holder.itemViewGroup.setVisibility(View.VISIBLE);

            holder.titleView.setText(name);
            holder.descriptionView.setText(description);

            if (isForNotes) {
                // The note is trimmed first, so a note of only spaces counts as empty. A null note
                // hides the icon, an empty one shows the add icon, and any other text shows the
                // edit icon. For example, "  " shows the add icon and " Museum " shows the edit
                // icon.
                final String rawNote = DbCursor.getString(cursor, "note");
                final String note = rawNote == null ? null : rawNote.trim();

                if (note != null) {
                    if (note.length() != 0) {
                        holder.noteImageView.setImageDrawable(editNotesDrawable);
                    }
                    else {
                        holder.noteImageView.setImageDrawable(addNotesDrawable);
                    }

                    holder.noteImageView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.noteImageView.setVisibility(View.GONE);
                }
            }
            else {
                // Outside notes mode the icon is always hidden, so a recycled row never keeps one.
                holder.noteImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        final Cursor cursor = getCursor();
        // A header row, or a position the cursor cannot reach, is disabled.
        return cursor != null && cursor.moveToPosition(position) && DbCursor.getLong(cursor, "tourId") != 0;
    }

    public long getTourIdByPosition(int position)
    {
        final Cursor cursor = getCursor();
        // 0 stands for a header or an unreadable position, matching the header rule in bindView.
        return cursor != null && cursor.moveToPosition(position) ? DbCursor.getLong(cursor, "tourId") : 0;
    }

    /**
     * Holds the row's child views, found once in newView and reused each time bindView rebinds the
     * row.
     */
    protected static class ViewHolder
    {
        public TextView headerView;
        public ViewGroup itemViewGroup;
        public TextView titleView;
        public TextView descriptionView;
        public ImageView noteImageView;

        public ViewHolder(final ViewGroup viewGroup)
        {
            this.headerView = (TextView) viewGroup.findViewById(R.id.header);
            this.itemViewGroup = (ViewGroup) viewGroup.findViewById(R.id.item);
            this.titleView = (TextView) viewGroup.findViewById(R.id.title);
            this.descriptionView = (TextView) viewGroup.findViewById(R.id.description);
            this.noteImageView = (ImageView) viewGroup.findViewById(R.id.note_image);
        }
    }
}
