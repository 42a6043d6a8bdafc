/*
 * Fires from the handler 10 seconds after a news reply came without a code, and queues the resend
 * only if the server is still started.
 */
package app.download;

class NewsCodeRetryTask implements Runnable {

    final NewsCodeSaveTask saveTask;
    NewsCodeRetryTask(NewsCodeSaveTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override public void run() {
        if (saveTask.callback.server.isStarted()) {
            saveTask.callback.server.getSerialQueue().execute(new NewsCodeRecheckTask(this));
        }
    }
}
