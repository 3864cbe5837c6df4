/*
 * Answers configuration lookups from the app's manifest metadata, which the constructor loads into
 * a Bundle that is never null. Absent keys read as null from getBoolean and getString.
 * getConsentDefault turns that null into UNINITIALIZED, and getFlag turns it into the flag's
 * default.
 */
package measurement;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemProperties;

// The app's manifest <meta-data>, read once.
public class MeasurementConfig {
    /**
     * Empty string when the system property is unset; read once per instance.
     */
    public final String debugApp = SystemProperties.get("debug.firebase.analytics.app", "");
    public ServiceSource source;
    private final Context context;
    private final Bundle metaData;

    public MeasurementConfig(Context context) {
        this.context = context;
        Bundle data = null;
        try {
            data = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // No manifest data: every key is absent.
        }
        metaData = data == null ? new Bundle() : data;
    }

    public Boolean getBoolean(String key) {
        // containsKey is checked first because Bundle.getBoolean returns false for a missing key,
        // which would make absent and false look the same.
        return metaData.containsKey(key) ? metaData.getBoolean(key) : null;
    }

    public String getString(String key) {
        return metaData.getString(key);
    }

    public ConsentStatus getConsentDefault(String key, boolean dma) {
        Boolean allowed = getBoolean(key);
        return allowed == null ? ConsentStatus.UNINITIALIZED : allowed ? ConsentStatus.GRANTED : ConsentStatus.DENIED;
    }

    public boolean getFlag(String appId, Flag flag) {
        // The flag's default must be a non-null Boolean. Otherwise, when the manifest lacks the
        // key, the cast or the unboxing throws.
        return (Boolean) flag.get(getBoolean(flag.name));
    }

    public boolean skipComponentCheck() {
        return "com.google.android.gms".equals(context.getPackageName());
    }

    public boolean isDeferredCollectionSet() {
        // True whenever the key is present, whether its value is true or false.
        return getBoolean("firebase_analytics_collection_enabled") != null;
    }
}
