package measurement;

import android.content.Context;

import common.SystemClockProvider;

public interface ComponentHost {
    Context zza();

    SystemClockProvider zzb();

    MeasurementConfig zzd();

    AnalyticsLogger zzj();

    WorkerScheduler zzl();
}
