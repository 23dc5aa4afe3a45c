/*
 * Supplies the pages of a swipeable help sequence, one full-size image per drawable in images plus
 * a trailing blank page. The pager reads the count, builds each page through instantiateItem,
 * which also attaches it to the container, and later detaches it through destroyItem; the page
 * view itself is the key object.
 */
package app.project.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.project.R;

public class HelpViewPagerAdapter extends PagerAdapter {
	@Override public int getCount() { return images.length;}
	/**
	 * instantiateItem returns the page view as its own key, so an identity check is enough here.
	 */
	@Override public boolean isViewFromObject(View view, Object object) { return view == object; }

	protected Context context;

	public HelpViewPagerAdapter(Context context_) {
		context = context_;
	}

	// The last entry is shown as an empty view.
	protected final int[] images = { R.drawable.app_help_1, R.drawable.app_help_2, R.drawable.app_help_3, R.drawable.app_help_4, R.drawable.app_help_5, 0 };

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		View view;

		// A zero entry has no drawable, so a plain empty View is used; with six entries, position
		// 5 yields the blank page.
		if (images[position] != 0) {
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setImageResource(images[position]);
			view = image;
		}
		else {
			view = new View(context);
		}

		// Inserts the page as the first child of the container.
		collection.addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		// Only View keys are removed; any other object is ignored.
		if (view instanceof View) {
			collection.removeView((View) view);
		}
	}
}
