/*
 * Keeps pending reports in the log table of database 3 and opens and closes it around each call.
 * Every method is synchronized, so a read and a delete cannot interleave. getPending returns every
 * report as one JSON array together with the highest id it saw. Once the server accepts that text,
 * the caller passes the id to confirm, which deletes only the rows that text covered.
 */
package app.common;

import android.content.ContentValues;
import android.util.Pair;

import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports kept until the server acknowledges them (the "data" field of checkServerData).
 */
public class DataCache {

    private final DbFile log;

    public DataCache(DbHandle storage) {
        this.log = storage.getDatabase(3);
    }

    /**
     * One pending report per code: a new one replaces the previous.
     */
    public synchronized void report(int code, String key, String message) {
        if (log.open()) {
            // Deleting by code first leaves at most one row per code, and the new row then goes to
            // the end of the id order.
            log.delete("log", "code = ?", new String[]{String.valueOf(code)});
            ContentValues values = new ContentValues(4);
            values.put("code", code);
            values.put("key", key);
            values.put("message", message);
            // Seconds since the epoch, the unit getPending sends.
            values.put("time", System.currentTimeMillis() / 1000L);
            log.insert("log", values);
            log.close();
        }
    }

    public synchronized void remove(int code) {
        if (log.open()) {
            log.delete("log", "code = ?", new String[]{String.valueOf(code)});
            log.close();
        }
    }

    /**
     * The id of the last pending report with all pending reports as JSON text; -1 when there are
     * none.
     */
    public synchronized Pair<Long, String> getPending() {
        long last = -1L;
        JSONArray reports = new JSONArray();

        if (log.open()) {
            DbCursor cursor = log.query("SELECT id, code, key, message, time FROM log ORDER BY id");
            try {
                while (cursor.moveToNext()) {
                    // Rows come in id order, so last ends as the largest id; for ids 4, 5 and 7 it
                    // is 7.
                    last = cursor.getLong(0);
                    reports.put(new JSONObject().put("code", cursor.getInt(1)).put("key", cursor.getString(2))
                            .put("message", cursor.getString(3)).put("time", cursor.getLong(4)));
                }
            } catch (JSONException e) {
                // A JSON error makes the id -1, the same as an empty or unopened log, even if some
                // reports were already put in the array.
                last = -1L;
            }
            cursor.close();
            log.close();
        }
        return new Pair<>(last, reports.toString());
    }

    /**
     * Drops the reports up to the id that getPending gave.
     */
    public synchronized void confirm(long last) {
        if (log.open()) {
            // Rows stored after getPending carry higher ids and survive. A report that was
            // replaced in the meantime is kept in its new row.
            log.delete("log", "id <= ?", new String[]{String.valueOf(last)});
            log.close();
        }
    }
}
