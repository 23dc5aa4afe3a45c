/*
 * Maps one row of the "tour" table, including drafts that sit beside the published tour they copy,
 * and keeps the "tourList" table in step. When purchase or download state changes, both tables are
 * updated. Static finders read through createSelectBuilder and fillFromCursor, and the fetchAll
 * flag must match between the two. A draft is made with createDraftCopy and takes over the
 * original's id through undraft. The route is stored as a JSON array of [latitude, longitude]
 * pairs.
 */
package app.project.models;

import app.project.database.DbCursor;
import app.project.database.QueryBuilder;
import app.project.utils.ObjUtils;
import app.project.utils.StrUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

import org.zalnevex.billing.util.Purchase;

public class Tour {
    public long id;
    public String cityCode;
    public String city;
    public String sku;
    public String lowerSku;
    public String name;
    public String shortDescription;
    public String description;
    public String price;
    public boolean isPurchased;
    public boolean isDownloaded;
    public String note;
    public long version;
    public boolean isDraft;
    public LinkedList<LatLng> routePointList;

    public Tour() {
    }

    /**
     * Builds a tour from a parsed JSON map. cityCode is the trimmed city in upper case and
     * lowerSku the sku in lower case, both using Locale.US so the result does not depend on the
     * device locale. Fields the source map lacks start empty rather than null.
     */
    public Tour(Object object) {
        city = ObjUtils.asString(ObjUtils.asMap(object, "Region"), "City").trim();
        cityCode = city.toUpperCase(Locale.US);
        sku = ObjUtils.asString(object, "ITunesId");
        name = ObjUtils.asString(object, "Name").trim();
        description = ObjUtils.asString(object, "Description").trim();

        String versionStr = ObjUtils.asString(object, "Version");
        version = StrUtils.parseMsAjaxDate(versionStr);

        lowerSku = sku.toLowerCase(Locale.US);
        shortDescription = "";
        price = "";
        routePointList = new LinkedList<LatLng>();
        note = "";
    }

    /**
     * Copies every field, with a new route list holding the same LatLng elements, so editing one
     * tour's list does not change the other's.
     */
    public Tour(Tour other) {
        id = other.id;
        cityCode = other.cityCode;
        city = other.city;
        sku = other.sku;
        lowerSku = other.lowerSku;
        name = other.name;
        shortDescription = other.shortDescription;
        description = other.description;
        price = other.price;
        isPurchased = other.isPurchased;
        isDownloaded = other.isDownloaded;
        note = other.note;
        version = other.version;
        isDraft = other.isDraft;
        routePointList = new LinkedList<LatLng>();

        for (LatLng point : other.routePointList) {
            routePointList.add(point);
        }
    }

    /**
     * Reloads all columns for the current id. If the row is gone, it returns false and leaves the
     * fields unchanged.
     */
    public boolean refresh() {
        boolean result = false;

        DbCursor cursor = createSelectBuilder(true)
            .where("_id=", id)
            .limit(1)
            .select();

        if (cursor.fetch()) {
            fillFromCursor(cursor, true);
            result = true;
        }

        cursor.close();

        return result;
    }

    public long insert() {
        id = QueryBuilder.table("tour")
            .set("cityCode", cityCode)
            .set("city", city)
            .set("sku", sku)
            .set("lowerSku", lowerSku)
            .set("name", name)
            .set("shortDescription", shortDescription)
            .set("description", description)
            .set("price", price)
            .set("isPurchased", isPurchased)
            .set("isDownloaded", isDownloaded)
            .set("route", getRoutePointListJsonString())
            .set("note", note)
            .set("version", version)
            .set("isDraft", isDraft)
            .insert();

        return id;
    }

    /**
     * Writes only the city and text fields. Sku, flags, version and route are left as stored.
     */
    public void lightUpdate() {
        QueryBuilder.table("tour")
            .set("cityCode", cityCode)
            .set("city", city)
            .set("name", name)
            .set("description", description)
            .where("_id=", id)
            .update();
    }
    public void updateProductInfo() {
        QueryBuilder.table("tour")
            .set("shortDescription", shortDescription)
            .set("price", price)
            .where("_id=", id)
            .update();
    }

    public void markAsPurchased() {
        updatePurchasedState(true);
    }

    public void unmarkAsPurchased() {
        updatePurchasedState(false);
    }

