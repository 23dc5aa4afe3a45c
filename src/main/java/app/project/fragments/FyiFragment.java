/*
 * Shows fyi content for downloaded tours as a city list or as a map, switched by setMapVisible.
 * The map lives in a child FyiMapFragment that is created detached, attached only when the map is
 * shown, and fed all fyi points again whenever a tour download finishes. List taps open
 * FyiListActivity for the tapped row; map taps reach onFyiClicked only while resumed, since the
 * listener is set in onResume and removed in onPause.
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

import app.project.R;
import app.project.activities.FyiDescriptionActivity;
import app.project.activities.FyiListActivity;
import app.project.adapters.DownloadedCityListAdapter;
import app.project.adapters.DownloadedTourListAdapter;
import app.project.models.Fyi;

public class FyiFragment extends BaseDownloadedFragment implements FyiMapFragment.FyiClickedListener {

	protected ViewGroup listContainerViewGroup;
	protected ViewGroup mapContainerViewGroup;
	protected FyiMapFragment fyiMapFragment;

	/**
	 * Single tour download finished receiver.
	 */
	protected final BroadcastReceiver tourDownloadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String resultError = intent.getStringExtra("EXTRA_ERROR");
			if(resultError == null && fyiMapFragment != null) {
				fyiMapFragment.setFyis(Fyi.findAllPoints());
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_fyi, container, false);
		createViews(viewGroup, savedInstanceState);
		listContainerViewGroup = (ViewGroup) viewGroup.findViewById(R.id.list_container);
		mapContainerViewGroup = (ViewGroup) viewGroup.findViewById(R.id.map_container);
		return viewGroup;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// map
		fyiMapFragment = (FyiMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
		if(fyiMapFragment == null) {
			fyiMapFragment = FyiMapFragment.newInstance();
			fyiMapFragment.setFyis(Fyi.findAllPoints());
			// Adding and detaching in one transaction puts the fragment in place but keeps its
			// view from being built until setMapVisible(true) attaches it.
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.map_container, fyiMapFragment)
					.detach(fyiMapFragment).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		broadcastManager.registerReceiver(tourDownloadedReceiver, new IntentFilter("local:DownloadTourProvider.Downloaded"));
		if(fyiMapFragment != null) {
			fyiMapFragment.setFyiClickedListener(this);
		}
	}

	@Override
	public void onPause() {
		broadcastManager.unregisterReceiver(tourDownloadedReceiver);
		if(fyiMapFragment != null) {
			fyiMapFragment.removeFyiClickedListener();
		}
		super.onPause();
	}

	/**
	 * Switches between the list and the map and attaches or detaches the map fragment.
	 *
	 * @param visible whether the map should be shown.
	 */
	public void setMapVisible(boolean visible) {
		if(visible) {
			// INVISIBLE rather than GONE keeps both containers taking up layout space while one is
			// hidden.
			listContainerViewGroup.setVisibility(View.INVISIBLE);
			mapContainerViewGroup.setVisibility(View.VISIBLE);
			if(fyiMapFragment != null) {
				fyiMapFragment.tryAttach(getChildFragmentManager());
			}
		} else {
			listContainerViewGroup.setVisibility(View.VISIBLE);
			mapContainerViewGroup.setVisibility(View.INVISIBLE);
			if(fyiMapFragment != null) {
				fyiMapFragment.tryDetach(getChildFragmentManager());
			}
		}
	}

	@Override
	protected void onListClicked(int position) {
		Intent intent = new Intent(activity, FyiListActivity.class);
		// The extras depend on the adapter type: a city adapter supplies the city code and city,
		// any other adapter is cast to DownloadedTourListAdapter for a tour id.
		if(adapter instanceof DownloadedCityListAdapter) {
			intent.putExtra("EXTRA_CITY_CODE", ((DownloadedCityListAdapter) adapter).getCityCodeByPosition(position));
			intent.putExtra("EXTRA_CITY", ((DownloadedCityListAdapter) adapter).getCityByPosition(position));
		} else {
			intent.putExtra("EXTRA_TOUR_ID", ((DownloadedTourListAdapter) adapter).getTourIdByPosition(position));
		}
		activity.startActivity(intent);
	}

	@Override
	public void onFyiClicked(long fyiId) {
		activity.startActivity(new Intent(activity, FyiDescriptionActivity.class)
				.putExtra("EXTRA_FYI_ID", fyiId)
				.putExtra("EXTRA_DESCRIPTION_ONLY", true));
	}

	/**
	 * Returns whether the map fragment has any fyis.
	 */
	public boolean hasFyis() {
		// False while the map fragment is missing or holds no points.
		return fyiMapFragment != null && !fyiMapFragment.getFyis().isEmpty();
	}

	@Override
	protected void createAdapter() {
		adapter = new DownloadedCityListAdapter(activity, itemsView, emptyView);
	}

}
