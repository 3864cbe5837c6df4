/*
 * Pairs an app id with one user property; UploadController reads both to write or delete a
 * user_attributes row.
 */
package measurement;

import java.util.Map;

public class EventDispatch {
    public final String appId;
    // The property's name is its key.
    public final Map.Entry<String, String> property;

    public EventDispatch(String appId, Map.Entry<String, String> property) {
        this.appId = appId;
        this.property = property;
    }
}
