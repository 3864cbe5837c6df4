/*
 * Maps consent types to granted, denied or uninitialized, tagged with the source that set them.
 * fromString and toString convert to and from the comma-separated type=status text stored in
 * prefs. canOverride compares sources, so a smaller number replaces a larger one.
 */
package measurement;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

// Consent values with the source that set them; lower sources win.
public class ConsentSettings {
    public final int source;
    final EnumMap<ConsentType, ConsentStatus> values;

    public ConsentSettings(int source) {
        this(new EnumMap<>(ConsentType.class), source);
    }

    public ConsentSettings(EnumMap<ConsentType, ConsentStatus> values, int source) {
        // The given map is kept as it is, not copied.
        this.values = values;
        this.source = source;
    }

    // Reads text such as "ad_storage=granted,analytics_storage=denied".
    public static ConsentSettings fromString(int source, String text) {
        EnumMap<ConsentType, ConsentStatus> values = new EnumMap<>(ConsentType.class);
        for (ConsentType type : ConsentType.values()) {
            // Each type looks up its lower-case name; types absent from the text get no entry.
            String value = entry(text, type.name().toLowerCase(Locale.ROOT));
            if (value != null) {
                // Any value other than granted or denied, such as "pending", becomes
                // UNINITIALIZED.
                values.put(type, "granted".equals(value) ? ConsentStatus.GRANTED
                        : "denied".equals(value) ? ConsentStatus.DENIED : ConsentStatus.UNINITIALIZED);
            }
        }
        return new ConsentSettings(values, source);
    }

    static String entry(String text, String key) {
        if (text != null) {
            for (String pair : text.split(",")) {
                // Only a pair that starts with the key followed by "=" matches, so "ad_storage"
                // does not match "ad_storage_x=granted". The first match wins, and null text gives
                // null.
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(",");
        // EnumMap iterates in enum declaration order, so the same settings always produce the same
        // text.
        for (Map.Entry<ConsentType, ConsentStatus> value : values.entrySet()) {
            text.add(value.getKey().name().toLowerCase(Locale.ROOT) + "=" + value.getValue().name().toLowerCase(Locale.ROOT));
        }
        return text.toString();
    }

    public boolean hasValues() {
        return !values.isEmpty();
    }

    public boolean isGranted(ConsentType type) {
        // Missing and uninitialized both count as granted; only an explicit DENIED refuses.
        return values.get(type) != ConsentStatus.DENIED;
    }

    public boolean isAnalyticsStorageGranted() {
        return isGranted(ConsentType.ANALYTICS_STORAGE);
    }

    public static boolean canOverride(int newSource, int storedSource) {
        // Equal sources may also override. Example: source 20 replaces stored 30 or 20, but not
        // stored 10.
        return newSource <= storedSource;
    }
}
