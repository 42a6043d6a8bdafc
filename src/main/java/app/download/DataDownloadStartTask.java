/*
 * Runs on the serial queue after a successful data download and installs the downloaded file
 * through the server.
 */
package app.download;

class DataDownloadStartTask implements Runnable {

    final DataDownloadCallback callback;

    DataDownloadStartTask(DataDownloadCallback callback) {
        this.callback = callback;
    }

    @Override public void run() {
        callback.server.installData(callback.file);
    }
}
