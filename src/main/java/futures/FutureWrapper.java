/*
 * A settable Future that completes only once, either with a value or with a failure wrapped in a
 * FailureHolder. set and addListener share the object lock. Listeners added before completion are
 * queued and run by set, and later ones run at once. Blocking get calls wait on the same monitor
 * that set notifies. Cancellation is stored as a CancellationException failure.
 */
package futures;

import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureWrapper extends InternalFutureFailureAccess implements Future<Object> {
    // The result, or a FailureHolder.
    public volatile Object value;
    /**
     * done and listeners are guarded by this object's lock. Only value is volatile, so isCancelled
     * can read it without locking.
     */
    private boolean done;
    private final List<Runnable> listeners = new ArrayList<>();

    public boolean set(Object result) {
        List<Runnable> ready;
        synchronized (this) {
            // Only the first set or setException takes effect. Later calls return false and leave
            // the outcome unchanged.
            if (done) {
                return false;
            }
            value = result;
            done = true;
            // This wakes the threads blocked in get. The listeners are copied here and run after
            // the lock is released, so they never run while holding it.
            notifyAll();
            ready = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : ready) {
            listener.run();
        }
        return true;
    }

    public boolean setException(Throwable failure) {
        return set(new FailureHolder(failure));
    }

    public void addListener(Runnable listener, Executor executor) {
        synchronized (this) {
            if (!done) {
                // Queued listeners are wrapped so that, when set runs them, they still go through
                // the executor they were added with.
                listeners.add(() -> executor.execute(listener));
                return;
            }
        }
        // The future is already complete, so the listener is handed to its executor right away,
        // outside the lock.
        executor.execute(listener);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // mayInterruptIfRunning is ignored. Cancelling only stores a CancellationException
        // failure, and it returns false if the future is already complete.
        return setException(new CancellationException());
    }

    @Override
    public boolean isCancelled() {
        return value instanceof FailureHolder && ((FailureHolder) value).cause instanceof CancellationException;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized Object get() throws InterruptedException, ExecutionException {
        while (!done) {
            wait();
        }
        return result();
    }

    @Override
    public synchronized Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once, so wakeups do not extend the wait. Example: with a 100 ms
        // timeout, after 60 ms of waiting only 40 ms remain for the next timedWait.
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!done) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    @Override
    protected Throwable tryInternalFastPathGetFailure() {
        // Returns a cause only when this is a FutureCompletion that failed; in every other case it
        // returns null.
        return this instanceof FutureCompletion && value instanceof FailureHolder ? ((FailureHolder) value).cause : null;
    }

    /**
     * Unwraps the stored outcome. A plain value is returned, a cancellation is rethrown unchanged,
     * and any other cause is wrapped in ExecutionException.
     */
    private Object result() throws ExecutionException {
        if (!(value instanceof FailureHolder)) {
            return value;
        }
        Throwable cause = ((FailureHolder) value).cause;
        if (cause instanceof CancellationException) {
            throw (CancellationException) cause;
        }
        throw new ExecutionException(cause);
    }
}
