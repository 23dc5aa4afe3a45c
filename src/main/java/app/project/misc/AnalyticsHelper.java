/*
 * Turns user actions in the app into analytics events that share one category, and forwards them
 * to the shared Tracker instance. Each public track method builds a new map from integer dimension
 * slots to string values, fills only the slots that its event needs, and calls sendEvent with an
 * action constant and a label constant. The class holds no mutable state, since every field is a
 * static final constant, so the methods can be called in any order. A fresh map is made per call,
 * so no two events share a map.
 */
package app.project.misc;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
    /**
     * The single category value. sendEvent applies it to every event, so callers never choose it.
     */
    public static final String EVENT_CATEGORY_UX = "UX";

    /**
     * Action values passed as the second tracker argument. TOUCH is used by most events, SLIDE by
     * scroll and slide gestures, and SHARE and SAVE tell apart note events that carry the same
     * label.
     */
    public static final String EVENT_ACTION_TOUCH = "TOUCH";
    public static final String EVENT_ACTION_SLIDE = "SLIDE";
    public static final String EVENT_ACTION_SHARE = "SHARE";
    public static final String EVENT_ACTION_SAVE = "SAVE";

    /**
     * Screen identifiers kept next to the event constants. The track methods in this class build
     * their events only from the EVENT_ labels below.
     */
    public static final String SCREEN_HELP = "SCREENNAME_INTROVIEWCONTROLLER";
    public static final String SCREEN_BUY_LIST = "SCREENNAME_BUYVIEWCONTROLLER";
    public static final String SCREEN_BUY = "SCREENNAME_BUYDETAILVIEWCONTROLLER";
    public static final String SCREEN_MY_TOURS = "SCREENNAME_GUIDEVIEWCONTROLLER";
    public static final String SCREEN_MAP = "SCREENNAME_GUIDEMAPVIEWCONTROLLER";
    public static final String SCREEN_FYI = "SCREENNAME_FYIVIEWCONTROLLER";
    public static final String SCREEN_FYI_LIST = "SCREENNAME_FYILISTVIEWCONTROLLER";
    public static final String SCREEN_FYI_DESCRIPTION = "SCREENNAME_FYIDETAILVIEWCONTROLLER";
    public static final String SCREEN_PLACE_NOTES = "SCREENNAME_INFOVIEWCONTROLLER";
    public static final String SCREEN_BASE_NOTES = "SCREENNAME_NOTESVIEWCONTROLLER";
    public static final String SCREEN_TOUR_NOTES = "SCREENNAME_PLANEDITVIEWCONTROLLER";
    public static final String SCREEN_TOUR_NOTES_LIST = "SCREENNAME_PLANVIEWCONTROLLER";

    /**
     * Event labels, passed as the third tracker argument. Several events reuse one label and
     * differ only by action or dimensions; for example, the note share and save events both use
     * EVENT_COMMON_NOTES_SHARE.
     */
    public static final String EVENT_BUY_LIST_OPEN_TOUR = "EVENT_GUIDEMAPVIEWCONTROLLER_OPEN_TOUR";
    public static final String EVENT_BUY_PREVIEW_DOWNLOAD = "EVENT_BUYDETAILVIEWCONTROLLER_PREVIEW_DOWNLOAD";
    public static final String EVENT_BUY_PREVIEW_PLAY = "EVENT_BUYDETAILVIEWCONTROLLER_PREVIEW_PLAY";
    public static final String EVENT_BUY_PREVIEW_STOP = "EVENT_BUYDETAILVIEWCONTROLLER_PREVIEW_STOP";
    public static final String EVENT_BUY_PURCHASE = "EVENT_PURCHASE";
    public static final String EVENT_BUY_DOWNLOAD = "EVENT_DOWNLOAD";
    public static final String EVENT_MY_TOURS_OPEN_TOUR = "EVENT_GUIDEMAPVIEWCONTROLLER_OPEN_MYTOUR";
    public static final String EVENT_MAP_SLIDE = "EVENT_SLIDINGMAPVIEWCONTROLLER_SLIDE";
    public static final String EVENT_MAP_PLAYER_PAUSE = "EVENT_SLIDINGMAPVIEWCONTROLLER_PAUSE";
    public static final String EVENT_MAP_PLAYER_PLAY = "EVENT_SLIDINGMAPVIEWCONTROLLER_PLAY";
    public static final String EVENT_MAP_PLAYER_FORWARD = "EVENT_SLIDINGMAPVIEWCONTROLLER_FORWARD";
    public static final String EVENT_MAP_PLAYER_BACKWARD = "EVENT_SLIDINGMAPVIEWCONTROLLER_BACKWARD";
    public static final String EVENT_MAP_TOUR_START = "EVENT_GUIDEMAPVIEWCONTROLLER_START_TOUR";
    public static final String EVENT_MAP_TOUR_PAUSE = "EVENT_GUIDEMAPVIEWCONTROLLER_PAUSE_TOUR";
    public static final String EVENT_MAP_TOUR_RESUME = "EVENT_GUIDEMAPVIEWCONTROLLER_RESUME_TOUR";
    public static final String EVENT_MAP_TOUR_STOP = "EVENT_GUIDEMAPVIEWCONTROLLER_STOP_TOUR";
    public static final String EVENT_MAP_INFO_WINDOW_OPENED = "EVENT_GUIDEMAPVIEWCONTROLLER_SELECT_ANNOTATION";
    public static final String EVENT_MAP_INFO_WINDOW_CLOSED = "EVENT_GUIDEMAPVIEWCONTROLLER_DESELECT_ANNOTATION";
    public static final String EVENT_MAP_CAMERA_CHANGED = "EVENT_MAPREGION_CHANGE";
    public static final String EVENT_MAP_LOCATION_DETECTION = "EVENT_MAPLOCATION_DETECTION";
    public static final String EVENT_HELP_SCROLL = "EVENT_INTROVIEWCONTROLLER_SCROLL";
    public static final String EVENT_COMMON_VIEW_MODE_CHANGED = "EVENT_VIEWMODE_CHANGE";
    public static final String EVENT_COMMON_NOTES_SHARE = "EVENT_NOTESVIEWCONTROLLER_SHARE_NOTES";

    /**
     * Integer slots used as map keys for custom dimensions, numbered 1 to 14 with no gaps. Each
     * track method puts its values under these keys, so two constants must never share a number,
     * or one value would overwrite the other in the same map.
     */
    public static final int DIMENSION_REACHABILITY = 1;
    public static final int DIMENSION_PRODUCT_ID = 2;
    public static final int DIMENSION_TOUR_ID = 3;
    public static final int DIMENSION_SLIDE_FLOOR = 4;
    public static final int DIMENSION_TRACK_NAME = 5;
    public static final int DIMENSION_IS_ON_CALL = 6;
    public static final int DIMENSION_PRICE = 7;
    public static final int DIMENSION_TOUR_ITEM = 8;
    public static final int DIMENSION_PAGE_INDEX = 9;
    public static final int DIMENSION_REGION_LATITUDE = 10;
    public static final int DIMENSION_REGION_LONGITUDE = 11;
    public static final int DIMENSION_REGION_SPAN_LATITUDE_DELTA = 12;
    public static final int DIMENSION_REGION_SPAN_LONGITUDE_DELTA = 13;
    public static final int DIMENSION_VIEW_MODE = 14;

    /**
     * Fixed strings written into the view-mode slot (14). Each view-mode method picks one of a
     * pair from its boolean argument.
     */
    public static final String VIEW_MODE_LIST = "LIST";
    public static final String VIEW_MODE_MAP = "MAP";
    public static final String VIEW_MODE_MY_NOTES = "MY_NOTES";
    public static final String VIEW_MODE_DESCRIPTION = "DESCRIPTION";
    public static final String VIEW_MODE_LOCATION_NOTES = "LOCATION_NOTES";

    /**
     * Yes/no strings for the on-call slot (6) and the reachability slot (1). Both pairs hold the
     * same text, so the two can be told apart only by their slot, not by their value.
     */
    public static final String IS_ON_CALL_YES = "YES";
    public static final String IS_ON_CALL_NO = "NO";
    public static final String REACHABILITY_YES = "YES";
    public static final String REACHABILITY_NO = "NO";

    /**
     * Single exit point for every event. It adds the UX category and hands the action, label and
     * dimension map to the Tracker singleton. Being protected, it can be reached from subclasses
     * or from the same package.
     */
    protected static void sendEvent(String action, String label, Map<Integer, String> dimensions) {
        Tracker.getInstance().sendEvent(EVENT_CATEGORY_UX, action, label, dimensions);
    }

    /**
     * Reports a scroll of the help pages. The page index becomes its decimal text, so page 3 sends
     * slot 9 = "3" with action SLIDE.
     */
    public static void trackHelpScroll(int pageIndex) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_PAGE_INDEX, String.valueOf(pageIndex));
        sendEvent(EVENT_ACTION_SLIDE, EVENT_HELP_SCROLL, dimensions);
    }

    /**
     * Reports opening a tour from the buy list. The sku goes in the tour-id slot (3), not the
     * product-id slot (2) used by the buy events below. A null sku is stored as-is, since HashMap
     * accepts null values.
     */
    public static void trackBuyListOpenTour(String tourSku) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_BUY_LIST_OPEN_TOUR, dimensions);
    }

    /**
     * The five buy-flow methods send the same three slots and differ only in label: product id
     * (2), the price text as given (7), and reachability (1). For example, ("sku1", "4.99", false)
     * gives {1:"NO", 2:"sku1", 7:"4.99"}.
     */
    public static void trackBuyPreviewDownload(String tourSku, String price, boolean isReachable) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_PRODUCT_ID, tourSku);
        dimensions.put(DIMENSION_PRICE, price);
        // Booleans are sent as the YES/NO strings, never as "true" or "false".
        dimensions.put(DIMENSION_REACHABILITY, isReachable ? REACHABILITY_YES : REACHABILITY_NO);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_BUY_PREVIEW_DOWNLOAD, dimensions);
    }

    /**
     * Same slots as the preview-download event, labelled as a preview play.
     */
    public static void trackBuyPreviewPlay(String tourSku, String price, boolean isReachable) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_PRODUCT_ID, tourSku);
        dimensions.put(DIMENSION_PRICE, price);
        dimensions.put(DIMENSION_REACHABILITY, isReachable ? REACHABILITY_YES : REACHABILITY_NO);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_BUY_PREVIEW_PLAY, dimensions);
    }

    /**
     * Same slots as the preview-download event, labelled as a preview stop.
     */
    public static void trackBuyPreviewStop(String tourSku, String price, boolean isReachable) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_PRODUCT_ID, tourSku);
        dimensions.put(DIMENSION_PRICE, price);
        dimensions.put(DIMENSION_REACHABILITY, isReachable ? REACHABILITY_YES : REACHABILITY_NO);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_BUY_PREVIEW_STOP, dimensions);
    }

    /**
     * Same slots as the other buy events, labelled as a purchase. The price arrives as a string,
     * so no number formatting happens here.
     */
    public static void trackBuyPurchase(String tourSku, String price, boolean isReachable) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_PRODUCT_ID, tourSku);
        dimensions.put(DIMENSION_PRICE, price);
        dimensions.put(DIMENSION_REACHABILITY, isReachable ? REACHABILITY_YES : REACHABILITY_NO);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_BUY_PURCHASE, dimensions);
    }

    /**
     * Same slots as the purchase event, labelled as a download.
     */
    public static void trackBuyDownload(String tourSku, String price, boolean isReachable) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_PRODUCT_ID, tourSku);
        dimensions.put(DIMENSION_PRICE, price);
        dimensions.put(DIMENSION_REACHABILITY, isReachable ? REACHABILITY_YES : REACHABILITY_NO);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_BUY_DOWNLOAD, dimensions);
    }

    /**
     * Sends the same single slot as the buy-list variant but under its own label, so the two ways
     * of opening a tour can be counted apart.
     */
    public static void trackMyToursOpenTour(String tourSku) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MY_TOURS_OPEN_TOUR, dimensions);
    }

    /**
     * The player-control methods send the tour id (3) and track name (5) under TOUCH. Only the
     * label changes between backward, forward, play and pause.
     */
    public static void trackMapPlayerBackward(String tourSku, String trackName) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TRACK_NAME, trackName);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_PLAYER_BACKWARD, dimensions);
    }

    public static void trackMapPlayerForward(String tourSku, String trackName) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TRACK_NAME, trackName);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_PLAYER_FORWARD, dimensions);
    }

    public static void trackMapPlayerPlay(String tourSku, String trackName) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TRACK_NAME, trackName);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_PLAYER_PLAY, dimensions);
    }

    public static void trackMapPlayerPause(String tourSku, String trackName) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TRACK_NAME, trackName);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_PLAYER_PAUSE, dimensions);
    }

    /**
     * Sends the same label and action as a manual pause but adds the on-call slot (6). An
     * automatic pause differs from a user pause only by the presence of that slot, so both must
     * keep using the pause label to stay comparable.
     */
    public static void trackMapPlayerAutoPause(String tourSku, String trackName, boolean isOnCall) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TRACK_NAME, trackName);
        dimensions.put(DIMENSION_IS_ON_CALL, isOnCall ? IS_ON_CALL_YES : IS_ON_CALL_NO);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_PLAYER_PAUSE, dimensions);
    }

    /**
     * The four tour-lifecycle methods send only the tour-id slot (3). Start, pause, resume and
     * stop differ by label alone.
     */
    public static void trackMapTourStart(String tourSku) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_TOUR_START, dimensions);
    }

    public static void trackMapTourPause(String tourSku) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_TOUR_PAUSE, dimensions);
    }

    public static void trackMapTourResume(String tourSku) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_TOUR_RESUME, dimensions);
    }

    public static void trackMapTourStop(String tourSku) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_TOUR_STOP, dimensions);
    }

    /**
     * Info-window open and close events pair the tour id with the selected item in slot 8. The
     * item text is passed through unchanged.
     */
    public static void trackMapInfoWindowOpened(String tourSku, String tourItem) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TOUR_ITEM, tourItem);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_INFO_WINDOW_OPENED, dimensions);
    }

    public static void trackMapInfoWindowClosed(String tourSku, String tourItem) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TOUR_ITEM, tourItem);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_INFO_WINDOW_CLOSED, dimensions);
    }

    /**
     * Slide events use action SLIDE and carry the floor number as text in slot 4. For example,
     * floor 2 gives "2", and a negative floor keeps its minus sign, as in "-1".
     */
    public static void trackMapSlide(String tourSku, String trackName, int slideFloor) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TRACK_NAME, trackName);
        dimensions.put(DIMENSION_SLIDE_FLOOR, String.valueOf(slideFloor));
        sendEvent(EVENT_ACTION_SLIDE, EVENT_MAP_SLIDE, dimensions);
    }

    /**
     * Map region changes send the centre and the span as four decimal strings in slots 10 to 13,
     * along with the tour id, under TOUCH.
     */
    public static void trackMapCameraChanged(String tourSku, double latitude,
                                             double longitude, double spanLatitudeDelta, double spanLongitudeDelta) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_REGION_LATITUDE, String.valueOf(latitude));
        dimensions.put(DIMENSION_REGION_LONGITUDE, String.valueOf(longitude));
        // String.valueOf(double) switches to scientific notation below 0.001. So a span of 0.0005
        // is sent as "5.0E-4", while 0.01 is sent as "0.01".
        dimensions.put(DIMENSION_REGION_SPAN_LATITUDE_DELTA, String.valueOf(spanLatitudeDelta));
        dimensions.put(DIMENSION_REGION_SPAN_LONGITUDE_DELTA, String.valueOf(spanLongitudeDelta));
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_CAMERA_CHANGED, dimensions);
    }

    /**
     * Location fixes reuse the region latitude and longitude slots (10 and 11) but send no span
     * slots. A consumer can therefore tell them from camera changes both by label and by the
     * missing slots 12 and 13.
     */
    public static void trackMapLocationDetection(String tourSku, double latitude, double longitude) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_REGION_LATITUDE, String.valueOf(latitude));
        dimensions.put(DIMENSION_REGION_LONGITUDE, String.valueOf(longitude));
        sendEvent(EVENT_ACTION_TOUCH, EVENT_MAP_LOCATION_DETECTION, dimensions);
    }

    /**
     * FYI view toggle: true maps to MAP and false to LIST in slot 14.
     */
    public static void trackFyiViewModeChanged(String tourSku, boolean isMapVisible) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_VIEW_MODE, isMapVisible ? VIEW_MODE_MAP : VIEW_MODE_LIST);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_COMMON_VIEW_MODE_CHANGED, dimensions);
    }

    /**
     * Tour-notes toggle: true maps to MY_NOTES and false to DESCRIPTION, under the same view-mode
     * label as the other toggles.
     */
    public static void trackTourNotesViewModeChanged(String tourSku, boolean isNotesVisible) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_VIEW_MODE, isNotesVisible ? VIEW_MODE_MY_NOTES : VIEW_MODE_DESCRIPTION);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_COMMON_VIEW_MODE_CHANGED, dimensions);
    }

    /**
     * Tour-level notes share: action SHARE with the tour id, under the common notes label.
     */
    public static void trackTourNotesShare(String tourSku) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TOUR_ITEM, ""); //TODO: come up with constant
        sendEvent(EVENT_ACTION_SHARE, EVENT_COMMON_NOTES_SHARE, dimensions);
    }

    /**
     * Saving tour notes sends action SAVE under the same label as sharing, so only the action
     * separates the two. No item slot is set here.
     */
    public static void trackTourNotesSave(String tourSku) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        sendEvent(EVENT_ACTION_SAVE, EVENT_COMMON_NOTES_SHARE, dimensions);
    }

    /**
     * The place-notes toggle adds the place id in the item slot (8). True maps to LOCATION_NOTES
     * and false to DESCRIPTION, which is the same value the tour-notes toggle uses.
     */
    public static void trackPlaceNotesViewModeChanged(String tourSku, String placeId, boolean isNotesVisible) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TOUR_ITEM, placeId);
        dimensions.put(DIMENSION_VIEW_MODE, isNotesVisible ? VIEW_MODE_LOCATION_NOTES : VIEW_MODE_DESCRIPTION);
        sendEvent(EVENT_ACTION_TOUCH, EVENT_COMMON_VIEW_MODE_CHANGED, dimensions);
    }

    /**
     * Place-level share: the tour id plus the place id in slot 8, with action SHARE.
     */
    public static void trackPlaceNotesShare(String tourSku, String placeId) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TOUR_ITEM, placeId);
        sendEvent(EVENT_ACTION_SHARE, EVENT_COMMON_NOTES_SHARE, dimensions);
    }

    /**
     * Place-level save: the same slots and label as the place share, with action SAVE.
     */
    public static void trackPlaceNotesSave(String tourSku, String placeId) {
        Map<Integer, String> dimensions = new HashMap<>();

        dimensions.put(DIMENSION_TOUR_ID, tourSku);
        dimensions.put(DIMENSION_TOUR_ITEM, placeId);
        sendEvent(EVENT_ACTION_SAVE, EVENT_COMMON_NOTES_SHARE, dimensions);
    }
}
