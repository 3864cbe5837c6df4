/*
 * Runs posted tasks one at a time, in posting order, on a single dedicated HandlerThread, and lets
 * callers assert that they are on that thread.
 */
package measurement;

import android.os.Handler;
import android.os.HandlerThread;

public class WorkerScheduler extends EarlyComponent {
    private final HandlerThread thread = new HandlerThread("Measurement Worker");
    private Handler handler;

    public WorkerScheduler(ComponentHost host) {
        super(host);
    }

    @Override
    public void onInitialize() {
        thread.start();
        // onInitialize must run before post, because the handler only exists once the thread has
        // started and has a looper.
        handler = new Handler(thread.getLooper());
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    @Override
    public void checkOnWorkerThread() {
        // Thread identity is compared, so every other thread, the main one included, gets the
        // exception.
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Call expected from worker thread");
        }
    }
}
