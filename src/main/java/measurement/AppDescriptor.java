/*
 * Groups an app's id, GMP app id and instance id in final fields set once by the constructor.
 */
package measurement;

public class AppDescriptor {
    public final String appId;
    public final String gmpAppId;
    public final String instanceId;

    public AppDescriptor(String appId, String gmpAppId, String instanceId) {
        this.appId = appId;
        this.gmpAppId = gmpAppId;
        this.instanceId = instanceId;
    }
}
