/*
 * Runnable whose behaviour depends on an integer kind. Kind 13 pushes default event parameters to
 * a ScreenTracker's service and records the call. Every other kind passes itself to a
 * TaskRunnable, which can read the three public fields.
 */
package callbacks;

import android.os.Bundle;
import android.os.RemoteException;

import measurement.AppDescriptor;
import measurement.ScreenTracker;
import tasks.TaskRunnable;

public class ChainedRunnable implements Runnable {
    public final Object function;
    public final Object receiver;
    public final Object argument;
    private final int kind;

    public ChainedRunnable(Object function, Object receiver, Object argument, int kind) {
        this.function = function;
        this.receiver = receiver;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 13: {
                // For kind 13 the fields are read by role: function is the tracker, argument is
                // the Bundle and receiver is the AppDescriptor. A field of another type throws
                // ClassCastException.
                ScreenTracker tracker = (ScreenTracker) function;
                try {
                    tracker.service.setDefaultEventParameters((Bundle) argument, (AppDescriptor) receiver);
                    // This is reached only when the remote call returned. A RemoteException skips
                    // the recording and goes to the error channel instead.
                    tracker.recordServiceCall();
                } catch (RemoteException e) {
                    tracker.getLogger().error.log("Failed to send default event parameters to service", e);
                }
                return;
            }
            default:
                new TaskRunnable(25, this, argument).run();
        }
    }
}
