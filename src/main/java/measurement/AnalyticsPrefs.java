/*
 * Stores measurement state in a private SharedPreferences file that is opened in onInitialize. The
 * typed preference objects and every getter here reach the file through getPreferences, so nothing
 * can be read or written before initialization. Consent, the measurement switch, deferred
 * collection and trigger timestamps are stored as plain values or as strings parsed back on read.
 * IAB TCF keys come from the app's default preferences instead.
 */
package measurement;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.util.StringJoiner;

public class AnalyticsPrefs extends EarlyComponent {
    /**
     * Null until onInitialize assigns it.
     */
    public SharedPreferences preferences;
    public final LongPreference firstOpenTime = new LongPreference(this, "first_open_time");
    public final LongPreference sessionId = new LongPreference(this, "session_id");
    public final LongPreference lastPauseTime = new LongPreference(this, "last_pause_time");
    public final RemoteConfigState instanceIdPref = new RemoteConfigState(this, "app_instance_id");
    public final RemoteConfigState rolloutsPref = new RemoteConfigState(this, "stored_rollouts");
    public final RemoteConfigState personalizationPref = new RemoteConfigState(this, "allow_personalized_ads");
    public final RemoteConfigState policyPref = new RemoteConfigState(this, "stored_tcf_purpose_consents");
    public final RemoteConfigState defaultEventParams = new RemoteConfigState(this, "default_event_parameters");
    public final BooleanPreference initializationFlag = new BooleanPreference(this, "measurement_initialized");

    public AnalyticsPrefs(ComponentHost host) {
        super(host);
    }

    @Override
    public void onInitialize() {
        preferences = getContext().getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        // Every read and write passes through here, and preferences is still null before
        // onInitialize.
        verifyInitialized();
        return preferences;
    }

    // The app's default prefs, where the IAB TCF keys live.
    public SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public ConsentSettings getConsentSettings() {
        // With no stored source the default 100 is used, and a missing settings string gives
        // settings with no values.
        return ConsentSettings.fromString(getPreferences().getInt("consent_source", 100), getPreferences().getString("consent_settings", null));
    }

    public void setConsentSettings(ConsentSettings consent) {
        getPreferences().edit().putString("consent_settings", consent.toString()).putInt("consent_source", consent.source).apply();
    }

    public boolean allowsSource(int source) {
        // Compares against the stored source, or 100 when none is stored. Example: with 30 stored,
        // source 20 may override and source 40 may not.
        return ConsentSettings.canOverride(source, getPreferences().getInt("consent_source", 100));
    }

    public ConsentSettingsDma getDmaConsent() {
        // DMA consent is always read with source 100, whatever source wrote it.
        return ConsentSettingsDma.fromString(100, getPreferences().getString("dma_consent_settings", null));
    }

    public Boolean getMeasurementEnabled() {
        // null means the value was never set, so callers fall back to the config flag. The true
        // default here is never used because the key is known to exist.
        return getPreferences().contains("measurement_enabled") ? getPreferences().getBoolean("measurement_enabled", true) : null;
    }

    public void setMeasurementEnabled(Boolean enabled) {
        // A null argument removes the key, so getMeasurementEnabled reports the value as unset
        // again.
        SharedPreferences.Editor edit = getPreferences().edit();
        (enabled == null ? edit.remove("measurement_enabled") : edit.putBoolean("measurement_enabled", enabled)).apply();
    }

    public void setDeferredCollection(boolean deferred) {
        getPreferences().edit().putBoolean("deferred_analytics_collection", deferred).apply();
    }

    // Stored as "source:timestamp,…".
    public SparseArray<Long> getTriggerTimestamps() {
        SparseArray<Long> timestamps = new SparseArray<>();
        // An empty or missing value splits into one empty entry, which is skipped. Example:
        // "1:500,3:900" maps key 1 to 500 and key 3 to 900. An entry without a colon, or with
        // non-numbers, throws.
        for (String entry : getPreferences().getString("trigger_timestamps", "").split(",")) {
            if (!entry.isEmpty()) {
                String[] pair = entry.split(":");
                timestamps.put(Integer.parseInt(pair[0]), Long.parseLong(pair[1]));
            }
        }
        return timestamps;
    }

    public void setTriggerTimestamps(SparseArray<Long> timestamps) {
        StringJoiner entries = new StringJoiner(",");
        for (int i = 0; i < timestamps.size(); i++) {
            // Entries are written in SparseArray key order, in the format getTriggerTimestamps
            // reads back.
            entries.add(timestamps.keyAt(i) + ":" + timestamps.valueAt(i));
        }
        getPreferences().edit().putString("trigger_timestamps", entries.toString()).apply();
    }

    public boolean isSessionExpired(long now) {
        // The session counts as expired when more than 1,800,000 has passed since the last pause.
        // Example: a pause at 1,000,000 and now at 2,900,000 differ by 1,900,000, so the session
        // is expired.
        return now - lastPauseTime.get() > 30 * 60 * 1000L;
    }
}