    /**
     * Also saves the route, since that is known once the content is downloaded. The fragments form
     * "tourId=id OR (tourId=0 AND cityCode=code)", marking both the tour's own list row and its
     * city row. Drafts have no list rows and skip that step.
     */
    public void markAsDownloaded() {
        QueryBuilder.table("tour")
            .set("isDownloaded", true)
            .set("route", getRoutePointListJsonString())
            .where("_id=", id)
            .update();

        if (!isDraft) {
            QueryBuilder.table("tourList")
                .set("isDownloaded", true)
                .where("tourId=", id)
                .where(" OR (tourId=0 AND cityCode=", cityCode)
                .where(")")
                .update();
        }

        isDownloaded = true;
    }

    /**
     * Clears the tour's own list row first, so the check below for other downloaded tours in the
     * city does not count this one.
     */
    public void unmarkAsDownloaded() {
        QueryBuilder.table("tour")
            .set("isDownloaded", false)
            .where("_id=", id)
            .update();

        if (!isDraft) {
            QueryBuilder.table("tourList")
                .set("isDownloaded", false)
                .where("tourId=", id)
                .update();

            // The city row is cleared once no downloaded tour rows remain for the city.
            DbCursor cursor = QueryBuilder.table("tourList")
                .get("_id")
                .where("tourId<>0 AND isDownloaded<>0 AND cityCode=", cityCode)
                .limit(1)
                .select();

            boolean hasTours = cursor.fetch();
            cursor.close();

            if (!hasTours) {
                QueryBuilder.table("tourList")
                    .set("isDownloaded", false)
                    .where("tourId=0 AND cityCode=", cityCode)
                    .update();
            }
        }

        isDownloaded = false;
    }

    public void updateNote() {
        QueryBuilder.table("tour")
            .set("note", note)
            .where("_id=", id)
            .update();
    }

    public void updateLowerSku() {
        QueryBuilder.table("tour")
            .set("lowerSku", lowerSku)
            .where("_id=", id)
            .update();
    }

    public void delete() {
        QueryBuilder.table("tour")
            .where("_id=", id)
            .delete();
    }

    public List<Place> findVisiblePlaces() {
        return Place.findVisibleByTourId(id);
    }

    public Place findDefaultPlace() {
        return Place.findDefaultByTourId(id);
    }

    /**
     * Renames the draft row's _id to originalId and moves its places and Fyi rows. Those calls
     * match on the old id, so id is reassigned only after them.
     */
    public void undraft(long originalId) {
        QueryBuilder.table("tour")
            .set("_id", originalId)
            .set("isDraft", false)
            .where("_id=", id)
            .update();
        Place.changeTourId(id, originalId);
        Fyi.undraft(id, originalId);
        id = originalId;
        isDraft = false;
    }

    public static Tour findById(long id) {
        return findByBuilder(createSelectBuilder(true).where("_id=", id));
    }

    public static Tour findByLowerSku(String sku) {
        return findByBuilder(createSelectBuilder(true).where("isDraft=0 AND lowerSku=", sku));
    }

    public static Tour findDownloadedDraftByLowerSku(String sku) {
        return findByBuilder(createSelectBuilder(true).where("isDraft<>0 AND isDownloaded<>0 AND lowerSku=", sku));
    }

    /**
     * Light tours skip description, price, note and route, so routePointList stays null. If two
     * rows share a sku, the later one replaces the earlier one.
     */
    public static Map<String, Tour> computeSkuToLightTourMap() {
        HashMap<String, Tour> result = new HashMap<String, Tour>();

        DbCursor cursor = createSelectBuilder(false)
            .where("isDraft=0")
            .select();

        while (cursor.fetch()) {
            Tour tour = new Tour();
            tour.fillFromCursor(cursor, false);

            result.put(tour.sku, tour);
        }

        cursor.close();

        return result;
    }

    /**
     * With the flag set, "to_abc" adds both "to_abc" and "abc". A bare "to_" adds no variant
     * because its length is only 3.
     */
    public static List<String> computeLowerSkuList(boolean withPrefixedVariants) {
        LinkedList<String> result = new LinkedList<String>();

        DbCursor cursor = QueryBuilder.table("tour")
            .get("lowerSku")
            .where("isDraft=0")
            .select();

        while (cursor.fetch()) {
            String lowerSku = cursor.getString("lowerSku");
            result.add(lowerSku);

            if (withPrefixedVariants &&
                lowerSku.startsWith("to_") &&
                lowerSku.length() > 3)
            {
                result.add(lowerSku.substring(3));
            }
        }

        cursor.close();

        return result;
    }

