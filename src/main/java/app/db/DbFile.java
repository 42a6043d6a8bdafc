/*
 * Manages one SQLite file behind a reference count. The first open() makes the connection and, for
 * a file given a schema, creates the missing file with the info table and that schema; later calls
 * only raise openCount, and close() drops the connection when the count is back to zero. exec,
 * tableExists, readInfo and the transaction pair open and close around their own work, so they
 * nest inside a caller's open()/close(). query, insert, update and delete use the connection as it
 * stands, so the caller must hold it open. copyFrom attaches another file as "src" and copies its
 * tables with INSERT ... SELECT inside one transaction.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.zalvovex.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * One SQLite file. open()/close() are counted, so nested users share one connection. Every file
 * keeps its key/value pairs in the table "info".
 */
public class DbFile {

    /**
     * It runs before the schema statements in every file open() creates, so setInfo and readInfo
     * work on any such file. Because key is the primary key, INSERT OR REPLACE overwrites an
     * existing key.
     */
    private static final String INFO_TABLE = "CREATE TABLE IF NOT EXISTS info (key TEXT PRIMARY KEY, value TEXT)";

    private final File file;
    /**
     * When this is null, open() never creates the file: a missing file makes it return false.
     */
    private final String[] schema;
    private SQLiteDatabase database;
    /**
     * Kept in step with database: it is non-null exactly while this count is above zero.
     */
    private int openCount;

    public DbFile(File file) {
        this(file, null);
    }

