/*
 * Singleton whose string form is the log tag that ExceptionHandlers passes to Log.e.
 */
package coroutinecontext;

public final class LogTag {
    public static final LogTag INSTANCE = new LogTag();

    @Override
    public String toString() {
        return "WorkerTask";
    }
}