    public static List<String> computePurchasedLowerSkuList() {
        LinkedList<String> result = new LinkedList<String>();

        DbCursor cursor = QueryBuilder.table("tour")
            .get("lowerSku")
            .where("isDraft=0 AND isPurchased=", true)
            .select();

        while (cursor.fetch()) {
            result.add(cursor.getString("lowerSku"));
        }

        cursor.close();

        return result;
    }

    public static List<Long> computeDraftIdList() {
        LinkedList<Long> result = new LinkedList<Long>();

        DbCursor cursor = QueryBuilder.table("tour")
            .get("_id")
            .where("isDraft<>0")
            .select();

        while (cursor.fetch()) {
            result.add(cursor.getLong("_id"));
        }

        cursor.close();

        return result;
    }

    public static void deleteDrafts() {
        QueryBuilder.table("tour")
            .where("isDraft<>0")
            .delete();
    }

    /**
     * The copy is inserted at once so it gets its own id. It starts as not downloaded under the
     * new version, while the original row stays unchanged.
     */
    public static Tour createDraftCopy(Tour originalTour, long newVersion) {
        Tour tour = new Tour(originalTour);
        tour.isDraft = true;
        tour.isDownloaded = false;
        tour.version = newVersion;
        tour.insert();

        return tour;
    }

    public static String computePurchaseReceipt(Purchase purchase) {
        return "data";
    }

    /**
     * Two points give "[[a,b],[c,d]]" with latitude first, the form fillFromCursor parses back. An
     * empty list gives "[]".
     */
    protected String getRoutePointListJsonString() {
        JSONArray list = new JSONArray();

        for (LatLng point : routePointList) {
            JSONArray tuple = new JSONArray();
            tuple.add(point.latitude);
            tuple.add(point.longitude);
            list.add(tuple);
        }

        return list.toJSONString();
    }

    /**
     * The extra columns are requested only when fetchAll is true. fillFromCursor must get the same
     * flag, or it reads columns that were never selected.
     */
    protected static QueryBuilder createSelectBuilder(boolean fetchAll) {
        QueryBuilder builder = QueryBuilder.table("tour")
            .get("_id", "cityCode", "city", "sku", "lowerSku", "name", "shortDescription",
                "isPurchased", "isDownloaded", "version");

        if (fetchAll) {
            builder.get("description", "price", "route", "note");
        }

        return builder;
    }

    protected void fillFromCursor(DbCursor cursor, boolean fetchAll) {
        id = cursor.getLong("_id");
        cityCode = cursor.getString("cityCode");
        city = cursor.getString("city");
        sku = cursor.getString("sku");
        lowerSku = cursor.getString("lowerSku");
        name = cursor.getString("name");
        shortDescription = cursor.getString("shortDescription");
        isPurchased = cursor.getBoolean("isPurchased");
        isDownloaded = cursor.getBoolean("isDownloaded");
        version = cursor.getLong("version");

        if (fetchAll) {
            description = cursor.getString("description");
            price = cursor.getString("price");
            note = cursor.getString("note");
            routePointList = new LinkedList<LatLng>();

            // Each element is a two-item list read as latitude then longitude, the form written by
            // getRoutePointListJsonString.
            List<Object> list = ObjUtils.asList(JSONValue.parse(cursor.getString("route")));

            for (Object tupleObject : list) {
                LatLng point = new LatLng(
                    ObjUtils.asDouble(ObjUtils.asListItem(tupleObject, 0)),
                    ObjUtils.asDouble(ObjUtils.asListItem(tupleObject, 1)));
                routePointList.add(point);
            }
        }
    }

    /**
     * Matches list rows on tourId only, so the city row (tourId=0) keeps its purchase flag.
     */
    protected void updatePurchasedState(boolean newState) {
        QueryBuilder.table("tour")
            .set("isPurchased", newState)
            .where("_id=", id)
            .update();

        QueryBuilder.table("tourList")
            .set("isPurchased", newState)
            .where("tourId=", id)
            .update();

        isPurchased = newState;
    }

    /**
     * Reads only the first match, with all columns.
     */
    protected static Tour findByBuilder(QueryBuilder builder) {
        Tour result = null;

        DbCursor cursor = builder.limit(1).select();

        if (cursor.fetch()) {
            result = new Tour();
            result.fillFromCursor(cursor, true);
        }

        cursor.close();

        return result;
    }
}
