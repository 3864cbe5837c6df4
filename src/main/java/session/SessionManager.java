/*
 * Reads the shared AnalyticsPrefs through its host; getPrefs casts the host, so it only works when
 * the host is an AppMeasurementImpl.
 */
package session;

import measurement.AnalyticsPrefs;
import measurement.AppMeasurementImpl;
import measurement.ComponentHost;
import measurement.EarlyComponent;

public class SessionManager extends EarlyComponent {
    public SessionManager(ComponentHost host) {
        super(host);
    }

    public AnalyticsPrefs getPrefs() {
        return ((AppMeasurementImpl) host).prefs;
    }
}
