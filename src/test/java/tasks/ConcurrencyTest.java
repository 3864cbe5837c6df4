/*
 * Unit checks for small concurrency helpers under Robolectric. They cover BackoffCounter doubling
 * through BackoffPolicy, EventBus fan-out, WorkerTask batching onto a Dispatcher, and
 * AsyncFunction results and failures passed through ChainedRunnable and TaskRunnable. Tests that
 * record output share the seen list, which JUnit creates fresh for each test instance.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import async.AsyncFunction;
import callbacks.ChainedRunnable;
import dispatch.Dispatcher;
import dispatch.WorkerTask;
import events.EventBus;
import events.EventMessage;
import exceptions.TaskException;
import helpers.BackoffCounter;
import helpers.BackoffPolicy;
import subscribers.EventSubscriber;

@RunWith(RobolectricTestRunner.class)
public class ConcurrencyTest {
    private final List<Object> seen = new ArrayList<>();

    @Test
    public void backoffDoublesOnlyAnUnchangedCounter() {
        List<String> logs = new ArrayList<>();
        // Formats each record with its parameters, so the list holds the final text rather than
        // the pattern.
        BackoffCounter.logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                logs.add(java.text.MessageFormat.format(record.getMessage(), record.getParameters()));
            }
            public void flush() { }
            public void close() { }
        });
        BackoffCounter counter = new BackoffCounter("delay", 5);
        // The counter starts at 5; one run of the policy doubles it to 10 and logs once.
        new TaskRunnable(21, null, new BackoffPolicy(counter)).run();
        assertEquals(10, counter.current.get());
        assertEquals(List.of("Increased delay to 10"), logs);
        // This policy is made while the counter reads 10, and the counter is then moved to 7. The
        // run therefore finds a changed value and leaves 7 alone.
        BackoffPolicy stale = new BackoffPolicy(counter);
        counter.current.set(7);
        new TaskRunnable(21, null, stale).run();
        assertEquals(7, counter.current.get());
        BackoffCounter zero = new BackoffCounter("zero", 0);
        // Doubling zero still gives 0.
        new TaskRunnable(21, null, new BackoffPolicy(zero)).run();
        assertEquals(0, zero.current.get());
    }

    @Test
    public void eventBusDeliversEachMessageToEverySubscriberInOrder() {
        EventBus bus = new EventBus();
        new TaskRunnable(23, (EventSubscriber) message -> seen.add("a" + message.data), bus).run();
        new TaskRunnable(23, (EventSubscriber) message -> seen.add("b" + message.data), bus).run();
        // Subscribers were added a then b, and each message reaches both before the next is sent,
        // giving a1, b1, a2, b2.
        new TaskRunnable(22, bus, new EventMessage(1)).run();
        new TaskRunnable(22, bus, new EventMessage(2)).run();
        assertEquals(List.of("a1", "b1", "a2", "b2"), seen);
    }

    @Test
    public void workerRunsEveryTaskAndYieldsAfterSixteen() {
        ArrayDeque<Runnable> dispatched = new ArrayDeque<>();
        // The dispatcher only queues the runnable, so the test decides when the worker runs.
        WorkerTask worker = new WorkerTask(new Dispatcher(dispatched::add), 1);
        for (int i = 0; i < 20; i++) {
            int n = i;
            worker.execute(() -> {
                if (n == 3) {
                    throw new IllegalStateException("task 3");
                }
                seen.add(n);
            });
        }
        // Twenty executes produce a single dispatch while work is pending.
        assertEquals(1, dispatched.size());
        Runnable first = dispatched.poll();
        first.run();
        // The first run takes sixteen tasks. Task 3 throws and is logged rather than recorded, so
        // 15 land in seen. The same runnable is then dispatched again to yield, and its second run
        // takes the last four, reaching 19.
        assertEquals(15, seen.size());
        assertSame(first, dispatched.poll());
        first.run();
        assertEquals(19, seen.size());
        assertTrue(dispatched.isEmpty());
        assertEquals("task 3", ShadowLog.getLogsForTag("WorkerTask").get(0).throwable.getMessage());
        // With the queue drained, a new task dispatches the worker again.
        worker.execute(() -> seen.add(20));
        dispatched.poll().run();
        assertEquals(20, seen.size());
    }

    private AsyncFunction function(Exception failure) {
        // load gives 2, and apply multiplies by 10 or throws the given failure; deliver records
        // the result and then the exception, two entries per delivery.
        return new AsyncFunction() {
            public Object load() {
                return 2;
            }

            public Object apply(Object input) throws Exception {
                if (failure != null) {
                    throw failure;
                }
                return (Integer) input * 10;
            }

            public void deliver(Object result, TaskException e) {
                seen.add(result);
                seen.add(e);
            }
        };
    }

    @Test
    public void functionsDeliverResultsAndFailures() {
        AsyncFunction receiver = function(null);
        // With input 4 the chain delivers 40. The TaskRunnable 99 path starts from load's 2 and
        // delivers 20, each time with a null exception.
        new ChainedRunnable(function(null), receiver, 4, 0).run();
        new TaskRunnable(99, receiver, function(null)).run();
        assertEquals(Arrays.asList(40, null, 20, null), seen);
        seen.clear();
        TaskException known = new TaskException("s", "c", "r", null);
        // A TaskException thrown by apply reaches deliver unchanged, while any other exception,
        // next, is wrapped so that it becomes the cause.
        new ChainedRunnable(function(known), receiver, 4, 0).run();
        assertSame(known, seen.get(1));
        IllegalStateException other = new IllegalStateException("x");
        new TaskRunnable(99, receiver, function(other)).run();
        assertSame(other, ((TaskException) seen.get(3)).getCause());
    }
}
