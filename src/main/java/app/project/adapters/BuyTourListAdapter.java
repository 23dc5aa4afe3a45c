/*
 * Cursor-backed list of tours to buy, grouped under header rows. A cursor row with tourId 0 is
 * drawn as a section header and cannot be selected. Every other row shows a tour title and then
 * either download progress, when DownloadTourProvider reports the tour downloading, or its
 * description plus purchase and download indicators. refresh() swaps in a fresh cursor, and each
 * ViewHolder remembers the tour it last showed, so redrawing the same tour animates the change
 * while a recycled row switches instantly.
 */
package app.project.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.project.R;
import app.project.database.DbCursor;
import app.project.models.TourListItem;
import app.project.providers.DownloadTourProvider;
import app.project.utils.AnimUtils;
import app.project.utils.ViewUtils;

public class BuyTourListAdapter extends CursorAdapter implements RefreshableAdapter {

    protected LayoutInflater layoutInflater;

    public BuyTourListAdapter(Context context)
    {
        super(context, null, 0);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The adapter is built with a null cursor, so it stays empty until this first load.
        refresh();
    }

    @Override
    public void refresh()
    {
        // changeCursor closes the previous cursor, so the adapter owns every cursor it is given.
        changeCursor(TourListItem.findAllCursor());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.list_buy_list, parent, false);
        viewGroup.setTag(new ViewHolder(viewGroup));

        return viewGroup;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        final ViewHolder holder = (ViewHolder) view.getTag();

        final long tourId = DbCursor.getLong(cursor, "tourId");
        final String name = DbCursor.getString(cursor, "name");

        // tourId 0 marks a header row; isEnabled uses the same rule, so headers are not clickable.
        if (tourId == 0) {
            holder.headerView.setText(name);

            ViewUtils.setVisibility(holder.headerView, View.VISIBLE);
            ViewUtils.setVisibility(holder.itemViewGroup, View.GONE);
        }
        else {
            ViewUtils.setVisibility(holder.headerView, View.GONE);
            ViewUtils.setVisibility(holder.itemViewGroup, View.VISIBLE);

            holder.titleView.setText(name);

            if (DownloadTourProvider.isDownloading(tourId)) {
                final int progress = DownloadTourProvider.getDownloadProgress(tourId);

                ViewUtils.setVisibility(holder.descriptionView, View.GONE);
                ViewUtils.setVisibility(holder.progressView, View.VISIBLE);
                ViewUtils.setVisibility(holder.progressIndicatorView, View.VISIBLE);
                ViewUtils.setVisibility(holder.purchasedIndicatorView, View.GONE);
                ViewUtils.setVisibility(holder.downloadIndicatorView, View.GONE);

                // A negative progress shows a spinning bar; otherwise the value is capped at 100,
                // so 130 is drawn as 100 and 45 as 45.
                if (progress < 0) {
                    holder.progressView.setIndeterminate(true);
                }
                else {
                    holder.progressView.setIndeterminate(false);
                    holder.progressView.setProgress(Math.min(100, progress));
                }
            }
            else {
                final String description = DbCursor.getString(cursor, "description");

                final boolean isPurchased = DbCursor.getBoolean(cursor, "isPurchased");
                final boolean isDownloaded = DbCursor.getBoolean(cursor, "isDownloaded");

                // The same tour as last bound means this row is being redrawn in place, such as
                // after a download has just ended, so the description slides open and the progress
                // bar slides shut. A recycled row that showed a different tour is switched without
                // animation.
                if (holder.tourId == tourId) {
                    AnimUtils.expand(holder.descriptionView);
                    AnimUtils.collapse(holder.progressView);
                }
                else {
                    AnimUtils.expandImmediately(holder.descriptionView);
                    AnimUtils.collapseImmediately(holder.progressView);
                }

                ViewUtils.setVisibility(holder.progressIndicatorView, View.GONE);

                // Not purchased shows no indicator, purchased and downloaded shows the purchased
                // mark, and purchased but not downloaded shows the download mark.
                if (!isPurchased) {
                    ViewUtils.setVisibility(holder.purchasedIndicatorView, View.GONE);
                    ViewUtils.setVisibility(holder.downloadIndicatorView, View.GONE);
                }
                else {
                    if (isDownloaded) {
                        ViewUtils.setVisibility(holder.purchasedIndicatorView, View.VISIBLE);
                        ViewUtils.setVisibility(holder.downloadIndicatorView, View.GONE);
                    }
                    else {
                        ViewUtils.setVisibility(holder.purchasedIndicatorView, View.GONE);
                        ViewUtils.setVisibility(holder.downloadIndicatorView, View.VISIBLE);
                    }
                }

                // Resets the hidden bar so a later download starts as indeterminate at 0.
                holder.progressView.setIndeterminate(true);
                holder.progressView.setProgress(0);

                holder.descriptionView.setText(description);
            }
        }

        // Also recorded for header rows, as 0, so a header later rebound as a tour row is not
        // treated as the same tour.
        holder.tourId = tourId;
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
        // moveToPosition returns false for a position outside the cursor, which leaves that
        // position disabled.
        return cursor != null && cursor.moveToPosition(position) && DbCursor.getLong(cursor, "tourId") != 0;
    }

    public long getTourIdByPosition(int position)
    {
        final Cursor cursor = getCursor();
        // Returns 0 both for headers and for positions that cannot be read, so callers must treat
        // 0 as no tour.
        return cursor != null && cursor.moveToPosition(position) ? DbCursor.getLong(cursor, "tourId") : 0;
    }

    protected static class ViewHolder
    {
        public long tourId;

        public TextView headerView;
        public ViewGroup itemViewGroup;
        public ProgressBar progressIndicatorView;
        public ImageView purchasedIndicatorView;
        public ImageView downloadIndicatorView;

        public TextView titleView;
        public TextView descriptionView;
        public ProgressBar progressView;

        public ViewHolder(ViewGroup viewGroup)
        {
            headerView = (TextView) viewGroup.findViewById(R.id.header);
            itemViewGroup = (ViewGroup) viewGroup.findViewById(R.id.item);
            progressIndicatorView = (ProgressBar) viewGroup.findViewById(R.id.progress_indicator);
            purchasedIndicatorView = (ImageView) viewGroup.findViewById(R.id.purchased_indicator);
            downloadIndicatorView = (ImageView) viewGroup.findViewById(R.id.download_indicator);

            titleView = (TextView) viewGroup.findViewById(R.id.title);
            descriptionView = (TextView) viewGroup.findViewById(R.id.description);
            progressView = (ProgressBar) viewGroup.findViewById(R.id.progress);
        }
    }
}
