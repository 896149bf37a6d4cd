/*
 * One fixed pool of four threads serves all callers, so at most four runnables run at once and the
 * rest wait in its queue.
 */
package threading;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread on a small pool shared by the whole process: searches, page
 * renders and thumbnails may overlap.
 */
public class BackgroundExecutor implements Executor {

    public final ExecutorService pool = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "background");
        // Daemon threads never keep the process from exiting.
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
