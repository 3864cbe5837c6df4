/*
 * Component that holds the app's identifiers, read from config at initialization, and uses the
 * package name as the app id.
 */
package measurement;

public class AppMetadata extends EarlyComponent {
    private String gmpAppId;
    public String admobAppId;
    public String cachedInstanceId;
    AppDescriptor descriptor;

    /**
     * The timestamp argument is not stored.
     */
    public AppMetadata(AppMeasurementImpl host, long timestamp) {
        super(host);
    }

    @Override
    public void onInitialize() {
        gmpAppId = getConfig().getString("google_app_id");
        admobAppId = getConfig().getString("com.google.android.gms.ads.APPLICATION_ID");
    }

    // The startup initializes this component itself.
    @Override
    public void register() {
        // This only rejects a second call once the component is initialized; it does not
        // initialize anything.
        if (initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
    }

    public String getAppId() {
        return getContext().getPackageName();
    }

    public String getGmpAppId() {
        // gmpAppId is set only in onInitialize, so it is checked before it is read.
        verifyInitialized();
        return gmpAppId;
    }

    public void clearCache() {
        // Clears only the cached descriptor; the ids read from config stay.
        descriptor = null;
    }
}
