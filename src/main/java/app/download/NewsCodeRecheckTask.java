/*
 * Resends the original news code request once the 10-second wait after a reply without a download
 * code passes.
 */
package app.download;

class NewsCodeRecheckTask implements Runnable {

    final NewsCodeRetryTask retryTask;

    NewsCodeRecheckTask(NewsCodeRetryTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override public void run() {
        retryTask.saveTask.callback.server.getConnection().send(retryTask.saveTask.request);
    }
}
