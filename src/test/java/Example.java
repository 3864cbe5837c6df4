/*
 * Initializes measurement with ad storage granted and analytics storage denied, and waits for the
 * worker to finish what startup queued. It then prints the FA log lines and the stored app id,
 * first open time and consent. Next it runs three TaskRunnables in turn: a subscriber paired with
 * an EventBus, the bus paired with a message, and a backoff policy over a counter whose value it
 * prints last.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.internal.measurement.zzdw;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import events.EventBus;
import events.EventMessage;
import helpers.BackoffCounter;
import helpers.BackoffPolicy;
import subscribers.EventSubscriber;
import tasks.TaskRunnable;

// The example (not part of the test suite): the host starts measurement, then two other tasks run.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        AppMeasurementDynamiteService service = new AppMeasurementDynamiteService();
        service.initialize(app, new zzdw("app", "ad_storage=granted,analytics_storage=denied"), System.currentTimeMillis());
        CountDownLatch started = new CountDownLatch(1);
        // The worker runs tasks in posting order, so the latch opens only after everything queued
        // ahead of it.
        service.measurement.worker.post(started::countDown);
        // The false returned on a ten-second timeout is ignored, so the prints run either way.
        started.await(10, TimeUnit.SECONDS);
        ShadowLog.getLogsForTag("FA").forEach(log -> System.out.println("FA: " + log.msg));
        SharedPreferences prefs = service.measurement.prefs.getPreferences();
        System.out.println("gmp_app_id: " + prefs.getString("gmp_app_id", null));
        System.out.println("first_open_time: " + prefs.getLong("first_open_time", 0));
        // The defaults null, 0 and 100 show which keys startup never wrote.
        System.out.println("consent: " + prefs.getString("consent_settings", null) + " (source " + prefs.getInt("consent_source", 100) + ")");

        EventBus bus = new EventBus();
        // The subscription runs before the post below, so the message has a subscriber to print
        // it.
        new TaskRunnable(23, (EventSubscriber) message -> System.out.println("event bus delivered: " + message.data), bus).run();
        new TaskRunnable(22, bus, new EventMessage("hello")).run();
        BackoffCounter counter = new BackoffCounter("retry delay", 5);
        new TaskRunnable(21, null, new BackoffPolicy(counter)).run();
        System.out.println("backoff: " + counter.name + " = " + counter.current.get());
    }
}
