/*
 * Broadcast receiver that, for kind 0, runs TaskThread kind 0 against the host's trigger manager;
 * other kinds do nothing.
 */
package measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverCallback extends BroadcastReceiver {
    private final AppMeasurementImpl host;
    // 0: TRIGGERS_AVAILABLE.
    private final int kind;

    public ReceiverCallback(AppMeasurementImpl host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 0) {
            // The new thread only posts work to the worker, so it ends quickly.
            new Thread(new TaskThread(host.triggerManager, 0)).start();
        }
    }
}
