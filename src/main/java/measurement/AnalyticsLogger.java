/*
 * Logging component that exposes one channel per Android log level, plus a helper that wraps
 * values.
 */
package measurement;

import android.util.Log;

public class AnalyticsLogger extends EarlyComponent {
    public final LogChannel verbose = new LogChannel(Log.VERBOSE);
    public final LogChannel debug = new LogChannel(Log.DEBUG);
    public final LogChannel info = new LogChannel(Log.INFO);
    /**
     * notice uses the same INFO level as info.
     */
    public final LogChannel notice = new LogChannel(Log.INFO);
    public final LogChannel warning = new LogChannel(Log.WARN);
    public final LogChannel error = new LogChannel(Log.ERROR);

    public AnalyticsLogger(ComponentHost host) {
        super(host);
    }

    /**
     * Wraps a plain string as a LogValue so it can be passed to a channel.
     */
    public static LogValue wrapValue(String value) {
        return new LogValue(value);
    }
}
