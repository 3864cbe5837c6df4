/*
 * Most calls run on the worker thread and reach the device service through ScreenTracker. Trigger
 * URIs wait in pendingTriggers and are registered one at a time through MeasurementManagerFutures.
 * Consent updates go to AnalyticsPrefs, which rejects lower-precedence sources. User properties
 * and measurement on/off are forwarded to the service link. The getters cast the host to
 * AppMeasurementImpl, which the constructor's parameter type guarantees.
 */
package measurement;

import android.net.Uri;
import android.os.RemoteException;

import androidx.privacysandbox.ads.adservices.java.measurement.MeasurementManagerFutures;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Objects;
import java.util.Queue;

import futures.FutureCompletion;
import session.SessionManager;
import tasks.ServiceStub;
import tasks.TaskRunnable;

// The app-side front of measurement: consent, triggers, user properties and the service link.
public class TriggerManager extends EarlyComponent {
    public ConsentPrefListener prefListener;
    public ScheduledUploadTask consentTask;
    public ScheduledUploadTask retryTask;
    public final ConsentPolicy consentPolicy;
    public EventInterceptor eventInterceptor;
    /**
     * Set when a registration starts. While it is true, processPendingTriggers does nothing.
     */
    public boolean registering;
    public boolean backgroundRestricted;
    public int retryDelay = 1;
    /**
     * FIFO: poll() takes the oldest trigger first.
     */
    private final Queue<TriggerUri> pendingTriggers = new ArrayDeque<>();
    /**
     * The settings last given to publishConsent.
     */
    private ConsentSettings consent;

    public TriggerManager(AppMeasurementImpl host) {
        super(host);
        consentPolicy = new ConsentPolicy(host);
    }

    public AnalyticsPrefs getPrefs() {
        return ((AppMeasurementImpl) host).prefs;
    }

    public AppMetadata getAppMetadata() {
        return ((AppMeasurementImpl) host).getAppMetadata();
    }

    public ScreenTracker getScreenTracker() {
        return ((AppMeasurementImpl) host).getScreenTracker();
    }

    public SessionManager getSessionManager() {
        return ((AppMeasurementImpl) host).sessionTracker;
    }

    public Queue<TriggerUri> getPendingTriggers() {
        return pendingTriggers;
    }

    // Registers the next pending trigger; its outcome arrives on the worker as opcode 18.
    public void processPendingTriggers() {
        checkOnWorkerThread();
        // Return if the queue is empty or a registration is in progress; the rest stay queued.
        if (registering || pendingTriggers.isEmpty()) {
            return;
        }
        // The trigger leaves the queue here, and nothing in this method puts it back.
        TriggerUri trigger = pendingTriggers.poll();
        registering = true;
        getLogger().verbose.log("Registering trigger URI", trigger.uri);
        FutureCompletion future = MeasurementManagerFutures.from(getContext()).registerTriggerAsync(Uri.parse(trigger.uri));
        // The listener's executor posts to the worker, so the result handler runs on the same
        // thread as this method.
        future.addListener(new TaskRunnable(future, new ServiceStub(this, trigger), 18), getWorker()::post);
    }

    public void updateConsent(ConsentSettings settings, long timestamp, boolean publish) {
        // allowsSource judges precedence by the settings' source number. A rejected update is only
        // logged, and the stored settings stay unchanged.
        if (!getPrefs().allowsSource(settings.source)) {
            getLogger().info.log("Lower precedence consent source ignored, proposed source", settings.source);
            return;
        }
        getPrefs().setConsentSettings(settings);
    }

    public void publishConsent(ConsentSettings settings) {
        consent = settings;
    }

    public void updateDmaConsent(ConsentSettingsDma settings, boolean now) {
        TaskRunnable task = new TaskRunnable(12, this, settings);
        // With now, the update runs at once on the caller's thread. Otherwise it runs later on the
        // worker, in queue order with other posted work.
        if (now) {
            task.run();
        } else {
            getWorker().post(task);
        }
    }

    public void setUserProperty(String origin, String name, String value, boolean fromApp) {
        checkOnWorkerThread();
        // This property is also copied into the prefs before it is sent, so the stored copy
        // updates even while no service is bound.
        if ("allow_personalized_ads".equals(name)) {
            getPrefs().personalizationPref.set(value);
        }
        ScreenTracker tracker = getScreenTracker();
        // If no service is bound, the call waits in the queue with origin, name and value as
        // passed.
        tracker.runOnService(() -> {
            try {
                tracker.service.setUserProperty(origin, name, value, tracker.buildAppDescriptor(false));
                tracker.recordServiceCall();
            } catch (RemoteException e) {
                getLogger().error.log("Failed to send user property to the service", e);
            }
        });
    }

    // TCF purpose 1 grants or denies both storages, at source 40.
    public void refreshTcfData() {
        checkOnWorkerThread();
        // Read from the default SharedPreferences; null when the key is absent.
        String purposes = getPrefs().getDefaultPreferences().getString("IABTCF_PurposeConsents", null);
        // An unchanged value, including null both times, means nothing to do. The new value is
        // saved first, so the same string is never applied twice.
        if (Objects.equals(purposes, getPrefs().policyPref.get())) {
            return;
        }
        getPrefs().policyPref.set(purposes);
        // Only the first character counts. Example: "1010" grants both storages, while "0111", or
        // a key removed after an earlier value, denies both.
        ConsentStatus status = purposes != null && purposes.startsWith("1") ? ConsentStatus.GRANTED : ConsentStatus.DENIED;
        EnumMap<ConsentType, ConsentStatus> values = new EnumMap<>(ConsentType.class);
        values.put(ConsentType.AD_STORAGE, status);
        values.put(ConsentType.ANALYTICS_STORAGE, status);
        // Goes through updateConsent, so precedence still applies. policyPref is already updated
        // even if this update is rejected.
        updateConsent(new ConsentSettings(values, 40), System.currentTimeMillis(), true);
    }

    public void startMeasurement() {
        getScreenTracker().reconnect();
    }

    public void setMeasurementEnabled(Boolean enabled, boolean fromApp) {
        checkOnWorkerThread();
        getPrefs().setMeasurementEnabled(enabled);
        // Checked after storing, so it sees the new setting. Enabled binds the service; disabled
        // unbinds it.
        if (((AppMeasurementImpl) host).isEnabled()) {
            startMeasurement();
        } else {
            getScreenTracker().disconnect();
        }
    }

    public void setInstanceId(String instanceId) {
        // Runs at once on the caller's thread, not through the worker.
        new TaskRunnable(9, instanceId, this).run();
    }
}
