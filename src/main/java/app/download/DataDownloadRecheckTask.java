/*
 * Resends a failed data download request through the server connection, run from the serial queue.
 */
package app.download;

class DataDownloadRecheckTask implements Runnable {

    final DataDownloadRetryTask retry;

    DataDownloadRecheckTask(DataDownloadRetryTask retry) {
        this.retry = retry;
    }

    @Override public void run() {
        retry.callback.server.getConnection().send(retry.request);
    }
}
