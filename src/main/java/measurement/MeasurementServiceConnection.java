/*
 * Receives the binder callbacks for ScreenTracker's binding and moves them onto the worker thread,
 * where the tracker's fields are changed. A callback from a connection that is no longer the
 * tracker's current one is ignored, so a late callback from an unbound connection can't install a
 * service.
 */
package measurement;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

import tasks.TaskRunnable;

public class MeasurementServiceConnection implements ServiceConnection {
    public final ScreenTracker tracker;

    public MeasurementServiceConnection(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    // On the worker the binder becomes the tracker's service and the queued calls run.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        tracker.getWorker().post(() -> {
            // disconnect() nulls the tracker's connection, so callbacks from an old binding stop
            // here.
            if (tracker.connection != this) {
                return;
            }
            // Cleared before the null check, so a null binder still ends the connecting state and
            // lets reconnect() bind again.
            tracker.connecting = false;
            if (binder == null) {
                return;
            }
            tracker.service = (MeasurementServiceApi) binder;
            tracker.getLogger().verbose.log("Connected to device MeasurementService", name);
            // The queue is copied and cleared before the calls run. Because service is already
            // set, calls made while these run go straight through runOnService and are not queued.
            ArrayList<Runnable> calls = new ArrayList<>(tracker.queued);
            tracker.queued.clear();
            for (Runnable call : calls) {
                call.run();
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        tracker.getWorker().post(new TaskRunnable(15, this, name));
    }
}
