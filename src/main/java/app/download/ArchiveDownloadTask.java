/*
 * Runs on the downloads queue after an archive finishes, asking the server to fetch the listener's
 * guide.
 */
package app.download;

class ArchiveDownloadTask implements Runnable {

    final ArchiveDownloadListener callback;

    ArchiveDownloadTask(ArchiveDownloadListener callback) {
        this.callback = callback;
    }

    @Override public void run() {
        callback.server.fetchGuideTask(callback.guide);
    }
}
