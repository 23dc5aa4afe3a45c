/*
 * Refreshes the local tour catalogue in ordered steps. First the billing helper is set up once on
 * the UI thread and the owned SKUs are copied from State. Then, on the network executor, the
 * listing is fetched and written inside one database transaction: old drafts are removed on a
 * first load, tours are inserted or updated, store prices applied, purchases marked and list rows
 * rebuilt. Last, the task yields a runnable that, when run, marks the tours as loaded, starts
 * downloads of newer versions and broadcasts the result with any error.
 */
package app.project.providers;

import app.project.App;
import app.project.AppConfig;
import app.project.database.DbHelper;
import app.project.misc.TaskExt;
import app.project.models.State;
import app.project.models.Tour;
import app.project.models.TourListItem;
import app.project.utils.ObjUtils;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zalnevex.billing.BillingHelper;
import org.zalnevex.billing.util.Purchase;
import org.zalnevex.billing.util.SkuDetails;

/**
 * Loads the tour listing from the tours server into the tour and tourList tables, with the store's
 * prices and purchases, and starts the update of every downloaded tour that the listing has in a
 * newer version. Ends with the broadcast "local:ToursProvider" carrying EXTRA_ERROR.
 */
public class ToursProvider extends BaseProvider {

    public static final String ACTION_BROADCAST = "local:ToursProvider";

    protected static final String TOURS_API_PATH = "DownloadService.svc/tours";
    protected static final String PREFIXED_SKU_START = "to_";

    /**
     * Completes when the store's setup has ended, whether it succeeded or not.
     */
    protected static Task<Void>.TaskCompletionSource billingSetup;

    public static Task<Void> load() {
        return TaskExt.runSingle(LoadToursTask.class);
    }

    /**
     * Creates the billing helper once; runs on the UI thread.
     */
    protected static Task<Void> setupBillingAsync() {
        final State state = App.self.state;

        // billingHelper stays set in State, so later loads skip creation and get the stored setup
        // task, which may already be complete.
        if (state.billingHelper == null) {
            final Task<Void>.TaskCompletionSource setup = Task.create();
            // One runnable serves both listener callbacks, so setup ends on either outcome, and
            // trySetResult ignores a second completion instead of throwing.
            final Runnable onSetupEnded = new Runnable() {
                @Override
                public void run() {
                    setup.trySetResult(null);
                }
            };

            billingSetup = setup;
            state.billingHelper = BillingHelper.newInstance(App.self, AppConfig.BILLING_PUBLIC_KEY,
                    AppConfig.BILLING_DEBUG, AppConfig.BILLING_DEBUG_TAG,
                    new BillingListener(onSetupEnded, onSetupEnded));
        }

        return billingSetup.getTask();
    }

    public static class LoadToursTask extends TaskExt {

        protected List<Tour> updatedTours = new LinkedList<>();

