/*
 * Holds one consent record for setDmaConsent: a source number, an optional ad_user_data status,
 * and the text form built from them. The main constructor renders that text once, with the map's
 * part coming from ConsentSettings for the same map and source. The Boolean constructor maps true,
 * false and null to GRANTED, DENIED and no entry. fromString rebuilds a record from stored text.
 * The map passed in is kept as given.
 */
package measurement;

import java.util.EnumMap;
import java.util.Map;

public class ConsentSettingsDma {
    public final int source;
    // Source and values, as getDmaConsent() parses them back.
    public final String serialized;
    private final EnumMap<ConsentType, ConsentStatus> values;

    public ConsentSettingsDma(EnumMap<ConsentType, ConsentStatus> values, int source, Boolean dmaRegion, String details) {
        this.values = values;
        this.source = source;
        // Parts are joined with commas in a fixed order, and an empty map or null part is dropped.
        // Example: source 10, an empty map, dmaRegion false and details null give
        // source=10,dma_region=false.
        serialized = "source=" + source + (values.isEmpty() ? "" : "," + new ConsentSettings(values, source))
                + (dmaRegion == null ? "" : ",dma_region=" + dmaRegion) + (details == null ? "" : ",details=" + details);
    }

    public ConsentSettingsDma(Boolean adUserData, int source, Boolean dmaRegion, String details) {
        // A null adUserData leaves the map empty, so hasValues() is false and the text has no
        // consent part.
        this(adUserData == null ? new EnumMap<>(ConsentType.class) : new EnumMap<>(Map.of(ConsentType.AD_USER_DATA,
                adUserData ? ConsentStatus.GRANTED : ConsentStatus.DENIED)), source, dmaRegion, details);
    }

    // Reads the ad_user_data entry; a "source=" entry, as stored, replaces the given source.
    public static ConsentSettingsDma fromString(int source, String text) {
        EnumMap<ConsentType, ConsentStatus> values = new EnumMap<>(ConsentType.class);
        // Only the AD_USER_DATA status is kept; any other consent types in the text are dropped.
        ConsentStatus adUserData = ConsentSettings.fromString(source, text).values.get(ConsentType.AD_USER_DATA);
        if (adUserData != null) {
            values.put(ConsentType.AD_USER_DATA, adUserData);
        }
        String storedSource = ConsentSettings.entry(text, "source");
        // dmaRegion and details are not read back here. A source entry that isn't a number makes
        // parseInt throw NumberFormatException.
        return new ConsentSettingsDma(values, storedSource == null ? source : Integer.parseInt(storedSource), null, null);
    }

    public boolean hasValues() {
        return !values.isEmpty();
    }

    public static Boolean adPersonalization(String text) {
        String value = ConsentSettings.entry(text, "ad_personalization");
        // Null when the entry is absent, true only for the exact text granted, and false for any
        // other value.
        return value == null ? null : "granted".equals(value);
    }
}
