/*
 * Forwards context, config, logger and worker lookups to its host, so a chain of components
 * reaches the same shared objects. The host must be an AppMeasurementImpl, because the constructor
 * and initialize() cast to it. Construction raises the host's expectedComponents and initialize()
 * raises its atomic initializedComponents, so the host can compare the two counts.
 */
package measurement;

import android.content.Context;

// Base of the measurement components; each counts itself in its host when made and when initialized.
public class EarlyComponent implements ComponentHost {
    public final ComponentHost host;
    public boolean initialized;

    public EarlyComponent(ComponentHost host) {
        this.host = host;
        ((AppMeasurementImpl) host).expectedComponents++;
    }

    public void onInitialize() {
    }

    public void initialize() {
        if (initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        // Subclass setup runs before the count and the flag. If it throws, the component stays
        // uninitialized and is not counted.
        onInitialize();
        ((AppMeasurementImpl) host).initializedComponents.incrementAndGet();
        initialized = true;
    }

    public void register() {
        initialize();
    }

    /**
     * Throws IllegalStateException until initialize() has completed.
     */
    public void verifyInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }
    }

    public void checkOnWorkerThread() {
        getWorker().checkOnWorkerThread();
    }

    @Override
    public Context getContext() {
        return host.getContext();
    }

    @Override
    public MeasurementConfig getConfig() {
        return host.getConfig();
    }

    @Override
    public AnalyticsLogger getLogger() {
        return host.getLogger();
    }

    @Override
    public WorkerScheduler getWorker() {
        return host.getWorker();
    }
}
