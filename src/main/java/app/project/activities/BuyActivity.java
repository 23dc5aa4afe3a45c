/*
 * Shows the purchase screen for one tour. The tour is loaded by the id in the launching intent,
 * and its name and descriptions are bound to the views. The user can fetch and play a preview, buy
 * the tour through the app-wide billing helper, and start the full download. onResumeFragments
 * works out which preview, buy and download controls to show from the refreshed tour and the two
 * download providers. Three local broadcast receivers, registered only between onResume and
 * onPause, update the same views as preview progress, tour download progress and purchase notices
 * arrive. The player manager is created lazily once and follows the activity's pause, resume and
 * finish.
 */
package app.project.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.project.App;
import app.project.R;
import app.project.misc.AnalyticsHelper;
import app.project.misc.PlayerManager;
import app.project.models.Tour;
import app.project.providers.DownloadPreviewProvider;
import app.project.providers.DownloadTourProvider;
import app.project.utils.AnimUtils;
import app.project.utils.StrUtils;
import app.project.utils.SysUtils;

import org.zalnevex.billing.util.Purchase;

public class BuyActivity extends BaseActivity {

    /**
     * Intent extra key holding the tour id as a long; when the extra is absent, onCreate reads 0
     * and looks that up like any other id.
     */
    public static final String
            EXTRA_TOUR_ID = "EXTRA_TOUR_ID";

    ///////////////
    // Variables //
    ///////////////

    // Variables: views
    protected TextView headerView, shortDescriptionView, descriptionView;
    protected ViewGroup previewWrapViewGroup, progressWrapViewGroup, playerWrapViewGroup;
    protected Button previewBtn, buyBtn, downloadBtn;
    protected TextView downloadingView, updatingView;
    protected ProgressBar progressView;
    /**
     * Stays null until the preview file exists; initPlayerManager creates it once, and every
     * lifecycle method checks it for null before use.
     */
    protected PlayerManager playerManager;
    // Variables: other
    protected Tour tour;

