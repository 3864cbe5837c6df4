/*
 * One trigger URI with its source number and timestamp, the same fields the trigger_uris table
 * has.
 */
package measurement;

public class TriggerUri {
    public final String uri;
    public final int source;
    public final long timestamp;

    public TriggerUri(String uri, int source, long timestamp) {
        this.uri = uri;
        this.source = source;
        this.timestamp = timestamp;
    }
}
