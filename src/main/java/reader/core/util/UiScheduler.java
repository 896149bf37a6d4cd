/*
 * Keeps one repeating wrapper per task, posted on a main-thread Handler, so a task can be
 * restarted or cancelled through the same reference it was scheduled with.
 */
package reader.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** Runs tasks on the main thread again and again at their period, until cancelled. */
public final class UiScheduler {
    private static final UiScheduler instance = new UiScheduler();
    private Handler handler;
    /**
     * Maps each task to the wrapper actually posted, because removeCallbacks needs that wrapper.
     */
    private final Map<Runnable, Runnable> repeaters = new HashMap<>();

    public static UiScheduler getInstance() {
        return instance;
    }

    /** The task runs after period ms, then every period ms. Scheduling it again restarts it. */
    public synchronized void schedule(Runnable task, long period) {
        // Cancelling first means a task never has two wrappers queued.
        cancel(task);
        // The handler is made lazily and made again if it is not on the main looper.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        final Handler handler = this.handler;
        final Runnable repeater = new Runnable() {
            @Override
            public void run() {
                // Reposting before the run queues the next one first, so runs start period ms
                // apart.
                handler.postDelayed(this, period);
                task.run();
            }
        };
        repeaters.put(task, repeater);
        handler.postDelayed(repeater, period);
    }

    public synchronized void cancel(Runnable task) {
        final Runnable repeater = repeaters.remove(task);
        if (repeater != null) {
            handler.removeCallbacks(repeater);
        }
    }
}
