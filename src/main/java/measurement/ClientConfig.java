/*
 * Immutable pair of start timestamp and init params, handed from the service to
 * AppMeasurementImpl.
 */
package measurement;

import com.google.android.gms.internal.measurement.zzdw;

public class ClientConfig {
    public final long timestamp;
    public final zzdw initParams;

    public ClientConfig(long timestamp, zzdw initParams) {
        this.timestamp = timestamp;
        this.initParams = initParams;
    }
}