    /**
     * With a schema, open() creates a missing file and runs those statements in it.
     */
    DbFile(File file, String[] schema) {
        this.file = file;
        this.schema = schema;
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * A file that exists and holds data.
     */
    public boolean isAvailable() {
        // An empty file counts as unavailable. copyFrom relies on this to refuse an empty source.
        return file.exists() && file.length() > 0;
    }

    public synchronized boolean open() {
        if (database == null) {
            // This is decided before opening. An existing file is opened with OPEN_READWRITE,
            // which does not create it.
            boolean create = !file.exists();

            if (create && schema == null) {
                return false;
            }

            try {
                // The folder is created first so the file can be created where its folder does not
                // exist yet.
                if (create && file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                database = SQLiteDatabase.openDatabase(file.getPath(), null,
                        create ? SQLiteDatabase.CREATE_IF_NECESSARY : SQLiteDatabase.OPEN_READWRITE);
                // The info table and schema run only at creation, and an existing file is opened
                // as it is.
                if (create) {
                    database.execSQL(INFO_TABLE);
                    for (String statement : schema) {
                        database.execSQL(statement);
                    }
                }
            } catch (SQLiteException e) {
                Log.w("DbFile", "can't open " + file + ": " + e.getMessage());
                // A failure during the schema statements closes the half-made connection and
                // leaves the count unchanged, so the invariant with openCount holds.
                if (database != null) {
                    database.close();
                    database = null;
                }
                return false;
            }
        }

        // The count rises even when the connection already existed, so every successful open()
        // needs exactly one close().
        openCount++;
        return true;
    }

    public synchronized void close() {
        // Once the count is zero, a further close() does nothing, so the count never goes
        // negative.
        if (openCount > 0 && --openCount == 0) {
            database.close();
            database = null;
        }
    }

    /**
     * Closes every use of the file, so that the next open() reads it again from disk.
     */
    public synchronized void reset() {
        if (database != null) {
            database.close();
            database = null;
        }
        // Users still holding the file find the count at zero, so their later close() calls are
        // ignored.
        openCount = 0;
    }

    public synchronized boolean deleteFile() {
        reset();
        // SQLite's rollback journal next to the file is removed too, so it cannot be applied to a
        // new file of the same name.
        new File(file.getPath() + "-journal").delete();
        // The result is true when the file was already missing, and false only when it still
        // exists after the delete.
        return file.delete() || !file.exists();
    }

    /**
     * A file that can't be opened is deleted and created again (with its schema).
     */
    public boolean repair() {
        deleteFile();
        // Only a file with a schema is recreated here; without one, open() returns false because
        // the file is now gone.
        return open();
    }

    /**
     * A staged file is used up: it is closed and deleted.
     */
    public void commit() {
        deleteFile();
    }

    /**
     * The file becomes a copy of source.
     */
    public synchronized boolean replaceFrom(File source) {
        // Any connection is dropped first, so nothing reads the file while it is overwritten. If
        // the copy fails, the file may hold part of the source, since it is written in place.
        reset();
        try {
            copy(source, file);
            return true;
        } catch (IOException e) {
            Log.w("DbFile", "can't copy " + source + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Moves (or with copy set, copies) the file to target and returns the target file, null when
     * that fails. The last argument is unused by the callers.
     */
    public static DbFile move(File source, File target, boolean replace, Object unused) {
        if (target.exists() && !replace) {
            return null;
        }
        // The target and its journal are cleared before the move, so a stale journal is not left
        // beside the new file.
        new DbFile(target).deleteFile();
        // When renameTo fails, for example across file systems, the file is copied and the source
        // deleted. The result of that delete is not checked.
        if (!source.renameTo(target)) {
            try {
                copy(source, target);
                source.delete();
            } catch (IOException e) {
                return null;
            }
        }
        // The returned DbFile has no schema, so opening it never creates the file.
        return new DbFile(target);
    }

    private static void copy(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        // FileOutputStream truncates the target, and try-with-resources closes both streams even
        // when a read or write fails.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            int n;

            // The loop ends when read returns -1 at the end of the stream, with chunks of up to
            // 16384 bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    // SQL

    public boolean exec(String sql) {
        return exec(sql, new Object[0]);
    }

    public synchronized boolean exec(String sql, Object[] args) {
        // Because exec takes and releases its own count, it works whether or not the caller holds
        // the file open. Inside beginTransaction it runs on that same connection and transaction.
        if (!open()) {
            return false;
        }
        try {
            database.execSQL(sql, args);
            return true;
        } catch (SQLiteException e) {
            Log.w("DbFile", sql + ": " + e.getMessage());
            return false;
        } finally {
            close();
        }
    }

    /**
     * Needs an open file; the cursor stays valid until the file is closed.
     */
    public DbCursor query(String sql) {
        return query(sql, null);
    }

    public synchronized DbCursor query(String sql, String[] args) {
        // No open() is called here and no count is taken, so database must already be open.
        return new DbCursor(database.rawQuery(sql, args));
    }

    public synchronized long insert(String table, ContentValues values) {
        // Android returns the new row id, or -1 when the insert fails.
        return database.insert(table, null, values);
    }

    public synchronized long insertOrReplace(String table, ContentValues values) {
        // CONFLICT_REPLACE deletes the row holding the same key and then inserts the new values.
        return database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int update(String table, ContentValues values, String where) {
        return update(table, values, where, null);
    }

    public synchronized int update(String table, ContentValues values, String where, String[] args) {
        return database.update(table, values, where, args);
    }

    public synchronized int delete(String table, String where, String[] args) {
        return database.delete(table, where, args);
    }

    /**
     * Opens the file for the transaction; commitTransaction ends both.
     */
    public synchronized boolean beginTransaction() {
        // The count taken here is released by the close() in commitTransaction. Every successful
        // begin must be followed by that commit, since no rollback path is given.
        if (!open()) {
            return false;
        }
        database.beginTransaction();
        return true;
    }

    public synchronized void commitTransaction() {
        // The transaction is marked successful first, so endTransaction commits it instead of
        // rolling it back.
        database.setTransactionSuccessful();
        database.endTransaction();
        close();
    }

    public synchronized boolean tableExists(String table) {
        if (!open()) {
            return false;
        }
        // The table name is bound as an argument, so it needs no quoting.
        try (Cursor c = database.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table})) {
            return c.getCount() > 0;
        } finally {
            close();
        }
    }

    /**
     * True when the table has the column.
     */
    public synchronized boolean hasColumn(String table, String column) {
        return columnsOf(table).contains(column);
    }

    private List<String> columnsOf(String table) {
        ArrayList<String> columns = new ArrayList<>();

        if (open()) {
            // Double quotes are removed from the name so it cannot end the quoted identifier. In
            // table_info rows the name is column 1. The list is empty when the table is missing or
            // the file can't be opened.
            try (Cursor c = database.rawQuery("PRAGMA table_info(\"" + table.replace("\"", "") + "\")", null)) {
                while (c.moveToNext()) {
                    columns.add(c.getString(1));
                }
            } finally {
                close();
            }
        }
        return columns;
    }

    // info table

    /**
     * All pairs of the info table; empty when the file can't be read.
     */
    public synchronized JsonObject readInfo() {
        JsonObject info = new JsonObject();

        if (open()) {
            // The SQLiteException catch covers a file without an info table, one that open() did
            // not create.
            try (Cursor c = database.rawQuery("SELECT key, value FROM info", null)) {
                while (c.moveToNext()) {
                    info.put(c.getString(0), c.getString(1));
                }
            } catch (SQLiteException e) {
                Log.w("DbFile", "no info in " + file);
            } finally {
                close();
            }
        }
        return info;
    }

    public boolean setInfo(String key, String value) {
        return exec("INSERT OR REPLACE INTO info (key, value) VALUES (?, ?)", new Object[]{key, value});
    }

    public synchronized boolean updateInfo(JsonObject values) {
        // toPairs is read as key, value, key, value and so on.
        String[] pairs = values.toPairs();

        if (!beginTransaction()) {
            return false;
        }
        // The i + 1 < length test drops an odd trailing element: with 5 entries, the pairs are
        // (0,1) and (2,3) and index 4 is ignored. Each setInfo opens the file again on top of the
        // transaction's count, so every write joins the same transaction.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            setInfo(pairs[i], pairs[i + 1]);
        }
        // A failed setInfo is only logged by exec, so the result is true whenever the transaction
        // began.
        commitTransaction();
        return true;
    }

    // merging

    /**
     * Copies the rows of source into this file, table by table; rows of this file that the source
     * does not hold stay. Tables this file lacks are created as in the source, missing columns
     * are added. replace: a row with the same key is replaced (else kept). queries: the
     * statements whose columns are taken from their tables (null: every table whole); the other
     * tables are copied whole. changes receives the names of the tables that got rows. clear:
     * this file's tables are emptied first. removeSource: the source file is deleted afterwards.
     */
    public boolean merge(DbFile source, boolean replace, List queries, Set changes, boolean clear,
                         boolean removeSource) {
        return copyFrom(source, replace, queries, changes, false, clear, removeSource);
    }

    /**
     * As merge, but changes receives the positions in queries (0 = the first) of the statements
     * that brought rows.
     */
    public boolean syncFrom(DbFile source, boolean replace, List queries, Set changes, boolean clear,
                            boolean removeSource) {
        return copyFrom(source, replace, queries, changes, true, clear, removeSource);
    }

    /**
     * Fills target with the whole source (see merge), replacing what target held.
     */
    public static boolean merge(DbFile source, DbFile target, boolean removeSource, List queries) {
        // replace and clear are both true: rows with the same key are overwritten and existing
        // target tables are emptied first.
        return target.copyFrom(source, true, queries, null, false, true, removeSource);
    }

    /**
     * Merges the rows of the file into target (see merge).
     */
    public static boolean mergeFromFile(File source, DbFile target, boolean removeSource, List queries) {
        // This differs from the static merge only in clear = false, so the target's other rows
        // stay.
        return target.copyFrom(new DbFile(source), true, queries, null, false, false, removeSource);
    }

    private synchronized boolean copyFrom(DbFile source, boolean replace, List queries, Set changes,
                                          boolean byQuery, boolean clear, boolean removeSource) {
        // A missing or empty source fails before the target is touched.
        if (!source.isAvailable()) {
            return false;
        }
        if (!exists() && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }

        // The tables of the source and, for the ones queries name, the columns to take
        HashMap<String, String> creates = new HashMap<>();
        HashMap<String, List<String>> tableColumns = new HashMap<>();
        HashMap<String, List<Integer>> tableQueries = new HashMap<>();
        boolean ok = false;

        // The source's own connection and count are dropped so the read-only handle below sees the
        // file as it is on disk.
        source.reset();
        SQLiteDatabase src;
        try {
            // This read-only handle only lists the tables, and it is closed before the source is
            // attached.
            src = SQLiteDatabase.openDatabase(source.file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            return false;
        }
        // SQLite's internal tables and Android's android_metadata are skipped.
        try (Cursor c = src.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                creates.put(c.getString(0), c.getString(1));
            }
        } finally {
            src.close();
        }
        // For each table this collects the union of its statements' columns, in order of first
        // appearance, and the statements' positions. For example, queries [t:"a,b", u:"c",
        // t:"b,d"] give t → [a,b,d] with [0,2] and u → [c] with [1].
        if (queries != null) {
            for (int i = 0; i < queries.size(); i++) {
                // Every element of queries is cast to DbStatement.
                DbStatement statement = (DbStatement) queries.get(i);
                List<String> columns = tableColumns.get(statement.table);

                if (columns == null) {
                    tableColumns.put(statement.table, columns = new ArrayList<>());
                    tableQueries.put(statement.table, new ArrayList<Integer>());
                }
                for (String column : statement.columns()) {
                    if (!columns.contains(column)) {
                        columns.add(column);
                    }
                }
                tableQueries.get(statement.table).add(i);
            }
        }

        // open() fails on a missing file because it has no schema. In that case the file is
        // created directly and openCount is set to 1 by hand, to match the close() at the end.
        if (!open()) {
            if (!isAvailable()) {
                // a new file
                database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
                openCount = 1;
            } else {
                return false;
            }
        }
        try {
            // The source path is bound as an argument and the source becomes schema "src" on this
            // connection.
            database.execSQL("ATTACH DATABASE ? AS src", new Object[]{source.file.getPath()});
            try {
                database.beginTransaction();
                try {
                    // Tables are visited in HashMap order, not the source's order.
                    for (String table : creates.keySet()) {
                        List<String> columns = tableColumns.get(table);
                        List<String> sourceColumns = columnsIn("src", table);
                        // Tables no statement names are copied with all their source columns.
                        // Named tables keep only the statement columns the source table has, so a
                        // table whose statement columns are all absent is skipped.
                        if (columns == null) {
                            columns = sourceColumns;
                        } else {
                            columns.retainAll(sourceColumns);
                        }
                        if (columns.isEmpty()) {
                            continue;
                        }
                        List<String> own = columnsIn("main", table);
                        // No columns means the table is missing here, so it is created from the
                        // source's CREATE statement and its columns are read again.
                        if (own.isEmpty()) {
                            database.execSQL(creates.get(table));
                            own = columnsIn("main", table);
                        } else if (clear) {
                            database.execSQL("DELETE FROM main.\"" + table + "\"");
                        }
                        for (String column : columns) {
                            if (!own.contains(column)) {
                                // A column added this way has no type or default.
                                database.execSQL("ALTER TABLE main.\"" + table + "\" ADD COLUMN \"" + column + "\"");
                            }
                        }
                        StringBuilder list = new StringBuilder();
                        for (String column : columns) {
                            list.append(list.length() > 0 ? ", " : "").append('"').append(column).append('"');
                        }
                        // total_changes() counts rows changed on this connection, so a rise shows
                        // that the INSERT wrote rows. Rows skipped by IGNORE do not count.
                        long before = database.compileStatement("SELECT total_changes()").simpleQueryForLong();
                        database.execSQL("INSERT OR " + (replace ? "REPLACE" : "IGNORE") + " INTO main.\"" + table
                                + "\" (" + list + ") SELECT " + list + " FROM src.\"" + table + "\"");
                        long after = database.compileStatement("SELECT total_changes()").simpleQueryForLong();
                        if (changes != null && after > before) {
                            // With byQuery, positions in queries are reported instead of names,
                            // and tables no statement names add nothing.
                            if (!byQuery) {
                                changes.add(table);
                            } else if (tableQueries.containsKey(table)) {
                                changes.addAll(tableQueries.get(table));
                            }
                        }
                    }
                    // An exception in the loop skips this line, so endTransaction rolls back every
                    // table copied so far.
                    database.setTransactionSuccessful();
                    ok = true;
                } finally {
                    database.endTransaction();
                }
            } finally {
                // The source is detached after the transaction has ended, whether it committed or
                // rolled back.
                database.execSQL("DETACH DATABASE src");
            }
        } catch (SQLiteException e) {
            Log.w("DbFile", "merge of " + source.file + " failed: " + e.getMessage());
            ok = false;
        } finally {
            // This releases the count from open() or the one set by hand above.
            close();
        }
        // The source is deleted only after a merge that succeeded.
        if (ok && removeSource) {
            source.deleteFile();
        }
        return ok;
    }

    private List<String> columnsIn(String schemaName, String table) {
        ArrayList<String> columns = new ArrayList<>();

        // schemaName is "main" or "src". The column name is column 1 of each table_info row.
        try (Cursor c = database.rawQuery("PRAGMA " + schemaName + ".table_info(\"" + table + "\")", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(1));
            }
        }
        return columns;
    }

    /**
     * The columns a query template takes from its table; "%@" stands for a language code until
     * bind replaces it.
     */
    public static class DbStatement {

        /**
         * Package-private because copyFrom groups statements by this table.
         */
        final String table;
        /**
         * A comma-separated list that toSql uses as written and columns() splits.
         */
        private final String columns;

        public DbStatement(String table, String columns) {
            this.table = table;
            this.columns = columns;
        }

        public DbStatement bind(String placeholder, String value) {
            // A new statement is returned and this one is unchanged. Every occurrence of
            // placeholder is replaced.
            return new DbStatement(table, columns.replace(placeholder, value));
        }

        List<String> columns() {
            ArrayList<String> list = new ArrayList<>();

            // Each comma-separated item, trimmed, is taken as one column name.
            for (String column : columns.split(",")) {
                list.add(column.trim());
            }
            return list;
        }

        /**
         * The statement's columns of the rows the where clause selects.
         */
        public String toSql(String where) {
            // The where text is appended as given, with no binding.
            return "SELECT " + columns + " FROM " + table + (where != null ? " WHERE " + where : "");
        }
    }

    /**
     * Hands a file on through an Intent.
     */
    public static class ImageSourceBundle implements Parcelable {

        private final String path;

        public ImageSourceBundle(DbFile source) {
            // Only the path crosses the Parcel. A null source gives a null path.
            this.path = source != null ? source.file.getPath() : null;
        }

        ImageSourceBundle(Parcel in) {
            this.path = in.readString();
        }

        public DbFile getSource() {
            // The receiver gets a new DbFile without a schema and with its own count, not the
            // sender's instance.
            return path != null ? new DbFile(new File(path)) : null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
        }

        public static final Creator<ImageSourceBundle> CREATOR = new Creator<ImageSourceBundle>() {
            @Override
            public ImageSourceBundle createFromParcel(Parcel in) {
                return new ImageSourceBundle(in);
            }

            @Override
            public ImageSourceBundle[] newArray(int size) {
                return new ImageSourceBundle[size];
            }
        };
    }
}
