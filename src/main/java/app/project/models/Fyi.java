/*
 * Stores points of interest attached to tours in the fyi table and reads them back. A Fyi is built
 * from parsed map data by the four-argument constructor and saved with insert, or loaded from a
 * row by findById. The point queries share createSelectPointBuilder and getPointListByBuilder,
 * which keep only non-draft rows that have a point and drop repeated names. Draft rows sit under a
 * placeholder tour id until undraft moves them to the real tour or deleteDrafts removes them.
 */
package app.project.models;

import android.text.Html;

import app.project.database.DbCursor;
import app.project.database.QueryBuilder;
import app.project.utils.ObjUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Fyi
{
    public long id = 0;
    public long tourId = 0;
    public String name;
    public String categoryName;
    public String categoryTitle;
    public String summary;
    public String description;
    public boolean hasPoint = false;
    public LatLng point;
    public boolean isDraft = false;

    public Fyi()
    {
    }

    /**
     * Trims each string taken from data, so a whitespace-only summary counts as empty for the
     * fallback below.
     */
    public Fyi(long tourId, String description, Object data, boolean isDraft)
    {
        this.tourId = tourId;
        this.description = description;
        this.isDraft = isDraft;

        name = ObjUtils.asString(data, "Name").trim();
        categoryName = ObjUtils.asString(data, "CategoryName").trim();
        categoryTitle = ObjUtils.asString(data, "CategoryTitle").trim();
        summary = ObjUtils.asString(data, "CategorySummary").trim();

        // Only a present Pinpoint sets hasPoint; Coordinates items 0 and 1 become the latitude and
        // longitude of point.
        if (ObjUtils.asObject(data, "Pinpoint") != null)
        {
            Map pinpoint = ObjUtils.asMap(data, "Pinpoint");
            hasPoint = true;
            point = new LatLng(
                ObjUtils.asDouble(ObjUtils.asListItem(pinpoint, "Coordinates", 0)),
                ObjUtils.asDouble(ObjUtils.asListItem(pinpoint, "Coordinates", 1))
            );
        }

        // autogenerate summary data from description contents
        if (summary.length() == 0)
            summary = Html.fromHtml(this.description).toString().trim();
    }

    /**
     * Writes point.latitude into the lon column and point.longitude into lat. Every reader here
     * builds LatLng(lon, lat), so the pair comes back in its original order. Without a point, both
     * columns get 0.0. The new row id is also kept in id.
     */
    public long insert()
    {
        return id = QueryBuilder.table("fyi")
            .set("tourId", tourId)
            .set("name", name)
            .set("categoryName", categoryName)
            .set("categoryTitle", categoryTitle)
            .set("summary", summary)
            .set("description", description)
            .set("hasPoint", hasPoint)
            .set("lon", point == null ? 0.0 : point.latitude)
            .set("lat", point == null ? 0.0 : point.longitude)
            .set("isDraft", isDraft)
            .insert();
    }

    /**
     * Returns null when no row has this id. A row saved without a point comes back with point at
     * (0, 0), so hasPoint, not a null point, tells whether one exists.
     */
    public static Fyi findById(long id)
    {
        Fyi model = null;

        DbCursor res = QueryBuilder.table("fyi")
            .get("_id", "tourId", "name", "categoryName", "categoryTitle", "summary", "description", "hasPoint", "lon", "lat", "isDraft")
            .where("_id=", id)
            .limit(1)
            .select();

        if (res.fetch())
        {
            model = new Fyi();
            model.id = res.getLong("_id");
            model.tourId = res.getLong("tourId");
            model.name = res.getString("name");
            model.categoryName = res.getString("categoryName");
            model.categoryTitle = res.getString("categoryTitle");
            model.summary = res.getString("summary");
            model.description = res.getString("description");
            model.hasPoint = res.getBoolean("hasPoint");
            model.point = new LatLng(res.getDouble("lon"), res.getDouble("lat"));
            model.isDraft = res.getBoolean("isDraft");
        }

        res.close();

        return model;
    }

    public static List<Fyi> findAllPoints()
    {
        return getPointListByBuilder(createSelectPointBuilder());
    }

    /**
     * A non-null filterCityCode selects points from every non-draft tour in that city and ignores
     * tourId; only a null city code limits the result to the single tour.
     */
    public static List<Fyi> findPoints(String filterCityCode, long tourId)
    {
        QueryBuilder builder = createSelectPointBuilder();

        if (filterCityCode != null)
        {
            // Each added condition starts with AND because it extends the draft and point filter
            // already set in createSelectPointBuilder.
            builder
                .joinPart("INNER JOIN tour AS t ON t._id=f.tourId AND t.isDraft=0")
                .where(" AND t.cityCode=", filterCityCode);
        }
        else
        {
            builder.where(" AND f.tourId=", tourId);
        }

        return getPointListByBuilder(builder);
    }

    public static void deleteByTourId(long tourId)
    {
        QueryBuilder.table("fyi")
            .where("tourId=", tourId)
            .delete();
    }

    public static void deleteDrafts()
    {
        QueryBuilder.table("fyi")
            .where("isDraft<>0")
            .delete();
    }

    /**
     * Moves every row saved under fakeTourId to tourId and clears its draft flag, so deleteDrafts
     * no longer removes them.
     */
    public static void undraft(long fakeTourId, long tourId)
    {
        QueryBuilder.table("fyi")
            .set("tourId", tourId)
            .set("isDraft", false)
            .where("tourId=", fakeTourId)
            .update();
    }

    /**
     * Selects _id twice, once as itself and once aliased as fyiId, and returns rows in insertion
     * order.
     */
    public static DbCursor findAllByTourIdCursor(long tourId)
    {
        return QueryBuilder.table("fyi")
            .get("_id", "_id AS fyiId", "name", "summary")
            .where("tourId=", tourId)
            .orderAsc("_id")
            .select();
    }

    protected static QueryBuilder createSelectPointBuilder()
    {
        return QueryBuilder.table("fyi AS f")
            .get("f._id", "f.tourId", "f.name", "f.summary", "f.lon", "f.lat")
            .where("f.isDraft=0 AND f.hasPoint<>0");
    }

    /**
     * Keeps the first row seen for each name, in cursor order, and skips later rows with the same
     * name. Only id, tourId, name, summary and point are filled.
     */
    protected static List<Fyi> getPointListByBuilder(QueryBuilder builder)
    {
        LinkedList<Fyi> list = new LinkedList<Fyi>();

        HashSet<String> visited = new HashSet<String>();

        DbCursor res = builder.select();

        while (res.fetch())
        {
            String name = res.getString("name");

            if (!visited.contains(name))
            {
                visited.add(name);

                Fyi model = new Fyi();
                model.id = res.getLong("_id");
                model.tourId = res.getLong("tourId");
                model.name = res.getString("name");
                model.summary = res.getString("summary");
                model.point = new LatLng(res.getDouble("lon"), res.getDouble("lat"));
                list.add(model);
            }
        }

        res.close();

        return list;
    }
}
