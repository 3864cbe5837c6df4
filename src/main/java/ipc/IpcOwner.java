/*
 * Holds the context used for unbinding and the scheduled executor that runs MessengerIpcClient's
 * connection work and request timeouts.
 */
package ipc;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;

public class IpcOwner {
    public final Context context;
    public final ScheduledExecutorService executor;

    public IpcOwner(Context context, ScheduledExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }
}
