/*
 * Builds a database at schema version 1 by hand, then opens it through DbOpenHelper and checks the
 * upgraded schema, rows and indexes. createVersionOneDatabase closes and deletes the app's
 * database, then creates the file with a plain SQLiteOpenHelper at version 1 whose onCreate hands
 * the tables to DbOpenHelper.migrate(db, 1). assertOpensAsVersionThree lets DbOpenHelper upgrade
 * that file. The test runs the check under a Turkish default locale, and the expected uppercase
 * codes must come out the same.
 */
package app.project.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.project.App;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A database of an older schema opens as version 3 with its rows carried over.
 */
@RunWith(RobolectricTestRunner.class)
public class DbOpenHelperTest {

    /**
     * Replaces the app's database by one of schema version 1, with a tour, its list rows, a place,
     * an FYI and its list rows.
     */
    protected static void createVersionOneDatabase() {
        // The app's open handle is closed before the file is deleted, so nothing keeps using the
        // old database.
        App.self.db.close();
        App.self.deleteDatabase(DbOpenHelper.DB_NAME);
        // With version 1 and a freshly deleted file, getWritableDatabase calls only onCreate, so
        // the empty onUpgrade is never reached.
        SQLiteDatabase db = new SQLiteOpenHelper(App.self, DbOpenHelper.DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                new DbOpenHelper(App.self).migrate(db, 1);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();

        // The tour has cityCode BOS and no city; after the upgrade the assertions expect city
        // Boston and cityCode BOSTON.
        QueryBuilder.table("tour").set("cityCode", "BOS")
                .set("sku", "Bos_Trail").set("lowerSku", "bos_trail").set("name", "Freedom Trail")
                .set("shortDescription", "").set("description", "").set("price", "$1")
                .set("isPurchased", true).set("isDownloaded", true).set("route", "[]").set("note", "my note")
                .set("itemUidList", "").insert(db);
        // Two list rows, Boston and Chicago, without a cityCode; after the upgrade each is
        // expected to carry its name in uppercase as its code.
        QueryBuilder.table("tourList").set("tourId", 0).set("name", "Boston")
                .set("description", "").set("isPurchased", false).set("isDownloaded", true).insert(db);
        QueryBuilder.table("tourList").set("tourId", 0).set("name", "Chicago")
                .set("description", "").set("isPurchased", false).set("isDownloaded", false).insert(db);
        // lon is stored as 42.35 and is read back unchanged after the upgrade.
        QueryBuilder.table("place").set("tourId", 1).set("name", "Common").set("description", "")
                .set("isDefault", false).set("radius", 40).set("lon", 42.35).set("lat", -71.06)
                .set("audioPath", "/1.mp3").set("note", "place note").insert(db);
        // The FYI has no category columns yet; after the upgrade the assertions expect
        // categoryName Food, and categoryTitle and summary both Oyster bar, matching the two
        // fyiList rows below.
        QueryBuilder.table("fyi").set("tourId", 1).set("name", "Oysters").set("description", "<b>Oyster</b> bar")
                .set("hasPoint", false).set("lon", 0).set("lat", 0).insert(db);
        QueryBuilder.table("fyiList").set("cityCode", "BOS").set("tourId", 1).set("fyiId", 0).set("name", "Food")
                .set("description", "").set("position", 0).insert(db);
        QueryBuilder.table("fyiList").set("cityCode", "BOS").set("tourId", 1).set("fyiId", 1).set("name", "Oyster bar")
                .set("description", "").set("position", 1).insert(db);
        db.close();
    }

    /**
     * Opening through DbOpenHelper upgrades the file; each table is then read and its cursor
     * closed before the next query.
     */
    protected static void assertOpensAsVersionThree() {
        SQLiteDatabase db = new DbOpenHelper(App.self).getWritableDatabase();
        assertEquals(3, db.getVersion());

        DbCursor tour = QueryBuilder.table("tour").get("city", "cityCode", "note", "isDraft", "version").select(db);
        assertTrue(tour.fetch());
        assertEquals("Boston", tour.getString("city"));
        assertEquals("BOSTON", tour.getString("cityCode"));
        assertEquals("my note", tour.getString("note"));
        assertFalse(tour.getBoolean("isDraft"));
        // The upgrade must leave isDraft false and set version to some positive value.
        assertTrue(tour.getLong("version") > 0);
        tour.close();

        DbCursor place = QueryBuilder.table("place").get("note", "lon").select(db);
        assertTrue(place.fetch());
        assertEquals("place note", place.getString("note"));
        assertEquals(42.35, place.getDouble("lon"), 1e-9);
        place.close();

        DbCursor fyi = QueryBuilder.table("fyi").get("categoryName", "categoryTitle", "summary", "isDraft").select(db);
        assertTrue(fyi.fetch());
        assertEquals("Food", fyi.getString("categoryName"));
        assertEquals("Oyster bar", fyi.getString("categoryTitle"));
        assertEquals("Oyster bar", fyi.getString("summary"));
        fyi.close();

        DbCursor list = QueryBuilder.table("fyiList").get("cityCode").select(db);
        // Both fyiList rows must carry the uppercased code, not only the first.
        while (list.fetch()) {
            assertEquals("BOSTON", list.getString("cityCode"));
        }
        list.close();

        DbCursor tourList = QueryBuilder.table("tourList").get("cityCode").select(db);
        assertTrue(tourList.fetch());
        assertEquals("BOSTON", tourList.getString("cityCode"));
        tourList.close();
        // the newest row, whatever the device's locale
        tourList = QueryBuilder.table("tourList").get("cityCode").orderDesc("_id").limit(1).select(db);
        assertTrue(tourList.fetch());
        assertEquals("CHICAGO", tourList.getString("cityCode"));
        tourList.close();

        // indexes added by the upgrade are built and dropped ones are gone
        DbCursor indexes = QueryBuilder.table("sqlite_master").get("name")
                .where("type='index' AND name NOT LIKE 'sqlite%'").orderAsc("name").select(db);
        StringBuilder names = new StringBuilder();
        while (indexes.fetch()) {
            names.append(indexes.getString("name")).append(',');
        }
        indexes.close();
        assertEquals("fyiList_cityCode,fyiList_fyiId,fyi_isDraft,fyi_tourId,place_isDefault,place_tourId,"
                + "tourList_name,tourList_tourId,tour_isDownloaded,tour_isDraft,tour_lowerSku,", names.toString());
        db.close();
    }

    @Test
    public void versionOneOpensAsThree() {
        createVersionOneDatabase();
        // The default locale is saved so the finally block can restore it for later tests even if
        // an assertion fails.
        Locale locale = Locale.getDefault();
        // Turkish uppercases "i" to a dotted capital
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertOpensAsVersionThree();
        } finally {
            Locale.setDefault(locale);
        }
    }
}
