/*
 * Handles a file download request. A success marks the response done and queues
 * FileDownloadDoneTask, which installs the file under its name. A source 3, 4 or 6 failure clears
 * pending data.
 */
package app.download;

import android.util.Log;

import java.io.File;

import data.ErrorDetails;

import app.net.Request;
import app.net.RequestCallback;
import app.net.Response;

class FileDownloadCallback extends RequestCallback {

    final ServerManager server;
    final File file;
    final String name;
    final int errorCode;

    FileDownloadCallback(ServerManager server, File file, String name, int errorCode) {
        this.server = server;
        this.file = file;
        this.name = name;
        this.errorCode = errorCode;
    }

    @Override
    public void onSuccess(Request request, Response response) {
        response.setDone(true);
        server.getSerialQueue().execute(new FileDownloadDoneTask(this));
    }

    @Override
    public void onFailure(Request request, int source, int error, ErrorDetails data) {
        switch (source) {
            case 4:
            case 3:
                // A file left on disk is deleted only for source 4; a failed delete is only
                // logged.
                if (source == 4 && file.exists()) {
                    if (!file.delete()) {
                        Log.e("JGServerManger", "unable to delete file " + file.getAbsolutePath());
                    }
                }

                // No retry is posted here. Source 4 with error 3 just sets the last flag of
                // clearPendingDataAsync to true.
                final boolean shouldRetry = source == 4 && error == 3;
                server.clearPendingDataAsync(true, true, shouldRetry);
                break;
            case 6:
                // Source 6 reports an update error of kind 1, where the data download uses kind 0.
                server.getListener().onUpdateError(server, 1, errorCode);
                server.clearPendingDataAsync(true, true, false);
                break;
            // Any other source is ignored, and pending data stays untouched.
            default:
                break;
        }
    }
}
