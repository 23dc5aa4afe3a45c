/*
 * Cursor-backed list of cities with downloaded tours, showing one name per row. Each refresh()
 * reloads the cursor and then switches between the list view and the empty view, depending on
 * whether any row came back. The two position lookups let callers map a position back to the name
 * or cityCode column of that row.
 */
package app.project.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.project.R;
import app.project.database.DbCursor;
import app.project.models.TourListItem;
import app.project.utils.SysUtils;

public class DownloadedCityListAdapter extends CursorAdapter implements RefreshableAdapter {

    protected LayoutInflater layoutInflater;
    protected View listView;
    protected View emptyView;

    public DownloadedCityListAdapter(Context context, View listView, View emptyView)
    {
        super(context, null, 0);
        this.listView = listView;
        this.emptyView = emptyView;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Runs from the constructor, so listView and emptyView must already be assigned, which the
        // lines above do.
        refresh();
    }

    @Override
    public void refresh()
    {
        changeCursor(TourListItem.findAllDownloadedCursor());
        updateVisibility();
    }

    protected void updateVisibility()
    {
        try {
            // With zero rows, the list is hidden and the empty view is shown, and the reverse
            // otherwise; any exception here is only logged.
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
        final ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.list_city, parent, false);
        viewGroup.setTag(new ViewHolder(viewGroup));

        return viewGroup;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
        final ViewHolder holder = (ViewHolder) view.getTag();

        final String name = DbCursor.getString(cursor, "name");
        holder.nameView.setText(name);
    }

    public String getCityByPosition(final int position)
    {
        final Cursor cursor = getCursor();

        // Null is returned both when no cursor is loaded and when the position lies outside it.
        if (cursor != null && cursor.moveToPosition(position)) {
            return DbCursor.getString(cursor, "name");
        }

        return null;
    }

    public String getCityCodeByPosition(final int position)
    {
        final Cursor cursor = getCursor();

        // Follows the same null rule as getCityByPosition, reading the cityCode column instead of
        // name.
        if (cursor != null && cursor.moveToPosition(position)) {
            return DbCursor.getString(cursor, "cityCode");
        }

        return null;
    }

    protected static class ViewHolder
    {
        public TextView nameView;

        public ViewHolder(final ViewGroup viewGroup)
        {
            this.nameView = (TextView) viewGroup.findViewById(R.id.name);
        }
    }
}
