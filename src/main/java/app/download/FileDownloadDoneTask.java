/*
 * Runs on the serial queue after a file download succeeds, passing the file and its name to
 * installNews.
 */
package app.download;

class FileDownloadDoneTask implements Runnable {

    final FileDownloadCallback callback;

    FileDownloadDoneTask(FileDownloadCallback callback) {
        this.callback = callback;
    }

    @Override public void run() {
        callback.server.installNews(callback.file, callback.name);
    }
}