        @Override
        public Task<Runnable> execute() {
            // This is read once, before any step. isToursLoaded is set only after a successful
            // load, so only the first such load of the process deletes leftover drafts.
            final boolean isFirstLoad = !App.self.state.isToursLoaded;

            // continueWith runs the next step even if billing setup faulted, so the listing still
            // loads, with whatever purchases State holds at that moment.
            return setupBillingAsync().continueWith(new Continuation<Void, List<String>>() {
                @Override
                public List<String> then(Task<Void> task) {
                    // Owned SKUs the store reported, read on the UI thread that writes them.
                    return new ArrayList<>(App.self.state.purchaseMap.keySet());
                }
            }, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<List<String>, Void>() {
                @Override
                public Void then(Task<List<String>> task) throws ErrorException {
                    // A null body sends no parameters, and the result is a tree read with
                    // ObjUtils.
                    Api.Response response = Api.sendRequest(TOURS_API_PATH, null);

                    if (response.getError() != null) {
                        // Throwing faults the task, and the final continuation passes that task to
                        // getApiError. The database is not touched, because the transaction has
                        // not begun.
                        throw new ErrorException(response.getError());
                    }

                    // All writes share one transaction, and the finally block calls
                    // commitTransaction even when a step throws.
                    DbHelper.beginTransaction();

                    try {
                        if (isFirstLoad) {
                            deleteDrafts();
                        }

                        // updateTours runs first because the later steps look tours up in the rows
                        // it writes. updateProductInfo comes before markPurchased so that owned
                        // SKUs match the rewritten lower SKUs. rebuildTourList comes last, since
                        // it needs the final descriptions and purchase flags.
                        List<Tour> tours = updateTours(response.getResult());
                        updateProductInfo();
                        markPurchased(task.getResult());
                        rebuildTourList(tours);
                    }
                    finally {
                        DbHelper.commitTransaction();
                    }

                    return null;
                }
            }, NETWORK_EXECUTOR).continueWith(new Continuation<Void, Runnable>() {
                @Override
                public Runnable then(Task<Void> task) {
                    // This runs on whichever thread ends the previous step. A null apiError is
                    // treated as success below.
                    final String apiError = getApiError(task);

                    return new Runnable() {
                        @Override
                        public void run() {
                            // After a failure isToursLoaded stays false and no updates start, so
                            // the next load again counts as a first load.
                            if (apiError == null) {
                                App.self.state.isToursLoaded = true;
                                startUpdates();
                            }

                            sendBroadcast(ACTION_BROADCAST, apiError);
                        }
                    };
                }
            });
        }

        /**
         * Drafts of an earlier run, finished or not, go with their rows and files.
         */
        protected void deleteDrafts() {
            // The download provider removes each draft's files and related rows before the draft
            // tours themselves are deleted.
            for (long draftId : Tour.computeDraftIdList()) {
                DownloadTourProvider.cleanupTour(draftId);
            }

            Tour.deleteDrafts();
        }

        /**
         * Inserts new tours and light-updates known ones, in listing order. A downloaded tour whose
         * listed version is newer gets a draft copy to download.
         */
        protected List<Tour> updateTours(Object listing) {
            // A listing entry is matched to a stored tour by SKU only.
            Map<String, Tour> knownTours = Tour.computeSkuToLightTourMap();
            List<Tour> result = new LinkedList<>();

            for (Object tourNode : ObjUtils.asList(listing, "Tours")) {
                Tour tour = new Tour(tourNode);
                Tour knownTour = knownTours.get(tour.sku);

                if (knownTour == null) {
                    tour.insert();
                }
                else {
                    // Reusing the stored id makes lightUpdate rewrite the existing row instead of
                    // adding a new tour.
                    tour.id = knownTour.id;
                    tour.lightUpdate();

                    // For example, a downloaded tour stored at version 3 and listed at 4 gets a
                    // draft at version 4. A listed version of 3, a tour never downloaded, or one
                    // being downloaded right now gets none.
                    if (knownTour.isDownloaded && tour.version > knownTour.version
                            && !DownloadTourProvider.isDownloading(knownTour.id)) {
                        Tour originalTour = Tour.findById(knownTour.id);
                        // The full row is loaded for copying, because the map holds light tours.
                        // Drafts wait in updatedTours until startUpdates runs after success.
                        updatedTours.add(Tour.createDraftCopy(originalTour, tour.version));
                    }
                }

                result.add(tour);
            }

            return result;
        }

