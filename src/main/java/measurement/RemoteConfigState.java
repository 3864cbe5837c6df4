/*
 * Reads and writes one string under a key in the AnalyticsPrefs preferences, and can read that
 * string back as a Bundle of string values parsed from a JSON object.
 */
package measurement;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

// A string pref; null removes it.
public class RemoteConfigState {
    private final AnalyticsPrefs prefs;
    private final String key;

    public RemoteConfigState(AnalyticsPrefs prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    public String get() {
        // Null when the key is unset.
        return prefs.getPreferences().getString(key, null);
    }

    public void set(String value) {
        prefs.getPreferences().edit().putString(key, value).apply();
    }

    // Reads the value as a JSON object of strings.
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        String json = get();
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    bundle.putString(name, object.getString(name));
                }
            } catch (JSONException e) {
                // A parse error is logged, and the bundle keeps whatever was put before the error.
                // Malformed text therefore yields an empty or partial bundle.
                prefs.getLogger().error.log("Error loading bundle from prefs", e);
            }
        }
        return bundle;
    }
}
