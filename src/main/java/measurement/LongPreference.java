/*
 * A long kept under one key in the AnalyticsPrefs preferences. get() returns 0 when the key is
 * unset, and set() writes asynchronously through apply().
 */
package measurement;

public class LongPreference {
    private final AnalyticsPrefs prefs;
    private final String key;

    public LongPreference(AnalyticsPrefs prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    public long get() {
        return prefs.getPreferences().getLong(key, 0L);
    }

    public void set(long value) {
        prefs.getPreferences().edit().putLong(key, value).apply();
    }
}
