/*
 * Cursor-backed list of fyi entries in one of two modes, chosen by whether a city code is given.
 * With a city code, it lists FyiListItem rows for that city; rows with fyiId 0 are headers, and
 * the others show a name and summary. Without a city code, it lists the entries of a single tour
 * by id and shows only the name. refresh() reloads the matching cursor and toggles between the
 * list and empty views by row count.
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
import app.project.models.Fyi;
import app.project.models.FyiListItem;
import app.project.utils.SysUtils;

public class FyiListAdapter extends CursorAdapter implements RefreshableAdapter {

    protected View listView;
    protected View emptyView;
    protected LayoutInflater layoutInflater;
    protected long tourId;
    /**
     * A non-null cityCode takes priority over tourId in both refresh() and bindView.
     */
    protected String cityCode;

    public FyiListAdapter(
            final Context context,
            final View listView,
            final View emptyView,
            final String cityCode,
            final long tourId
    )
    {
        super(context, null, 0);
        this.listView = listView;
        this.emptyView = emptyView;
        this.tourId = tourId;
        this.cityCode = cityCode;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        refresh();
    }

    @Override
    public void refresh()
    {
        // tourId is used only when cityCode is null; when both are given, the city query wins.
        if (cityCode != null) {
            changeCursor(FyiListItem.findAllCityCodeCursor(cityCode));
        }
        else {
            changeCursor(Fyi.findAllByTourIdCursor(tourId));
        }

        updateVisibility();
    }

    protected void updateVisibility()
    {
        try {
            // Zero rows shows the empty view instead of the list; any exception here is only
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
        final ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.list_fyi_list, parent, false);
        viewGroup.setTag(new ViewHolder(viewGroup));

        return viewGroup;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
        final ViewHolder holder = (ViewHolder) view.getTag();

        final long fyiId = DbCursor.getLong(cursor, "fyiId");
        final String name = DbCursor.getString(cursor, "name");

        // In tour mode every row shows just its name line, whether or not fyiId is 0, and the
        // header and item layouts are hidden.
        if (cityCode == null) {
            holder.nameView.setText(name);

            holder.nameView.setVisibility(View.VISIBLE);
            holder.headerView.setVisibility(View.GONE);
            holder.itemViewGroup.setVisibility(View.GONE);
        }
        else {
            holder.nameView.setVisibility(View.GONE);

            // In city mode fyiId 0 marks a section header; other rows use the name as title and
            // the summary column as description.
            if (fyiId == 0) {
                holder.headerView.setText(name);

                holder.headerView.setVisibility(View.VISIBLE);
                holder.itemViewGroup.setVisibility(View.GONE);
            }
            else {
                final String description = DbCursor.getString(cursor, "summary");

                holder.titleView.setText(name);
                holder.descriptionView.setText(description);

                holder.headerView.setVisibility(View.GONE);
                holder.itemViewGroup.setVisibility(View.VISIBLE);
            }
        }

        holder.nameView.setText(name);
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
        // Rows with fyiId 0 are disabled in both modes, so in tour mode such a row shows its name
        // but cannot be picked.
        return cursor != null && cursor.moveToPosition(position) && DbCursor.getLong(cursor, "fyiId") != 0;
    }

    public long getFyiIdByPosition(int position)
    {
        final Cursor cursor = getCursor();
        // Returns 0 for a header, a missing cursor or an out-of-range position.
        return cursor != null && cursor.moveToPosition(position) ? DbCursor.getLong(cursor, "fyiId") : 0;
    }

    /**
     * Holds both layouts of a row: the name line used in tour mode, and the header plus item group
     * used in city mode.
     */
    protected static class ViewHolder
    {
        public TextView headerView;
        public TextView nameView;

        public ViewGroup itemViewGroup;
        public TextView titleView;
        public TextView descriptionView;

        public ViewHolder(final ViewGroup viewGroup)
        {
            this.headerView = (TextView) viewGroup.findViewById(R.id.header);
            this.nameView = (TextView) viewGroup.findViewById(R.id.name);
            this.itemViewGroup = (ViewGroup) viewGroup.findViewById(R.id.item);
            this.titleView = (TextView) viewGroup.findViewById(R.id.title);
            this.descriptionView = (TextView) viewGroup.findViewById(R.id.description);
        }
    }
}
