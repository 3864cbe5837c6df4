/*
 * Bundles many unrelated deferred tasks into one Runnable, where opcode picks the branch run()
 * executes and target and payload hold the objects that branch casts and acts on. A caller builds
 * an instance with an opcode and two operands, then hands it to an executor, handler or worker
 * thread. run() dispatches through a switch in which each opcode from 0 to 25 has its own branch,
 * and any other value falls through to runAndComplete. The branches cover menu popups, loader
 * results, IPC binding and timeouts, measurement startup and consent, trigger registration with
 * backoff, network teardown, event bus calls and a batched worker loop. payload is the only
 * mutable field, and opcode 24 rewrites it as it drains its queue.
 */
package tasks;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.internal.measurement.zzdo;
import com.google.android.gms.internal.measurement.zzdw;
import com.google.android.gms.internal.measurement.zzpn;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import api.ApiFailure;
import async.AsyncFunction;
import callbacks.ChainedRunnable;
import checks.Guards;
import common.PendingQueue;
import common.SystemClockProvider;
import compat.ReceiverCompat;
import concurrency.FutureUtils;
import coroutinecontext.LogTag;
import dispatch.WorkerTask;
import errorhandling.ExceptionHandlers;
import events.EventBus;
import events.EventMessage;
import exceptions.TaskException;
import futures.FailureHolder;
import futures.FutureCompletion;
import futures.FutureWrapper;
import helpers.BackoffCounter;
import helpers.BackoffPolicy;
import helpers.DebugStrings;
import ipc.ClientRunnable;
import ipc.MessengerIpcClient;
import ipc.MessengerRequest;
import lifecycle.LoaderEntry;
import loader.AsyncLoader;
import loader.LoadListener;
import loader.LoadTask;
import measurement.AnalyticsFlags;
import measurement.AnalyticsLogger;
import measurement.AnalyticsPrefs;
import measurement.AppDescriptor;
import measurement.AppMeasurementImpl;
import measurement.AppMetadata;
import measurement.ClientConfig;
import measurement.ComponentHost;
import measurement.ConsentPolicy;
import measurement.ConsentPrefListener;
import measurement.ConsentSettings;
import measurement.ConsentSettingsDma;
import measurement.ConsentStatus;
import measurement.ConsentType;
import measurement.DelayedTask;
import measurement.EarlyComponent;
import measurement.EventDispatch;
import measurement.EventInterceptor;
import measurement.Flag;
import measurement.LocalDatabase;
import measurement.LogChannel;
import measurement.LogValue;
import measurement.LongPreference;
import measurement.MeasurementConfig;
import measurement.MeasurementDatabase;
import measurement.MeasurementServiceApi;
import measurement.MeasurementServiceConnection;
import measurement.PackageHelper;
import measurement.ReceiverCallback;
import measurement.ReceiverRegistry;
import measurement.RemoteConfigState;
import measurement.ScheduledUploadTask;
import measurement.ScreenState;
import measurement.ScreenTracker;
import measurement.ServiceCallTask;
import measurement.ServiceConfigTask;
import measurement.ServiceSource;
import measurement.ServiceTask;
import measurement.ServiceUploader;
import measurement.SessionHelper;
import measurement.SessionTracker;
import measurement.TaskThread;
import measurement.TriggerManager;
import measurement.TriggerUri;
import measurement.UploadController;
import measurement.UploadHelper;
import measurement.UploadScheduler;
import measurement.WorkerScheduler;
import menu.MenuCallback;
import menu.MenuModel;
import monitor.ConnectivityCallback;
import monitor.ReceiverCallbackImpl;
import network.NetworkMonitor;
import session.SessionManager;
import subscribers.EventSubscriber;
import text.StringDescriber;
import text.ValueHolder;
import util.ThreadUtils;
import wrappers.PackageInfoProvider;

/**
 * Holds no state beyond its three fields. The types that target and payload must have depend
 * wholly on opcode, so a mismatch shows up as a ClassCastException only when run() reaches the
 * cast.
 */
public final class TaskRunnable implements Runnable {

    // Selects which task run() performs.
    public final int opcode;

    /**
     * First operand. It is final, so each instance stays bound to one receiver for its lifetime.
     * Its expected type varies by opcode, for example an OverflowMenuPresenter for 0, a LoadTask
     * for 2 and a WorkerTask for 24.
     */
    public final Object target;

    /**
     * Second operand. It is left non-final because opcode 24 replaces it with each next runnable
     * it takes from its WorkerTask.
     */
    public Object payload;

