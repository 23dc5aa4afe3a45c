/*
 * Thin static wrappers over SQLite for running statements, inserts and raw queries with positional
 * parameters, plus table truncation and transaction helpers. Each operation has overloads that
 * default to the application-wide database App.self.db. Values are bound by position: null becomes
 * SQL NULL, a Boolean becomes "1" or "0", and anything else is bound as its String.valueOf text.
 */
package app.project.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.project.App;

public class DbHelper {
	public static String quoteIdentifier(String s) {
		// Digits are outside the allowed set too, so tour1 is reduced to tour and returned as
		// "tour".
		s = s.replaceAll("[^A-Za-z_\\-.\"'` ]", ""); // allow only valid characters
		return '"' + s.replace("\"", "\"\"") + '"';  // escape double quotes, add surrounding double quotes
	}

	// ACTION QUERY ----------------------------------------------------------------------------------------------------------------------------

	public static void exec(String sql) { exec(App.self.db, sql, null); }
	public static void exec(String sql, Object[] values) { exec(App.self.db, sql, values); }
	public static void exec(SQLiteDatabase db, String sql) { exec(db, sql, null); }
	public static void exec(SQLiteDatabase db, String sql, Object[] values) {
		// SQLite parameters are 1-based, hence i + 1; the statement is closed in finally even when
		// execution throws.
		SQLiteStatement statement = db.compileStatement(sql);
		if (values != null) {
			for (int i = 0, len = values.length; i < len; i++) {
				Object v = values[i];
				if (v == null) {
					statement.bindNull(i + 1);
				}
				else if (v instanceof Boolean) {
					statement.bindString(i + 1, (Boolean) v ? "1" : "0");
				}
				else {
					statement.bindString(i + 1, String.valueOf(v));
				}
			}
		}
		try {
			statement.execute();
		}
		finally {
			statement.close();
		}
	}

	// INSERT QUERY ----------------------------------------------------------------------------------------------------------------------------

	public static long insert(String sql) { return insert(App.self.db, sql, null); }
	public static long insert(String sql, Object[] values) { return insert(App.self.db, sql, values); }
	public static long insert(SQLiteDatabase db, String sql) { return insert(db, sql, null); }
	public static long insert(SQLiteDatabase db, String sql, Object[] values) {
		long id;
		SQLiteStatement statement = db.compileStatement(sql);
		if (values != null) {
			for (int i = 0, len = values.length; i < len; i++) {
				Object v = values[i];
				if (v == null) {
					statement.bindNull(i + 1);
				}
				else if (v instanceof Boolean) {
					statement.bindString(i + 1, (Boolean) v ? "1" : "0");
				}
				else {
					statement.bindString(i + 1, String.valueOf(v));
				}
			}
		}
		try {
			// executeInsert returns the new row id, or -1 if no row was inserted.
			id = statement.executeInsert();
		}
		finally {
			statement.close();
		}
		return id;
	}

	// SELECT QUERY ----------------------------------------------------------------------------------------------------------------------------

	public static DbCursor query(String sql) { return query(App.self.db, sql, null); }
	public static DbCursor query(String sql, Object[] values) { return query(App.self.db, sql, values); }
	public static DbCursor query(SQLiteDatabase db, String sql) { return query(db, sql, null); }
	public static DbCursor query(SQLiteDatabase db, String sql, Object[] values) {
		DbCursor cursor;
		// A null or empty value array passes null selection args to rawQuery. The returned
		// DbCursor wraps the open cursor, and the caller has to close it.
		if (values != null && values.length != 0) {
			String[] strValues = new String[values.length];
			for (int i = 0, len = values.length; i < len; i++) {
				Object v = values[i];
				if (v == null) {
					strValues[i] = null;
				}
				else if (v instanceof Boolean) {
					strValues[i] = (Boolean) v ? "1" : "0";
				}
				else {
					strValues[i] = String.valueOf(v);
				}
			}
			cursor = new DbCursor(db.rawQuery(sql, strValues));
		}
		else {
			cursor = new DbCursor(db.rawQuery(sql, null));
		}
		return cursor;
	}

	// HELPERS ---------------------------------------------------------------------------------------------------------------------------------

	// deletes all rows and resets the table's autoincrement counter
	public static void truncateTable(String tableName) { truncateTable(App.self.db, tableName); }
	public static void truncateTable(SQLiteDatabase db, String tableName) {
		// The table name is quoted as an identifier here, but the next statement binds the raw
		// name, because it is compared against the name value stored in SQLITE_SEQUENCE.
		exec(db, "DELETE FROM " + DbHelper.quoteIdentifier(tableName));
		exec(db, "DELETE FROM SQLITE_SEQUENCE WHERE name=?", new String[] { tableName });
	}

	public static void beginTransaction() { beginTransaction(App.self.db); }
	/**
	 * Pair each call with commitTransaction on the same database.
	 */
	public static void beginTransaction(SQLiteDatabase db) {
		db.beginTransaction();
	}

	public static void commitTransaction() { commitTransaction(App.self.db); }
	public static void commitTransaction(SQLiteDatabase db) {
		// Marking success before endTransaction makes the end commit instead of roll back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
