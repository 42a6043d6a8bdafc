/*
 * Wraps an Android Cursor over the rows of a DbFile query and passes each call straight through to
 * it. Typed reads take a column index, while the getInt, getLong and getString overloads with a
 * default look the column up by name and fall back to that default. The cursor reads through the
 * DbFile's connection, so it is closed before that file's last close().
 */
package app.db;

import android.database.Cursor;

/**
 * Rows of a query on a {@link DbFile}; columns by index or by name.
 */
public class DbCursor {

    private final Cursor cursor;

    DbCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean hasRows() {
        return cursor.getCount() > 0;
    }

    public int getCount() {
        return cursor.getCount();
    }

    public int getColumnCount() {
        return cursor.getColumnCount();
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    public boolean isNull(int column) {
        return cursor.isNull(column);
    }

    public int getInt(int column) {
        return cursor.getInt(column);
    }

    public long getLong(int column) {
        return cursor.getLong(column);
    }

    public double getDouble(int column) {
        return cursor.getDouble(column);
    }

    public String getString(int column) {
        return cursor.getString(column);
    }

    public byte[] getBlob(int column) {
        return cursor.getBlob(column);
    }

    /**
     * Index of the named column, -1 when the query has no such column.
     */
    public int getColumnIndex(String name) {
        return cursor.getColumnIndex(name);
    }

    public int getInt(String name, int def) {
        int column = getColumnIndex(name);
        // The default covers two cases, a column the query lacks (index -1) and a NULL value. For
        // example, getInt("size", 0) returns 0 both when there is no size column and when size is
        // NULL.
        return column < 0 || cursor.isNull(column) ? def : cursor.getInt(column);
    }

    public long getLong(String name, long def) {
        int column = getColumnIndex(name);
        return column < 0 || cursor.isNull(column) ? def : cursor.getLong(column);
    }

    public String getString(String name, String def) {
        int column = getColumnIndex(name);
        return column < 0 || cursor.isNull(column) ? def : cursor.getString(column);
    }

    public void close() {
        cursor.close();
    }
}
