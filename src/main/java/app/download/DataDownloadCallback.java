/*
 * Tracks the data file download request. Progress is relayed to the server's listener, and a
 * success marks the response done and queues installation of the file. A failure either resends
 * the same request after a delay or clears pending data.
 */
package app.download;

import android.util.Log;

import java.io.File;

import data.ErrorDetails;

import app.net.Request;
import app.net.RequestCallback;
import app.net.Response;

class DataDownloadCallback extends RequestCallback {

    final ServerManager server;
    final File file;
    final int errorCode;

    DataDownloadCallback(ServerManager server, File file, int errorCode) {
        this.server = server;
        this.file = file;
        this.errorCode = errorCode;
    }

    /**
     * Answers true only while the server reports a pending update.
     */
    @Override public boolean shouldRetry(Request request) {
        return server.isPendingUpdate();
    }

    @Override public void onSuccess(Request request, Response response) {
        response.setDone(true);
        server.getSerialQueue().execute(new DataDownloadStartTask(this));
    }

    @Override public void onFailure(Request request, int errorType, int code, ErrorDetails data) {
        switch (errorType) {
            case 4:
            case 3:
                // The file is deleted only for source 4, so a source 3 failure leaves it on disk
                // before the retry.
                if (errorType == 4 && file.exists() && !file.delete()) {
                    Log.e("JGServerManger", "unable to delete file " + file.getAbsolutePath());
                }

                if (errorType == 4 && code == 3) {
                    server.clearPendingDataAsync(true, true, true);
                } else {
                    // With an update pending the wait is 10 seconds; otherwise it is
                    // ServerManager.retryDelay.
                    server.getHandler().postDelayed(new DataDownloadRetryTask(this, request), server.isPendingUpdate() ? 10000L : ServerManager.retryDelay);
                }
                break;
            default:
                // Source 6 also reports an update error of kind 0 with this callback's error code
                // before pending data is cleared without retry.
                if (errorType == 6) {
                    server.getListener().onUpdateError(server, 0, errorCode);
                }

                server.clearPendingDataAsync(true, true, false);
                break;
        }
    }

    @Override public void onProgress(Request request, float done) {
        server.getListener().onDataProgress(server, done);
    }
}
