/*
 * Keeps one binding to a remote Messenger service and tracks the requests sent through it.
 * Requests wait in queue until the client is connected. When sent, they move into pendingRequests
 * keyed by request id. They leave when a reply arrives or the connection fails. Changes are
 * synchronized on this object, which ClientRunnable also locks while draining the queue.
 */
package ipc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import java.util.ArrayDeque;

import api.ApiFailure;
import tasks.ServiceStub;
import tasks.TaskRunnable;

public class MessengerIpcClient implements ServiceConnection, Handler.Callback {
    public final IpcOwner owner;
    // 0 idle, 1 binding, 2 connected, 3 disconnected.
    public int state;
    public ServiceStub messenger;
    public final ArrayDeque<MessengerRequest> queue = new ArrayDeque<>();
    public final SparseArray<MessengerRequest> pendingRequests = new SparseArray<>();
    /**
     * Replies arrive through a Handler on the main looper, so handleMessage runs on the main
     * thread.
     */
    public final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), this));

    public MessengerIpcClient(IpcOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is handed to the owner's executor rather than being handled on the callback
        // thread.
        owner.executor.execute(new TaskRunnable(3, binder, this));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        handleDisconnect(2, "Service disconnected");
    }

    /**
     * Fails every queued and pending request with one shared ApiFailure. Example: code 2 with
     * "Service disconnected" gives the message "2: Service disconnected".
     */
    public synchronized void handleDisconnect(int code, String message) {
        ApiFailure failure = new ApiFailure(code + ": " + message, null);
        for (MessengerRequest request : queue) {
            request.fail(failure);
        }
        for (int i = 0; i < pendingRequests.size(); i++) {
            pendingRequests.valueAt(i).fail(failure);
        }
        queue.clear();
        pendingRequests.clear();
        // The client unbinds only if it was binding or connected. The state becomes 3 either way,
        // which stops ClientRunnable's loop.
        boolean bound = state == 1 || state == 2;
        state = 3;
        if (bound) {
            owner.context.unbindService(this);
        }
    }

    public synchronized void unbindIfIdle() {
        // The connection is released only when the client is connected and has nothing queued and
        // nothing awaiting a reply.
        if (state == 2 && queue.isEmpty() && pendingRequests.size() == 0) {
            state = 3;
            owner.context.unbindService(this);
        }
    }

    @Override
    public synchronized boolean handleMessage(Message message) {
        // A reply carries its request id in arg1. An unknown or already removed id is ignored, and
        // the message is always reported as handled.
        MessengerRequest request = pendingRequests.get(message.arg1);
        if (request != null) {
            pendingRequests.remove(message.arg1);
            request.complete(message.getData());
            unbindIfIdle();
        }
        return true;
    }
}
