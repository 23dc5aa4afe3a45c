/*
 * Downloads a tour's data and audio from the API into the local database and download directory,
 * and swaps an updated draft tour in for the tour it replaces. DownloadTourTask chains an API
 * request, a background database pass that inserts FYIs, places and route points, and parallel
 * audio downloads. It then marks the tour downloaded, or cleans it up, and broadcasts the outcome.
 * A tour's files are found by listing the download directory for names starting with "tour_<id>_".
 * finishUpdating later copies notes and unchanged audio from the original tour to the draft, then
 * retires the original.
 */
package app.project.providers;

import android.content.Intent;
import android.location.Location;

import app.project.App;
import app.project.R;
import app.project.database.DbHelper;
import app.project.misc.TaskExt;
import app.project.models.Fyi;
import app.project.models.FyiListItem;
import app.project.models.Place;
import app.project.models.Tour;
import app.project.utils.GeomUtils;
import app.project.utils.ObjUtils;
import app.project.utils.StrUtils;
import app.project.utils.SysUtils;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import net.minidev.json.JSONObject;

/**
 * Download, isDownloading and getDownloadProgress all key their task by computeDownloadTaskTag(id,
 * TOUR_FILE_TAG), so for one id they refer to the same task.
 */
public class DownloadTourProvider extends BaseDownloadProvider {
    public static final String ACTION_BROADCAST_DOWNLOADED = "local:DownloadTourProvider.Downloaded";
    public static final String ACTION_BROADCAST_DOWNLOADING = "local:DownloadTourProvider.Downloading";
    /**
     * Sent by finishUpdating instead of swapping tours when the draft's sku is the tour currently
     * open.
     */
    public static final String ACTION_BROADCAST_UPDATED_CURRENT = "local:DownloadTourProvider.UpdatedCurrent";
    /**
     * Read from the tour response in makeRequestAsync and sent back as a header with every audio
     * request.
     */
    protected static final String HEADER_DOWNLOAD_ID = "Download-Id";
    /**
     * Joined with a place id to form that place's audio file tag.
     */
    protected static final String TOUR_AUDIO_PREFIX = "tour_audio_";
    protected static final String TOUR_FILE_TAG = "tour";

    /**
     * The open sku is cleared before finishUpdating runs, because finishUpdating returns early
     * while the sku equals currentLowerSku; this lets a swap that was deferred for the open tour
     * go ahead. The returned task is not awaited.
     */
    public static void clearCurrentLowerSku() {
        String lowerSku = App.self.state.currentLowerSku;

        App.self.state.currentLowerSku = null;

        if (lowerSku != null) {
            finishUpdating(lowerSku);
        }
    }

