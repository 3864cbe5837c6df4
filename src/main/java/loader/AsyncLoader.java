/*
 * Holds the state of a loader that runs a Callable on an executor through LoadTask and reports to
 * a listener.
 */
package loader;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class AsyncLoader {
    final Executor executor;
    final Callable<?> source;
    public LoadListener listener;
    public LoadTask currentTask;
    public LoadTask cancellingTask;
    public boolean abandoned;

    public AsyncLoader(Executor executor, Callable<?> source) {
        this.executor = executor;
        this.source = source;
    }

    public void executePendingTask() {
        // The current task runs only if one exists and no earlier task is still being cancelled.
        if (cancellingTask == null && currentTask != null) {
            executor.execute(currentTask);
        }
    }
}