    /**
     * Takes arguments in the order opcode, target, payload. The constructor further down takes
     * payload, target, opcode, so swapping one call style for the other without reordering the
     * arguments swaps the two roles.
     */
    public TaskRunnable(int opcode, Object target, Object payload) {
        this.opcode = opcode;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Backs opcode 4. Here target is the request whose timer fired and payload is the client that
     * keeps pending requests by id. Holding the client's monitor keeps this removal from
     * interleaving with other synchronized work on the same map. If the id is already gone, the
     * request was settled elsewhere and nothing happens.
     */
    private final void timeOutRequest() {
        MessengerIpcClient client = (MessengerIpcClient) payload;
        int requestId = ((MessengerRequest) target).requestId;
        synchronized (client) {
            MessengerRequest request = client.pendingRequests.get(requestId);
            if (request != null) {
                Log.w("MessengerIpcClient", "Timing out request: " + requestId);
                client.pendingRequests.remove(requestId);
                // Fails the request with an ApiFailure so whoever waits on it gets a timeout error
                // instead of no answer.
                request.fail(new ApiFailure("Timed out waiting for response", null));
                // Called only after a removal, so the client sees its pending set after this
                // request has left it.
                client.unbindIfIdle();
            }
        }
    }

    /**
     * Default branch of run(). payload is an AsyncFunction whose load produces an input that apply
     * then transforms, and target receives the outcome through deliver as either (output, null) or
     * (null, failure). A TaskException from load, apply or the success deliver is passed on as the
     * failure. Any other Exception is wrapped by SystemClockProvider.createException. A
     * TaskException thrown by the failure deliver is only printed, so it does not escape the
     * runnable. Throwables that are not Exceptions are not caught here.
     */
    private void runAndComplete() {
        AsyncFunction receiver;
        TaskException failure;
        try {
            Object input = ((AsyncFunction) this.payload).load();
            Object output = ((AsyncFunction) this.payload).apply(input);
            ((AsyncFunction) this.target).deliver(output, null);
            return;
        } catch (TaskException e) {
            receiver = (AsyncFunction) this.target;
            failure = e;
        } catch (Exception e) {
            receiver = (AsyncFunction) this.target;
            // Wraps non-task exceptions so the receiver always gets a TaskException and never a
            // raw runtime error.
            failure = SystemClockProvider.createException("NotificationThread", "NOTIFICATION_THREAD_EXCEPTION", "unexpectedError", e);
        }
        try {
            receiver.deliver(null, failure);
        } catch (TaskException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on opcode, and each branch returns after its own work. The opcode 5 branch may
     * repost this same instance to the worker instead of doing its work on the main thread.
     */
    @Override
    public final void run() {
        switch (this.opcode) {
            // Opens an overflow popup for a menu presenter, where target is the presenter and
            // payload is the popup it prepared. The menu callback is told about the mode change
            // first. The popup is then handled only when the menu view still has a window token,
            // since a detached view cannot anchor a popup.
            case 0: {
                OverflowMenuPresenter presenter = (OverflowMenuPresenter) this.target;
                MenuModel menu = presenter.menu;
                if (menu != null) {
                    MenuCallback callback = menu.callback;
                    if (callback != null) {
                        callback.onMenuModeChange(menu);
                    }
                }
                View menuView = presenter.menuView;
                if (menuView != null && menuView.getWindowToken() != null) {
                    OverflowPopup popup = (OverflowPopup) this.payload;
                    boolean shown = false;
                    // A popup that is already showing counts as shown. One not yet showing is
                    // shown only when it has an anchor view; otherwise the presenter does not keep
                    // it.
                    if (!popup.isShowing()) {
                        if (popup.anchorView != null) {
                            popup.showPopup(0, 0, false, false);
                            shown = true;
                        }
                    } else {
                        shown = true;
                    }
                    if (shown) {
                        presenter.overflowPopup = popup;
                    }
                }
                // Cleared whether or not the popup showed, so this posted runnable is always
                // marked as consumed.
                presenter.postedOpenRunnable = null;
                return;
            }

            case 1:
                // Flushes the pending queue only when it holds items, so an empty queue is left
                // untouched.
                if (!((PendingQueue) this.payload).items.isEmpty()) {
                    ((PendingQueue) this.payload).flush();
                }
                return;

            // Delivers a finished load result, where target is the LoadTask and payload its
            // result. A cancelled task, or one that is no longer the loader's current task, never
            // delivers data; if it was the cancelling task, clearing that slot lets the loader
            // start its pending task. Only the current task of a loader that is not abandoned
            // hands its data to the listener.
            case 2: {
                LoadTask task = (LoadTask) this.target;
                Object data = this.payload;
                if (task.cancelled.get()) {
                    AsyncLoader loader = task.loader;
                    if (loader.cancellingTask == task) {
                        loader.cancellingTask = null;
                        loader.executePendingTask();
                    }
                } else {
                    AsyncLoader loader = task.loader;
                    if (loader.currentTask != task) {
                        if (loader.cancellingTask == task) {
                            loader.cancellingTask = null;
                            loader.executePendingTask();
                        }
                    } else if (!loader.abandoned) {
                        loader.currentTask = null;
                        LoadListener listener = loader.listener;
                        if (listener != null) {
                            LoaderEntry entry = (LoaderEntry) listener;
                            // Uses setResult when the calling thread is the main looper's thread,
                            // and postResult from any other thread.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                entry.setResult(data);
                            } else {
                                entry.postResult(data);
                            }
                        }
                    }
                }
                // Status is set to 3 on every path, so the task ends in the same state whether its
                // data was delivered, dropped or cancelled.
                task.status = 3;
                return;
            }

            // Completes a service bind for the IPC client, where target is the returned binder and
            // payload is the client. A null binder, or a RemoteException while wrapping it,
            // disconnects with code 0 and a message. Otherwise the wrapped messenger is stored,
            // state becomes 2 and a ClientRunnable is handed to the owner's executor. All of this
            // runs under the client's monitor, so messenger and state change together.
            case 3: {
                MessengerIpcClient client = (MessengerIpcClient) this.payload;
                IBinder binder = (IBinder) this.target;
                synchronized (client) {
                    if (binder == null) {
                        client.handleDisconnect(0, "Null service connection");
                    } else {
                        try {
                            client.messenger = new ServiceStub(binder);
                            client.state = 2;
                            client.owner.executor.execute(new ClientRunnable(client, 0));
                        } catch (RemoteException e) {
                            client.handleDisconnect(0, e.getMessage());
                        }
                    }
                }
                return;
            }
            // Opcode 4 times out one pending IPC request through timeOutRequest.
            case 4:
                timeOutRequest();
                return;
            // Runs a delayed measurement task away from the main thread. When called on the main
            // thread, it reposts this same runnable to the host's worker and returns, so the
            // second run takes the other path.
            case 5: {
                if (ThreadUtils.isMainThread()) {
                    ((ComponentHost) this.payload).getWorker().post(this);
                    return;
                }
                // Reading and then zeroing scheduledTime before execute makes zero act as a
                // consumed marker. A run that finds zero skips the task, so a duplicate run
                // executes it only if the time was set again in between.
                boolean scheduled = ((DelayedTask) this.target).scheduledTime != 0L;
                ((DelayedTask) this.target).scheduledTime = 0L;
                if (scheduled) {
                    ((DelayedTask) this.target).execute();
                }
                return;
            }
            // Starts the measurement host on its worker thread, where target is the
            // AppMeasurementImpl and payload the ClientConfig with the start timestamp and init
            // params. The steps run in order: build components, initialize three with a
            // double-initialization guard, log startup notes, register the trigger receiver,
            // resolve default and DMA consent, hook the TCF listener, persist first open,
            // reconcile stored app ids, start measurement and the service, and finally set the
            // initialization flag.
            case 6: {
                AppMeasurementImpl measurement = (AppMeasurementImpl) this.target;
                ClientConfig clientConfig = (ClientConfig) this.payload;

                WorkerScheduler worker = measurement.worker;
                // Both checks run before any component is built, because everything below relies
                // on being on the worker thread.
                AppMeasurementImpl.checkStarted(worker);
                worker.checkOnWorkerThread();

                // Each new component is constructed, then initialized or registered, and only then
                // stored on the host. Later code that reads the host field therefore finds a
                // component that has already gone through that step.
                EarlyComponent stateComponent = new EarlyComponent(measurement);
                stateComponent.initialize();
                measurement.stateComponent = stateComponent;

                long timestamp = clientConfig.timestamp;

                AppMetadata appMetadata = new AppMetadata(measurement, timestamp);
                appMetadata.register();
                measurement.appMetadata = appMetadata;

                LocalDatabase localDatabase = new LocalDatabase(measurement);
                localDatabase.register();
                measurement.localDatabase = localDatabase;

                ScreenTracker screenTracker = new ScreenTracker(measurement);
                screenTracker.register();
                measurement.screenTracker = screenTracker;

                // packageHelper, prefs and appMetadata each follow one pattern: throw
                // IllegalStateException if already initialized, run onInitialize, increment the
                // host's initializedComponents and set initialized. Running this opcode twice on
                // the same host therefore throws here.
                PackageHelper packageHelper = measurement.packageHelper;
                if (packageHelper.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                packageHelper.onInitialize();
                ((AppMeasurementImpl) packageHelper.host).initializedComponents.incrementAndGet();
                packageHelper.initialized = true;

                AnalyticsPrefs prefs = measurement.prefs;
                if (prefs.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                prefs.onInitialize();
                ((AppMeasurementImpl) prefs.host).initializedComponents.incrementAndGet();
                prefs.initialized = true;

                // This is the AppMetadata registered above, read back from the host to run its own
                // initialization step.
                AppMetadata registeredMetadata = measurement.appMetadata;
                if (registeredMetadata.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                registeredMetadata.onInitialize();
                ((AppMeasurementImpl) registeredMetadata.host).initializedComponents.incrementAndGet();
                registeredMetadata.initialized = true;

                AnalyticsLogger logger = measurement.logger;
                AppMeasurementImpl.checkStarted(logger);
                LogChannel info = logger.info;
                info.log("App measurement initialized, version", 106000L);
                AppMeasurementImpl.checkStarted(logger);
                info.log("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");

                String appId = appMetadata.getAppId();
                // Debug-mode hints are logged only when appIdOverride is empty. matchesDebugApp
                // compares the app id with the configured debug app to choose which of the two
                // hints to print.
                if (TextUtils.isEmpty(measurement.appIdOverride)) {
                    String debugModeMessage;
                    if (packageHelper.matchesDebugApp(appId, measurement.config.debugApp)) {
                        AppMeasurementImpl.checkStarted(logger);
                        debugModeMessage = "Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none.";
                    } else {
                        AppMeasurementImpl.checkStarted(logger);
                        debugModeMessage = "To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app " + appId;
                    }
                    info.log(debugModeMessage);
                }
                AppMeasurementImpl.checkStarted(logger);
                logger.debug.log("Debug-level message logging enabled");
                int expectedComponents = measurement.expectedComponents;
                AtomicInteger initializedComponents = measurement.initializedComponents;
                // Compares how many components incremented initializedComponents against the
                // number expected. A mismatch is only logged: startup continues and initialized is
                // still set to true.
                if (expectedComponents != initializedComponents.get()) {
                    AppMeasurementImpl.checkStarted(logger);
                    logger.error.log("Not all components initialized", measurement.expectedComponents, initializedComponents.get());
                }
                measurement.initialized = true;
                zzdw initParams = ((ClientConfig) this.payload).initParams;
                WorkerScheduler workerCheck = measurement.worker;
                AppMeasurementImpl.checkStarted(workerCheck);
                workerCheck.checkOnWorkerThread();
                // Receiver registration needs zzpn.zza(), the ENABLE_TRIGGERS flag and helper
                // support for triggers. The same three checks gate the trigger thread near the end
                // of this branch.
                boolean triggersAvailable = zzpn.zza();
                PackageHelper helper = measurement.packageHelper;
                MeasurementConfig config = measurement.config;
                if (triggersAvailable && config.getFlag(null, AnalyticsFlags.ENABLE_TRIGGERS)) {
                    AppMeasurementImpl.checkCreated(helper);
                    if (helper.supportsTriggers()) {
                        helper.checkOnWorkerThread();
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
                        AppMeasurementImpl helperHost = (AppMeasurementImpl) helper.host;
                        ReceiverCallback receiver = new ReceiverCallback(helperHost, 0);
                        // Registered with RECEIVER_EXPORTED, so broadcasts sent from other
                        // processes can reach it.
                        ReceiverCompat.registerReceiver(helper.getContext(), receiver, intentFilter, Context.RECEIVER_EXPORTED);
                        helper.getLogger().debug.log("Registered app receiver");
                    }
                }

                AnalyticsPrefs consentPrefs = measurement.prefs;
                AppMeasurementImpl.checkCreated(consentPrefs);
                ConsentSettings consent = consentPrefs.getConsentSettings();
                // Manifest defaults for ad storage and analytics storage. UNINITIALIZED for both
                // is treated as having no manifest default.
                ConsentStatus adStorage = config.getConsentDefault("google_analytics_default_allow_ad_storage", false);
                ConsentStatus analyticsStorage = config.getConsentDefault("google_analytics_default_allow_analytics_storage", false);
                ConsentStatus uninitialized = ConsentStatus.UNINITIALIZED;
                ConsentType analyticsType = ConsentType.ANALYTICS_STORAGE;
                long startTime = measurement.startTime;
                TriggerManager manager = measurement.triggerManager;
                ConsentSettings manifestConsent;
                // With no manifest defaults, or when prefs refuse source -10, no manifest consent
                // is built. If a GMP app id exists and the stored source is 0, 10, 30 or 40,
                // consent is reset to an empty source -10 setting; a stored source of 30, for
                // example, is reset. Without a GMP app id, consent parsed from initParams.zzg at
                // source 30 is used if prefs allow that source and the result holds values.
                if (adStorage == uninitialized && analyticsStorage == uninitialized || !consentPrefs.allowsSource(-10)) {
                    manifestConsent = null;
                    boolean reset = false;
                    if (!TextUtils.isEmpty(measurement.getAppMetadata().getGmpAppId())) {
                        int source = consent.source;
                        if (source == 0 || source == 10 || source == 30 || source == 40) {
                            AppMeasurementImpl.checkInitialized(manager);
                            manager.updateConsent(new ConsentSettings(-10), startTime, false);
                            reset = true;
                        }
                    }
                    if (!reset && TextUtils.isEmpty(measurement.getAppMetadata().getGmpAppId()) && initParams != null
                            && initParams.zzg != null && consentPrefs.allowsSource(30)) {
                        ConsentSettings fromParams = ConsentSettings.fromString(30, initParams.zzg);
                        if (fromParams.hasValues()) {
                            manifestConsent = fromParams;
                        }
                    }
                } else {
                    // At least one default is set and source -10 is allowed. Both values go into
                    // an EnumMap keyed by consent type, even when one of them is UNINITIALIZED.
                    EnumMap enumMap = new EnumMap<>(ConsentType.class);
                    enumMap.put(ConsentType.AD_STORAGE, adStorage);
                    enumMap.put(analyticsType, analyticsStorage);
                    manifestConsent = new ConsentSettings(enumMap, -10);
                }
                // Manifest or init-param consent is applied with the start time and then becomes
                // the consent that gets published. Otherwise the stored consent is published as
                // read.
                if (manifestConsent != null) {
                    AppMeasurementImpl.checkInitialized(manager);
                    manager.updateConsent(manifestConsent, startTime, true);
                    consent = manifestConsent;
                }
                AppMeasurementImpl.checkInitialized(manager);
                manager.publishConsent(consent);
                int dmaSource = consentPrefs.getDmaConsent().source;
                // The ad personalization default is only logged here and feeds no consent update
                // in this branch.
                ConsentStatus adPersonalization = config.getConsentDefault("google_analytics_default_allow_ad_personalization_signals", true);
                AnalyticsLogger consentLogger = measurement.logger;
                if (adPersonalization != uninitialized) {
                    AppMeasurementImpl.checkStarted(consentLogger);
                    consentLogger.verbose.log("Default ad personalization consent from Manifest", adPersonalization);
                }
                ConsentStatus adUserData = config.getConsentDefault("google_analytics_default_allow_ad_user_data", true);
                // DMA consent takes the first path that matches. First, a manifest ad user data
                // default is applied if source -10 may override the stored source. Next, with a
                // GMP app id and a stored source of 0 or 30, an empty source -10 setting is
                // applied. Otherwise, without a GMP app id, values parsed from initParams.zzg at
                // source 30 are applied, and an allow_personalized_ads user property is set from
                // the same string when no personalization preference is stored.
                if (adUserData != uninitialized && ConsentSettings.canOverride(-10, dmaSource)) {
                    AppMeasurementImpl.checkInitialized(manager);
                    EnumMap enumMap = new EnumMap<>(ConsentType.class);
                    enumMap.put(ConsentType.AD_USER_DATA, adUserData);
                    manager.updateDmaConsent(new ConsentSettingsDma(enumMap, -10, null, null), true);
                } else if (!TextUtils.isEmpty(measurement.getAppMetadata().getGmpAppId()) && (dmaSource == 0 || dmaSource == 30)) {
                    AppMeasurementImpl.checkInitialized(manager);
                    manager.updateDmaConsent(new ConsentSettingsDma((Boolean) null, -10, null, null), true);
                } else {
                    if (TextUtils.isEmpty(measurement.getAppMetadata().getGmpAppId()) && initParams != null
                            && initParams.zzg != null && ConsentSettings.canOverride(30, dmaSource)) {
                        ConsentSettingsDma dmaFromParams = ConsentSettingsDma.fromString(30, initParams.zzg);
                        if (dmaFromParams.hasValues()) {
                            AppMeasurementImpl.checkInitialized(manager);
                            manager.updateDmaConsent(dmaFromParams, true);
                        }
                    }
                    if (TextUtils.isEmpty(measurement.getAppMetadata().getGmpAppId()) && initParams != null
                            && initParams.zzg != null && consentPrefs.personalizationPref.get() == null) {
                        Boolean allowPersonalizedAds = ConsentSettingsDma.adPersonalization(initParams.zzg);
                        if (allowPersonalizedAds != null) {
                            AppMeasurementImpl.checkInitialized(manager);
                            manager.setUserProperty(initParams.zze, "allow_personalized_ads", allowPersonalizedAds.toString(), false);
                        }
                    }
                }
                // A missing flag counts as enabled, so TCF handling stays on unless the config
                // sets it to false.
                Boolean tcfEnabled = config.getBoolean("google_analytics_tcf_data_enabled");
                if (tcfEnabled == null || tcfEnabled) {
                    AppMeasurementImpl.checkStarted(consentLogger);
                    consentLogger.debug.log("TCF client enabled.");
                    AppMeasurementImpl.checkInitialized(manager);
                    manager.checkOnWorkerThread();
                    manager.getLogger().debug.log("Register tcfPrefChangeListener.");
                    // The listener and consentTask are created only the first time through. The
                    // listener is then registered on the default preferences, and refreshTcfData
                    // runs after that.
                    if (manager.prefListener == null) {
                        AppMeasurementImpl managerHost = (AppMeasurementImpl) manager.host;
                        manager.consentTask = new ScheduledUploadTask(manager, managerHost, 1);
                        manager.prefListener = new ConsentPrefListener(manager);
                    }
                    manager.getPrefs().getDefaultPreferences().registerOnSharedPreferenceChangeListener(manager.prefListener);
                    AppMeasurementImpl.checkInitialized(manager);
                    manager.refreshTcfData();
                }
                LongPreference firstOpen = consentPrefs.firstOpenTime;
                // First open is written only while it is still zero, so it keeps the earliest
                // start time. The app id change path below overwrites it.
                if (firstOpen.get() == 0L) {
                    AppMeasurementImpl.checkStarted(consentLogger);
                    consentLogger.verbose.log("Persisting first open", startTime);
                    firstOpen.set(startTime);
                }
                AppMeasurementImpl.checkInitialized(manager);
                ConsentPolicy policy = manager.consentPolicy;
                // When the consent policy is both enabled and required, its stored preference is
                // cleared to null.
                if (policy.isEnabled() && policy.isRequired()) {
                    AnalyticsPrefs policyPrefs = policy.host.prefs;
                    AppMeasurementImpl.checkCreated(policyPrefs);
                    policyPrefs.policyPref.set(null);
                }
                // If uploading is not possible, only diagnostics follow, and only while
                // measurement is enabled. A missing INTERNET or ACCESS_NETWORK_STATE permission is
                // logged as an error. Outside instant apps, unless the config skips the component
                // check, a disabled receiver or service is logged too. The final disabled message
                // follows in every enabled case.
                if (!measurement.canUpload()) {
                    if (measurement.isEnabled()) {
                        AppMeasurementImpl.checkCreated(helper);
                        if (!helper.hasPermission("android.permission.INTERNET")) {
                            AppMeasurementImpl.checkStarted(consentLogger);
                            consentLogger.error.log("App is missing INTERNET permission");
                        }
                        if (!helper.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                            AppMeasurementImpl.checkStarted(consentLogger);
                            consentLogger.error.log("App is missing ACCESS_NETWORK_STATE permission");
                        }
                        Context context = measurement.context;
                        if (!PackageInfoProvider.getInstance(context).isInstantApp() && !config.skipComponentCheck()) {
                            if (!PackageHelper.isReceiverEnabled(context)) {
                                AppMeasurementImpl.checkStarted(consentLogger);
                                consentLogger.error.log("AppMeasurementReceiver not registered/enabled");
                            }
                            if (!PackageHelper.isServiceEnabled(context)) {
                                AppMeasurementImpl.checkStarted(consentLogger);
                                consentLogger.error.log("AppMeasurementService not registered/enabled");
                            }
                        }
                        AppMeasurementImpl.checkStarted(consentLogger);
                        consentLogger.error.log("Uploading is not possible. App measurement disabled");
                    }
                } else {
                    // With uploads possible, stored app ids are reconciled only when a GMP app id
                    // or an admobAppId exists.
                    boolean noGmpAppId = TextUtils.isEmpty(measurement.getAppMetadata().getGmpAppId());
                    RemoteConfigState instanceId = consentPrefs.instanceIdPref;
                    boolean hasAppIds = true;
                    if (noGmpAppId) {
                        AppMetadata metadata = measurement.getAppMetadata();
                        metadata.verifyInitialized();
                        if (TextUtils.isEmpty(metadata.admobAppId)) {
                            hasAppIds = false;
                        }
                    }
                    if (hasAppIds) {
                        measurement.verifyWorkerThread();
                        String gmpAppId = measurement.getAppMetadata().getGmpAppId();
                        consentPrefs.checkOnWorkerThread();
                        String storedGmpAppId = consentPrefs.getPreferences().getString("gmp_app_id", null);
                        AppMetadata metadata = measurement.getAppMetadata();
                        metadata.verifyInitialized();
                        String admobAppId = metadata.admobAppId;
                        consentPrefs.checkOnWorkerThread();
                        // When appIdChanged reports that the current GMP and admob ids differ from
                        // the stored ones, every stored preference is wiped except the measurement
                        // enabled setting. The local database is reset, the screen tracker is
                        // disconnected and reconnected, first open is set to this start and the
                        // instance id is cleared.
                        if (PackageHelper.appIdChanged(gmpAppId, storedGmpAppId, admobAppId, consentPrefs.getPreferences().getString("admob_app_id", null))) {
                            AppMeasurementImpl.checkStarted(consentLogger);
                            consentLogger.info.log("Rechecking which service to use due to a GMP App Id change");
                            consentPrefs.checkOnWorkerThread();
                            Boolean measurementEnabled = consentPrefs.getMeasurementEnabled();
                            SharedPreferences.Editor edit = consentPrefs.getPreferences().edit();
                            // clear followed by apply drops every key in these preferences, which
                            // is why measurementEnabled is read beforehand and written back.
                            edit.clear();
                            edit.apply();
                            if (measurementEnabled != null) {
                                consentPrefs.setMeasurementEnabled(measurementEnabled);
                            }
                            AppMeasurementImpl.checkInitialized(measurement.localDatabase);
                            measurement.localDatabase.resetDatabase();
                            measurement.screenTracker.disconnect();
                            measurement.screenTracker.reconnect();
                            firstOpen.set(startTime);
                            instanceId.set(null);
                        }
                        // The current ids are stored on every start that reaches this point, so
                        // the next start compares against them.
                        String currentGmpAppId = measurement.getAppMetadata().getGmpAppId();
                        consentPrefs.checkOnWorkerThread();
                        SharedPreferences.Editor edit2 = consentPrefs.getPreferences().edit();
                        edit2.putString("gmp_app_id", currentGmpAppId);
                        edit2.apply();
                        AppMetadata currentMetadata = measurement.getAppMetadata();
                        currentMetadata.verifyInitialized();
                        String currentAdmobAppId = currentMetadata.admobAppId;
                        consentPrefs.checkOnWorkerThread();
                        SharedPreferences.Editor edit3 = consentPrefs.getPreferences().edit();
                        edit3.putString("admob_app_id", currentAdmobAppId);
                        edit3.apply();
                    }
                    // Without analytics storage consent the stored instance id is cleared first,
                    // so the manager receives null.
                    if (!consentPrefs.getConsentSettings().isGranted(analyticsType)) {
                        instanceId.set(null);
                    }
                    AppMeasurementImpl.checkInitialized(manager);
                    manager.setInstanceId(instanceId.get());
                    AppMeasurementImpl.checkCreated(helper);
                    boolean hasRemoteConfig = false;
                    // Probes the app's class loader for the remote config class; a
                    // ClassNotFoundException only means the class is absent.
                    try {
                        helper.getContext().getClassLoader().loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
                        hasRemoteConfig = true;
                    } catch (ClassNotFoundException e) {
                        // Remote Config is not bundled with the app.
                    }
                    // When that class is absent but rollouts are still stored, the rollout state
                    // is dropped with a warning.
                    if (!hasRemoteConfig) {
                        RemoteConfigState rollouts = consentPrefs.rolloutsPref;
                        if (!TextUtils.isEmpty(rollouts.get())) {
                            AppMeasurementImpl.checkStarted(consentLogger);
                            consentLogger.warning.log("Remote config removed with active feature rollouts");
                            rollouts.set(null);
                        }
                    }
                    boolean canStart = true;
                    // Uses the same app id test as above: measurement starts only with a GMP app
                    // id or an admobAppId.
                    if (TextUtils.isEmpty(measurement.getAppMetadata().getGmpAppId())) {
                        AppMetadata metadata = measurement.getAppMetadata();
                        metadata.verifyInitialized();
                        if (TextUtils.isEmpty(metadata.admobAppId)) {
                            canStart = false;
                        }
                    }
                    if (canStart) {
                        boolean enabled = measurement.isEnabled();
                        SharedPreferences preferences = consentPrefs.preferences;
                        // Deferred collection is seeded as the inverse of enabled only when
                        // neither the preferences nor the config hold a value, so an existing
                        // choice is kept.
                        if ((preferences == null || !preferences.contains("deferred_analytics_collection")) && !config.isDeferredCollectionSet()) {
                            consentPrefs.setDeferredCollection(!enabled);
                        }
                        if (enabled) {
                            AppMeasurementImpl.checkInitialized(manager);
                            manager.startMeasurement();
                        }
                        SessionTracker sessionTracker = measurement.sessionTracker;
                        AppMeasurementImpl.checkInitialized(sessionTracker);
                        sessionTracker.sessionState.reset();
                        // A fresh, empty AtomicReference is passed and never read back afterwards
                        // in this branch.
                        measurement.getScreenTracker().fetchAppInstanceId(new AtomicReference<>());
                        ScreenTracker tracker = measurement.getScreenTracker();
                        Bundle bundle = consentPrefs.defaultEventParams.getBundle();
                        tracker.checkOnWorkerThread();
                        tracker.verifyInitialized();
                        // Builds the app descriptor and runs a kind 13 ChainedRunnable on the
                        // service, carrying it together with the default event parameters bundle.
                        AppDescriptor appDescriptor = tracker.buildAppDescriptor(false);
                        tracker.runOnService(new ChainedRunnable(tracker, appDescriptor, bundle, 13));
                    }
                }
                // Uses the same three trigger checks as the receiver setup. When they pass, a
                // TaskThread for the manager starts on a new thread instead of the worker.
                if (zzpn.zza() && config.getFlag(null, AnalyticsFlags.ENABLE_TRIGGERS)) {
                    AppMeasurementImpl.checkCreated(helper);
                    if (helper.supportsTriggers()) {
                        AppMeasurementImpl.checkInitialized(manager);
                        TaskThread triggerTask = new TaskThread(manager, 0);
                        new Thread(triggerTask).start();
                    }
                }
                // Set last, so the flag becomes true only after every step above has finished
                // without throwing.
                consentPrefs.initializationFlag.set(true);
                return;
            }
            // Applies a user property update, where target is the SessionHelper whose controller
            // does the work and payload is the EventDispatch. A null property value clears the
            // property and any other value sets it. Both paths require a non-null appId, and both
            // do nothing when the controller has no descriptor for that app.
            case 7: {
                SessionHelper sessionHelper = (SessionHelper) this.target;
                sessionHelper.controller.ensureInitialized();
                UploadController controller = sessionHelper.controller;
                EventDispatch dispatch = (EventDispatch) this.payload;
                String appId = dispatch.appId;
                if (dispatch.property.getValue() == null) {
                    Guards.notNull(appId);
                    AppDescriptor appDescriptor = controller.getAppDescriptor(appId);
                    if (appDescriptor != null) {
                        controller.clearProperty(dispatch, appDescriptor);
                    }
                } else {
                    Guards.notNull(appId);
                    AppDescriptor appDescriptor = controller.getAppDescriptor(appId);
                    if (appDescriptor != null) {
                        controller.setProperty(dispatch, appDescriptor);
                    }
                }
                return;
            }
            // Queues trigger URIs for registration, where payload is the manager and target the
            // list of triggers. The whole step is skipped below Android R (API 30).
            case 8: {
                TriggerManager manager = (TriggerManager) this.payload;
                List<TriggerUri> triggers = (List<TriggerUri>) this.target;
                manager.checkOnWorkerThread();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    SparseArray timestamps = manager.getPrefs().getTriggerTimestamps();
                    for (TriggerUri triggerUri : triggers) {
                        // Skip triggers that are not newer than the last one stored for their source.
                        if (timestamps.contains(triggerUri.source) && (Long) timestamps.get(triggerUri.source) >= triggerUri.timestamp) {
                            continue;
                        }
                        // For example, with a stored timestamp of 500 for source 2, a trigger from
                        // source 2 at 500 is skipped and one at 501 is queued. Sources with no
                        // stored timestamp always queue.
                        manager.getPendingTriggers().add(triggerUri);
                    }
                    // Runs once after the loop, even when no trigger was added.
                    manager.processPendingTriggers();
                }
                return;
            }
            // Caches a new instance id on the app metadata, where payload is the manager and
            // target is the id. The cache is cleared only when an earlier non-null id differs from
            // the new one. A first id after null, or the same id again, keeps the cache, while a
            // null id after a non-null one counts as a change.
            case 9: {
                TriggerManager manager = (TriggerManager) this.payload;
                String instanceId = (String) this.target;
                AppMetadata appMetadata = manager.getAppMetadata();
                String previous = appMetadata.cachedInstanceId;
                boolean changed = previous != null && !previous.equals(instanceId);
                appMetadata.cachedInstanceId = instanceId;
                if (changed) {
                    manager.getAppMetadata().clearCache();
                }
                return;
            }
            // Answers a session id request, where target is the manager and payload the zzdo
            // callback. An id is sent only when analytics storage consent is granted, the session
            // has not expired at the current wall-clock time and the stored id is not zero. In
            // every other case zza(null) is called so the caller still gets a reply. A
            // RemoteException from that reply is logged and not rethrown.
            case 10: {
                TriggerManager manager = (TriggerManager) this.target;
                SessionManager sessionManager = manager.getSessionManager();
                Long sessionId;
                if (!sessionManager.getPrefs().getConsentSettings().isAnalyticsStorageGranted()) {
                    sessionManager.getLogger().notice.log("Analytics storage consent denied; will not get session id");
                    sessionId = null;
                } else {
                    AnalyticsPrefs prefs = sessionManager.getPrefs();
                    if (!prefs.isSessionExpired(System.currentTimeMillis()) && sessionManager.getPrefs().sessionId.get() != 0L) {
                        sessionId = sessionManager.getPrefs().sessionId.get();
                    } else {
                        sessionId = null;
                    }
                }
                if (sessionId != null) {
                    PackageHelper helper = ((AppMeasurementImpl) manager.host).packageHelper;
                    AppMeasurementImpl.checkCreated(helper);
                    helper.sendLong((zzdo) this.payload, sessionId);
                    return;
                }
                try {
                    ((zzdo) this.payload).zza(null);
                    return;
                } catch (RemoteException e) {
                    AnalyticsLogger logger = ((AppMeasurementImpl) manager.host).logger;
                    AppMeasurementImpl.checkStarted(logger);
                    logger.error.log("getSessionId failed with exception", e);
                    return;
                }
            }
            // Sets measurement enabled from the Boolean payload; the second argument is always
            // true on this path.
            case 11:
                ((TriggerManager) this.target).setMeasurementEnabled((Boolean) this.payload, true);
                return;
            // Stores a proposed DMA consent when its source may override the stored one. A stored
            // consent is logged and pushed to the service: through a ServiceCallTask when the
            // service is available, otherwise through sendConsent(false). A rejected proposal
            // writes nothing and only logs its source.
            case 12: {
                TriggerManager manager = (TriggerManager) this.target;
                AnalyticsPrefs prefs = manager.getPrefs();
                ConsentSettingsDma dmaConsent = (ConsentSettingsDma) this.payload;
                prefs.checkOnWorkerThread();
                ConsentSettingsDma currentConsent = prefs.getDmaConsent();
                boolean stored;
                // canOverride decides precedence between the proposed and current sources. apply
                // then writes the serialized form to the preferences asynchronously.
                if (ConsentSettings.canOverride(dmaConsent.source, currentConsent.source)) {
                    SharedPreferences.Editor edit = prefs.getPreferences().edit();
                    edit.putString("dma_consent_settings", dmaConsent.serialized);
                    edit.apply();
                    stored = true;
                } else {
                    stored = false;
                }
                if (stored) {
                    AnalyticsLogger logger = manager.getLogger();
                    logger.verbose.log("Setting DMA consent(FE)", dmaConsent);
                    boolean serviceAvailable = manager.getScreenTracker().isServiceAvailable();
                    ScreenTracker tracker = manager.getScreenTracker();
                    if (serviceAvailable) {
                        tracker.checkOnWorkerThread();
                        tracker.verifyInitialized();
                        tracker.runOnService(new ServiceCallTask(tracker, 1));
                        return;
                    }
                    tracker.sendConsent(false);
                    return;
                }
                AnalyticsLogger logger = manager.getLogger();
                logger.info.log("Lower precedence consent source ignored, proposed source", dmaConsent.source);
                return;
            }
            // Installs the event interceptor carried in payload on the manager reached through the
            // service in target. Guards.state rejects a different non-null interceptor when one is
            // already set. Passing the same interceptor again is accepted, and null clears the
            // slot.
            case 13: {
                AppMeasurementDynamiteService appMeasurementDynamiteService = (AppMeasurementDynamiteService) this.target;
                TriggerManager manager = appMeasurementDynamiteService.measurement.triggerManager;
                AppMeasurementImpl.checkInitialized(manager);
                ServiceStub interceptor = (ServiceStub) this.payload;
                manager.checkOnWorkerThread();
                manager.verifyInitialized();
                if (interceptor != null) {
                    EventInterceptor current = manager.eventInterceptor;
                    if (interceptor != current) {
                        Guards.state("EventInterceptor already set.", current == null);
                    }
                }
                manager.eventInterceptor = interceptor;
                return;
            }
            // Sends the current screen to the measurement service, where target is the tracker and
            // payload an optional ScreenState. With no service connected, the call is skipped and
            // logged. A null ScreenState sends id 0 with a null name and class. recordServiceCall
            // runs only after a successful call, and a RemoteException is logged instead of
            // thrown.
            case 14: {
                ScreenTracker tracker = (ScreenTracker) this.target;
                MeasurementServiceApi service = tracker.service;
                if (service == null) {
                    tracker.getLogger().error.log("Failed to send current screen to service");
                    return;
                }
                try {
                    if (this.payload == null) {
                        service.setCurrentScreen(0L, null, null, tracker.getContext().getPackageName());
                    } else {
                        service.setCurrentScreen(((ScreenState) this.payload).id, ((ScreenState) this.payload).name, ((ScreenState) this.payload).className, tracker.getContext().getPackageName());
                    }
                    tracker.recordServiceCall();
                    return;
                } catch (RemoteException e) {
                    tracker.getLogger().error.log("Failed to send current screen to the service", e);
                    return;
                }
            }
            // Handles a service disconnect, where target is the connection and payload the
            // component name. The service is cleared, logged and reconnected only while the
            // tracker still holds one, so a repeated disconnect does nothing.
            case 15: {
                ScreenTracker tracker = ((MeasurementServiceConnection) this.target).tracker;
                ComponentName componentName = (ComponentName) this.payload;
                tracker.checkOnWorkerThread();
                if (tracker.service != null) {
                    tracker.service = null;
                    tracker.getLogger().verbose.log("Disconnected from device MeasurementService", componentName);
                    tracker.checkOnWorkerThread();
                    tracker.reconnect();
                }
                return;
            }
            // Appends the runnable in target to the controller's pending list, creating the list
            // on first use, then processes the list. ensureInitialized runs first, and the list is
            // touched only after the worker thread check passes.
            case 16: {
                ((UploadController) this.payload).ensureInitialized();
                UploadController controller = (UploadController) this.payload;
                Runnable task = (Runnable) this.target;
                controller.getWorker().checkOnWorkerThread();
                if (controller.pendingTasks == null) {
                    controller.pendingTasks = new ArrayList<>();
                }
                controller.pendingTasks.add(task);
                controller.processPendingTasks();
                return;
            }
            // Builds and starts the upload controller held in target on its worker thread.
            // Components are created, registered and stored in a fixed order, and the service
            // source is copied into config before ServiceConfigTask is built. The database is then
            // prepared, stale trigger URIs are purged, the first run time is seeded and uploading
            // starts.
            case 17: {
                UploadController controller = (UploadController) this.target;
                controller.getWorker().checkOnWorkerThread();
                controller.uploadHelper = new UploadHelper(controller);
                MeasurementDatabase database = new MeasurementDatabase(controller);
                database.register();
                controller.database = database;
                MeasurementConfig config = controller.getConfig();
                ServiceSource source = controller.source;
                Guards.notNull(source);
                config.source = source;
                ServiceConfigTask serviceConfig = new ServiceConfigTask(controller);
                serviceConfig.register();
                controller.serviceConfig = serviceConfig;
                ServiceTask serviceTask = new ServiceTask(controller);
                serviceTask.register();
                controller.serviceTask = serviceTask;
                ReceiverRegistry receiverRegistry = new ReceiverRegistry(controller);
                receiverRegistry.register();
                controller.receiverRegistry = receiverRegistry;
                ServiceUploader uploader = new ServiceUploader(controller);
                uploader.register();
                controller.uploader = uploader;
                controller.scheduler = new UploadScheduler(controller);
                // A count mismatch is only logged; initialized becomes true either way.
                if (controller.expectedComponents != controller.initializedComponents) {
                    controller.getLogger().error.log("Not all upload components initialized", controller.expectedComponents, controller.initializedComponents);
                }
                controller.initialized = true;
                controller.getWorker().checkOnWorkerThread();
                MeasurementDatabase preparedDatabase = controller.database;
                UploadController.checkRegistered(preparedDatabase);
                preparedDatabase.prepare();
                MeasurementDatabase triggerDatabase = controller.database;
                UploadController.checkRegistered(triggerDatabase);
                triggerDatabase.checkOnWorkerThread();
                triggerDatabase.verifyInitialized();
                if (triggerDatabase.databaseExists()) {
                    Flag maxAge = AnalyticsFlags.TRIGGER_URI_MAX_AGE;
                    // A max age of zero turns the purge off. Otherwise rows whose timestamp lies
                    // more than max age from now, in either direction, are deleted. For example,
                    // with max age 1000 and now 5000, rows at 3999 or 6001 are deleted and rows
                    // from 4000 to 6000 stay.
                    if ((Long) maxAge.get(null) != 0L) {
                        SQLiteDatabase sqLiteDatabase = triggerDatabase.getDatabase();
                        // Both arguments are bound as strings, which is why the query casts the
                        // second one to integer for the comparison.
                        int deleted = sqLiteDatabase.delete("trigger_uris",
                                "abs(timestamp_millis - ?) > cast(? as integer)",
                                new String[]{String.valueOf(System.currentTimeMillis()),
                                String.valueOf(maxAge.get(null))});
                        if (deleted > 0) {
                            triggerDatabase.getLogger().verbose.log("Deleted stale trigger uris. rowsDeleted", deleted);
                        }
                    }
                }
                // The first run time is written only while it is still zero, so later starts keep
                // the original value.
                if (controller.serviceConfig.firstRunTime.get() == 0L) {
                    LongPreference firstRunTime = controller.serviceConfig.firstRunTime;
                    firstRunTime.set(System.currentTimeMillis());
                }
                controller.startUpload();
                return;
            }
            // Finishes one asynchronous trigger registration, where payload is the completed
            // Future and target the ServiceStub holding the trigger and its owning manager. The
            // outcome comes from a FailureHolder or from FutureUtils.getDone. Success or failure
            // then updates the manager's registering flag, its retry delay and its pending trigger
            // list.
            case 18: {
                Future future = (Future) this.payload;
                ServiceStub stub;
                Throwable failure = null;
                boolean failed = false;
                // A future that implements InternalFutureFailureAccess may hold a FailureHolder as
                // its value, which gives the cause directly. getDone is used only when that path
                // yields no failure.
                if (future instanceof InternalFutureFailureAccess) {
                    FutureWrapper wrapper = (FutureWrapper) future;
                    Object value;
                    if (wrapper instanceof FutureCompletion && (value = wrapper.value) instanceof FailureHolder) {
                        failure = ((FailureHolder) value).cause;
                    }
                    failed = failure != null;
                }
                if (!failed) {
                    // An ExecutionException is unwrapped to its cause; any other Throwable thrown
                    // here is kept as the failure itself.
                    try {
                        FutureUtils.getDone(future);
                    } catch (ExecutionException e) {
                        failure = e.getCause();
                        failed = true;
                    } catch (Throwable e) {
                        failure = e;
                        failed = true;
                    }
                }
                stub = (ServiceStub) this.target;
                TriggerManager manager = (TriggerManager) stub.owner;
                if (!failed) {
                    manager.checkOnWorkerThread();
                    // With state tracking on, success completes the trigger and resets retryDelay
                    // to 1 before the next pending trigger is processed. With it off, only
                    // registering is cleared and processing continues.
                    if (manager.getConfig().getFlag(null, AnalyticsFlags.TRIGGER_STATE_TRACKING)) {
                        stub.completeTrigger();
                        manager.registering = false;
                        manager.retryDelay = 1;
                        AnalyticsLogger logger = manager.getLogger();
                        String uri = ((TriggerUri) stub.trigger).uri;
                        logger.debug.log("Successfully registered trigger URI", uri);
                        manager.processPendingTriggers();
                        return;
                    }
                    manager.registering = false;
                    manager.processPendingTriggers();
                    AnalyticsLogger logger = manager.getLogger();
                    String uri = ((TriggerUri) stub.trigger).uri;
                    logger.debug.log("registerTriggerAsync ran. uri", uri);
                    return;
                }

                manager.checkOnWorkerThread();
                manager.registering = false;
                // Without state tracking, a failure is logged after processing continues, and the
                // trigger is neither requeued nor completed.
                if (!manager.getConfig().getFlag(null, AnalyticsFlags.TRIGGER_STATE_TRACKING)) {
                    manager.processPendingTriggers();
                    manager.getLogger().error.log("registerTriggerAsync failed with throwable", failure);
                    return;
                }
                // 1: retriable, 2: retry later with backoff, 3: drop the URI
                int classification = 3;
                // With CLASSIFY_TRIGGER_ERRORS on, an IllegalStateException, a message containing
                // garbage collected, or a class named ServiceUnavailableException gives 1, and a
                // message containing Background also sets backgroundRestricted. A
                // SecurityException whose message does not end in READ_DEVICE_CONFIG keeps 3.
                // Everything else, including a null message, gives 2. With the flag off, every
                // failure gives 2.
                if (manager.getConfig().getFlag(null, AnalyticsFlags.CLASSIFY_TRIGGER_ERRORS)) {
                    String message = failure.getMessage();
                    manager.backgroundRestricted = false;
                    if (message != null) {
                        if (failure instanceof IllegalStateException || message.contains("garbage collected")
                                || failure.getClass().getSimpleName().equals("ServiceUnavailableException")) {
                            if (message.contains("Background")) {
                                manager.backgroundRestricted = true;
                            }
                            classification = 1;
                        } else if (!(failure instanceof SecurityException) || message.endsWith("READ_DEVICE_CONFIG")) {
                            classification = 2;
                        }
                    } else {
                        classification = 2;
                    }
                } else {
                    classification = 2;
                }
                // Shifted down by one, so the branches below test 0, 1 and 2 for classifications
                // 1, 2 and 3.
                int outcome = classification - 1;
                if (outcome == 0) {
                    AnalyticsLogger logger = manager.getLogger();
                    LogValue appIdValue = AnalyticsLogger.wrapValue(manager.getAppMetadata().getAppId());
                    LogValue failureValue = AnalyticsLogger.wrapValue(failure.toString());
                    logger.warning.log("registerTriggerAsync failed with retriable error. Will try later. App ID, throwable", appIdValue, failureValue);
                    // A retriable failure requeues the trigger at once and resets the delay
                    // without scheduling anything.
                    manager.retryDelay = 1;
                    manager.getPendingTriggers().add((TriggerUri) stub.trigger);
                } else if (outcome == 1) {
                    manager.getPendingTriggers().add((TriggerUri) stub.trigger);
                    // The trigger is requeued on every pass. retryDelay doubles after each
                    // scheduled retry, giving waits of 1, 2, 4, 8, 16 and 32 seconds. Once it
                    // reaches 64, the next failure resets it to 1 with a warning and schedules
                    // nothing.
                    if (manager.retryDelay > 32) {
                        manager.retryDelay = 1;
                        AnalyticsLogger logger = manager.getLogger();
                        LogValue appIdValue = AnalyticsLogger.wrapValue(manager.getAppMetadata().getAppId());
                        LogValue failureValue = AnalyticsLogger.wrapValue(failure.toString());
                        logger.warning.log("registerTriggerAsync failed. May try later. App ID, throwable", appIdValue, failureValue);
                    } else {
                        AnalyticsLogger logger = manager.getLogger();
                        LogValue appIdValue = AnalyticsLogger.wrapValue(manager.getAppMetadata().getAppId());
                        LogValue delayValue = AnalyticsLogger.wrapValue(String.valueOf(manager.retryDelay));
                        LogValue failureValue = AnalyticsLogger.wrapValue(failure.toString());
                        logger.warning.log("registerTriggerAsync failed. App ID, delay in seconds, throwable", appIdValue,
                                delayValue, failureValue);
                        int delaySeconds = manager.retryDelay;
                        if (manager.retryTask == null) {
                            AppMeasurementImpl managerHost = (AppMeasurementImpl) manager.host;
                            manager.retryTask = new ScheduledUploadTask(manager, managerHost, 0);
                        }
                        // The retry task is created once and reused, and seconds are converted to
                        // milliseconds for schedule.
                        manager.retryTask.schedule(delaySeconds * 1000);
                        manager.retryDelay <<= 1;
                    }
                } else if (outcome == 2) {
                    AnalyticsLogger logger = manager.getLogger();
                    LogValue appIdValue = AnalyticsLogger.wrapValue(manager.getAppMetadata().getAppId());
                    logger.error.log("registerTriggerAsync failed. Dropping URI. App ID, Throwable", appIdValue, failure);
                    // Dropping completes the trigger so it is not retried, then moves on to the
                    // next pending one.
                    stub.completeTrigger();
                    manager.retryDelay = 1;
                    manager.processPendingTriggers();
                }
                return;
            }
            // Removes the connectivity callback in payload from the monitor's ConnectivityManager.
            case 19:
                ((NetworkMonitor) this.target).connectivityManager.unregisterNetworkCallback((ConnectivityCallback) this.payload);
                return;
            // Removes the broadcast receiver in payload from the monitor's context.
            case 20:
                ((NetworkMonitor) this.target).context.unregisterReceiver((ReceiverCallbackImpl) this.payload);
                return;
            // Doubles a backoff value once, where payload carries the value the caller saw and the
            // counter to raise. Math.max keeps the old value when doubling overflows to something
            // smaller. compareAndSet succeeds only while the counter still holds the value seen,
            // so two racing increases from the same value raise and log once. For example, a seen
            // value of 4 becomes 8 if the counter still holds 4.
            case 21: {
                BackoffPolicy backoffPolicy = (BackoffPolicy) this.payload;
                long current = backoffPolicy.value;
                long max = Math.max(current * 2, current);
                BackoffCounter counter = backoffPolicy.counter;

                if (counter.current.compareAndSet(current, max)) {
                    BackoffCounter.logger.log(Level.WARNING, "Increased {0} to {1}", new Object[]{counter.name, max});
                }
                return;
            }
            // Hands the message in payload to the bus in target for dispatch.
            case 22:
                ((EventBus) this.target).dispatch((EventMessage) this.payload);
                return;
            // The roles are reversed here: the bus is the payload and the subscriber is the
            // target.
            case 23:
                ((EventBus) this.payload).subscribe((EventSubscriber) this.target);
                return;
            // Drains a WorkerTask's queue, where target is the WorkerTask and payload starts as
            // the first runnable and is replaced by each next one. A throwing task goes to
            // ExceptionHandlers and the loop continues. An empty queue ends the call. From the
            // sixteenth task on, isDispatchNeeded is checked after each task, so 40 queued tasks
            // all run in one call unless a dispatch becomes needed.
            case 24: {
                WorkerTask workerTask;
                int executed = 0;
                // Runs queued tasks, yielding back to the dispatcher after 16 when it needs the thread.
                do {
                    try {
                        ((Runnable) this.payload).run();
                    } catch (Throwable e) {
                        ExceptionHandlers.handle(LogTag.INSTANCE, e);
                    }
                    workerTask = (WorkerTask) this.target;
                    Runnable next = workerTask.nextTask();
                    if (next == null) {
                        return;
                    }
                    // Storing next in payload before a possible redispatch means the redispatched
                    // run resumes with that task.
                    this.payload = next;
                } while (++executed < 16 || !workerTask.dispatcher.isDispatchNeeded());
                // Hands this same instance back to the dispatcher, so the remaining queue
                // continues in a later run.
                workerTask.dispatcher.dispatch(workerTask, this);
                return;
            }
            // Uses the same success and failure delivery as runAndComplete, but the input is
            // already in payload and only apply runs. The function and receiver both come from the
            // ChainedRunnable in target.
            case 25: {
                ChainedRunnable chain = (ChainedRunnable) this.target;
                AsyncFunction receiver;
                TaskException failure;
                try {
                    Object result = ((AsyncFunction) chain.function).apply(this.payload);
                    ((AsyncFunction) chain.receiver).deliver(result, null);
                    return;
                } catch (TaskException e) {
                    receiver = (AsyncFunction) chain.receiver;
                    failure = e;
                } catch (Exception e) {
                    receiver = (AsyncFunction) chain.receiver;
                    failure = SystemClockProvider.createException("NotificationThread", "NOTIFICATION_THREAD_EXCEPTION", "unexpectedError", e);
                }
                try {
                    receiver.deliver(null, failure);
                } catch (TaskException e) {
                    e.printStackTrace();
                }
                return;
            }
            // Any opcode outside 0 to 25, negative values included, runs the load, apply and
            // deliver chain.
            default:
                runAndComplete();
        }
    }

    /**
     * Only opcode 18 gets a custom description. DebugStrings.describe starts a describer, and a
     * new tail holder whose value is the ServiceStub from target is linked on. Every other opcode
     * uses Object's default text.
     */
    @Override
    public final String toString() {
        switch (this.opcode) {
            case 18:
                StringDescriber describer = DebugStrings.describe(this);
                ServiceStub stub = (ServiceStub) this.target;
                ValueHolder holder = new ValueHolder();
                describer.tail.next = holder;
                describer.tail = holder;
                holder.value = stub;
                return describer.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Sets the same fields as the first constructor, but takes payload first and opcode last.
     */
    public TaskRunnable(Object payload, Object target, int opcode) {
        this.opcode = opcode;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Shortcut for opcode 16: when run, it queues the runnable on the controller's pending task
     * list and processes that list.
     */
    public TaskRunnable(UploadController controller, Runnable runnable) {
        this.opcode = 16;
        this.payload = controller;
        this.target = runnable;
    }
}
