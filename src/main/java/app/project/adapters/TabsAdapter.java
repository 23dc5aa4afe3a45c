/*
 * Backs a tabbed pager with a list of title and fragment pairs, built up through add() before the
 * pager uses it. The count, page titles and fragments are all read by position from that one list,
 * so tab order is insertion order.
 */
package app.project.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import app.project.App;

import java.util.ArrayList;

public class TabsAdapter extends FragmentPagerAdapter {
	protected ArrayList<Item> items;

	public TabsAdapter(FragmentManager fragmentMgr) {
		super(fragmentMgr);
		items = new ArrayList<Item>();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return items.get(position).pageTitle;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Fragment getItem(int position) {
		return items.get(position).fragment;
	}

	public void add(String title, Fragment fragment) {
		items.add(new Item(title, fragment));
	}

	public void add(int textId, Fragment fragment) {
		// The title is resolved from the string resource through the application-wide App.self at
		// add time.
		items.add(new Item(App.self.getString(textId), fragment));
	}

	protected static class Item {
		public String pageTitle;
		public Fragment fragment;

		public Item(String title, Fragment fragment_) {
			pageTitle = title;
			fragment = fragment_;
		}
	}
}
