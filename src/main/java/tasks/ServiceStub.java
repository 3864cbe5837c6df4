/*
 * Holds either a Messenger over a checked binder, or an owner and trigger pair used to record a
 * trigger's timestamp.
 */
package tasks;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import measurement.AnalyticsPrefs;
import measurement.EventInterceptor;
import measurement.TriggerManager;
import measurement.TriggerUri;

// A service's Messenger (opcode 3), a trigger registration (opcode 18) or an event interceptor (opcode 13).
public final class ServiceStub implements EventInterceptor {
    private Messenger messenger;
    public Object owner;
    public Object trigger;

    public ServiceStub(IBinder binder) throws RemoteException {
        String descriptor = binder.getInterfaceDescriptor();
        // Only a binder that reports the Messenger interface descriptor is accepted; any other
        // throws a RemoteException naming that descriptor.
        if (!"android.os.IMessenger".equals(descriptor)) {
            throw new RemoteException("Invalid interface descriptor: " + descriptor);
        }
        messenger = new Messenger(binder);
    }

    public ServiceStub(Object owner, Object trigger) {
        this.owner = owner;
        this.trigger = trigger;
    }

    public void send(Message message) throws RemoteException {
        messenger.send(message);
    }

    public void completeTrigger() {
        // Needs the owner and trigger constructor, called with a TriggerManager and a TriggerUri;
        // other types fail these casts.
        AnalyticsPrefs prefs = ((TriggerManager) owner).getPrefs();
        TriggerUri triggerUri = (TriggerUri) trigger;
        SparseArray<Long> timestamps = prefs.getTriggerTimestamps();
        // SparseArray.put replaces an existing key, so each source keeps only its latest timestamp
        // before the array is written back.
        timestamps.put(triggerUri.source, triggerUri.timestamp);
        prefs.setTriggerTimestamps(timestamps);
    }
}
