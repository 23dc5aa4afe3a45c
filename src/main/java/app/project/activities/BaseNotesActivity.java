/*
 * Hosts a tab strip over a ViewPager whose pages the subclass adds in initAdapter. The share menu
 * item is offered only while the first page is selected. Selecting a page updates canShare, tells
 * the subclass through onCanShareChanged and rebuilds the menu, and the menu's prepare step then
 * shows or hides the item. Pressing share first calls onSharePressed, then opens a chooser for a
 * plain-text send built from the subclass's subject and text.
 */
package app.project.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import app.project.R;
import app.project.adapters.TabsAdapter;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Tabs over a pager; the first tab holds the note, which can be shared while it shows.
 */
public abstract class BaseNotesActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    protected PagerSlidingTabStrip tabStripView;
    protected ViewPager viewPager;
    protected TabsAdapter adapter;
    protected boolean canShare = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_notes);

        tabStripView = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new TabsAdapter(getSupportFragmentManager());
        // The subclass fills the adapter before it is attached, so the pager and the tab strip see
        // every page from the start.
        initAdapter();
        viewPager.setAdapter(adapter);
        tabStripView.setViewPager(viewPager);
        // Page events are taken from the tab strip, which follows the pager itself, so selections
        // reach onPageSelected through the strip.
        tabStripView.setOnPageChangeListener(this);
    }

    protected abstract void initAdapter();

    protected abstract String getShareSubject();

    protected abstract String getShareText();

    protected abstract void onCanShareChanged();

    protected abstract void onSharePressed();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base_notes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_share).setVisible(canShare);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            onSharePressed();
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, getShareSubject())
                    .putExtra(Intent.EXTRA_TEXT, getShareText()), getString(R.string.app_notes_share)));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the first tab, which holds the note, can be shared. Moving from page 2 to 0 turns
        // canShare on, while moving between 1 and 2 changes nothing, so the menu is not rebuilt.
        final boolean newCanShare = (position == 0);

        if (newCanShare != canShare) {
            canShare = newCanShare;
            onCanShareChanged();
            supportInvalidateOptionsMenu();
        }
    }
}
