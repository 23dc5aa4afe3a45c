/*
 * Common base for the app's fragments: onAttach keeps the host activity, cast to FragmentActivity,
 * and the app-wide LocalBroadcastManager, which subclasses use from onResume onward.
 */
package app.project.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import app.project.App;

public class BaseFragment extends Fragment {

	protected FragmentActivity activity;
	protected LocalBroadcastManager broadcastManager;

	protected ViewGroup viewGroup;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FragmentActivity) activity;
		this.broadcastManager = App.self.getLocalBroadcastManager();
	}

}
