/*
 * Gives components access to the context, config, logger and worker they need from their host.
 */
package measurement;

import android.content.Context;

public interface ComponentHost {
    Context getContext();

    MeasurementConfig getConfig();

    AnalyticsLogger getLogger();

    WorkerScheduler getWorker();
}