    ////////////////////////////////////
    // Override: Activity (life cycle) //
    ////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Super
        super.onCreate(savedInstanceState);
        // Set content view
        setContentView(R.layout.activity_buy);
        // Cache views
        headerView = (TextView) findViewById(R.id.header);
        shortDescriptionView = (TextView) findViewById(R.id.short_description);
        previewBtn = (Button) findViewById(R.id.preview_btn);
        previewWrapViewGroup = (ViewGroup) findViewById(R.id.preview_wrap);
        progressWrapViewGroup = (ViewGroup) findViewById(R.id.progress_wrap);
        progressView = (ProgressBar) findViewById(R.id.progress);
        playerWrapViewGroup = (ViewGroup) findViewById(R.id.player_wrap);
        descriptionView = (TextView) findViewById(R.id.description);
        buyBtn = (Button) findViewById(R.id.buy);
        downloadBtn = (Button) findViewById(R.id.download);
        downloadingView = (TextView) findViewById(R.id.downloading);
        updatingView = (TextView) findViewById(R.id.updating);
        // Update variables
        playerManager = null;
        // When the lookup returns null, no listeners or texts are bound, and onResumeFragments and
        // all three receivers return early, so the layout keeps its defaults.
        tour = Tour.findById(getIntent().getLongExtra(EXTRA_TOUR_ID, 0));
        if (tour != null) {
            // Init buttons
            previewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Made unclickable before the collapse so a second tap during the animation
                    // cannot queue a second preview download; previewDownloadingReceiver makes it
                    // clickable again on error.
                    v.setClickable(false);
                    AnimUtils.collapse(v);
                    AnimUtils.expand(previewWrapViewGroup);
                    DownloadPreviewProvider.download(tour);
                    AnalyticsHelper.trackBuyPreviewDownload(tour.sku, tour.price, SysUtils.isNetworkConnected());
                }
            });
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The purchase flow is started only when a billing helper exists, but the
                    // analytics event is tracked either way; the billing result comes back through
                    // onActivityResult below.
                    if (App.self.state.billingHelper != null) {
                        App.self.state.billingHelper.makePurchase(BuyActivity.this, tour.lowerSku);
                    }
                    AnalyticsHelper.trackBuyPurchase(tour.sku, tour.price, SysUtils.isNetworkConnected());
                }
            });
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled first and re-enabled only when startTourDownload finds no recorded
                    // purchase; on success the activity finishes, so the button is never
                    // re-enabled.
                    v.setClickable(false);
                    if (!startTourDownload()) v.setClickable(true);
                }
            });
            // Bind model to views
            headerView.setText(tour.name);
            // Both descriptions are stored as HTML and rendered into styled text before display.
            shortDescriptionView.setText(StrUtils.fromHtml(tour.shortDescription));
            descriptionView.setText(StrUtils.fromHtml(tour.description));
        }
        // Configure action bar (home as up | show title)
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Override
    protected void onResume() {
        // Super
        super.onResume();
        // Register local receiver
        broadcastManager.registerReceiver(previewDownloadingReceiver,
                new IntentFilter("local:DownloadPreviewProvider"));
        // Every registration here is undone in onPause, so broadcasts that arrive while the screen
        // is in the background are missed; onResumeFragments rebuilds the views from provider
        // state to cover that gap.
        broadcastManager.registerReceiver(tourDownloadingReceiver,
                new IntentFilter("local:DownloadTourProvider.Downloading"));
        broadcastManager.registerReceiver(tourPurchasedReceiver,
                new IntentFilter("local:BillingListener"));
        // Resume player manager
        if (playerManager != null)
            playerManager.onResume();
    }

    /**
     * Rebuilds every control from current state on each resume. Example: the tour is now
     * purchased, was not purchased before the refresh, and is neither downloading nor downloaded;
     * the download button shows and startTourDownload runs at once, which closes the screen if a
     * purchase is on record.
     */
    @Override
    protected void onResumeFragments() {
        // Super
        super.onResumeFragments();
        // Validate
        if (tour == null) return;
        // Update variables
        final boolean wasPurchased = tour.isPurchased;
        // wasPurchased is read before the refresh so that a purchase finished while the screen was
        // away, for example during the billing flow, shows up as a false-to-true change and
        // triggers the automatic download below.
        tour.refresh();
        // Bind model to views: preview
        if (DownloadPreviewProvider.isDownloaded(tour.id)) {
            // Preview file present: hide the button, show the player area and make sure a player
            // exists.
            previewBtn.setVisibility(View.GONE);
            previewWrapViewGroup.setVisibility(View.VISIBLE);
            progressWrapViewGroup.setVisibility(View.GONE);
            playerWrapViewGroup.setVisibility(View.VISIBLE);
            initPlayerManager();
        } else if (DownloadPreviewProvider.isDownloading(tour.id)) {
            // Preview still downloading: keep the progress area visible so the receiver's updates
            // have somewhere to show.
            previewBtn.setVisibility(View.GONE);
            previewWrapViewGroup.setVisibility(View.VISIBLE);
            progressWrapViewGroup.setVisibility(View.VISIBLE);
            playerWrapViewGroup.setVisibility(View.GONE);
        } else {
            previewBtn.setVisibility(View.VISIBLE);
            // Neither downloaded nor downloading: the click handler had disabled the button, so it
            // is made clickable again here.
            previewBtn.setClickable(true);
            previewWrapViewGroup.setVisibility(View.GONE);
            progressWrapViewGroup.setVisibility(View.VISIBLE);
            playerWrapViewGroup.setVisibility(View.GONE);
        }
        // Bind model to views: buy & download
        if (tour.isPurchased) {
            // Purchased tours never show the buy button; the branches below pick between download
            // progress, nothing, or the download button.
            buyBtn.setVisibility(View.GONE);
            if (DownloadTourProvider.isDownloading(tour.id)) {
                downloadBtn.setVisibility(View.GONE);
                // While a download runs, isDownloaded tells an update of an existing copy, shown
                // with the updating label, from a first download, shown with the downloading
                // label.
                downloadingView.setVisibility(tour.isDownloaded ? View.GONE : View.VISIBLE);
                updatingView.setVisibility(tour.isDownloaded ? View.VISIBLE : View.GONE);
            } else if (tour.isDownloaded) {
                downloadBtn.setVisibility(View.GONE);
                downloadingView.setVisibility(View.GONE);
                updatingView.setVisibility(View.GONE);
            } else {
                // Purchased but not yet fetched: offer the download button, and start the download
                // automatically only on the resume right after the purchase.
                downloadBtn.setVisibility(View.VISIBLE);
                downloadingView.setVisibility(View.GONE);
                updatingView.setVisibility(View.GONE);
                if (!wasPurchased)
                    startTourDownload();
            }
        } else {
            buyBtn.setVisibility(View.VISIBLE);
            downloadBtn.setVisibility(View.GONE);
            downloadingView.setVisibility(View.GONE);
            updatingView.setVisibility(View.GONE);
            // The tour's price is formatted into the buy button label.
            buyBtn.setText(getString(R.string.app_buy_buy, tour.price));
        }
    }

    /**
     * Creates the preview player only when none exists. It is called both from onResumeFragments
     * and from the preview receiver on completion, so both paths share one instance. It must only
     * run once the preview file is downloaded, since it loads that file's path.
     */
    protected void initPlayerManager() {
        // Check necessity
        if (playerManager == null) {
            // Create player manager
            playerManager = new PlayerManager(
                    this, playerWrapViewGroup, false);
            // Load media
            playerManager.loadMedia(
                    DownloadPreviewProvider.getDownloadedFile(tour.id).getPath());
            // Resume
            playerManager.onResume();
            // Set listener
            playerManager.setInfoListener(new PlayerManager.InfoListenerAdapter() {
                @Override
                public void onPlayPressed() {
                    AnalyticsHelper.trackBuyPreviewPlay(tour.sku, tour.price, SysUtils.isNetworkConnected());
                }
                @Override
                public void onStopPressed() {
                    AnalyticsHelper.trackBuyPreviewStop(tour.sku, tour.price, SysUtils.isNetworkConnected());
                }
            });
        }
    }

    /**
     * Looks up the tour's purchase in the app state by lower sku. With none, it shows an error
     * toast and returns false so the caller can re-enable its button. Otherwise it queues the full
     * download with a receipt computed from the purchase, tracks the event, finishes the activity
     * and returns true. It is called from the download button, from onResumeFragments and from
     * tourPurchasedReceiver.
     */
    protected boolean startTourDownload() {
        final Purchase purchase = App.self.state.purchaseMap.get(tour.lowerSku);
        if (purchase == null) {
            SysUtils.showToast(R.string.app_api_error_unknown);
            return false;
        } else {
            DownloadTourProvider.download(tour,
                    Tour.computePurchaseReceipt(purchase));
            AnalyticsHelper.trackBuyDownload(tour.sku, tour.price, SysUtils.isNetworkConnected());
            finish();
            return true;
        }
    }

    /**
     * The receivers are unregistered before super.onPause, mirroring the order of registration
     * after super.onResume.
     */
    @Override
    protected void onPause() {
        // Unregister local receiver
        broadcastManager.unregisterReceiver(previewDownloadingReceiver);
        broadcastManager.unregisterReceiver(tourDownloadingReceiver);
        broadcastManager.unregisterReceiver(tourPurchasedReceiver);
        // Pause player manager
        if (playerManager != null)
            playerManager.onPause();
        // Super
        super.onPause();
    }

    /**
     * Stops preview playback before leaving; onDestroy repeats this for paths that destroy the
     * activity without calling finish.
     */
    @Override
    public void finish() {
        // Stop player
        if (playerManager != null)
            playerManager.stopPlaying();
        // Super
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first chance at the result; super handles it only when there
        // is no helper or the helper reports that it did not consume the result.
        if (!(App.self.state.billingHelper != null && App.self.state.billingHelper
                .onActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Stop player
        if (playerManager != null)
            playerManager.stopPlaying();
        // Super
        super.onDestroy();
    }

    /**
     * Reads preview download progress for this tour only. A negative value switches the bar to
     * indeterminate, 0 to 100 sets it directly, and any value above 100 means done. Example: 42
     * puts the bar at 42; 101 swaps the progress area for the player and creates it. A missing
     * progress extra reads as 0.
     */
    final protected BroadcastReceiver previewDownloadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check tour
            if (tour == null ||
                    tour.id != intent.getLongExtra("EXTRA_TOUR_ID", 0)) return;
            // Check error
            if (intent.getStringExtra("EXTRA_ERROR") != null) {
                // On error the preview area collapses and the button returns, clickable, so the
                // user can retry.
                AnimUtils.collapse(previewWrapViewGroup);
                AnimUtils.expand(previewBtn);
                previewBtn.setClickable(true);
            } else {
                final int progress = intent.getIntExtra("EXTRA_PROGRESS", 0);
                // Check unknown progress
                if (progress < 0) {
                    progressView.setIndeterminate(true);
                } else if (progress > 100) {
                    AnimUtils.collapse(progressWrapViewGroup);
                    AnimUtils.expand(playerWrapViewGroup);
                    initPlayerManager();
                } else {
                    progressView.setIndeterminate(false);
                    progressView.setProgress(progress);
                }
            }
        }
    };

    /**
     * Intermediate progress is ignored here; only an error or a value above 100, meaning
     * completion, changes the views.
     */
    final protected BroadcastReceiver tourDownloadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check tour
            if (tour == null ||
                    tour.id != intent.getLongExtra("EXTRA_TOUR_ID", 0)) return;
            // Check error
            if (intent.getStringExtra("EXTRA_ERROR") != null) {
                // On error the downloading label is swapped back for the download button, which is
                // made clickable for a retry.
                AnimUtils.collapse(downloadingView);
                AnimUtils.expand(downloadBtn);
                downloadBtn.setClickable(true);
            } else {
                final int progress = intent.getIntExtra("EXTRA_PROGRESS", 0);
                // Check download finished
                if (progress > 100) {
                    AnimUtils.collapse(downloadingView);
                }
            }
        }
    };

    /**
     * Any purchase broadcast carrying this tour's id starts the download; startTourDownload still
     * needs the purchase to be present in the app state's purchase map.
     */
    final protected BroadcastReceiver tourPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check tour
            if (tour == null ||
                    tour.id != intent.getLongExtra("EXTRA_TOUR_ID", 0)) return;
            // Download tour
            startTourDownload();
        }
    };

}
