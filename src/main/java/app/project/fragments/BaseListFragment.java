/*
 * Keeps a ListView's scroll state across recreation: onSaveInstanceState stores it in the bundle
 * under KEY_ITEMS_VIEW and in itemsViewState, createItemsView reads it back, and
 * restoreItemsViewState applies it once the list exists.
 */
package app.project.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.ListView;

import app.project.R;

public class BaseListFragment extends BaseFragment {

	protected static final String KEY_ITEMS_VIEW = "KEY_ITEMS_VIEW";

	protected ListView itemsView;
	protected Parcelable itemsViewState;

	protected void createItemsView(ViewGroup viewGroup, Bundle savedInstanceState) {
		itemsView = (ListView) viewGroup.findViewById(R.id.items);
		if(savedInstanceState != null) {
			itemsViewState = savedInstanceState.getParcelable(KEY_ITEMS_VIEW);
		}
	}

	protected void restoreItemsViewState() {
		// Does nothing on a first launch, when no state was saved.
		if(itemsViewState != null) {
			if(itemsView != null) {
				itemsView.onRestoreInstanceState(itemsViewState);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(itemsView != null) {
			itemsViewState = itemsView.onSaveInstanceState();
			outState.putParcelable(KEY_ITEMS_VIEW, itemsViewState);
		}
	}

}
