/*
 * Runs the loader's Callable on the executor thread, then posts the outcome to the main thread as
 * a TaskRunnable.
 */
package loader;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import tasks.TaskRunnable;

public class LoadTask implements Runnable {
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final AsyncLoader loader;
    // 1 pending, 2 running, 3 finished.
    public volatile int status = 1;

    public LoadTask(AsyncLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        status = 2;
        Object data = null;
        try {
            data = loader.source.call();
        } catch (Exception e) {
            // A failed load delivers nothing, as a cancelled one.
            cancelled.set(true);
        }
        // This is posted even after a failure, with null data, so the main-thread step always runs
        // and can check cancelled.
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(2, this, data));
    }
}
