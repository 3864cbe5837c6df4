/*
 * Runs one Runnable on each connectivity change and picks the mechanism by API level: the
 * default-network callback from Android N on, the connectivity broadcast before that. Nothing is
 * watched until register is called.
 */
package network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import monitor.ConnectivityCallback;
import monitor.ReceiverCallbackImpl;
import tasks.TaskRunnable;

public class NetworkMonitor {
    public final Context context;
    public final ConnectivityManager connectivityManager;
    private final Runnable onChange;

    public NetworkMonitor(Context context, Runnable onChange) {
        this.context = context;
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
        this.onChange = onChange;
    }

    // Returns the runnable that stops the watching.
    public Runnable register() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityCallback callback = new ConnectivityCallback(onChange);
            connectivityManager.registerDefaultNetworkCallback(callback);
            // The returned TaskRunnable carries this monitor and the exact object registered, the
            // callback here and the receiver below, with opcodes 19 and 20 telling the two apart.
            return new TaskRunnable(19, this, callback);
        }
        ReceiverCallbackImpl receiver = new ReceiverCallbackImpl(onChange);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return new TaskRunnable(20, this, receiver);
    }
}
