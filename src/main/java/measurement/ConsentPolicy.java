/*
 * Decides whether TCF consent data is used and whether GDPR applies to this app.
 */
package measurement;

public class ConsentPolicy {
    public final AppMeasurementImpl host;

    public ConsentPolicy(AppMeasurementImpl host) {
        this.host = host;
    }

    public boolean isEnabled() {
        Boolean enabled = host.config.getBoolean("google_analytics_tcf_data_enabled");
        // An absent manifest flag counts as enabled.
        return enabled == null || enabled;
    }

    public boolean isRequired() {
        // A missing key reads as 0, so GDPR counts as applying only when the stored value is
        // exactly 1.
        return host.prefs.getDefaultPreferences().getInt("IABTCF_gdprApplies", 0) == 1;
    }
}
