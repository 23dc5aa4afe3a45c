/*
 * Lists tours available for purchase and opens the purchase screen for a tapped row. The screen is
 * in one of three states: a progress bar while ToursProvider loads, the list, or an empty/error
 * panel with a retry button. onResume either starts a load or shows the already loaded tours;
 * toursLoadedReceiver switches state when loading ends, and a download-started broadcast refreshes
 * the adapter.
 */
package app.project.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import app.project.App;
import app.project.R;
import app.project.activities.BuyActivity;
import app.project.adapters.BuyTourListAdapter;
import app.project.misc.AnalyticsHelper;
import app.project.models.Tour;
import app.project.models.TourListItem;
import app.project.providers.ToursProvider;

public class BuyListFragment extends BaseListFragment {

	protected ProgressBar progressView;
	protected ViewGroup emptyViewGroup;
	protected Button retryBtn;
	/**
	 * Created only in onToursLoaded and only when tours are available; clicks and refreshes are
	 * ignored while it is null.
	 */
	protected BuyTourListAdapter adapter;

	/**
	 * Tours loading finished receiver.
	 */
	protected final BroadcastReceiver toursLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String resultError = intent.getStringExtra("EXTRA_ERROR");
			if(resultError == null) {
				onToursLoaded();
			} else {
				// A failed load shows the empty panel, whose retry button starts another load.
				itemsView.setVisibility(View.GONE);
				emptyViewGroup.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Single tour download started receiver.
	 */
	protected final BroadcastReceiver tourDownloadingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(adapter != null) {
				adapter.refresh();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_buy_list, container, false);
		emptyViewGroup = (ViewGroup) viewGroup.findViewById(R.id.empty);
		retryBtn = (Button) viewGroup.findViewById(R.id.retry);
		progressView = (ProgressBar) viewGroup.findViewById(R.id.progress);
		createItemsView(viewGroup, savedInstanceState);
		// Cleared so that a newly created view ignores taps until tours are loaded again.
		adapter = null;
		retryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemsView.setVisibility(View.GONE);
				emptyViewGroup.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				ToursProvider.load();
			}
		});
		itemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(adapter != null) {
					long tourId = adapter.getTourIdByPosition(position);
					// The tour is looked up only for analytics; the purchase screen opens with the
					// id even when no tour is found.
					Tour tour = Tour.findById(tourId);
					if(tour != null) {
						AnalyticsHelper.trackBuyListOpenTour(tour.sku);
					}
					activity.startActivity(new Intent(activity, BuyActivity.class).putExtra("EXTRA_TOUR_ID", tourId));
				}
			}
		});
		return viewGroup;
	}

	@Override
	public void onResume() {
		super.onResume();
		broadcastManager.registerReceiver(toursLoadedReceiver, new IntentFilter("local:ToursProvider"));
		broadcastManager.registerReceiver(tourDownloadingReceiver, new IntentFilter("local:DownloadTourProvider.Downloading"));
		// If the tours are already loaded, the list is rebuilt at once and its saved scroll
		// position restored; otherwise loading starts and the result arrives through
		// toursLoadedReceiver.
		if(!App.self.state.isToursLoaded) {
			itemsView.setVisibility(View.GONE);
			emptyViewGroup.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			ToursProvider.load();
		} else {
			onToursLoaded();
			restoreItemsViewState();
		}
	}

	@Override
	public void onPause() {
		broadcastManager.unregisterReceiver(toursLoadedReceiver);
		broadcastManager.unregisterReceiver(tourDownloadingReceiver);
		super.onPause();
	}

	/**
	 * This method is called when all tours info were received.
	 */
	public void onToursLoaded() {
		if(TourListItem.hasAvailableTours()) {
			// A fresh adapter is built on each call rather than refreshing the old one.
			adapter = new BuyTourListAdapter(activity);
			itemsView.setAdapter(adapter);
			itemsView.setVisibility(View.VISIBLE);
			emptyViewGroup.setVisibility(View.GONE);
		} else {
			itemsView.setVisibility(View.GONE);
			emptyViewGroup.setVisibility(View.VISIBLE);
		}
		// The progress bar is hidden in both outcomes.
		progressView.setVisibility(View.GONE);
	}

}
