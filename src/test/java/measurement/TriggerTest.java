/*
 * Exercises trigger URI registration through TriggerManager against the MeasurementManagerFutures
 * stub, whose static registered list every test reads and clearRegistrations empties first. Each
 * test sets the state-tracking flag in the metadata and starts the fixture. It then feeds triggers
 * or failed futures through TaskRunnable on the worker. Finally it checks which URIs reached the
 * stub, the timestamps kept in prefs (keyed by a TriggerUri's second argument) and the retryDelay
 * backoff. The backoff test arms failures with failNext and advances the main looper's clock so
 * each scheduled retry fires.
 */
package measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;

import androidx.privacysandbox.ads.adservices.java.measurement.MeasurementManagerFutures;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;

import futures.FutureCompletion;
import tasks.ServiceStub;
import tasks.TaskRunnable;

public class TriggerTest extends MeasurementFixture {
    private final TriggerUri trigger = new TriggerUri("https://a.test/t", 2, 300L);
    private TriggerManager manager;

    @Before
    public void clearRegistrations() {
        // registered is static and outlives a test, so without clearing it, URIs left by an
        // earlier test would break the equality and isEmpty checks.
        MeasurementManagerFutures.registered.clear();
    }

    private void startWith(boolean stateTracking) throws Exception {
        // Written before start(null) because the tests rely on it: with false no timestamps are
        // expected in prefs, with true they are.
        metaData().putBoolean("measurement.trigger_state_tracking", stateTracking);
        start(null);
        manager = measurement.triggerManager;
    }

    private SparseArray<Long> timestamps() throws Exception {
        return onWorker(() -> measurement.prefs.getTriggerTimestamps());
    }

    private void queue(TriggerUri... triggers) throws Exception {
        // Selector 8 takes the trigger list and the manager; settle follows so the assertions see
        // the finished registrations.
        onWorker(() -> { new TaskRunnable(8, Arrays.asList(triggers), manager).run(); return null; });
        settle();
    }

    private void fail(Future<?> future) throws Exception {
        // Selector 18 takes the given future and a ServiceStub for the fixed trigger, so each call
        // shows how the manager reacts to that one registration outcome.
        onWorker(() -> { new TaskRunnable(future, new ServiceStub(manager, trigger), 18).run(); return null; });
    }

    /**
     * Completed with the failure before it is handed over, so the manager finds it already failed.
     */
    private static FutureCompletion failed(Throwable failure) {
        FutureCompletion future = new FutureCompletion();
        future.setException(failure);
        return future;
    }

    @Test
    public void newerTriggersAreRegisteredOneAtATime() throws Exception {
        device.triggerUris.add(new TriggerUri("https://a.test/service", 1, 500L));
        metaData().putBoolean("measurement.enable_triggers", true);
        startWith(true);
        // The service's URI is registered at start because enable_triggers is on, so its timestamp
        // 500 becomes the stored value for key 1.
        await(() -> !MeasurementManagerFutures.registered.isEmpty());
        assertEquals(500L, timestamps().get(1).longValue());
        // Key 1 already holds 500, so old at 400 is expected to be skipped and new at 600
        // registered. trigger has key 2 with nothing stored, so it is registered too, giving
        // service, new, trigger in that order.
        queue(new TriggerUri("https://a.test/old", 1, 400L), new TriggerUri("https://a.test/new", 1, 600L), trigger);
        List<Uri> expected = Arrays.asList(Uri.parse("https://a.test/service"), Uri.parse("https://a.test/new"), Uri.parse(trigger.uri));
        assertEquals(expected, MeasurementManagerFutures.registered);
        assertEquals(600L, timestamps().get(1).longValue());
        assertEquals(300L, timestamps().get(2).longValue());
        // After only successes the delay is expected to sit at its floor of 1.
        assertEquals(1, manager.retryDelay);
        // A null future is accepted here, and toString is expected to name the wrapped
        // ServiceStub.
        assertTrue(new TaskRunnable(null, new ServiceStub(manager, trigger), 18).toString().startsWith("TaskRunnable{tasks.ServiceStub@"));
    }

    @Test
    public void withoutStateTrackingNothingIsStored() throws Exception {
        startWith(false);
        queue(trigger, new TriggerUri("https://a.test/next", 2, 400L));
        assertEquals(2, MeasurementManagerFutures.registered.size());
        // Both URIs still register with tracking off, but nothing is written to prefs.
        assertEquals(0, timestamps().size());
    }

    @Test
    public void failuresAreClassified() throws Exception {
        startWith(true);
        // Starts at 8 so that the reset to 1 after a background-start failure is visible.
        manager.retryDelay = 8;
        fail(failed(new IllegalStateException("Background start not allowed")));
        assertTrue(manager.backgroundRestricted);
        assertEquals(1, manager.retryDelay);
        assertTrue(manager.getPendingTriggers().contains(trigger));
        manager.getPendingTriggers().clear();
        // A SecurityException naming READ_DEVICE_CONFIG keeps the trigger pending and doubles the
        // delay from 1 to 2. One with any other message, as next, drops the URI and only logs.
        fail(failed(new SecurityException("Caller lacks READ_DEVICE_CONFIG")));
        assertTrue(manager.getPendingTriggers().contains(trigger));
        assertEquals(2, manager.retryDelay);
        manager.getPendingTriggers().clear();
        fail(CompletableFuture.failedFuture(new SecurityException("Caller is not allowed")));
        assertTrue(logged("registerTriggerAsync failed. Dropping URI"));
        assertFalse(manager.getPendingTriggers().contains(trigger));
        // After the drop, key 2 still reads 300, the trigger's own timestamp.
        assertEquals(300L, timestamps().get(2).longValue());
    }

    @Test
    public void otherFailuresAreRetriedWithDoublingDelay() throws Exception {
        startWith(true);
        onWorker(() -> manager.getPendingTriggers().add(trigger));
        // delay walks 1, 2, 4, 8, 16, 32. Only the first attempt is started directly. Each later
        // attempt fires by advancing the clock by half the current delay, which is the wait
        // scheduled before the last doubling. For example, at delay 4 the clock moves 2 s, the
        // wait set when retryDelay was 2.
        for (int delay = 1; delay <= 32; delay <<= 1) {
            MeasurementManagerFutures.failNext(new RuntimeException("busy"));
            if (delay == 1) {
                onWorker(() -> { manager.processPendingTriggers(); return null; });
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(delay / 2));
            }
            settle();
            assertEquals(delay * 2, manager.retryDelay);
        }
        // This failure is fired by the 32 s wait. Instead of doubling retryDelay past 64, it is
        // expected to reset it to 1 and log that it may try later.
        MeasurementManagerFutures.failNext(new RuntimeException("busy"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        settle();
        assertEquals(1, manager.retryDelay);
        assertTrue(logged("registerTriggerAsync failed. May try later"));
        // No failure is armed now, so any retry in these five minutes would register the URI; the
        // empty list shows that none was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        settle();
        assertTrue(MeasurementManagerFutures.registered.isEmpty());
    }
}
