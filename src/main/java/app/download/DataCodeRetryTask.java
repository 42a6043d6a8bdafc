/*
 * Fires 10 seconds after a reply came without a download code, and queues a resend on the serial
 * queue only if the server is still started.
 */
package app.download;

class DataCodeRetryTask implements Runnable {

    final DataCodeSaveTask saveTask;

    DataCodeRetryTask(DataCodeSaveTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override public void run() {
        if (saveTask.callback.server.isStarted()) {
            saveTask.callback.server.getSerialQueue().execute(new DataCodeRecheckTask(this));
        }
    }
}
