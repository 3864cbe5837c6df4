package measurement;

import android.content.Context;

import common.SystemClockProvider;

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
        onInitialize();
        ((AppMeasurementImpl) host).initializedComponents.incrementAndGet();
        initialized = true;
    }

    public void register() {
        initialize();
    }

    public void verifyInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }
    }

    public void checkOnWorkerThread() {
        zzl().checkOnWorkerThread();
    }

    @Override
    public Context zza() {
        return host.zza();
    }

    @Override
    public SystemClockProvider zzb() {
        return host.zzb();
    }

    @Override
    public MeasurementConfig zzd() {
        return host.zzd();
    }

    @Override
    public AnalyticsLogger zzj() {
        return host.zzj();
    }

    @Override
    public WorkerScheduler zzl() {
        return host.zzl();
    }
}
