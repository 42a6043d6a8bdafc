/*
 * Handles the reply to a data download code request. A success hands the response to a
 * DataCodeSaveTask on the serial queue; a failure either clears pending data or posts a
 * DataCodeRetryCheck that later resends the same request.
 */
package app.download;

import android.content.SharedPreferences;

import data.ErrorDetails;

import app.net.Request;
import app.net.RequestCallback;
import app.net.Response;

class CodeSyncCallback extends RequestCallback {

    final ServerManager server;
    final SharedPreferences preferences;

    CodeSyncCallback(ServerManager server, SharedPreferences preferences) {
        this.server = server;
        this.preferences = preferences;
    }

    @Override public void onSuccess(Request request, Response response) {
        server.getSerialQueue().execute(new DataCodeSaveTask(this, response, request));
    }

    @Override public void onFailure(Request request, int source, int code, ErrorDetails data) {
        switch (source) {
            case 4:
            case 3:
                // Source 4 with code 3 clears pending data with the last flag true. Any other
                // source 3 or 4 failure retries after 10 seconds while an update is pending,
                // otherwise after ServerManager.retryDelay.
                if (source == 4 && code == 3) {
                    server.clearPendingDataAsync(true, true, true);
                } else {
                    server.getHandler().postDelayed(new DataCodeRetryCheck(this, request), server.isPendingUpdate() ? 10000L : ServerManager.retryDelay);
                }
                break;
            default:
                // Every other source clears pending data with the last flag false and never
                // retries.
                server.clearPendingDataAsync(true, true, false);
                break;
        }
    }
}
