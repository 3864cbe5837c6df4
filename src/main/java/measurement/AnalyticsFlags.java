/*
 * Named flags, each with a preference-style key and a default. Three are boolean switches for
 * triggers, and one is a long maximum age for trigger URIs.
 */
package measurement;

public final class AnalyticsFlags {
    public static final Flag ENABLE_TRIGGERS = new Flag("measurement.enable_triggers", true);
    public static final Flag TRIGGER_STATE_TRACKING = new Flag("measurement.trigger_state_tracking", true);
    public static final Flag CLASSIFY_TRIGGER_ERRORS = new Flag("measurement.classify_trigger_errors", true);
    public static final Flag TRIGGER_URI_MAX_AGE = new Flag("measurement.trigger_uri_max_age", 86400000L);
}
