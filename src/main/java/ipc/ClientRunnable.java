/*
 * Drains a MessengerIpcClient's queue to the remote service while the client is connected. For
 * kind 0, each request is moved into the pending map and given a timeout task under the client
 * lock, then sent outside that lock. Any other kind does nothing.
 */
package ipc;

import android.os.Message;
import android.os.RemoteException;

import java.util.concurrent.TimeUnit;

import tasks.TaskRunnable;

public class ClientRunnable implements Runnable {
    private final MessengerIpcClient client;
    // 0: send the queued requests.
    private final int kind;

    public ClientRunnable(MessengerIpcClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void run() {
        while (kind == 0) {
            MessengerRequest request;
            synchronized (client) {
                // The loop stops when the client is not connected or nothing is queued. A failed
                // send sets state 3 in handleDisconnect, which ends the loop on the next pass.
                if (client.state != 2 || client.queue.isEmpty()) {
                    return;
                }
                request = client.queue.poll();
                client.pendingRequests.put(request.requestId, request);
                // A TaskRunnable for this request is scheduled thirty seconds later on the owner's
                // executor.
                client.owner.executor.schedule(new TaskRunnable(4, request, client), 30, TimeUnit.SECONDS);
            }
            // arg1 carries the request id, which handleMessage uses to match the reply to its
            // pending request.
            Message message = Message.obtain(null, request.what, request.requestId, 0);
            message.replyTo = client.replyTo;
            message.setData(request.data);
            try {
                client.messenger.send(message);
            } catch (RemoteException e) {
                client.handleDisconnect(2, e.getMessage());
            }
        }
    }
}
