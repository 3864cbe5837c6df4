/*
 * Ties a DelayedTask to one TriggerManager action, chosen by kind at construction. Both actions
 * check for the worker thread, so execute() must run there.
 */
package measurement;

public class ScheduledUploadTask extends DelayedTask {
    private final TriggerManager manager;
    // 0 retries the pending triggers, 1 refreshes the TCF data.
    private final int kind;

    public ScheduledUploadTask(TriggerManager manager, AppMeasurementImpl host, int kind) {
        super(host);
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void execute() {
        // Any kind other than 0 falls to default and refreshes TCF data, so an unknown kind acts
        // like 1.
        switch (kind) {
            case 0:
                manager.processPendingTriggers();
                return;
            default:
                manager.refreshTcfData();
        }
    }
}
