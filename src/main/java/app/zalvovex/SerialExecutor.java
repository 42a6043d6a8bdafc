/*
 * Queues tasks on a single-thread executor with no limit on the queue. Its daemon thread does not
 * keep the JVM from exiting.
 */
package app.zalvovex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one at a time, in order, on one worker thread with the given name.
 */
public class SerialExecutor {

    private final ExecutorService worker;

    public SerialExecutor(final String name) {
        worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void execute(Runnable task) {
        worker.execute(task);
    }
}
