/*
 * Gives each test's app the permissions, a bind target for the measurement service, and metadata
 * before start runs the host's initialize. Tests then reach the worker thread through onWorker and
 * pump the main looper and the worker together with settle. They read FA log lines through logged.
 */
package measurement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.internal.measurement.zzdw;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import device.MeasurementServiceBinder;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Starts measurement as the host does, on the app installed with its permissions.
@RunWith(RobolectricTestRunner.class)
public abstract class MeasurementFixture {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fake service binder; tests read what it received, such as consent, screen and parameter
     * values.
     */
    protected final MeasurementServiceBinder device = new MeasurementServiceBinder();
    protected final AppMeasurementDynamiteService service = new AppMeasurementDynamiteService();
    /**
     * Assigned only by start, so onWorker and settle must not run before start.
     */
    protected AppMeasurementImpl measurement;

    @Before
    public void installApp() throws Exception {
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        Intent intent = new Intent("com.google.android.gms.measurement.START").setPackage("com.google.android.gms");
        // Maps the start intent to device, so binding reaches the fake service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "MeasurementService"), device);
        // The startup's own trigger fetch runs on a thread of its own; a test that wants it turns it on.
        metaData().putBoolean("measurement.enable_triggers", false);
        // JUnit runs this before subclass @Before methods, so their metadata and everything
        // startup logs come after this clear.
        ShadowLog.clear();
    }

    protected Bundle metaData() throws Exception {
        PackageManager pm = app.getPackageManager();
        Bundle data = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // Metadata is null when the manifest declares none, so a fresh Bundle is installed and
        // callers can put into it.
        if (data == null) {
            data = new Bundle();
            shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = data;
        }
        return data;
    }

    protected AppMeasurementImpl start(String consentText) throws Exception {
        // 1000 is the startup time; StartupTest sees it stored as first_open_time.
        service.initialize(app, new zzdw("app", consentText), 1000L);
        measurement = service.measurement;
        settle();
        return measurement;
    }

    // Runs what the main looper and the worker have queued, until both are done.
    protected void settle() throws Exception {
        // Uses four rounds because work on either side can queue more on the other; a longer chain
        // than that would need more rounds.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            onWorker(() -> null);
        }
    }

    protected <T> T onWorker(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Running the callable on the worker lets it touch state that is checked for the worker
        // thread, and the future carries its result or exception back.
        measurement.worker.post(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwraps the exception so tests see the callable's own one, such as the
            // IllegalStateException in eventInterceptorIsSetOnce.
            throw (Exception) e.getCause();
        }
    }

    protected void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls at most 100 times, 50 ms apart with a settle each time, and returns without
        // failing when the condition never holds, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
    }

    protected boolean logged(String text) {
        return ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.contains(text));
    }
}
