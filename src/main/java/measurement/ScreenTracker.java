/*
 * Keeps at most one binding at a time through service, connection and connecting. reconnect,
 * disconnect and runOnService check for the worker thread, and the connection posts its callbacks
 * there too. runOnService runs a call at once when the service is bound; otherwise it queues the
 * call and starts a bind, and the connection drains the queue when the binder arrives. Remote
 * calls get their AppDescriptor from buildAppDescriptor and stamp lastServiceCall with
 * recordServiceCall.
 */
package measurement;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

// The link to the device's measurement service; calls wait in a queue until it is connected.
public class ScreenTracker extends EarlyComponent {
    /**
     * Non-null only while bound; MeasurementServiceConnection sets it.
     */
    public MeasurementServiceApi service;
    MeasurementServiceConnection connection;
    /**
     * True from a successful bindService until the connection callback or disconnect().
     */
    boolean connecting;
    final List<Runnable> queued = new ArrayList<>();
    /**
     * Uses elapsedRealtime, so changes to the wall clock don't affect it.
     */
    private long lastServiceCall;

    public ScreenTracker(ComponentHost host) {
        super(host);
    }

    public void reconnect() {
        checkOnWorkerThread();
        // Already bound, or a bind in flight: return, so repeated calls while waiting don't bind
        // twice.
        if (service != null || connecting) {
            return;
        }
        // The same connection object is reused across reconnects until disconnect() drops it.
        if (connection == null) {
            connection = new MeasurementServiceConnection(this);
        }
        Intent intent = new Intent("com.google.android.gms.measurement.START").setPackage("com.google.android.gms");
        // bindService returns false when it can't bind. connecting then stays false, and queued
        // calls wait for the next reconnect().
        connecting = getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        getLogger().verbose.log("Binding to device MeasurementService", connecting);
    }

    public void disconnect() {
        checkOnWorkerThread();
        if (connection != null) {
            // Unbinding also retires the connection, so its pending callbacks are ignored. queued
            // is left as it is, so waiting calls run after a later bind.
            getContext().unbindService(connection);
            connection = null;
        }
        connecting = false;
        service = null;
    }

    public void runOnService(Runnable task) {
        checkOnWorkerThread();
        if (service != null) {
            task.run();
            return;
        }
        // Queued before reconnect. The binder arrives in a later worker turn, so the task is
        // already queued when the queue is drained.
        queued.add(task);
        reconnect();
    }

    public boolean isServiceAvailable() {
        return service != null;
    }

    public void sendConsent(boolean connect) {
        ServiceCallTask task = new ServiceCallTask(this, 1);
        // Without connect, and with no service bound, the consent call is only queued and waits
        // until another call starts a bind.
        if (connect || service != null) {
            runOnService(task);
        } else {
            queued.add(task);
        }
    }

    public void fetchAppInstanceId(AtomicReference<String> instanceId) {
        runOnService(() -> {
            try {
                // Runs only once the service is connected. Until then instanceId keeps its prior
                // value, and a RemoteException leaves it unchanged.
                instanceId.set(service.getAppInstanceId(buildAppDescriptor(false)));
                recordServiceCall();
            } catch (RemoteException e) {
                getLogger().error.log("Failed to get app instance id", e);
            }
        });
    }

    // The descriptor is cached in the app metadata until its clearCache().
    public AppDescriptor buildAppDescriptor(boolean refresh) {
        AppMetadata metadata = ((AppMeasurementImpl) host).getAppMetadata();
        if (metadata.descriptor == null) {
            // The descriptor captures the app id, GMP app id and cached instance id as they are on
            // the first build.
            metadata.descriptor = new AppDescriptor(metadata.getAppId(), metadata.getGmpAppId(), metadata.cachedInstanceId);
        }
        return metadata.descriptor;
    }

    public void recordServiceCall() {
        lastServiceCall = SystemClock.elapsedRealtime();
    }
}
