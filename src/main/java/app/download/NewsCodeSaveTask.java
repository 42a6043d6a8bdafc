/*
 * Runs on the serial queue with a successful news code reply. A missing codDescarga yields "@" and
 * schedules a NewsCodeRetryTask in 10 seconds. Otherwise the code, the size (default 0) and the
 * full-version flag (default true) are saved under news keys, and downloadNews starts.
 */
package app.download;

import android.content.SharedPreferences;

import app.net.Request;
import app.net.Response;

class NewsCodeSaveTask implements Runnable {

    final NewsSyncCallback callback;
    final Response response;
    final Request request;

    NewsCodeSaveTask(NewsSyncCallback callback, Response response, Request request) {
        this.callback = callback;
        this.response = response;
        this.request = request;
    }

    @Override public void run() {
        final SharedPreferences pref = callback.preferences;
        String downloadCode = response.getString("codDescarga", "@");

        if (downloadCode.equals("@")) { // code not available yet, retry
            callback.server.getHandler().postDelayed(new NewsCodeRetryTask(this), 10000L);
        } else { // download code available, start download
            // save download code and size
            pref.edit().putString("newsDownloadCode", downloadCode)
                    .putInt("newsDownloadSize", response.getInt("tamDescarga", 0))
                    .putBoolean("newsFullVersion", response.getBoolean("isFullVersion", true))
                    .apply();

            // apply updates the in-memory preferences at once, so downloadNews already reads the
            // new code.
            callback.server.downloadNews(pref);
        }
    }
}
