/*
 * One log priority, writing each message to the platform log under the tag FA.
 */
package measurement;

import android.util.Log;

public class LogChannel {
    private final int level;

    public LogChannel(int level) {
        this.level = level;
    }

    // Writes "message: arg1, arg2" under the tag FA.
    public void log(String message, Object... args) {
        StringBuilder text = new StringBuilder(message);
        String separator = ": ";
        // Example: log("Sent", 3, "x") writes Sent: 3, x; with no args the message is written
        // alone.
        for (Object arg : args) {
            text.append(separator).append(arg);
            separator = ", ";
        }
        Log.println(level, "FA", text.toString());
    }
}
