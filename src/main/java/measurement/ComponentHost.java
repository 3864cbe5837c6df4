package measurement;

import android.content.Context;

import common.SystemClockProvider;

public interface ComponentHost {
    Context getContext();

    SystemClockProvider zzb();

    MeasurementConfig getConfig();

    AnalyticsLogger getLogger();

    WorkerScheduler getWorker();
}
