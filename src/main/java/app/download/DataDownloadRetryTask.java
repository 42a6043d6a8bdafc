/*
 * Runs from the handler after the delay chosen in DataDownloadCallback. It queues the resend on
 * the serial queue only if the server is still started; otherwise the retry is dropped.
 */
package app.download;

import app.net.Request;

class DataDownloadRetryTask implements Runnable {

    final DataDownloadCallback callback;
    final Request request;

    DataDownloadRetryTask(DataDownloadCallback callback, Request request) {
        this.callback = callback;
        this.request = request;
    }

    @Override public void run() {
        if (callback.server.isStarted()) {
            callback.server.getSerialQueue().execute(new DataDownloadRecheckTask(this));
        }
    }
}
