/*
 * Resends the original code request of a DataCodeSaveTask once its 10-second wait for a download
 * code has passed.
 */
package app.download;

class DataCodeRecheckTask implements Runnable {

    final DataCodeRetryTask retryTask;

    DataCodeRecheckTask(DataCodeRetryTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override public void run() {
        retryTask.saveTask.callback.server.getConnection().send(retryTask.saveTask.request);
    }
}
