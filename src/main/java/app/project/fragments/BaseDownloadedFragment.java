/*
 * Base for list screens of downloaded content: a subclass's onCreateView calls createViews, which
 * binds the list and empty view, has the subclass build its adapter and routes item clicks to
 * onListClicked. While resumed, two local broadcast receivers refresh a RefreshableAdapter
 * whenever a tour list load or a single tour download finishes without an error extra. onResume
 * also refreshes and reattaches the adapter, then restores the saved scroll position.
 */
package app.project.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.project.R;
import app.project.adapters.RefreshableAdapter;

public abstract class BaseDownloadedFragment extends BaseListFragment {

	protected TextView emptyView;
	protected BaseAdapter adapter;

	/**
	 * Tours loading finished receiver.
	 */
	protected final BroadcastReceiver toursLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only refreshable adapters can be updated in place; a broadcast carrying EXTRA_ERROR
			// leaves the current list as it is.
			if(adapter != null && adapter instanceof RefreshableAdapter) {
				String resultError = intent.getStringExtra("EXTRA_ERROR");
				if(resultError == null) {
					((RefreshableAdapter) adapter).refresh();
				}
			}
		}
	};

	/**
	 * Single tour download finished receiver.
	 */
	protected final BroadcastReceiver tourDownloadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(adapter != null && adapter instanceof RefreshableAdapter) {
				String resultError = intent.getStringExtra("EXTRA_ERROR");
				if(resultError == null) {
					((RefreshableAdapter) adapter).refresh();
				}
			}
		}
	};

	protected void createViews(ViewGroup viewGroup, Bundle savedInstanceState) {
		this.emptyView = (TextView) viewGroup.findViewById(R.id.empty);
		// Runs before createAdapter so a subclass can hand itemsView to its adapter, and before
		// the click listener is set on it.
		createItemsView(viewGroup, savedInstanceState);
		createAdapter();
		itemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(adapter != null) {
					onListClicked(position);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receivers live only between onResume and onPause, so updates reach the list only
		// while the fragment is in the foreground.
		broadcastManager.registerReceiver(toursLoadedReceiver, new IntentFilter("local:ToursProvider"));
		broadcastManager.registerReceiver(tourDownloadedReceiver, new IntentFilter("local:DownloadTourProvider.Downloaded"));
		if(adapter != null) {
			if(adapter instanceof RefreshableAdapter) {
				((RefreshableAdapter) adapter).refresh();
			}
			itemsView.setAdapter(adapter);
		}
		// Scroll state is restored after the adapter is set, so the list has rows to scroll to.
		restoreItemsViewState();
	}

	@Override
	public void onPause() {
		broadcastManager.unregisterReceiver(toursLoadedReceiver);
		broadcastManager.unregisterReceiver(tourDownloadedReceiver);
		super.onPause();
	}

	/**
	 * Subclasses should create their adapters.
	 *
	 * This is a callback.
	 */
	protected abstract void createAdapter();

	/**
	 * Subclasses should handle list item click.
	 *
	 * This is a callback.
	 *
	 * @param position index of selected item.
	 */
	protected abstract void onListClicked(int position);

}
