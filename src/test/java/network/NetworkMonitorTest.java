/*
 * Checks that both ways NetworkMonitor can listen for connectivity changes stop delivering once
 * torn down, counting deliveries in changes. One test fires the registered network callback by
 * hand through the Robolectric ConnectivityManager shadow. The other sends CONNECTIVITY_ACTION
 * broadcasts and idles the main looper so the receiver runs.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import monitor.ReceiverCallbackImpl;
import tasks.TaskRunnable;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger changes = new AtomicInteger();
    private final NetworkMonitor monitor = new NetworkMonitor(app, changes::incrementAndGet);

    @Test
    public void stoppingUnregistersTheNetworkCallback() {
        Runnable stop = monitor.register();
        // register() is expected to add exactly one callback, so the first one found is it;
        // calling onAvailable directly counts one change.
        ConnectivityManager.NetworkCallback callback = shadowOf(monitor.connectivityManager).getNetworkCallbacks().iterator().next();
        callback.onAvailable(monitor.connectivityManager.getActiveNetwork());
        assertEquals(1, changes.get());
        stop.run();
        assertTrue(shadowOf(monitor.connectivityManager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void stoppingUnregistersTheReceiver() {
        ReceiverCallbackImpl receiver = new ReceiverCallbackImpl(changes::incrementAndGet);
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it must be idled before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Selector 20 with the monitor and the receiver is expected to unregister the receiver, so
        // the second broadcast leaves the count at the 1 from the first.
        new TaskRunnable(20, monitor, receiver).run();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.get());
    }
}
