/*
 * Runs on the serial queue with a successful code reply and decides whether the data download can
 * begin. A missing codDescarga field yields the marker "@" and schedules a DataCodeRetryTask in 10
 * seconds. Otherwise the code, the size (default 0) and the full-version flag (default true) go to
 * preferences, and downloadData starts with them.
 */
package app.download;

import android.content.SharedPreferences;

import app.net.Request;
import app.net.Response;

class DataCodeSaveTask implements Runnable {

    final CodeSyncCallback callback;
    final Response response;
    final Request request;

    DataCodeSaveTask(CodeSyncCallback callback, Response response, Request request) {
        this.callback = callback;
        this.response = response;
        this.request = request;
    }

    @Override public void run() {
        final SharedPreferences pref = callback.preferences;
        String dataDownloadCode = response.getString("codDescarga", "@");

        // A reply that lacks the field and one whose field is literally "@" take the same retry
        // path.
        if (dataDownloadCode.equals("@")) { // code not available yet, retry
            callback.server.getHandler().postDelayed(new DataCodeRetryTask(this), 10000L);
        } else { // download code available, start download
            final SharedPreferences.Editor editor = pref.edit();
            // save download code and size
            editor.putString("dataDownloadCode", response.getString("codDescarga", ""));
            editor.putInt("dataDownloadSize", response.getInt("tamDescarga", 0));
            editor.putBoolean("dataFullVersion", response.getBoolean("isFullVersion", true));
            editor.apply();

            // apply updates the in-memory preferences at once, so downloadData reading pref
            // already sees the new code and size.
            callback.server.downloadData(pref);
        }
    }
}
