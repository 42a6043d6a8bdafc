/*
 * Resends the request held by a DataCodeRetryCheck through the server connection, run from the
 * serial queue.
 */
package app.download;

class DataCodeRecheckRun implements Runnable {

    final DataCodeRetryCheck check;

    DataCodeRecheckRun(DataCodeRetryCheck check) {
        this.check = check;
    }

    @Override public void run() {
        check.callback.server.getConnection().send(check.request);
    }
}
