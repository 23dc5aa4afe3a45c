package app.project.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor read by column name. Booleans are stored as 1 and 0.
 */
public class DbCursor extends CursorWrapper {

    public DbCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Moves to the next row; false once the rows are used up.
     */
    public boolean fetch() {
        return moveToNext();
    }

    public String getString(String column) {
        return getString(this, column);
    }

    public long getLong(String column) {
        return getLong(this, column);
    }

    public boolean getBoolean(String column) {
        return getBoolean(this, column);
    }

    public double getDouble(String column) {
        return getDouble(getColumnIndexOrThrow(column));
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static boolean getBoolean(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }
}
