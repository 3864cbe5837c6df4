/*
 * Logs a failed task's throwable at error level, using the LogTag's text as the tag.
 */
package errorhandling;

import android.util.Log;

import coroutinecontext.LogTag;

public final class ExceptionHandlers {
    public static void handle(LogTag tag, Throwable e) {
        Log.e(tag.toString(), "Task failed", e);
    }
}
