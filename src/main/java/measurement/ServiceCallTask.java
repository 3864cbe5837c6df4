/*
 * Runnable, usually passed through ScreenTracker, that for kind 1 sends the stored consent text to
 * the service; other kinds return at once.
 */
package measurement;

import android.os.RemoteException;

public class ServiceCallTask implements Runnable {
    private final ScreenTracker tracker;
    // 1: send the stored DMA consent.
    private final int kind;

    public ServiceCallTask(ScreenTracker tracker, int kind) {
        this.tracker = tracker;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) {
            return;
        }
        try {
            // The prefs are read when the task runs, not when it is queued, so a call that waited
            // for the binding sends the latest stored value.
            String consent = ((AppMeasurementImpl) tracker.host).prefs.getDmaConsent().serialized;
            // tracker.service must already be set. runOnService ensures this, because it runs the
            // task only after the binding is set.
            tracker.service.setDmaConsent(consent, tracker.buildAppDescriptor(false));
        } catch (RemoteException e) {
            tracker.getLogger().error.log("Failed to send DMA consent settings to the service", e);
        }
        // Stamped even when the remote call threw.
        tracker.recordServiceCall();
    }
}
