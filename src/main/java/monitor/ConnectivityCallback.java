/*
 * Forwards the default-network callback to one Runnable, run both when a network becomes available
 * and when one is lost, without saying which.
 */
package monitor;

import android.net.ConnectivityManager;
import android.net.Network;

public class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    private final Runnable onChange;

    public ConnectivityCallback(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void onAvailable(Network network) {
        onChange.run();
    }

    @Override
    public void onLost(Network network) {
        onChange.run();
    }
}
