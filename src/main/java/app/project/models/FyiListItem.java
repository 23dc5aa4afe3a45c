/*
 * Rebuilds and reads a flat per-city list in the fyiList table, in which group header rows are
 * followed by their items. rebuildForCityCode gathers the non-draft entries of non-draft tours,
 * groups them by category, replaces the city's old rows and inserts headers and sorted items in
 * display order. findAllCityCodeCursor reads them back by ascending _id, which reproduces that
 * order.
 */
package app.project.models;

import app.project.database.DbCursor;
import app.project.database.QueryBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FyiListItem implements Comparable<FyiListItem>
{
    public long id = 0;
    public String cityCode;
    public long fyiId = 0;
    public String name;

    public FyiListItem()
    {
    }

    public FyiListItem(String cityCode, long fyiId, String name)
    {
        this.cityCode = cityCode;
        this.fyiId = fyiId;
        this.name = name;
    }

    /**
     * Orders items by name alone; rebuildForCityCode uses this to sort each group.
     */
    @Override
    public int compareTo(FyiListItem model)
    {
        return name.compareTo(model.name);
    }

    public long insert()
    {
        return id = QueryBuilder.table("fyiList")
            .set("cityCode", cityCode)
            .set("fyiId", fyiId)
            .set("name", name)
            .insert();
    }

    public static void rebuildForCityCode(String cityCode)
    {
        DbCursor res = QueryBuilder.table("fyi AS f")
                .get("f._id", "f.name", "f.categoryName", "f.categoryTitle")
                .joinPart("INNER JOIN tour AS t ON t._id=f.tourId AND t.isDraft=0")
                .where("f.isDraft=0 AND t.cityCode=", cityCode)
                .select();

        // TreeMap sorts groups by categoryName, so uncategorized rows, keyed by the empty string,
        // form the first group.
        TreeMap<String, List<FyiListItem>> groups = new TreeMap<String, List<FyiListItem>>();
        HashMap<String, HashSet<String>> visited = new HashMap<String, HashSet<String>>();

        while (res.fetch())
        {
            long id = res.getLong("_id");
            String name = res.getString("name");
            String categoryName = res.getString("categoryName");
            String categoryTitle = res.getString("categoryTitle");

            // When both category fields are set, the entry is listed under the category title, so
            // rows of one category with the same title collapse into a single item. For example,
            // two rows in category Museums titled Sights yield one Sights item that points at the
            // first row's id.
            if (categoryName.length() != 0 && categoryTitle.length() != 0)
                name = categoryTitle;

            HashSet<String> visitedNames = visited.get(categoryName);
            if (visitedNames == null)
            {
                visitedNames = new HashSet<String>();
                visited.put(categoryName, visitedNames);
            }

            if (!visitedNames.contains(name))
            {
                visitedNames.add(name);

                List<FyiListItem> group = groups.get(categoryName);
                if (group == null)
                {
                    group = new LinkedList<FyiListItem>();
                    groups.put(categoryName, group);
                }

                group.add(new FyiListItem(cityCode, id, name));
            }
        }

        res.close();

        // Old rows are deleted only after the query has been read, and all new rows are inserted
        // afterward, so their ascending ids follow group order.
        QueryBuilder.table("fyiList")
            .where("cityCode=", cityCode)
            .delete();

        for (Map.Entry<String, List<FyiListItem>> entry : groups.entrySet())
        {
            // build group header
            new FyiListItem(cityCode, 0, entry.getKey()).insert();

            // sort & insert items
            Collections.sort(entry.getValue());
            for (FyiListItem item : entry.getValue())
                item.insert();
        }
    }

    public static DbCursor findAllCityCodeCursor(String cityCode)
    {
        // The LEFT JOIN keeps header rows, whose fyiId is 0, even when no fyi row matches them.
        return QueryBuilder.table("fyiList AS fl")
            .get("fl._id", "fl.fyiId", "fl.name", "f.summary")
            .joinPart("LEFT JOIN fyi AS f ON f._id=fl.fyiId")
            .where("fl.cityCode=", cityCode)
            .orderAsc("fl._id")
            .select();
    }
}
