/*
 * Drives MessengerIpcClient against a fake Messenger service and checks its state numbers and
 * request results. Work passes between the main looper, idled by hand, and a single-thread
 * executor that the client owns. A test drains that executor by submitting an empty task and
 * waiting for it. Failed requests surface as an ExecutionException from the request's result
 * future.
 */
package ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tasks.TaskRunnable;

@RunWith(RobolectricTestRunner.class)
public class MessengerIpcTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final MessengerIpcClient client = new MessengerIpcClient(new IpcOwner(app, executor));
    /**
     * The tests key this request as 7 in pendingRequests, and replies match it through arg1 7; the
     * echoed "what 1" shows that 1 becomes the sent message's what.
     */
    private final MessengerRequest request = new MessengerRequest(7, 1, new Bundle());

    @After
    public void stop() {
        executor.shutdownNow();
    }

    private String failure() {
        // Returns the failure's cause message; a result that succeeds, or is still pending after
        // one second, makes assertThrows fail instead.
        return assertThrows(ExecutionException.class, () -> request.result.get(1, TimeUnit.SECONDS)).getCause().getMessage();
    }

    @Test
    public void connectedClientSendsQueuedRequestsAndGetsReplies() throws Exception {
        // Copying arg1 into the reply lets the client match it to its request, and the data echoes
        // what for the check below.
        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            Message reply = Message.obtain(null, 0, message.arg1, 0);
            reply.getData().putString("echo", "what " + message.what);
            try {
                message.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
            return true;
        }));
        Intent intent = new Intent("ipc.TEST").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, "Service"), service.getBinder());
        client.queue.add(request);
        // The client starts from state 1 with one queued request.
        client.state = 1;
        app.bindService(intent, client, Context.BIND_AUTO_CREATE);
        CountDownLatch gate = new CountDownLatch(1);
        // The gate keeps the executor busy while the main looper delivers the connection, so work
        // the client posts waits behind it; the two empty tasks then drain that work and whatever
        // it queues next.
        executor.submit(() -> gate.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        executor.submit(() -> null).get();
        executor.submit(() -> null).get();
        assertEquals(2, client.state);
        // Runs the fake service's handler, whose reply completes the request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("what 1", ((Bundle) request.result.get(1, TimeUnit.SECONDS)).getString("echo"));
        assertEquals(0, client.pendingRequests.size());
        // With nothing pending, the client reaches state 3 and unbinds.
        assertEquals(3, client.state);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(client));
    }

    @Test
    public void nullOrForeignBinderFailsTheQueue() {
        client.queue.add(request);
        // Opcode 3 with a null binder fails queued requests with a null-connection error, empties
        // the queue and ends in state 3.
        new TaskRunnable(3, null, client).run();
        assertTrue(failure().contains("Null service connection"));
        assertEquals(3, client.state);
        assertTrue(client.queue.isEmpty());

        MessengerRequest next = new MessengerRequest(8, 1, null);
        client.pendingRequests.put(8, next);
        // A binder with a foreign descriptor ends pending requests the same way.
        new TaskRunnable(3, new Binder("other"), client).run();
        assertTrue(next.result.isDone());
        assertEquals(3, client.state);
    }

    @Test
    public void unansweredRequestTimesOut() {
        client.pendingRequests.put(7, request);
        // Opcode 4 times the request out: its result fails and its pending entry is removed.
        new TaskRunnable(4, request, client).run();
        assertEquals("Timed out waiting for response", failure());
        assertEquals(0, client.pendingRequests.size());
    }

    @Test
    public void timeoutAfterTheReplyChangesNothing() throws Exception {
        client.pendingRequests.put(7, request);
        // The reply carrying arg1 7 completes the request first, so the later timeout leaves the
        // Bundle result untouched.
        client.handleMessage(Message.obtain(null, 0, 7, 0));
        new TaskRunnable(4, request, client).run();
        assertFalse(request.result.isCancelled());
        assertTrue(request.result.get() instanceof Bundle);
    }
}
