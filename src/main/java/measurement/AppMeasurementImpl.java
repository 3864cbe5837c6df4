/*
 * Builds and owns every measurement component for one app. The constructor creates them in a fixed
 * order, initializing the logger and worker first, and posts the rest of startup as a task to the
 * worker. The getters check that lazily set components exist and are initialized before handing
 * them out. isEnabled and canUpload combine stored prefs, manifest config and package state.
 */
package measurement;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import tasks.TaskRunnable;
import wrappers.PackageInfoProvider;

// The measurement run for one app; the constructor starts it on the worker thread.
public class AppMeasurementImpl implements ComponentHost {
    public final Context context;
    public final MeasurementConfig config;
    public final AnalyticsPrefs prefs;
    public final AnalyticsLogger logger;
    public final WorkerScheduler worker;
    public final PackageHelper packageHelper;
    public final TriggerManager triggerManager;
    public final SessionTracker sessionTracker;
    /**
     * These are not set by the constructor; getAppMetadata and getScreenTracker throw while they
     * are null or uninitialized.
     */
    public EarlyComponent stateComponent;
    public AppMetadata appMetadata;
    public LocalDatabase localDatabase;
    public ScreenTracker screenTracker;
    public String appIdOverride;
    public int expectedComponents;
    public final AtomicInteger initializedComponents = new AtomicInteger();
    public boolean initialized;
    public long startTime;

    public AppMeasurementImpl(Context context, ClientConfig clientConfig) {
        this.context = context;
        config = new MeasurementConfig(context);
        prefs = new AnalyticsPrefs(this);
        logger = new AnalyticsLogger(this);
        // The logger and worker are initialized here, before the later components and the posted
        // task use them; prefs is only created.
        logger.initialize();
        worker = new WorkerScheduler(this);
        worker.initialize();
        packageHelper = new PackageHelper(this);
        triggerManager = new TriggerManager(this);
        triggerManager.register();
        sessionTracker = new SessionTracker(this);
        sessionTracker.register();
        startTime = clientConfig.timestamp;
        // The remaining startup is handed to the worker with the client config rather than run in
        // the constructor.
        worker.post(new TaskRunnable(6, this, clientConfig));
    }

    /**
     * Checks in two steps: null throws "Component not created", and an uninitialized component
     * throws "Component not initialized" with its class.
     */
    public static void checkStarted(EarlyComponent component) {
        checkCreated(component);
        if (!component.initialized) {
            throw new IllegalStateException("Component not initialized: " + component.getClass());
        }
    }

    public static void checkInitialized(EarlyComponent component) {
        // Performs the same checks as checkStarted.
        checkStarted(component);
    }

    public static void checkCreated(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public AppMetadata getAppMetadata() {
        checkInitialized(appMetadata);
        return appMetadata;
    }

    public ScreenTracker getScreenTracker() {
        checkInitialized(screenTracker);
        return screenTracker;
    }

    public void verifyWorkerThread() {
        worker.checkOnWorkerThread();
    }

    public boolean isEnabled() {
        // Checks the stored pref first, then the manifest flag, then defaults to true. Stored
        // false gives false; nothing stored and no flag gives true.
        Boolean enabled = prefs.getMeasurementEnabled();
        if (enabled == null) {
            enabled = config.getBoolean("firebase_analytics_collection_enabled");
        }
        return enabled == null || enabled;
    }

    public boolean canUpload() {
        // Requires both network permissions, and then one of three: an instant app, a skipped
        // component check, or both the receiver and the service enabled. Because && binds tighter
        // than ||, an enabled receiver with a disabled service fails the last option.
        return packageHelper.hasPermission("android.permission.INTERNET")
                && packageHelper.hasPermission("android.permission.ACCESS_NETWORK_STATE")
                && (PackageInfoProvider.getInstance(context).isInstantApp() || config.skipComponentCheck()
                || PackageHelper.isReceiverEnabled(context) && PackageHelper.isServiceEnabled(context));
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public MeasurementConfig getConfig() {
        return config;
    }

    @Override
    public AnalyticsLogger getLogger() {
        return logger;
    }

    @Override
    public WorkerScheduler getWorker() {
        return worker;
    }
}
