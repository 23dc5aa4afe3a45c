/*
 * Runs a full-screen help pager with the action bar hidden. The adapter's last page acts as an
 * exit: the page indicator counts one page fewer, the content fades out as the user drags toward
 * that page, and selecting it closes the screen just like the close button. handleClose on the
 * first run clears the first-run flag and opens MainActivity before finishing.
 */
package app.project.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.project.R;
import app.project.adapters.HelpViewPagerAdapter;
import app.project.misc.AnalyticsHelper;
import app.project.misc.Preferences;
import app.project.widget.CirclePageIndicator;
import app.project.widget.ViewPagerExt;

import com.nineoldandroids.view.ViewHelper;

public class HelpActivity extends BaseActivity {

    /**
     * The fraction of a page swipe toward the last page at which the container is fully
     * transparent.
     */
    protected static final float MAX_LAST_POSITION_OFFSET = 0.8f;

    ///////////////
    // Variables //
    ///////////////

    // Variables: views
    protected ViewGroup containerViewGroup;
    protected ViewPagerExt viewPager;
    protected CirclePageIndicator pageIndicatorView;
    protected ImageView closeView;
    // Variables: other
    protected HelpViewPagerAdapter adapter;

    ////////////////////////////////////
    // Override: Activity (life cycle) //
    ////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Super
        super.onCreate(savedInstanceState);
        // Prepare action bar
        getSupportActionBar().hide();
        // Set content view
        setContentView(R.layout.activity_help);
        // Cache views
        containerViewGroup = (ViewGroup) findViewById(R.id.container);
        viewPager = (ViewPagerExt) findViewById(R.id.view_pager);
        pageIndicatorView = (CirclePageIndicator) findViewById(R.id.page_indicator);
        closeView = (ImageView) findViewById(R.id.close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClose();
            }
        });
        // Bind model to views
        adapter = new HelpViewPagerAdapter(this);
        viewPager.setAdapter(adapter);
        pageIndicatorView.setGetPagesCountCallback(new CirclePageIndicator.GetPagesCountCallback() {
            @Override
            public int getPagesCount() {
                // Leaves out the last page, so the dots cover only the real help pages.
                return adapter.getCount() - 1;
            }
        });
        pageIndicatorView.setOnPageChangeListener(new ViewPagerExt.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fades only from the second-to-last position onward. Example: with 5 pages,
                // positions 3 and above qualify; an offset of 0.4 gives 1 - 0.4/0.8 = 0.5, and 0.8
                // or more clamps to 0. Earlier positions stay at 1.
                final float alpha =
                        position >= adapter.getCount() - 2 ? Math.max(0,
                                1 - (positionOffset / MAX_LAST_POSITION_OFFSET)) : 1;
                ViewHelper.setAlpha(containerViewGroup, alpha);
            }
            @Override
            public void onPageSelected(int position) {
                // Reaching the last page closes the help; every other page selection is tracked
                // with its position.
                if (position == adapter.getCount() - 1) {
                    handleClose();
                } else {
                    AnalyticsHelper.trackHelpScroll(position);
                }
            }
        });
        pageIndicatorView.setViewPager(viewPager);
        pageIndicatorView.setCurrentItem(0);
    }

    protected void handleClose() {
        // The flag defaults to true, so a missing preference counts as the first run; it is
        // cleared before MainActivity starts, so later closes only finish.
        if (Preferences.getBoolean("IS_FIRST_RUN", true)) {
            Preferences.putBoolean("IS_FIRST_RUN", false);
            startActivity(new Intent(HelpActivity.this, MainActivity.class));
        }
        finish();
    }

    @Override
    protected void overrideFinishTransition() {
        // Uses the platform's built-in fade in and fade out animations for the pending transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
