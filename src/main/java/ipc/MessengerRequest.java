/*
 * One IPC call: its id, message code and payload, plus a future that is completed once by the
 * reply or failed by a disconnect.
 */
package ipc;

import android.os.Bundle;

import api.ApiFailure;
import futures.FutureCompletion;

public class MessengerRequest {
    public final int requestId;
    public final int what;
    public final Bundle data;
    public final FutureCompletion result = new FutureCompletion();

    public MessengerRequest(int requestId, int what, Bundle data) {
        this.requestId = requestId;
        this.what = what;
        this.data = data;
    }

    public void fail(ApiFailure failure) {
        // Whichever of fail or complete comes first decides the outcome, because FutureWrapper
        // ignores the later call.
        result.setException(failure);
    }

    public void complete(Bundle reply) {
        result.set(reply);
    }
}
