/*
 * For kind 0, fetches trigger URIs from the service and hands them to TriggerManager through a
 * TaskRunnable posted to the worker; any other kind does nothing. run() only posts, so it may be
 * called from any thread.
 */
package measurement;

import android.os.RemoteException;

import tasks.TaskRunnable;

public class TaskThread implements Runnable {
    private final TriggerManager manager;
    // 0: fetch the app's trigger URIs from the measurement service.
    private final int kind;

    public TaskThread(TriggerManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0) {
            return;
        }
        ScreenTracker tracker = manager.getScreenTracker();
        // runOnService needs the worker thread, which is why the outer post is there. It waits for
        // a binding if none exists.
        manager.getWorker().post(() -> tracker.runOnService(() -> {
            try {
                // The result is posted again rather than handled inline, so it is processed in its
                // own worker turn.
                manager.getWorker().post(new TaskRunnable(8, tracker.service.getTriggerUris(tracker.buildAppDescriptor(false)), manager));
                tracker.recordServiceCall();
            } catch (RemoteException e) {
                manager.getLogger().error.log("Failed to get trigger URIs", e);
            }
        }));
    }
}
