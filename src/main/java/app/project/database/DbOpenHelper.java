/*
 * Creates and upgrades the app's SQLite schema through numbered migrations in migrate(). A fresh
 * install replays every migration from 1 to DB_VERSION in onCreate, and an upgrade runs each
 * version after the stored one in onUpgrade, so both paths reach the same schema. Migration 1
 * creates the tour, tourList, place, fyi and fyiList tables. Later versions hand QueryBuilder's
 * alter the full new column list of a table and then rewrite data row by row inside transactions.
 */
package app.project.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;

import app.project.models.CityCode;

import java.util.LinkedList;
import java.util.Locale;

public class DbOpenHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "timeout.db";
	/**
	 * Raising this needs a matching case in migrate(), since the switch does nothing for a version
	 * it has no case for.
	 */
	public static final int DB_VERSION = 3;

	protected Context context;

	public DbOpenHelper(Context c) {
		super(c, DB_NAME, null, DB_VERSION);
		context = c;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Starting at 1 and including DB_VERSION replays the whole history; with DB_VERSION 3 it
		// runs migrations 1, 2 and 3.
		for (int version = 1; version <= DB_VERSION; version++) {
			migrate(db, version);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The pre-increment runs only versions after the stored one: upgrading from 1 to 3 calls
		// migrate(2), then migrate(3).
		for (int version = oldVersion; version < newVersion;) {
			migrate(db, ++version);
		}
	}

	protected void migrate(SQLiteDatabase db, int version) {
		switch (version) {
			case 1:
				QueryBuilder.table("tour").pkField("_id").field("cityCode", "TEXT NOT NULL")
					.field("sku", "TEXT NOT NULL").field("lowerSku", "TEXT NOT NULL")
					.field("name", "TEXT NOT NULL").field("shortDescription", "TEXT NOT NULL").field("description", "TEXT NOT NULL")
					.field("itemUidList", "TEXT NOT NULL").field("price", "TEXT NOT NULL")
					.field("isPurchased", "INTEGER NOT NULL").field("isDownloaded", "INTEGER NOT NULL")
					.field("route", "TEXT NOT NULL").field("note", "TEXT NOT NULL")
					.index("lowerSku").index("isDownloaded")
					.create(db);

				QueryBuilder.table("tourList").pkField("_id").field("tourId", "INTEGER NOT NULL")
					.field("name", "TEXT NOT NULL").field("description", "TEXT NOT NULL")
					.field("isPurchased", "INTEGER NOT NULL").field("isDownloaded", "INTEGER NOT NULL")
					.index("name").index("tourId")
					.create(db);

				QueryBuilder.table("place").pkField("_id").field("tourId", "INTEGER NOT NULL")
					.field("name", "TEXT NOT NULL").field("description", "TEXT NOT NULL")
					.field("isDefault", "INTEGER NOT NULL").field("radius", "REAL NOT NULL")
					.field("lon", "REAL NOT NULL").field("lat", "REAL NOT NULL").field("audioPath", "TEXT NOT NULL").field("note", "TEXT NOT NULL")
					.index("tourId").index("isDefault")
					.create(db);

				QueryBuilder.table("fyi").pkField("_id").field("tourId", "INTEGER NOT NULL")
					.field("name", "TEXT NOT NULL").field("description", "TEXT NOT NULL")
					.field("hasPoint", "INTEGER NOT NULL").field("lon", "REAL NOT NULL").field("lat", "REAL NOT NULL")
					.index("tourId")
					.create(db);

				QueryBuilder.table("fyiList").pkField("_id").field("cityCode", "TEXT NOT NULL")
					.field("tourId", "INTEGER NOT NULL").field("fyiId", "INTEGER NOT NULL")
					.field("name", "TEXT NOT NULL").field("description", "TEXT NOT NULL")
					.field("position", "INTEGER NOT NULL")
					.index("cityCode").index("tourId").index("position")
					.create(db);
				break;

			// The third argument of addField is the value that the new column starts with. The
			// tour column list given here leaves out itemUidList, which version 1 created.
			case 2:
				// add a `city` field in `tour`, and populate it using `cityCode`
				// make `tour.cityCode` the uppercase city name
				// add a `cityCode` field in `tourList`, filled with the uppercase list name
				QueryBuilder.table("tour")
					.field("_id", "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT")
					.field("cityCode", "TEXT NOT NULL").addField("city", "TEXT NOT NULL", "")
					.field("sku", "TEXT NOT NULL").field("lowerSku", "TEXT NOT NULL")
					.field("name", "TEXT NOT NULL").field("shortDescription", "TEXT NOT NULL").field("description", "TEXT NOT NULL")
					.field("price", "TEXT NOT NULL")
					.field("isPurchased", "INTEGER NOT NULL").field("isDownloaded", "INTEGER NOT NULL")
					.field("route", "TEXT NOT NULL").field("note", "TEXT NOT NULL")
					.index("lowerSku").index("isDownloaded")
					.alter(db);

				QueryBuilder.table("tourList").pkField("_id").field("tourId", "INTEGER NOT NULL")
					.field("name", "TEXT NOT NULL").addField("cityCode", "TEXT NOT NULL", "")
					.field("description", "TEXT NOT NULL")
					.field("isPurchased", "INTEGER NOT NULL").field("isDownloaded", "INTEGER NOT NULL")
					.index("name").index("tourId")
					.alter(db);

				// Data is rewritten only after both alters, so the new city and cityCode columns
				// exist, and all per-row updates are committed together.
				DbHelper.beginTransaction(db);

				DbCursor cursor = QueryBuilder.table("tour").get("_id", "cityCode").select(db);
				while (cursor.fetch()) {
					// The stored code is mapped to a city name, which goes into city, and its
					// uppercase form goes back into cityCode; Locale.US keeps the uppercasing
					// independent of the device locale.
					String city = CityCode.getCityName(cursor.getString("cityCode"));
					QueryBuilder.table("tour").set("city", city).set("cityCode", city.toUpperCase(Locale.US)).where("_id=", cursor.getLong("_id")).update(db);
				}
				cursor.close();

				cursor = QueryBuilder.table("tourList").get("_id", "name").select(db);
				while (cursor.fetch()) {
					// tourList.cityCode comes from the list's own name, uppercased, not from a
					// tour's city.
					QueryBuilder.table("tourList").set("cityCode", cursor.getString("name").toUpperCase(Locale.US)).where("_id=", cursor.getLong("_id")).update(db);
				}
				cursor.close();

				DbHelper.commitTransaction(db);
				break;

			case 3:
				// add a `version` field in `tour` and `place`
				// add an `isDraft` field in `tour` and `fyi`
				// add category and summary fields in `fyi`, drop unused columns of `fyiList`
				// use city name instead of code in `fyiList.cityCode`
				String nowTime = String.valueOf(System.currentTimeMillis());
				// nowTime is read once, so every existing tour and place row gets the same version
				// stamp.
				QueryBuilder.table("tour")
					.field("_id", "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT")
					.field("cityCode", "TEXT NOT NULL").field("city", "TEXT NOT NULL")
					.field("sku", "TEXT NOT NULL").field("lowerSku", "TEXT NOT NULL")
					.field("name", "TEXT NOT NULL").field("shortDescription", "TEXT NOT NULL").field("description", "TEXT NOT NULL")
					.field("price", "TEXT NOT NULL")
					.field("isPurchased", "INTEGER NOT NULL").field("isDownloaded", "INTEGER NOT NULL")
					.field("route", "TEXT NOT NULL").field("note", "TEXT NOT NULL")
					.addField("version", "INTEGER NOT NULL", nowTime).addField("isDraft", "INTEGER NOT NULL", false)
					.index("lowerSku").index("isDownloaded").addIndex("isDraft")
					.alter(db);

				QueryBuilder.table("place").pkField("_id").field("tourId", "INTEGER NOT NULL")
					.field("name", "TEXT NOT NULL").field("description", "TEXT NOT NULL")
					.field("isDefault", "INTEGER NOT NULL").field("radius", "REAL NOT NULL")
					.field("lon", "REAL NOT NULL").field("lat", "REAL NOT NULL").field("audioPath", "TEXT NOT NULL").field("note", "TEXT NOT NULL")
					.addField("version", "INTEGER NOT NULL", nowTime)
					.index("tourId").index("isDefault")
					.alter(db);

				QueryBuilder.table("fyi").pkField("_id").field("tourId", "INTEGER NOT NULL")
					.field("name", "TEXT NOT NULL").addField("categoryName", "TEXT NOT NULL", "").addField("categoryTitle", "TEXT NOT NULL", "")
					.addField("summary", "TEXT NOT NULL", "").field("description", "TEXT NOT NULL")
					.field("hasPoint", "INTEGER NOT NULL").field("lon", "REAL NOT NULL").field("lat", "REAL NOT NULL")
					.addField("isDraft", "INTEGER NOT NULL", false).index("tourId").addIndex("isDraft")
					.alter(db);

				DbHelper.beginTransaction(db);

				// fill in the category name/title of each `fyi` from `fyiList`
				cursor = QueryBuilder.table("fyiList").get("cityCode").distinct().select(db);
				// Collecting the codes first means only one cursor is open at a time.
				LinkedList<String> cityCodeList = new LinkedList<String>();
				while (cursor.fetch()) {
					cityCodeList.add(cursor.getString("cityCode"));
				}
				cursor.close();
				for (String cityCode : cityCodeList) {
					// The position order matters: each entry takes the category of the nearest
					// header row before it.
					cursor = QueryBuilder.table("fyiList")
						.get("fyiId", "name").where("cityCode=", cityCode).orderAsc("position").select(db);
					// Reset for each city, so entries before its first header get an empty
					// category name.
					String categoryName = "";
					while (cursor.fetch()) {
						long fyiId = cursor.getLong("fyiId");
						String name = cursor.getString("name");
						// An fyiId of 0 marks a category header. For example, rows (0, Food) then
						// (12, Cafes) give fyi 12 category Food and title Cafes.
						if (fyiId == 0) {
							categoryName = name;
						}
						else {
							QueryBuilder.table("fyi")
								.set("categoryName", categoryName).set("categoryTitle", name)
								.where("_id=", fyiId).update(db);
						}
					}
					cursor.close();
				}

				// generate a summary of `fyi.description`
				cursor = QueryBuilder.table("fyi").get("_id", "description").select(db);
				while (cursor.fetch()) {
					// Html.fromHtml strips the markup, so summary holds the full plain text of the
					// description; for example, <b>Old</b> town becomes Old town.
					QueryBuilder.table("fyi")
						.set("summary", Html.fromHtml(cursor.getString("description")).toString())
						.where("_id=", cursor.getLong("_id")).update(db);
				}
				cursor.close();

				// Committed before fyiList is altered, since the pass above reads its position
				// column, which the new column list leaves out.
				DbHelper.commitTransaction(db);

				// Only _id, cityCode, fyiId and name remain, and the tourId and position indexes
				// give way to one on fyiId.
				QueryBuilder.table("fyiList").pkField("_id").field("cityCode", "TEXT NOT NULL")
					.field("fyiId", "INTEGER NOT NULL").field("name", "TEXT NOT NULL")
					.index("cityCode").dropIndex("tourId").dropIndex("position").addIndex("fyiId")
					.alter(db);

				DbHelper.beginTransaction(db);

				cursor = QueryBuilder.table("fyiList").get("_id", "cityCode").select(db);
				while (cursor.fetch()) {
					// Each stored city code becomes its uppercase city name, the same format that
					// version 2 gave tour.cityCode.
					QueryBuilder.table("fyiList").set("cityCode", CityCode.getCityName(cursor.getString("cityCode")).toUpperCase(Locale.US)).where("_id=", cursor.getLong("_id")).update(db);
				}
				cursor.close();

				DbHelper.commitTransaction(db);
				break;
		}
	}
}
