/*
 * Base for work run once after a delay. schedule() stamps scheduledTime in wall-clock millis and
 * posts a TaskRunnable built from this task and its host to the main thread's Handler.
 */
package measurement;

import android.os.Handler;
import android.os.Looper;

import tasks.TaskRunnable;

public abstract class DelayedTask {
    private final ComponentHost host;
    // 0 when nothing is scheduled.
    public volatile long scheduledTime;

    public DelayedTask(ComponentHost host) {
        this.host = host;
    }

    public abstract void execute();

    public void schedule(long delayMillis) {
        scheduledTime = System.currentTimeMillis();
        // Each call posts a new message; earlier posts stay queued.
        new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(5, this, host), delayMillis);
    }
}