    /**
     * Runs on the UI thread executor. It makes no changes for a null sku, a missing downloaded
     * draft, a missing original, or an open tour. Otherwise it carries notes and audio over to the
     * draft inside one transaction.
     */
    public static Task<Void> finishUpdating(final String lowerSku) {
        return Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                if (lowerSku == null) {
                    SysUtils.log("DownloadTourProvider.finishUpdating: lowerSku is null");
                    return null;
                }

                Tour draftTour = Tour.findDownloadedDraftByLowerSku(lowerSku);

                if (draftTour == null) {
                    return null;
                }

                Tour originalTour = Tour.findByLowerSku(lowerSku);

                if (originalTour == null) {
                    SysUtils.logf("DownloadTourProvider.finishUpdating: originalTour for sku \"", lowerSku, "\" is null");
                    return null;
                }

                if (lowerSku.equals(App.self.state.currentLowerSku)) {
                    // Don't update the tour that is currently open.

                    sendBroadcast(ACTION_BROADCAST_UPDATED_CURRENT, null);
                    return null;
                }

                // The draft's note is compared directly, so the code expects it to be non-null.
                if (!draftTour.note.equals(originalTour.note)) {
                    // Copy note from original tour.

                    draftTour.note = originalTour.note;
                    draftTour.updateNote();
                }

                // Copy notes, move audio files from the original tour and undraft within one
                // transaction. On failure, both tours are cleaned up.

                DbHelper.beginTransaction();

                // Once false, the loop stops and the else branch below deletes the draft and
                // unmarks the original.
                boolean success = true;

                Place draftDefaultPlace = draftTour.findDefaultPlace();
                Place originalDefaultPlace = originalTour.findDefaultPlace();

                // Only a non-empty original note overwrites the draft's note, so an empty one
                // keeps the downloaded text.
                if (draftDefaultPlace != null  && originalDefaultPlace != null && originalDefaultPlace.note.length() != 0) {
                    // Copy default place note from original tour.

                    draftDefaultPlace.note = originalDefaultPlace.note;
                    draftDefaultPlace.updateNote();
                }

                for (Place draftPlace : draftTour.findVisiblePlaces()) {
                    // Places are matched across the two tours by audio path, because the draft's
                    // places are new rows with their own ids.
                    Place originalPlace = Place.findByTourIdAndAudioPath(originalTour.id, draftPlace.audioPath);

                    // Copy POI note from original tour.

                    if (originalPlace != null && originalPlace.note.length() != 0) {
                        draftPlace.note = originalPlace.note;
                        draftPlace.updateNote();
                    }

                    // A draft place has audio here when updateAudioMap scheduled it as new or
                    // newer; every other place must take its file from the original tour.
                    if (isFileDownloaded(draftTour.id, getAudioFileTag(draftPlace.id))) {
                        // Skip if an audio file for this place is already downloaded.

                        continue;
                    }

                    // A draft place with no downloaded audio and no original counterpart has no
                    // audio source, so the whole update fails.
                    if (originalPlace == null) {
                        SysUtils.logf("DownloadTourProvider.finishUpdating: originalPlace is null");
                        success = false;
                        break;
                    }

                    // Move old audio file from original tour to new one.

                    File oldAudioFile = new File(getAudioFilePath(originalTour.id, originalPlace.id));
                    File newAudioFile = new File(getAudioFilePath(draftTour.id, draftPlace.id));

                    // The rename moves the file, so the original tour no longer has it.
                    success = oldAudioFile.renameTo(newAudioFile);

                    if (!success) {
                        SysUtils.logf("DownloadTourProvider.finishUpdating: rename failed");
                        break;
                    }
                }

                // The original row goes first, then its remaining files (the preview excepted) and
                // its places and FYIs. The draft's files are then renamed to the original id, e.g.
                // with draft 57 and original 12, "tour_57_tour_audio_3" becomes
                // "tour_12_tour_audio_3".
                if (success) {
                    originalTour.delete();
                    cleanupTour(originalTour.id, true);
                    success = changeDownloadedFilesTourId(draftTour.id, originalTour.id);
                }

                if (success) {
                    // undraft receives the original id, the same id the draft's files were just
                    // renamed to.
                    draftTour.undraft(originalTour.id);
                    FyiListItem.rebuildForCityCode(draftTour.cityCode);

                    sendBroadcast(ACTION_BROADCAST_DOWNLOADED, null);
                }
                else {
                    // Both tours lose their files, places and FYIs and neither stays marked
                    // downloaded, so no tour is left with partial data.
                    SysUtils.showToast(R.string.app_download_tour_error_update);

                    draftTour.delete();
                    originalTour.unmarkAsDownloaded();
                    cleanupTour(draftTour.id);
                    cleanupTour(originalTour.id);
                    FyiListItem.rebuildForCityCode(originalTour.cityCode);
                }

                // Commits on both the success and the failure path.
                DbHelper.commitTransaction();

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Also deletes the preview file.
     */
    protected static void cleanupTour(long tourId) {
        cleanupTour(tourId, false);
    }

    /**
     * Removes files first, then Place and Fyi rows. Callers rebuild FyiListItem themselves
     * afterwards.
     */
    protected static void cleanupTour(long tourId, boolean keepPreview) {
        deleteDownloadedFiles(tourId, keepPreview);
        Place.deleteByTourId(tourId);
        Fyi.deleteByTourId(tourId);
        // Note, will not clear the FyiListItem table here!
    }

    /**
     * The trailing underscore in the prefix keeps tour 1 ("tour_1_") from matching tour 12's files
     * ("tour_12_"). With keepPreview, only the exact name "tour_<id>_preview" is kept. If the
     * directory cannot be listed, nothing is deleted.
     */
    public static void deleteDownloadedFiles(long tourId, boolean keepPreview) {
        File[] files = getDownloadDir().listFiles();
        String tourPrefix = "tour_" + String.valueOf(tourId) + "_";
        String previewName = tourPrefix + "preview";

        if (files != null) {
            for (File file : files) {
                String name = file.getName();

                if (name == null || !name.startsWith(tourPrefix) || (keepPreview && previewName.equals(name))) {
                    continue;
                }

                // A failed delete is not reported.
                file.delete();
            }
        }
    }

    /**
     * Renames every file with the source prefix to the target prefix, keeping the rest of the
     * name: for 57 to 12, "tour_57_preview" becomes "tour_12_preview". It returns false at the
     * first failed rename, and files already renamed keep their new names. It returns true when
     * nothing matches or the directory cannot be listed.
     */
    public static boolean changeDownloadedFilesTourId(long fromTourId, long toTourId) {
        File[] files = getDownloadDir().listFiles();
        String fromTourPrefix = "tour_" + String.valueOf(fromTourId) + "_";
        String toTourPrefix = "tour_" + String.valueOf(toTourId) + "_";
        int fromTourPrefixLen = fromTourPrefix.length();

        if (files != null) {
            for (File file : files) {
                String name = file.getName();

                if (name == null || !name.startsWith(fromTourPrefix)) {
                    continue;
                }

                name = toTourPrefix + name.substring(fromTourPrefixLen);

                // getParent is null for a bare file name; the new bare name is then used as the
                // path.
                String newPath = file.getParent();

                if (newPath == null) {
                    newPath = name;
                }
                else {
                    newPath += "/" + name;
                }

                if (!file.renameTo(new File(newPath))) {
                    SysUtils.logf("DownloadTourProvider.changeDownloadedFilesTourId: rename from \"", file.getPath(), "\" to \"", newPath, "\" failed");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Place 42 gives "tour_audio_42".
     */
    protected static String getAudioFileTag(long placeId) {
        return TOUR_AUDIO_PREFIX + String.valueOf(placeId);
    }

    /**
     * finishUpdating uses this path to move a place's audio file from one tour id to another.
     */
    public static String getAudioFilePath(long tourId, long placeId) {
        return App.self.internalRoot + "/" + getFileName(tourId, getAudioFileTag(placeId));
    }

    /**
     * The task is keyed by this tour's id.
     */
    public static void download(Tour tour, String purchaseReceipt) {
        TaskExt.runSingle(DownloadTourTask.class, computeDownloadTaskTag(tour.id, TOUR_FILE_TAG), tour, purchaseReceipt);
    }

    public static boolean isDownloading(long tourId) {
        return TaskExt.isActive(DownloadTourTask.class, computeDownloadTaskTag(tourId, TOUR_FILE_TAG));
    }

    /**
     * Values seen from this class are -1 while the request is pending, 0 to 100 during audio
     * downloads, and 101 on success.
     */
    public static int getDownloadProgress(long tourId) {
        return getDownloadProgress(DownloadTourTask.class, computeDownloadTaskTag(tourId, TOUR_FILE_TAG));
    }

    /**
     * The task is keyed by the original tour's id, not the draft's, so isDownloading and
     * getDownloadProgress on the original id report the update. A non-draft tour gets a completed
     * task and nothing happens.
     */
    public static Task<Void> update(Tour draftTour, String purchaseReceipt, Tour originalTour) {
        if (!draftTour.isDraft) {
            // Only a draft tour can be updated.

            return Task.forResult(null);
        }

        return TaskExt.runSingle(DownloadTourTask.class, computeDownloadTaskTag(originalTour.id, TOUR_FILE_TAG), draftTour,
                purchaseReceipt, originalTour);
    }

    /**
     * One download or update job; execute runs its stages in order and shares state between them
     * through the fields below.
     */
    public static class DownloadTourTask extends TaskExt {

        /**
         * Maps audio path to the id of the inserted place whose audio must be fetched.
         * updateAudioMap fills it and downloadAudioAsync reads it. A repeated path keeps only the
         * last place id, so each path is downloaded once.
         */
        protected HashMap<String, Long> audioMap = new HashMap<>();
        protected Tour tour;
        protected String purchaseReceipt;
        /**
         * Null for a plain download; set when updating, for version comparison and progress
         * reporting.
         */
        protected Tour originalTour;
        /**
         * Set by makeRequestAsync and required by every audio request in downloadAudioAsync.
         */
        protected String downloadId;

        public DownloadTourTask(Tour tour, String purchaseReceipt) {
            this.tour = tour;
            this.purchaseReceipt = purchaseReceipt;
        }

        public DownloadTourTask(Tour tour, String purchaseReceipt, Tour originalTour) {
            this.tour = tour;
            this.purchaseReceipt = purchaseReceipt;
            this.originalTour = originalTour;
        }

        /**
         * Runs on NETWORK_EXECUTOR. It first clears this tour's existing files except the preview,
         * plus its places and FYIs, so a repeat download starts empty. The parsed result becomes
         * the root node for updateDatabaseAsync. Any API error throws ErrorException, which skips
         * the later stages.
         */
        protected Task<Object> makeRequestAsync() {
            return Task.call(new Callable<Object>() {
                @Override
                public Object call() throws ErrorException {
                    cleanupTour(tour.id, true);

                    JSONObject args = new JSONObject();

                    args.put("receipt-data", purchaseReceipt);

                    Api.Response response = Api.sendRequest(Api.getTourApiPath(tour.sku), args, new String[]{HEADER_DOWNLOAD_ID});

                    if (response.getError() != null && tour.sku.startsWith("TO_")) {
                        // Try again without the "TO_" prefix.

                        response = Api.sendRequest(Api.getTourApiPath(tour.sku.substring(3)), args, new String[]{HEADER_DOWNLOAD_ID});
                    }

                    if (response.getError() != null) {
                        throw new ErrorException(response.getError());
                    }

                    // A response without this header cannot authorise the audio downloads, so it
                    // is treated as an internal error.
                    downloadId = response.getHeader(HEADER_DOWNLOAD_ID);

                    if (downloadId == null) {
                        SysUtils.log("DownloadTourProvider.DownloadTourTask: \"Download-Id\" header not found");
                        throw new ErrorException("!Internal");
                    }

                    return response.getResult();
                }
            }, NETWORK_EXECUTOR);
        }

        /**
         * Tokens split on spaces, CR and LF are "longitude,latitude" pairs. Any part after a ':'
         * is dropped, e.g. "13.4:0,52.5:0" gives LatLng(52.5, 13.4). One malformed token empties
         * the whole list, as does blank input. The caller then falls back to
         * NavigationHelper.computePath.
         */
        protected LinkedList<LatLng> parseCoordinates(String data) {
            LinkedList<LatLng> coordinates = new LinkedList<>();

            for (String token : data.split("[\r\n ]")) {
                token = token.trim();

                if (token.length() == 0) {
                    continue;
                }

                String[] items = token.split(",");

                if (items.length < 2) {
                    // Stop if the form is invalid.

                    coordinates.clear();
                    return coordinates;
                }

                items[1] = items[1].trim().split(":")[0].trim();
                items[0] = items[0].trim().split(":")[0].trim();

                try {
                    coordinates.add(new LatLng(Double.valueOf(items[1]), Double.valueOf(items[0])));
                }
                catch (NumberFormatException ex) {
                    // Stop if the form is invalid.

                    SysUtils.log(ex);
                    coordinates.clear();
                    return coordinates;
                }
            }

            return coordinates;
        }

        /**
         * One Fyi is inserted per node with a non-blank Descriptor, carrying the tour's draft
         * flag.
         */
        protected void updateFyis(Object rootNode) {
            for (Object fyiNode : ObjUtils.asList(rootNode, "Fyis")) {
                String description = ObjUtils.asString(fyiNode, "Descriptor").trim();

                if (description.length() == 0) {
                    continue;
                }

                Fyi fyi = new Fyi(tour.id, description, fyiNode, tour.isDraft);

                fyi.insert();
            }

            // For a draft, the list is rebuilt later, in finishUpdating after undraft.
            if (!tour.isDraft) {
                FyiListItem.rebuildForCityCode(tour.cityCode);
            }

            // Note, the FyiListItem table will not be updated if tour.isDraft == true.
        }

        /**
         * Builds places in API order without inserting them, so list positions match the routes'
         * StartPoiIndex and EndPoiIndex. Coordinates item 0 is used as latitude and item 1 as
         * longitude. The Version string is parsed as an MS AJAX date into a number that
         * updateAudioMap compares.
         */
        protected ArrayList<Place> parsePlaces(List<?> poiNodeList) {
            ArrayList<Place> poiList = new ArrayList<>();

            for (Object placeNode : poiNodeList) {
                Map locationNode = ObjUtils.asMap(placeNode, "Location");
                Place place = new Place(tour.id, ObjUtils.asString(placeNode, "Name"),
                        ObjUtils.asString(placeNode, "Description"), false,
                        ObjUtils.asDouble(placeNode, "GeofenceRadius"), new LatLng(
                        ObjUtils.asDouble(ObjUtils.asListItem(locationNode, "Coordinates", 0)),
                        ObjUtils.asDouble(ObjUtils.asListItem(locationNode, "Coordinates", 1))),
                        ObjUtils.asString(placeNode, "AudioPath"),
                        StrUtils.parseMsAjaxDate(ObjUtils.asString(placeNode, "Version")));

                poiList.add(place);
            }

            return poiList;
        }

        /**
         * Must run after the place is inserted, since the map stores place.id. For example, a
         * version of 5 against an original of 3 is scheduled. An equal version is not, and
         * finishUpdating moves the original's file instead.
         */
        protected void updateAudioMap(Place place) {
            Place originalPlace = originalTour == null ? null :Place.findByTourIdAndAudioPath(
                    originalTour.id, place.audioPath);

            // Schedule this place's audio for downloading if the original tour has no place
            // with the same audio path or if this place's version is newer.

            if (originalPlace == null || place.version > originalPlace.version) {
                audioMap.put(place.audioPath, place.id);
            }
        }

        /**
         * Rebuilds the tour's route points from scratch. Any route with an out-of-range POI index
         * aborts the whole download. Only places referenced by some route are ever inserted.
         * Routes whose plotter starts with "manual" or "water" add no points.
         */
        protected void updateRoutes(Object rootNode, List<?> routeList, ArrayList<Place> poiList) throws ErrorException {
            boolean defaultPlaceAdded = false;

            tour.routePointList.clear();

            for (Object routeNode : routeList) {
                int startPoiIndex = ObjUtils.asInteger(routeNode, "StartPoiIndex");
                int endPoiIndex = ObjUtils.asInteger(routeNode, "EndPoiIndex");

                if (startPoiIndex < 0 || startPoiIndex >= poiList.size() || endPoiIndex < 0 || endPoiIndex >= poiList.size()) {
                    SysUtils.log("DownloadTourProvider.DownloadTourTask: Invalid POI index");
                    throw new ErrorException("!Internal");
                }

                Place startPlace = poiList.get(startPoiIndex);
                Place endPlace = poiList.get(endPoiIndex);

                if (!defaultPlaceAdded) {
                    // Add the default place once, with the tour's name and description and the
                    // audio of the first route's start place.

                    Place place = new Place(tour.id, tour.name, ObjUtils.asString(rootNode, "Description"),
                            true, 0.0, null, startPlace.audioPath, startPlace.version);

                    place.insert();
                    defaultPlaceAdded = true;
                }

                // updateRoutes treats id 0 as not yet inserted, so a place shared by several
                // routes is inserted and scheduled only once.
                if (startPlace.id == 0) {
                    startPlace.insert();
                    updateAudioMap(startPlace);
                }

                if (endPlace.id == 0) {
                    endPlace.insert();
                    updateAudioMap(endPlace);
                }

                String routePlotter = ObjUtils.asString(routeNode, "RoutePlotter").trim().toLowerCase(Locale.US);

                if (!routePlotter.startsWith("manual") && !routePlotter.startsWith("water")) {
                    LinkedList<LatLng> coordinates = parseCoordinates(routePlotter);

                    if (coordinates.isEmpty()) {
                        // No coordinates given, compute the path using the remote web service.

                        NavigationHelper.computePath(startPlace.point, endPlace.point, tour.routePointList);
                    }
                    else {
                        // The end of the previous route's points, used both to orient this route
                        // and to drop a duplicate where segments meet.
                        LatLng lastPoint = tour.routePointList.isEmpty() ? null : tour.routePointList.getLast();

                        if (coordinates.size() > 1) {
                            // For the first route with points, the start place stands in for the
                            // previous end.
                            LatLng fromPoint = lastPoint != null ? lastPoint : startPlace.point;

                            if (fromPoint != null) {
                                // Check if the raw path order is inverted.

                                LatLng firstCoord = coordinates.getFirst();
                                LatLng lastCoord = coordinates.getLast();
                                float[] firstDist = new float[1];
                                float[] lastDist = new float[1];

                                Location.distanceBetween(fromPoint.latitude, fromPoint.longitude,
                                        firstCoord.latitude, firstCoord.longitude, firstDist);
                                Location.distanceBetween(fromPoint.latitude, fromPoint.longitude,
                                        lastCoord.latitude, lastCoord.longitude, lastDist);

                                // If fromPoint is 500 m from the first coordinate and 10 m from
                                // the last, the list runs backwards and is reversed.
                                if (firstDist[0] > lastDist[0]) {
                                    // Reverse the path list.

                                    Collections.reverse(coordinates);
                                }
                            }
                        }

                        // Add the points while omitting consecutive duplicates.

                        for (LatLng point : coordinates) {
                            if (!GeomUtils.isLatLngEquals(lastPoint, point)) {
                                tour.routePointList.add(point);
                                lastPoint = point;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Runs in the background and checks Description, Pois and Routes before any database
         * write. A failed check throws before the transaction begins. FYIs are written first, then
         * places and routes.
         */
        protected Task<Void> updateDatabaseAsync(final Object rootNode) {
            return Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws ErrorException {
                    // Validate.

                    if (ObjUtils.asString(rootNode, "Description", null) == null) {
                        SysUtils.log("DownloadTourProvider.DownloadTourTask: \"Description\" field not found");
                        throw new ErrorException("!Internal");
                    }

                    List<?> poiNodeList = ObjUtils.asList(rootNode, "Pois");

                    if (poiNodeList.isEmpty()) {
                        SysUtils.log("DownloadTourProvider.DownloadTourTask: POI list is empty");
                        throw new ErrorException("!Internal");
                    }

                    List<?> routeList = ObjUtils.asList(rootNode, "Routes");

                    if (routeList.isEmpty()) {
                        SysUtils.log("DownloadTourProvider.DownloadTourTask: Route list is empty");
                        throw new ErrorException("!Internal");
                    }

                    // Proceed.

                    DbHelper.beginTransaction();

                    try {
                        updateFyis(rootNode);
                        updateRoutes(rootNode, routeList, parsePlaces(poiNodeList));
                    }
                    finally {
                        // The commit runs even when an insert or updateRoutes throws; the
                        // exception still fails the task, and execute then removes the tour's
                        // places and FYIs.
                        DbHelper.commitTransaction();
                    }

                    return null;
                }
            });
        }

        /**
         * Posts to the UI thread, stores progress under this task's tag, and broadcasts the
         * original tour's id during updates so listeners of the original tour see it.
         */
        protected void publishProgress(final int progress, final String apiError) {
            Task.UI_THREAD_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    setDownloadProgress(taskTag, progress);
                    getBroadcastManager().sendBroadcast(
                            new Intent(ACTION_BROADCAST_DOWNLOADING)
                            .putExtra("EXTRA_TOUR_ID", originalTour == null ? tour.id : originalTour.id)
                            .putExtra("EXTRA_ERROR", apiError)
                            .putExtra("EXTRA_PROGRESS", progress));
                }
            });
        }

        /**
         * An empty map, e.g. an update where no audio changed, completes at once. Otherwise all
         * files download in parallel, and each success raises the shared count. With 3 files and 2
         * done, progress is (int)(2/3*100) = 66. whenAll fails if any download fails.
         */
        protected Task<Void> downloadAudioAsync() {
            if (audioMap.isEmpty()) {
                return Task.forResult(null);
            }
            else {
                HashMap<String, String> requestHeaders = new HashMap<>();

                requestHeaders.put(HEADER_DOWNLOAD_ID, downloadId);

                final int totalAudioCount = audioMap.size();
                final Capture<Integer> downloadedAudioCount = new Capture<>(0);

                publishProgress(0, null);

                LinkedList<Task<Void>> tasks = new LinkedList<>();

                for (Map.Entry<String, Long> entry : audioMap.entrySet()) {
                    Task<Void> task = downloadFileAsync(tour.id, getAudioFileTag(entry.getValue()),
                            Api.getAudioUrl(tour.sku, entry.getKey()), requestHeaders)
                            .onSuccess(new Continuation<Void, Void>() {
                                @Override
                                public Void then(Task<Void> task) {
                                    // Continuations on BACKGROUND_EXECUTOR can run concurrently,
                                    // so the count is updated and read under a lock.
                                    synchronized (downloadedAudioCount) {
                                        downloadedAudioCount.set(downloadedAudioCount.get() + 1);
                                        publishProgress((int)((float)downloadedAudioCount.get() / (float)totalAudioCount * 100), null);
                                    }
                                    return null;
                                }
                            }, Task.BACKGROUND_EXECUTOR);

                    tasks.add(task);
                }

                return Task.whenAll(tasks);
            }
        }

        /**
         * Sets progress to indeterminate, then chains request, database update and audio download.
         * onSuccessTask skips later stages after a failure, so any error reaches the final
         * continuation. That continuation marks the tour downloaded or cleans it up, and returns a
         * Runnable that reports the result.
         */
        @Override
        public Task<Runnable> execute() {
            setDownloadProgress(taskTag, -1); // indeterminate
            sendBroadcast(DownloadTourProvider.ACTION_BROADCAST_DOWNLOADING, null);
            return makeRequestAsync().onSuccessTask(new Continuation<Object, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Object> task) {
                    return updateDatabaseAsync(task.getResult());
                }
            }, Task.BACKGROUND_EXECUTOR).onSuccessTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) {
                    return downloadAudioAsync();
                }
            }, TaskExt.NETWORK_EXECUTOR).continueWith(new Continuation<Void, Runnable>() {
                @Override
                public Runnable then(Task<Void> task) {
                    final String apiError = BaseProvider.getApiError(task);

                    if (apiError == null) {
                        tour.markAsDownloaded();
                    }
                    else {
                        // An error occurred.

                        cleanupTour(tour.id);
                        // Rebuilt here because cleanupTour leaves FyiListItem untouched.
                        FyiListItem.rebuildForCityCode(tour.cityCode);
                    }

                    return new Runnable() {
                        @Override
                        public void run() {
                            if (apiError != null) {
                                showDownloadErrorToast(apiError);
                                publishProgress(0, apiError);
                            }
                            else {
                                // 101 marks completion, distinct from 100 reached when the last
                                // audio file arrives.
                                publishProgress(101, null);
                            }

                            sendBroadcast(DownloadTourProvider.ACTION_BROADCAST_DOWNLOADED, apiError);
                        }
                    };
                }
            }, Task.BACKGROUND_EXECUTOR);
        }
    }
}
