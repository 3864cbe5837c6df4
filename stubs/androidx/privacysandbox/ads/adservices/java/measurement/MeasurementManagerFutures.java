package androidx.privacysandbox.ads.adservices.java.measurement;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import futures.FutureCompletion;

// Stand-in for the device's ad-services trigger registration (a device service, not served here): it records
// each registered URI and completes its future; only a test's failNext() makes the next registration fail.
public class MeasurementManagerFutures {
    public static final List<Uri> registered = new CopyOnWriteArrayList<>();
    private static Throwable nextFailure;

    public static MeasurementManagerFutures from(Context context) {
        return new MeasurementManagerFutures();
    }

    public static synchronized void failNext(Throwable failure) {
        nextFailure = failure;
    }

    /**
     * Completes at once, recording the URI unless failNext armed a failure, unlike the library,
     * which passes the URI to the system measurement service.
     */
    public FutureCompletion registerTriggerAsync(Uri trigger) {
        Throwable failure;
        synchronized (MeasurementManagerFutures.class) {
            failure = nextFailure;
            nextFailure = null;
        }
        FutureCompletion future = new FutureCompletion();
        if (failure != null) {
            future.setException(failure);
        } else {
            registered.add(trigger);
            future.set(null);
        }
        return future;
    }
}
