/*
 * Writes one boolean key to the measurement preferences file.
 */
package measurement;

public class BooleanPreference {
    private final AnalyticsPrefs prefs;
    private final String key;

    public BooleanPreference(AnalyticsPrefs prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    public void set(boolean value) {
        // The write goes through getPreferences, so it needs AnalyticsPrefs to be initialized;
        // apply writes asynchronously.
        prefs.getPreferences().edit().putBoolean(key, value).apply();
    }
}