        /**
         * Asks the store for every lower SKU and its variant without "to_"; where the store knows
         * only the variant, it becomes the tour's lower SKU.
         */
        protected void updateProductInfo() {
            // This is a synchronous store query on the network thread, made inside the
            // transaction, covering every tour at once.
            Map<String, SkuDetails> detailsMap = App.self.state.billingHelper.querySkuDetails(
                    Tour.computeLowerSkuList(true));

            // The map is read again so that tours inserted by updateTours are included.
            for (Tour tour : Tour.computeSkuToLightTourMap().values()) {
                SkuDetails details = detailsMap.get(tour.lowerSku);

                // Example: a lower SKU "to_x" with no store entry but an "x" entry adopts "x",
                // stores it, and takes that entry's price and description.
                if (details == null && tour.lowerSku.startsWith(PREFIXED_SKU_START)) {
                    details = detailsMap.get(tour.lowerSku.substring(PREFIXED_SKU_START.length()));

                    if (details != null) {
                        tour.lowerSku = tour.lowerSku.substring(PREFIXED_SKU_START.length());
                        tour.updateLowerSku();
                    }
                }

                if (details != null) {
                    tour.price = details.getPrice();
                    tour.shortDescription = details.getDescription();
                    tour.updateProductInfo();
                }
            }
        }

        protected void markPurchased(List<String> purchasedSkus) {
            // Owned SKUs are matched against lower SKUs, and tours already marked purchased are
            // not written again.
            for (String sku : purchasedSkus) {
                Tour tour = Tour.findByLowerSku(sku);

                if (tour != null && !tour.isPurchased) {
                    tour.markAsPurchased();
                }
            }
        }

        /**
         * A header row per city (tourId 0, the city's name), then that city's tours, in listing
         * order.
         */
        protected void rebuildTourList(List<Tour> listedTours) {
            // The map is read again so each tour carries the id, city and flags stored by the
            // earlier steps. The listed tour supplies only the order and the SKU.
            Map<String, Tour> knownTours = Tour.computeSkuToLightTourMap();
            // Groups tours by city code while keeping cities in the order of their first listed
            // tour. For example, listing A1, B1, A2 gives A: A1, A2, then B: B1.
            LinkedHashMap<String, List<Tour>> cityTours = new LinkedHashMap<>();

            for (Tour listedTour : listedTours) {
                Tour tour = knownTours.get(listedTour.sku);

                if (!cityTours.containsKey(tour.cityCode)) {
                    cityTours.put(tour.cityCode, new LinkedList<Tour>());
                }

                cityTours.get(tour.cityCode).add(tour);
            }

            LinkedHashMap<String, TourListItem> map = new LinkedHashMap<>();

            for (List<Tour> tours : cityTours.values()) {
                for (Tour tour : tours) {
                    TourListItem cityItem = TourListItem.findInMap(map, 0, tour.cityCode);

                    if (cityItem == null) {
                        cityItem = new TourListItem(0, tour.city, tour.cityCode);
                        cityItem.appendToMap(map, tour.cityCode);
                    }

                    // A city header counts as downloaded as soon as any of its tours is.
                    cityItem.isDownloaded |= tour.isDownloaded;

                    TourListItem item = new TourListItem(tour.id, tour.name, tour.cityCode);
                    item.description = tour.shortDescription;
                    item.isPurchased = tour.isPurchased;
                    item.isDownloaded = tour.isDownloaded;
                    item.appendToMap(map, tour.cityCode);
                }
            }

            TourListItem.replaceAll(map);
        }

        /**
         * Downloads each draft, then lets it take its original's place; runs on the UI thread.
         */
        protected void startUpdates() {
            for (final Tour draftTour : updatedTours) {
                // The original is found through the lower SKU it shares with the draft. A tour
                // with no owned purchase is skipped, as no receipt can be built for it.
                final Tour originalTour = Tour.findByLowerSku(draftTour.lowerSku);
                final Purchase purchase = App.self.state.purchaseMap.get(draftTour.lowerSku);

                if (originalTour == null || purchase == null) {
                    continue;
                }

                // finishUpdating is chained with onSuccessTask, so it runs on the UI thread only
                // when the download succeeded.
                DownloadTourProvider.update(draftTour, Tour.computePurchaseReceipt(purchase), originalTour)
                        .onSuccessTask(new Continuation<Void, Task<Void>>() {
                            @Override
                            public Task<Void> then(Task<Void> task) {
                                return DownloadTourProvider.finishUpdating(draftTour.lowerSku);
                            }
                        }, Task.UI_THREAD_EXECUTOR);
            }
        }
    }
}
