/*
 * Runs blocks on a wrapped Executor; WorkerTask uses it to start each worker.
 */
package dispatch;

import java.util.concurrent.Executor;

public class Dispatcher {
    private final Executor executor;

    public Dispatcher(Executor executor) {
        this.executor = executor;
    }

    // Always true: every block is handed to the executor.
    public boolean isDispatchNeeded() {
        return true;
    }

    /**
     * The WorkerTask argument is not used, so ordering and threading are left entirely to the
     * executor.
     */
    public void dispatch(WorkerTask context, Runnable block) {
        executor.execute(block);
    }
}
