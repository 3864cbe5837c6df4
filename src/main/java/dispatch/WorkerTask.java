/*
 * Caps how many queued runnables run at once on a Dispatcher. execute queues a task and starts a
 * worker while fewer than parallelism are running. Each worker then pulls further tasks through
 * nextTask until the queue is empty, when it stops and gives back its slot. running is changed
 * only through runningWorkers, and both the count and the queue are changed under the queue lock.
 */
package dispatch;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import tasks.TaskRunnable;

public class WorkerTask {
    public static final AtomicIntegerFieldUpdater<WorkerTask> runningWorkers =
            AtomicIntegerFieldUpdater.newUpdater(WorkerTask.class, "running");
    private volatile int running;
    public final Dispatcher dispatcher;
    private final int parallelism;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();

    public WorkerTask(Dispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    public void execute(Runnable task) {
        Runnable next;
        synchronized (queue) {
            queue.add(task);
            // At the limit the task waits in the queue for a running worker. Example: with
            // parallelism 2 and two workers active, a third task is queued and running stays at 2.
            if (running >= parallelism) {
                return;
            }
            runningWorkers.incrementAndGet(this);
            next = queue.poll();
        }
        // The dispatch happens after the lock is released, so the executor call never holds the
        // queue lock.
        dispatcher.dispatch(this, new TaskRunnable(24, this, next));
    }

    // Under the queue lock, so a task queued while a worker stops is taken by a new worker.
    public Runnable nextTask() {
        synchronized (queue) {
            Runnable next = queue.poll();
            if (next == null) {
                runningWorkers.decrementAndGet(this);
            }
            return next;
        }
    }
}
