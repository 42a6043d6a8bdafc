/*
 * Fires from the handler after a failed code request's delay. If the server is still started, it
 * queues the resend on the serial queue; otherwise the retry is dropped.
 */
package app.download;

import app.net.Request;

class DataCodeRetryCheck implements Runnable {

    final CodeSyncCallback callback;
    final Request request;

    DataCodeRetryCheck(CodeSyncCallback callback, Request request) {
        this.callback = callback;
        this.request = request;
    }

    @Override public void run() {
        if (callback.server.isStarted()) {
            callback.server.getSerialQueue().execute(new DataCodeRecheckRun(this));
        }
    }
}
