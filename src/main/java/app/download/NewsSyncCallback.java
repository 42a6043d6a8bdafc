/*
 * Handles the news code request. A success passes the reply to a NewsCodeSaveTask on the serial
 * queue. Any failure, whatever its source or code, clears pending data with the last flag false
 * and never retries.
 */
package app.download;

import android.content.SharedPreferences;

import data.ErrorDetails;

import app.net.Request;
import app.net.RequestCallback;
import app.net.Response;

class NewsSyncCallback extends RequestCallback {

    final ServerManager server;
    final SharedPreferences preferences;

    NewsSyncCallback(ServerManager server, SharedPreferences preferences) {
        this.server = server;
        this.preferences = preferences;
    }

    @Override public void onSuccess(Request request, Response response) {
        server.getSerialQueue().execute(new NewsCodeSaveTask(this, response, request));
    }

    @Override public void onFailure(Request request, int source, int code, ErrorDetails data) {
        server.clearPendingDataAsync(true, true, false);
    }
}
