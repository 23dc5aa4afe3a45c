/*
 * Maps rows of the "tourList" table, which holds tour rows with a non-zero tourId and city rows
 * with tourId 0. A LinkedHashMap keyed by "tourId:cityCode" collects the items, and replaceAll
 * rewrites the table from that map. The query helpers check whether any rows or any downloaded
 * rows exist, or return open cursors for the list screens. The caller must close those cursors.
 */
package app.project.models;

import app.project.database.DbCursor;
import app.project.database.QueryBuilder;

import java.util.LinkedHashMap;

public class TourListItem {
    public long id;
    public long tourId;
    public String name;
    public String cityCode;
    public String description;
    public boolean isPurchased;
    public boolean isDownloaded;

    public TourListItem() {
    }

    public TourListItem(long tourId, String name, String cityCode) {
        this.tourId = tourId;
        this.name = name;
        this.cityCode = cityCode;
        description = "";
    }

    public long insert() {
        id = QueryBuilder.table("tourList")
            .set("tourId", tourId)
            .set("name", name)
            .set("cityCode", cityCode)
            .set("description", description)
            .set("isPurchased", isPurchased)
            .set("isDownloaded", isDownloaded)
            .insert();

        return id;
    }

    /**
     * The key uses the cityCode argument, not this.cityCode. For example, tourId 0 and "PARIS"
     * gives "0:PARIS", the same key findInMap and removeFromMap build.
     */
    public void appendToMap(LinkedHashMap<String, TourListItem> map, String cityCode) {
        map.put(String.valueOf(tourId) + ":" + cityCode, this);
    }

    public static TourListItem findInMap(LinkedHashMap<String, TourListItem> map, long tourId, String cityCode) {
        return map.get(String.valueOf(tourId) + ":" + cityCode);
    }

    public static void removeFromMap(LinkedHashMap<String, TourListItem> map, long tourId, String cityCode) {
        map.remove(String.valueOf(tourId) + ":" + cityCode);
    }

    /**
     * Empties the table and then inserts in the map's insertion order, so new _id values, and the
     * _id ordering used by the cursors below, follow that order. An empty map leaves the table
     * empty.
     */
    public static void replaceAll(LinkedHashMap<String, TourListItem> map) {
        QueryBuilder.table("tourList").truncate();

        for (TourListItem tour : map.values()) {
            tour.insert();
        }
    }

    public static boolean hasAvailableTours() {
        DbCursor cursor = QueryBuilder.table("tourList")
            .get("_id")
            .limit(1)
            .select();

        boolean result = cursor.fetch();
        cursor.close();

        return result;
    }

    public static boolean hasDownloadedTours() {
        DbCursor cursor = QueryBuilder.table("tourList")
            .get("_id")
            .where("isDownloaded<>0")
            .limit(1)
            .select();

        boolean result = cursor.fetch();
        cursor.close();

        return result;
    }

    public static DbCursor findAllCursor() {
        return QueryBuilder.table("tourList")
            .get("_id", "tourId", "name", "description", "isPurchased", "isDownloaded")
            .orderAsc("_id")
            .select();
    }

    /**
     * Returns only downloaded city rows (tourId 0).
     */
    public static DbCursor findAllDownloadedCursor() {
        return QueryBuilder.table("tourList")
            .get("_id", "name", "cityCode")
            .where("tourId=0 AND isDownloaded<>0")
            .orderAsc("_id")
            .select();
    }

    /**
     * LEFT JOIN keeps list rows with no matching tour, such as city rows, whose t.note is then
     * null. Only rows marked downloaded are returned.
     */
    public static DbCursor findAllDownloadedToursCursor() {
        return QueryBuilder.table("tourList AS tl")
            .get("tl._id", "tl.tourId", "tl.name", "tl.description", "t.note")
            .joinPart("LEFT JOIN tour AS t ON t._id=tl.tourId")
            .where("tl.isDownloaded<>0")
            .orderAsc("tl._id")
            .select();
    }
}
