/*
 * reset() records the session start as elapsedRealtime.
 */
package measurement;

import android.os.SystemClock;

public class SessionState {
    private long startTime;

    public void reset() {
        startTime = SystemClock.elapsedRealtime();
    }
}
