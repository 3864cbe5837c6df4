/*
 * Runs its Runnable on every broadcast it receives and ignores the intent; the filter given at
 * registration decides which broadcasts arrive.
 */
package monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverCallbackImpl extends BroadcastReceiver {
    private final Runnable onChange;

    public ReceiverCallbackImpl(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onChange.run();
    }
}
