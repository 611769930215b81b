/*
 * Runs one of many unrelated measurement, IPC, menu and queue jobs from a single Runnable, picking
 * the job by an integer opcode and casting the untyped target and argument to whatever that branch
 * expects. Each constructor only stores the three values, and run switches on the opcode, so the
 * caller must pair each opcode with objects of the right types or the branch fails with a
 * ClassCastException. Several branches hand this same object back to other executors: one reposts
 * itself to a worker thread, one schedules a wrapper around it for a delayed reconnect, and the
 * default branch reuses it as a carrier while draining a serial queue. The target field is the
 * only mutable state, and only the queue-draining branch changes it. toString is customised only
 * for the trigger-registration callback.
 */
package app.measurement.tasks;

import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.internal.measurement.zzcy;
import com.google.android.gms.internal.measurement.zzdb;
import com.google.android.gms.internal.measurement.zzdh;
import com.google.android.gms.internal.measurement.zzih;
import com.google.android.gms.internal.measurement.zzqr;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import base.CoreComponent;
import checks.Checks;
import common.RunnableAdapter;
import compat.ContextHelper;
import contexts.DefaultContext;
import errors.ErrorReporter;
import holders.ValueEntry;
import ipc.Connection;
import ipc.ConnectionTask;
import ipc.Request;
import ipc.RequestException;
import jobs.JobTask;
import listeners.ModeListener;
import measurement.ActivityTracker;
import measurement.AppInfo;
import measurement.AppMetadata;
import measurement.AppReceiver;
import measurement.Config;
import measurement.ConsentChecker;
import measurement.ConsentSettings;
import measurement.ConsentType;
import measurement.ConsentValue;
import measurement.ControllerBridge;
import measurement.ControllerHost;
import measurement.Database;
import measurement.DelayedTask;
import measurement.DeviceState;
import measurement.DmaConsent;
import measurement.EnvironmentInfo;
import measurement.EventInterceptor;
import measurement.EventManager;
import measurement.Flag;
import measurement.Flags;
import measurement.InitParams;
import measurement.JobHost;
import measurement.LogChannel;
import measurement.Logger;
import measurement.LongPref;
import measurement.MeasurementCore;
import measurement.MeasurementService;
import measurement.NetworkMonitor;
import measurement.Prefs;
import measurement.PropertyUpdate;
import measurement.ScheduledRunner;
import measurement.ScreenInfo;
import measurement.ServiceCall;
import measurement.ServiceClient;
import measurement.ServiceConnectionHandler;
import measurement.ServiceTask;
import measurement.SessionStore;
import measurement.StringPref;
import measurement.TcfPrefListener;
import measurement.TriggerUri;
import measurement.UploadAuditor;
import measurement.UploadController;
import measurement.UploadCoordinator;
import measurement.UploadGate;
import measurement.UploadPrefs;
import measurement.UploadScheduler;
import measurement.Utilities;
import measurement.Worker;
import measurement.WorkerComponent;
import menu.MenuModel;
import messaging.Message;
import messaging.MessageQueue;
import outcomes.Outcome;
import pkginfo.PackageInfoSource;
import status.ConnectionStatus;
import text.ToStringBuilder;
import threads.MainThread;
import util.DefaultClock;
import util.FutureResults;
import workers.SerialWorker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The object is built once per job and handed to a thread or executor, so run may execute on any
 * thread; the branches that need the worker thread check it themselves.
 */
public final class MeasurementDispatchTask implements Runnable {
    /**
     * Selects the branch in run; any value without its own case, including 1 and anything above
     * 22, falls into the queue-draining default branch.
     */
    public final int opcode;
    /**
     * Its type depends entirely on the opcode; for example it is an IBinder for 2, a
     * MeasurementCore for 6 and a SerialWorker for the default branch.
     */
    public final Object argument;
    /**
     * Not final because the default branch replaces it with each task it pulls from the serial
     * queue before running or re-dispatching.
     */
    public Object target;

    /**
     * Stores the values in the order opcode, argument, target; the third constructor takes the
     * same values in a different order.
     */
    public MeasurementDispatchTask(int opcode, Object argument, Object target) {
        this.opcode = opcode;
        this.argument = argument;
        this.target = target;
    }

    /**
     * Fixes the opcode at 18, whose branch appends the runnable to the controller's pending task
     * list on the worker thread.
     */
    public MeasurementDispatchTask(UploadController target, Runnable argument) {
        this.opcode = 18;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Because target and argument are both Object, swapping them still compiles; the casts inside
     * run decide which object each must be for the given opcode.
     */
    public MeasurementDispatchTask(Object target, Object argument, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.argument = argument;
    }

    // Binds the IPC connection to the service binder it received.
    private final void connectMessenger() {
        Connection connection = (Connection) target;
        IBinder binder = (IBinder) argument;
        // Holding the connection's monitor keeps the messenger and state update atomic with
        // respect to the timeout branch, which locks the same object.
        synchronized (connection) {
            if (binder != null) {
                try {
                    // The wrapper's constructor can throw RemoteException, which is why the state
                    // change comes after this call and is skipped on failure.
                    connection.messenger = new SharedHandler(binder);
                } catch (RemoteException e) {
                    connection.fail(e.getMessage());
                    return;
                }
                connection.state = 2;
                // The follow-up work runs on the client's executor rather than inline, so this
                // method returns quickly even though it is submitted while the lock is held.
                connection.client.executor.execute(new ConnectionTask(connection, 1));
                return;
            }
            connection.fail("Null service connection");
        }
    }

    @Override
    public final void run() {
        switch (opcode) {
            // Notifies the menu's mode listener, then shows the overflow popup only if the menu
            // view is attached to a window, and finally clears the pending open request whether or
            // not anything was shown.
            case 0:
                {
                    OverflowPresenter presenter = (OverflowPresenter) argument;
                    MenuModel menuModel = presenter.menu;
                    if (menuModel != null) {
                        ModeListener callback = menuModel.callback;
                        if (callback != null) {
                            callback.onModeChanged();
                        }
                    }
                    View view = presenter.menuView;
                    // A null window token means the view is not attached yet, so no popup is shown
                    // in that case.
                    if (view != null && view.getWindowToken() != null) {
                        OverflowPopup popup = (OverflowPopup) target;
                        // If tryShow fails, the popup is forced open at offset 0,0 when it has an
                        // anchor; with no anchor nothing is shown and the presenter keeps its
                        // previous popup reference.
                        if (!popup.tryShow()) {
                            if (popup.anchor != null) {
                                popup.show(0, 0, false, false);
                                presenter.overflowPopup = popup;
                            }
                        } else {
                            presenter.overflowPopup = popup;
                        }
                    }
                    // Cleared on every path so that a later request to open the menu can post a
                    // new task.
                    presenter.pendingOpen = null;
                    return;
                }
            case 2:
                connectMessenger();
                return;
            // Times out a single IPC request: if its id is still pending under the connection
            // lock, it is removed, failed with a RequestException and the connection is asked to
            // stop if nothing else is pending; an id already answered is simply ignored.
            case 3:
                {
                    Connection connection = (Connection) target;
                    int requestId = ((Request) argument).id;
                    synchronized (connection) {
                        Request request = connection.pendingRequests.get(requestId);
                        if (request != null) {
                            Log.w("MessengerIpcClient", "Timing out request: " + requestId);
                            // Removing the entry before failing the request means the id no longer
                            // maps to a pending request when the failure is delivered.
                            connection.pendingRequests.remove(requestId);
                            request.fail(new RequestException("Timed out waiting for response"));
                            connection.stopIfIdle();
                        }
                    }
                    return;
                }
            // Verifies the component, then makes sure the scheduled runner executes off the main
            // thread: on the main thread this same task is reposted to the worker, and the second
            // execution takes the other path.
            case 4:
                {
                    WorkerComponent component = (WorkerComponent) target;
                    component.verify();
                    if (MainThread.isCurrent()) {
                        component.worker().post(this);
                    } else {
                        ScheduledRunner runner = (ScheduledRunner) argument;
                        // A non-zero delay marks the runner as scheduled; resetting it to 0 before
                        // runNow means a repeated delivery does nothing, e.g. delay 5000 runs once
                        // and the next pass sees 0 and skips.
                        boolean scheduled = runner.delay != 0L;
                        runner.delay = 0L;
                        if (scheduled) {
                            runner.runNow();
                        }
                    }
                    return;
                }
            case 5:
                // Hands the service and the zzdb argument to a static helper on the service class,
                // which does the actual work.
                AppMeasurementDynamiteService.$r8$lambda$W3cgi1t5N0SU6fYxM9Fsh5qQfPc(
                        (AppMeasurementDynamiteService) target, (zzdb) argument);
                return;
            case 6:
                {
                    MeasurementCore core = (MeasurementCore) argument;
                    InitParams params = (InitParams) target;
                    Worker worker = core.worker;
                    MeasurementCore.checkReady(worker);
                    worker.assertWorkerThread();
                    Config config = core.config;
                    ((MeasurementCore) config.core).getClass();
                    EnvironmentInfo environment = new EnvironmentInfo(core);
                    environment.attach();
                    core.environment = environment;
                    zzdh initData = params.initData;
                    // Without init data the app info receives 0 as its id.
                    long initId = initData == null ? 0L : initData.zza;
                    AppInfo appInfo = new AppInfo(core, params.origin, initId);
                    appInfo.register();
                    core.appInfo = appInfo;
                    DeviceState deviceState = new DeviceState(core);
                    deviceState.register();
                    core.deviceState = deviceState;
                    ServiceClient serviceClient = new ServiceClient(core);
                    serviceClient.register();
                    core.serviceClient = serviceClient;
                    Utilities utils = core.utils;
                    // Each of the four components below follows the same guard: throw on a second
                    // initialisation, run its setup, bump the shared initialized counter, then set
                    // its own flag, so the counter grows by exactly one per component.
                    if (utils.initialized) {
                        throw new IllegalStateException("Can't initialize twice");
                    }
                    utils.prepare();
                    ((MeasurementCore) utils.core).initializedComponents.incrementAndGet();
                    utils.initialized = true;
                    Prefs prefs = core.prefs;
                    if (prefs.initialized) {
                        throw new IllegalStateException("Can't initialize twice");
                    }
                    prefs.loadPreferences();
                    ((MeasurementCore) prefs.core).initializedComponents.incrementAndGet();
                    prefs.initialized = true;
                    AppInfo storedInfo = core.appInfo;
                    if (storedInfo.initialized) {
                        throw new IllegalStateException("Can't initialize twice");
                    }
                    storedInfo.setUp();
                    ((MeasurementCore) storedInfo.core).initializedComponents.incrementAndGet();
                    storedInfo.initialized = true;
                    UploadGate uploadGate = new UploadGate(core);
                    uploadGate.register();
                    core.uploadGate = uploadGate;
                    if (uploadGate.initialized) {
                        throw new IllegalStateException("Can't initialize twice");
                    }
                    uploadGate.setUp();
                    ((MeasurementCore) uploadGate.core).initializedComponents.incrementAndGet();
                    uploadGate.initialized = true;
                    Logger logger = core.logger;
                    MeasurementCore.checkReady(logger);
                    config.ensureLoaded();
                    LogChannel infoLog = logger.info;
                    infoLog.logValue(119002L, "App measurement initialized, version");
                    MeasurementCore.checkReady(logger);
                    infoLog.log("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");
                    String packageName = appInfo.packageName();
                    // The faster-debug-mode hint is logged only when no custom app id is set; it
                    // says whether the current package already has debug mode on.
                    if (TextUtils.isEmpty(core.customAppId)) {
                        boolean debugPackage = utils.isDebugPackage(packageName, config.debugPackage);
                        MeasurementCore.checkReady(logger);
                        infoLog.log(debugPackage
                                ? "Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none."
                                : "To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app "
                                        .concat(String.valueOf(packageName)));
                    }
                    MeasurementCore.checkReady(logger);
                    logger.debug.log("Debug-level message logging enabled");
                    int expected = core.expectedComponents;
                    AtomicInteger initializedCount = core.initializedComponents;
                    // A mismatch between expected and initialized components is only logged as an
                    // error; startup continues and the core is still marked initialized.
                    if (expected != initializedCount.get()) {
                        MeasurementCore.checkReady(logger);
                        logger.error.logValues("Not all components initialized", expected, initializedCount.get());
                    }
                    core.initialized = true;
                    Worker readyWorker = core.worker;
                    MeasurementCore.checkReady(readyWorker);
                    readyWorker.assertWorkerThread();
                    Flag batchFlag = Flags.BATCH_BROADCASTS;
                    boolean uploadEligible;
                    // Upload eligibility is computed only when the batch-broadcast flag is on;
                    // otherwise it stays false and no upload is scheduled here.
                    if (config.isEnabled(null, batchFlag)) {
                        MeasurementCore.checkCreated(core.uploadGate);
                        uploadEligible = core.uploadGate.uploadStatus() == zzih.CLIENT_UPLOAD_ELIGIBLE;
                    } else {
                        uploadEligible = false;
                    }
                    zzqr.zzb();
                    boolean triggersSupported = false;
                    if (config.isEnabled(null, Flags.TRIGGER_URIS)) {
                        utils.assertWorkerThread();
                        triggersSupported = utils.triggerSupport() == 1L;
                    }
                    // The app receiver is needed for trigger URIs and for eligible client uploads.
                    if (triggersSupported || uploadEligible) {
                        utils.assertWorkerThread();
                        IntentFilter filter = new IntentFilter();
                        // The trigger action is always registered, and the batch action is added
                        // only when the batch flag is on; the receiver is registered as exported.
                        filter.addAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
                        MeasurementCore utilsCore = (MeasurementCore) utils.core;
                        if (utilsCore.config.isEnabled(null, batchFlag)) {
                            filter.addAction("com.google.android.gms.measurement.BATCHES_AVAILABLE");
                        }
                        AppReceiver receiver = new AppReceiver(utilsCore, 0);
                        ContextHelper.registerReceiver(utilsCore.context, receiver, filter, Context.RECEIVER_EXPORTED);
                        Logger utilsLogger = utilsCore.logger;
                        MeasurementCore.checkReady(utilsLogger);
                        utilsLogger.debug.log("Registered app receiver");
                        if (uploadEligible) {
                            MeasurementCore.checkCreated(core.uploadGate);
                            // The first upload is scheduled with the configured UPLOAD_DELAY only
                            // in the eligible case, not when the receiver was registered for
                            // triggers alone.
                            core.uploadGate.scheduleUpload((Long) Flags.UPLOAD_DELAY.get(null));
                        }
                    }
                    // Starts from the stored consent; the labelled block below picks manifest
                    // defaults, bundle defaults or none, and whatever it picks replaces this value
                    // before setConsent.
                    ConsentSettings consent = prefs.storedConsent();
                    ConsentValue adStorage = config.consentSetting("google_analytics_default_allow_ad_storage", false);
                    ConsentValue analyticsStorage = config.consentSetting("google_analytics_default_allow_analytics_storage", false);
                    ConsentValue uninitialized = ConsentValue.UNINITIALIZED;
                    ConsentType analyticsType = ConsentType.ANALYTICS_STORAGE;
                    zzdh startData = params.initData;
                    EventManager events = core.events;
                    ConsentSettings defaults;
                    // Leaving this block with break resolveDefaults keeps the bundle defaults;
                    // reaching the assignment to null after the inner block means no defaults
                    // apply.
                    resolveDefaults: {
                        // Manifest defaults win only when at least one of the two manifest
                        // settings is set and source -10 outranks the stored consent_source, which
                        // reads as 100 when absent.
                        if (adStorage == uninitialized && analyticsStorage == uninitialized
                                || !ConsentSettings.hasPrecedence(-10, prefs.sharedPrefs().getInt("consent_source", 100))) {
                            noDefaults: {
                                if (!TextUtils.isEmpty(core.getAppInfo().gmpAppId())) {
                                    int source = consent.source;
                                    // With an app id and a stored consent source of 0, 10, 30 or
                                    // 40, an empty settings object with source -10 is applied with
                                    // the flag false and no defaults are used.
                                    if (source == 0 || source == 30 || source == 10 || source == 30 || source == 30 || source == 40) {
                                        MeasurementCore.checkActive(events);
                                        events.applyConsent(new ConsentSettings(-10), false);
                                        break noDefaults;
                                    }
                                }
                                // The bundle path applies only when the skip-admob flag is off,
                                // there is no app id, init data exists with a bundle, and source
                                // 30 outranks the stored consent source.
                                if (!config.isEnabled(null, Flags.SKIP_ADMOB_APP_ID)
                                        && TextUtils.isEmpty(core.getAppInfo().gmpAppId()) && startData != null) {
                                    Bundle bundle = startData.zzg;
                                    if (bundle != null && ConsentSettings.hasPrecedence(30, prefs.sharedPrefs().getInt("consent_source", 100))) {
                                        defaults = ConsentSettings.fromBundle(30, bundle);
                                        Iterator<ConsentValue> iterator = defaults.states.values().iterator();
                                        // Scans the bundle values: if every one is UNINITIALIZED
                                        // the loop exits to the null assignment; the first other
                                        // value ends the loop and keeps the bundle defaults.
                                        do {
                                            if (!iterator.hasNext()) {
                                                break noDefaults;
                                            }
                                        } while (iterator.next() == ConsentValue.UNINITIALIZED);
                                        break resolveDefaults;
                                    }
                                }
                            }
                            defaults = null;
                        } else {
                            // Both manifest values go into the map as read, even if one of them is
                            // UNINITIALIZED.
                            EnumMap<ConsentType, ConsentValue> map = new EnumMap<>(ConsentType.class);
                            map.put(ConsentType.AD_STORAGE, adStorage);
                            map.put(analyticsType, analyticsStorage);
                            defaults = new ConsentSettings(map, -10);
                        }
                    }
                    // Chosen defaults are applied with the flag true and also become the consent
                    // passed to setConsent.
                    if (defaults != null) {
                        MeasurementCore.checkActive(events);
                        events.applyConsent(defaults, true);
                        consent = defaults;
                    }
                    MeasurementCore.checkActive(events);
                    events.setConsent(consent);
                    prefs.assertWorkerThread();
                    // The DMA precedence checks below compare against the source stored with the
                    // saved DMA consent string, parsed even when the key is absent.
                    int dmaSource = DmaConsent.parse(prefs.sharedPrefs().getString("dma_consent_settings", null)).source;
                    ConsentValue adPersonalization = config.consentSetting("google_analytics_default_allow_ad_personalization_signals", true);
                    // The ad personalization manifest value is only logged here; it does not
                    // change any state in this method.
                    if (adPersonalization != uninitialized) {
                        MeasurementCore.checkReady(logger);
                        logger.verbose.logValue(adPersonalization, "Default ad personalization consent from Manifest");
                    }
                    ConsentValue adUserData = config.consentSetting("google_analytics_default_allow_ad_user_data", true);
                    // Exactly one DMA branch runs: a manifest ad_user_data value with enough
                    // precedence, else an app id with stored DMA source 0 or 30, else the
                    // bundle-based path for apps without an app id.
                    if (adUserData != uninitialized && ConsentSettings.hasPrecedence(-10, dmaSource)) {
                        MeasurementCore.checkActive(events);
                        EnumMap<ConsentType, ConsentValue> map = new EnumMap<>(ConsentType.class);
                        map.put(ConsentType.AD_USER_DATA, adUserData);
                        events.applyDmaConsent(new DmaConsent(map, -10, null, null), true);
                    } else if (!TextUtils.isEmpty(core.getAppInfo().gmpAppId()) && (dmaSource == 0 || dmaSource == 30)) {
                        MeasurementCore.checkActive(events);
                        // Applies DMA consent with a null value and source -10, so the stored
                        // source is refreshed without supplying an ad user data setting.
                        events.applyDmaConsent(new DmaConsent((Boolean) null, -10, null, null), true);
                    } else {
                        dmaFromBundle: {
                            if (TextUtils.isEmpty(core.getAppInfo().gmpAppId()) && startData != null) {
                                Bundle bundle = startData.zzg;
                                // Bundle DMA consent with source 30 is applied only if it outranks
                                // the stored DMA source and has at least one value that is not
                                // UNINITIALIZED.
                                if (bundle != null && ConsentSettings.hasPrecedence(30, dmaSource)) {
                                    DmaConsent dma = DmaConsent.fromBundle(30, bundle);
                                    Iterator<ConsentValue> iterator = dma.values.values().iterator();
                                    do {
                                        if (!iterator.hasNext()) {
                                            break dmaFromBundle;
                                        }
                                    } while (iterator.next() == ConsentValue.UNINITIALIZED);
                                    MeasurementCore.checkActive(events);
                                    events.applyDmaConsent(dma, true);
                                }
                            }
                        }
                        // Runs even when the bundle DMA consent was skipped; it sets
                        // allow_personalized_ads from the bundle only when no ad personalization
                        // value is stored yet.
                        if (TextUtils.isEmpty(core.getAppInfo().gmpAppId()) && startData != null) {
                            Bundle bundle = startData.zzg;
                            if (bundle != null && prefs.adPersonalization.get() == null) {
                                Boolean personalized = DmaConsent.adPersonalization(bundle);
                                if (personalized != null) {
                                    MeasurementCore.checkActive(events);
                                    events.setUserProperty(startData.zze, "allow_personalized_ads", personalized.toString(), false);
                                }
                            }
                        }
                    }
                    Boolean tcfEnabled = config.booleanSetting("google_analytics_tcf_data_enabled");
                    // An unset TCF setting counts as enabled; only an explicit false skips the
                    // listener registration.
                    if (tcfEnabled == null || tcfEnabled) {
                        MeasurementCore.checkReady(logger);
                        logger.debug.log("TCF client enabled.");
                        MeasurementCore.checkActive(events);
                        events.assertWorkerThread();
                        MeasurementCore eventsCore = (MeasurementCore) events.core;
                        Logger eventsLogger = eventsCore.logger;
                        MeasurementCore.checkReady(eventsLogger);
                        eventsLogger.debug.log("Register tcfPrefChangeListener.");
                        // The listener and its delayed task are created once and reused on later
                        // calls; the same listener is registered on the default preferences and
                        // TCF data is refreshed right away.
                        if (events.tcfListener == null) {
                            events.tcfTask = new DelayedTask(events, eventsCore, 2);
                            events.tcfListener = new TcfPrefListener(events);
                        }
                        Prefs eventsPrefs = eventsCore.prefs;
                        MeasurementCore.checkPresent(eventsPrefs);
                        eventsPrefs.defaultPrefs().registerOnSharedPreferenceChangeListener(events.tcfListener);
                        MeasurementCore.checkActive(events);
                        events.refreshTcf();
                    }
                    LongPref firstOpen = prefs.firstOpen;
                    long storedFirstOpen = firstOpen.get();
                    long firstOpenTime = core.firstOpenTime;
                    // First open is persisted only when nothing is stored yet, so an existing
                    // first-open time is never overwritten here.
                    if (storedFirstOpen == 0L) {
                        MeasurementCore.checkReady(logger);
                        logger.verbose.logValue(firstOpenTime, "Persisting first open");
                        firstOpen.set(firstOpenTime);
                    }
                    MeasurementCore.checkActive(events);
                    ConsentChecker checker = events.consentChecker;
                    // A pending consent record is cleared once the checker reports it both pending
                    // and eligible.
                    if (checker.isPending() && checker.isEligible()) {
                        Prefs checkerPrefs = checker.core.prefs;
                        MeasurementCore.checkPresent(checkerPrefs);
                        checkerPrefs.pendingConsent.set(null);
                    }
                    // When the core is not ready, this path only logs why uploads cannot happen,
                    // and only if measurement is enabled; no stored state is changed.
                    if (!core.isReady()) {
                        if (core.isEnabled()) {
                            if (!utils.hasPermission("android.permission.INTERNET")) {
                                MeasurementCore.checkReady(logger);
                                logger.error.log("App is missing INTERNET permission");
                            }
                            if (!utils.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                                MeasurementCore.checkReady(logger);
                                logger.error.log("App is missing ACCESS_NETWORK_STATE permission");
                            }
                            Context context = core.context;
                            // Receiver and service registration are checked only for non-instant
                            // apps that are not running service-side.
                            if (!PackageInfoSource.forContext(context).isInstantApp() && !config.isServiceSide()) {
                                if (!Utilities.isReceiverEnabled(context)) {
                                    MeasurementCore.checkReady(logger);
                                    logger.error.log("AppMeasurementReceiver not registered/enabled");
                                }
                                if (!Utilities.isServiceEnabled(context)) {
                                    MeasurementCore.checkReady(logger);
                                    logger.error.log("AppMeasurementService not registered/enabled");
                                }
                            }
                            MeasurementCore.checkReady(logger);
                            logger.error.log("Uploading is not possible. App measurement disabled");
                        }
                    } else {
                        // The id reconciliation below runs only when there is an app id, or when
                        // the skip-admob flag is off and an admob app id exists; the same test is
                        // repeated before collection starts.
                        boolean noGmpAppId = TextUtils.isEmpty(core.getAppInfo().gmpAppId());
                        StringPref instanceIdPref = prefs.instanceId;
                        if (!noGmpAppId || !config.isEnabled(null, Flags.SKIP_ADMOB_APP_ID)
                                && !TextUtils.isEmpty(core.getAppInfo().admobAppId())) {
                            Flag skipAdmob = Flags.SKIP_ADMOB_APP_ID;
                            // Decides whether stored app ids differ from the current ones; any
                            // break recheck skips the reset and only rewrites the stored ids.
                            recheck: {
                                if (config.isEnabled(null, skipAdmob)) {
                                    String gmpAppId = core.getAppInfo().gmpAppId();
                                    prefs.assertWorkerThread();
                                    String storedGmpAppId = prefs.sharedPrefs().getString("gmp_app_id", null);
                                    boolean noCurrent = TextUtils.isEmpty(gmpAppId);
                                    boolean noStored = TextUtils.isEmpty(storedGmpAppId);
                                    // With the skip-admob flag on, only the app ids are compared
                                    // and both must be non-empty, e.g. stored "a" and current "b"
                                    // triggers a reset while an empty stored id does not.
                                    if (noCurrent || noStored) {
                                        break recheck;
                                    }
                                    Checks.checkNotNull(gmpAppId);
                                    if (gmpAppId.equals(storedGmpAppId)) {
                                        break recheck;
                                    }
                                } else {
                                    String gmpAppId = core.getAppInfo().gmpAppId();
                                    prefs.assertWorkerThread();
                                    String storedGmpAppId = prefs.sharedPrefs().getString("gmp_app_id", null);
                                    String admobAppId = core.getAppInfo().admobAppId();
                                    prefs.assertWorkerThread();
                                    // With the flag off, utilities decide from both the app ids
                                    // and the admob ids whether the app identity changed.
                                    if (!utils.appIdsChanged(gmpAppId, storedGmpAppId, admobAppId,
                                            prefs.sharedPrefs().getString("admob_app_id", null))) {
                                        break recheck;
                                    }
                                }
                                MeasurementCore.checkReady(logger);
                                logger.info.log("Rechecking which service to use due to a GMP App Id change");
                                prefs.assertWorkerThread();
                                Boolean measurementEnabled;
                                // The measurement_enabled setting survives the clear below: it is
                                // read first, kept as null when absent, and written back only if
                                // it existed.
                                if (prefs.sharedPrefs().contains("measurement_enabled")) {
                                    measurementEnabled = prefs.sharedPrefs().getBoolean("measurement_enabled", true);
                                } else {
                                    measurementEnabled = null;
                                }
                                // Clearing wipes every key in this preference file, including the
                                // stored ids, which are written again right after this block.
                                SharedPreferences.Editor edit = prefs.sharedPrefs().edit();
                                edit.clear();
                                edit.apply();
                                if (measurementEnabled != null) {
                                    prefs.assertWorkerThread();
                                    SharedPreferences.Editor edit2 = prefs.sharedPrefs().edit();
                                    edit2.putBoolean("measurement_enabled", measurementEnabled);
                                    edit2.apply();
                                }
                                // After a change of identity, local data and the service client
                                // are reset, the client resumes, first open is set to the core's
                                // first-open time, and the instance id is cleared.
                                core.getDataStore().reset();
                                core.serviceClient.reset();
                                core.serviceClient.resume();
                                firstOpen.set(firstOpenTime);
                                instanceIdPref.set(null);
                            }
                            String gmpAppId = core.getAppInfo().gmpAppId();
                            prefs.assertWorkerThread();
                            SharedPreferences.Editor edit = prefs.sharedPrefs().edit();
                            edit.putString("gmp_app_id", gmpAppId);
                            edit.apply();
                            // With the skip-admob flag on, the stored admob app id is overwritten
                            // with null.
                            String admobAppId = !config.isEnabled(null, skipAdmob) ? core.getAppInfo().admobAppId() : null;
                            prefs.assertWorkerThread();
                            SharedPreferences.Editor edit2 = prefs.sharedPrefs().edit();
                            edit2.putString("admob_app_id", admobAppId);
                            edit2.apply();
                        }
                        // The instance id is dropped whenever analytics storage consent is not
                        // granted, before it is copied into the event manager.
                        if (!prefs.storedConsent().isGranted(analyticsType)) {
                            instanceIdPref.set(null);
                        }
                        MeasurementCore.checkActive(events);
                        String instanceId = instanceIdPref.get();
                        events.appInstanceId.set(instanceId);
                        // Probes the app's class loader for the remote config class; if it is
                        // absent, any stored active rollouts are cleared with a warning, and if it
                        // is present nothing happens.
                        try {
                            ((MeasurementCore) utils.core).context.getClassLoader()
                                    .loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
                        } catch (ClassNotFoundException e) {
                            StringPref rollouts = prefs.activeRollouts;
                            if (!TextUtils.isEmpty(rollouts.get())) {
                                MeasurementCore.checkReady(logger);
                                logger.warn.log("Remote config removed with active feature rollouts");
                                rollouts.set(null);
                            }
                        }
                        if (!TextUtils.isEmpty(core.getAppInfo().gmpAppId()) || !config.isEnabled(null, Flags.SKIP_ADMOB_APP_ID)
                                && !TextUtils.isEmpty(core.getAppInfo().admobAppId())) {
                            boolean enabled = core.isEnabled();
                            SharedPreferences sharedPreferences = prefs.preferences;
                            // The deferred collection preference is written only when neither the
                            // preference key nor a config collection setting exists, storing the
                            // opposite of the enabled state.
                            if ((sharedPreferences == null || !sharedPreferences.contains("deferred_analytics_collection"))
                                    && !config.hasCollectionSetting()) {
                                prefs.setDeferredCollection(!enabled);
                            }
                            if (enabled) {
                                MeasurementCore.checkActive(events);
                                events.startCollection();
                            }
                            ActivityTracker tracker = core.activityTracker;
                            MeasurementCore.checkActive(tracker);
                            tracker.timer.reset();
                            // Requests the app instance id with a fresh reference that is not read
                            // again here, then sends the stored consent diagnostics.
                            core.getServiceClient().requestAppInstanceId(new AtomicReference<>());
                            core.getServiceClient().sendConsentState(prefs.consentDiagnostics.load());
                        }
                    }
                    zzqr.zzb();
                    if (config.isEnabled(null, Flags.TRIGGER_URIS)) {
                        utils.assertWorkerThread();
                        if (utils.triggerSupport() == 1L) {
                            // The flag is read as whole seconds and converted to milliseconds in
                            // the formula below.
                            long bootDelaySeconds = (Integer) Flags.TRIGGER_BOOT_DELAY.get(null);
                            int jitter = new Random().nextInt(5000);
                            core.clock.getClass();
                            // The delay is boot delay plus jitter minus uptime, floored at 500 ms;
                            // e.g. 90 s, jitter 2000 and 60000 ms uptime give 32000 ms, while
                            // 200000 ms uptime gives 500.
                            long max = Math.max(500L, bootDelaySeconds * 1000L + jitter - SystemClock.elapsedRealtime());
                            if (max > 500L) {
                                MeasurementCore.checkReady(logger);
                                logger.verbose.logValue(max, "Waiting to fetch trigger URIs until some time after boot. Delay in millis");
                            }
                            MeasurementCore.checkActive(events);
                            events.assertWorkerThread();
                            // The trigger task is created once and rescheduled on later calls
                            // rather than replaced.
                            if (events.triggerTask == null) {
                                events.triggerTask = new DelayedTask(events, (MeasurementCore) events.core, 0);
                            }
                            events.triggerTask.schedule(max);
                        }
                    }
                    // Set only after every earlier step finishes; an exception thrown earlier,
                    // such as a repeated initialisation, leaves it unset.
                    prefs.startupFlag.set(true);
                    return;
                }
            case 7:
                {
                    ControllerBridge bridge = (ControllerBridge) argument;
                    bridge.controller.assertReady();
                    PropertyUpdate update = (PropertyUpdate) target;
                    Object value = update.property.getValue();
                    UploadController controller = bridge.controller;
                    if (value == null) {
                        String appId = update.appId;
                        // The app id must be non-null, otherwise the check fails before any
                        // lookup.
                        Checks.checkNotNull(appId);
                        AppMetadata app = controller.findApp(appId);
                        if (app != null) {
                            controller.removeUserProperty(update, app);
                        }
                    } else {
                        String appId = update.appId;
                        Checks.checkNotNull(appId);
                        AppMetadata app = controller.findApp(appId);
                        if (app != null) {
                            controller.storeUserProperty(update, app);
                        }
                    }
                    return;
                }
            case 8:
                {
                    MeasurementCore core = (MeasurementCore) ((EventManager) target).core;
                    AppInfo appInfo = core.getAppInfo();
                    String newId = (String) argument;
                    String previousId = appInfo.lastId;
                    boolean changed = previousId != null && !previousId.equals(newId);
                    appInfo.lastId = newId;
                    if (changed) {
                        core.getAppInfo().refresh();
                    }
                    return;
                }
            case 9:
                {
                    EventManager events = (EventManager) target;
                    events.assertWorkerThread();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Prefs prefs = ((MeasurementCore) events.core).prefs;
                        MeasurementCore.checkPresent(prefs);
                        SparseArray<Long> timestamps = prefs.triggerTimestamps();
                        for (TriggerUri trigger : (List<TriggerUri>) argument) {
                            int source = trigger.source;
                            // A trigger is skipped when its source already has a stored timestamp
                            // at or after its own, e.g. stored 1000 skips timestamp 1000 but keeps
                            // 1001.
                            if (timestamps.contains(source) && timestamps.get(source) >= trigger.timestamp) {
                                continue;
                            }
                            events.pendingTriggers().add(trigger);
                        }
                        // Processing runs even when every trigger was skipped.
                        events.processTriggers();
                    }
                    return;
                }
            case 10:
                {
                    CoreComponent component = (EventManager) argument;
                    ActivityTracker tracker = ((MeasurementCore) component.core).activityTracker;
                    MeasurementCore.checkActive(tracker);
                    MeasurementCore trackerCore = (MeasurementCore) tracker.core;
                    Prefs prefs = trackerCore.prefs;
                    MeasurementCore.checkPresent(prefs);
                    Long sessionId;
                    if (!prefs.storedConsent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                        Logger logger = trackerCore.logger;
                        MeasurementCore.checkReady(logger);
                        logger.notice.log("Analytics storage consent denied; will not get session id");
                        sessionId = null;
                    } else {
                        Prefs sessionPrefs = trackerCore.prefs;
                        MeasurementCore.checkPresent(sessionPrefs);
                        trackerCore.clock.getClass();
                        if (!sessionPrefs.isSessionExpired(System.currentTimeMillis()) && sessionPrefs.lastSessionId.get() != 0L) {
                            sessionId = sessionPrefs.lastSessionId.get();
                        } else {
                            sessionId = null;
                        }
                    }
                    // A found id is sent through the utilities helper; otherwise the receiver gets
                    // null, and a RemoteException from that call is logged rather than thrown.
                    if (sessionId != null) {
                        MeasurementCore core = (MeasurementCore) component.core;
                        zzcy receiver = (zzcy) target;
                        Utilities utils = core.utils;
                        MeasurementCore.checkPresent(utils);
                        utils.sendLong(receiver, sessionId);
                    } else {
                        try {
                            ((zzcy) target).zze(null);
                        } catch (RemoteException e) {
                            Logger logger = ((MeasurementCore) component.core).logger;
                            MeasurementCore.checkReady(logger);
                            logger.error.logValue(e, "getSessionId failed with exception");
                        }
                    }
                    return;
                }
            case 11:
                ((EventManager) argument).setMeasurementEnabled((Boolean) target, true);
                return;
            case 12:
                {
                    CoreComponent component = (EventManager) argument;
                    MeasurementCore core = (MeasurementCore) component.core;
                    Prefs prefs = core.prefs;
                    MeasurementCore.checkPresent(prefs);
                    prefs.assertWorkerThread();
                    DmaConsent stored = DmaConsent.parse(prefs.sharedPrefs().getString("dma_consent_settings", null));
                    DmaConsent proposed = (DmaConsent) target;
                    // A stored value that is missing is still parsed, and its source is what the
                    // proposed source is compared with.
                    boolean takesPrecedence = ConsentSettings.hasPrecedence(proposed.source, stored.source);
                    Logger logger = core.logger;
                    if (takesPrecedence) {
                        SharedPreferences.Editor edit = prefs.sharedPrefs().edit();
                        edit.putString("dma_consent_settings", proposed.serialized);
                        edit.apply();
                        MeasurementCore.checkReady(logger);
                        logger.verbose.logValue(proposed, "Setting DMA consent(FE)");
                        boolean remoteReady = core.getServiceClient().isRemoteReady();
                        ServiceClient client = core.getServiceClient();
                        if (remoteReady) {
                            client.assertWorkerThread();
                            client.assertRegistered();
                            client.enqueue(new ServiceTask(client, 1));
                        } else {
                            client.assertWorkerThread();
                            client.assertRegistered();
                            if (client.canSend()) {
                                AppMetadata app = client.buildAppMetadata(false);
                                client.enqueue(new ServiceCall(client, app, 4));
                            }
                        }
                    } else {
                        MeasurementCore.checkReady(logger);
                        // Lower-precedence consent is dropped without changing the stored string;
                        // only its source is logged.
                        logger.info.logValue(proposed.source, "Lower precedence consent source ignored, proposed source");
                    }
                    return;
                }
            case 13:
                {
                    EventManager events = ((AppMeasurementDynamiteService) argument).a.events;
                    MeasurementCore.checkActive(events);
                    SharedHandler interceptor = (SharedHandler) target;
                    events.assertWorkerThread();
                    events.assertRegistered();
                    if (interceptor != null) {
                        EventInterceptor current = events.eventInterceptor;
                        // Replacing one non-null interceptor with a different one fails the state
                        // check, while setting the same instance again or setting one when none
                        // exists is allowed.
                        if (interceptor != current) {
                            Checks.checkState("EventInterceptor already set.", current == null);
                        }
                    }
                    events.eventInterceptor = interceptor;
                    return;
                }
            case 14:
                {
                    ServiceClient client = (ServiceClient) argument;
                    MeasurementService service = client.service;
                    if (service == null) {
                        Logger logger = ((MeasurementCore) client.core).logger;
                        MeasurementCore.checkReady(logger);
                        logger.error.log("Failed to send current screen to service");
                    } else {
                        try {
                            ScreenInfo screen = (ScreenInfo) target;
                            long screenId;
                            String screenName;
                            String screenClass;
                            String packageName;
                            // A null screen sends id 0 and null name and class, still with the
                            // package name, so the service can treat the screen as cleared.
                            if (screen == null) {
                                Context context = ((MeasurementCore) client.core).context;
                                screenId = 0L;
                                screenName = null;
                                screenClass = null;
                                packageName = context.getPackageName();
                            } else {
                                screenId = screen.screenId;
                                screenName = screen.screenName;
                                screenClass = screen.screenClass;
                                packageName = ((MeasurementCore) client.core).context.getPackageName();
                            }
                            service.setCurrentScreen(screenId, screenName, screenClass, packageName);
                            // The timeout is rescheduled only after a successful send; a
                            // RemoteException is logged instead.
                            client.scheduleTimeout();
                        } catch (RemoteException e) {
                            Logger logger = ((MeasurementCore) client.core).logger;
                            MeasurementCore.checkReady(logger);
                            logger.error.logValue(e, "Failed to send current screen to the service");
                        }
                    }
                    return;
                }
            case 15:
                // Forwards the disconnected component to the client's static handler.
                ServiceClient.onDisconnected(((ServiceConnectionHandler) argument).client, (ComponentName) target);
                return;
            case 16:
                {
                    ServiceClient client = ((ServiceConnectionHandler) argument).client;
                    client.service = null;
                    if (((MeasurementCore) client.core).config.isEnabled(null, Flags.RECONNECT_ON_ERROR)
                            && ((ConnectionStatus) target).errorCode == 7777) {
                        // The scheduler is a single-thread pool created lazily and kept on the
                        // client for later delayed reconnects.
                        if (client.scheduler == null) {
                            client.scheduler = Executors.newScheduledThreadPool(1);
                        }
                        // The delayed job wraps this same task in mode 10, with RECONNECT_DELAY
                        // read as milliseconds.
                        client.scheduler.schedule(new RunnableAdapter(this, 10), (Long) Flags.RECONNECT_DELAY.get(null),
                                TimeUnit.MILLISECONDS);
                    } else {
                        client.connect();
                    }
                    return;
                }
            case 17:
                {
                    JobTask job = (JobTask) target;
                    JobParameters jobParameters = (JobParameters) argument;
                    Log.v("FA", "[sgtm] AppMeasurementJobService processed last Scion upload request.");
                    ((JobHost) job.host).finishJob(jobParameters);
                    return;
                }
            case 18:
                {
                    UploadController controller = (UploadController) target;
                    controller.assertReady();
                    Runnable runnable = (Runnable) argument;
                    controller.worker().assertWorkerThread();
                    // The pending list is created lazily on first use.
                    if (controller.pendingTasks == null) {
                        controller.pendingTasks = new ArrayList<>();
                    }
                    controller.pendingTasks.add(runnable);
                    controller.processQueue();
                    return;
                }
            case 19:
                {
                    UploadController controller = (UploadController) argument;
                    controller.worker().assertWorkerThread();
                    controller.coordinator = new UploadCoordinator(controller);
                    Database database = new Database(controller);
                    database.register();
                    controller.database = database;
                    Config config = controller.config();
                    ControllerHost host = controller.host;
                    Checks.checkNotNull(host);
                    // The config gets the controller's host, which must be non-null, before the
                    // remaining components register.
                    config.host = host;
                    UploadPrefs uploadPrefs = new UploadPrefs(controller);
                    uploadPrefs.register();
                    controller.uploadPrefs = uploadPrefs;
                    UploadAuditor auditor = new UploadAuditor(controller);
                    auditor.register();
                    controller.auditor = auditor;
                    SessionStore sessionStore = new SessionStore(controller);
                    sessionStore.register();
                    controller.sessionStore = sessionStore;
                    UploadScheduler scheduler = new UploadScheduler(controller);
                    scheduler.register();
                    controller.scheduler = scheduler;
                    controller.networkMonitor = new NetworkMonitor(controller);
                    // An incomplete component count is only logged; the controller is still marked
                    // ready.
                    if (controller.expectedComponents != controller.initializedComponents) {
                        Logger logger = controller.logger();
                        logger.error.logValues("Not all upload components initialized", controller.expectedComponents,
                                controller.initializedComponents);
                    }
                    controller.ready.set(true);
                    controller.logger().verbose.log("UploadController is now fully initialized");
                    controller.worker().assertWorkerThread();
                    Database cleanupDatabase = controller.database;
                    UploadController.checkRegistered(cleanupDatabase);
                    cleanupDatabase.cleanUp();
                    Database triggerDatabase = controller.database;
                    UploadController.checkRegistered(triggerDatabase);
                    triggerDatabase.assertWorkerThread();
                    triggerDatabase.assertRegistered();
                    // Drops trigger URIs older than the configured maximum age.
                    if (triggerDatabase.isAvailable()) {
                        Flag maxAge = Flags.TRIGGER_URI_MAX_AGE;
                        // A maximum age of 0 turns the cleanup off.
                        if ((Long) maxAge.get(null) != 0L) {
                            SQLiteDatabase sqlite = triggerDatabase.writableDatabase();
                            MeasurementCore core = (MeasurementCore) triggerDatabase.core;
                            core.clock.getClass();
                            // The abs() removes rows too far from now in either direction; with a
                            // one-hour limit, a row 4000000 ms old and one 4000000 ms in the
                            // future are both deleted.
                            int deleted = sqlite.delete("trigger_uris",
                                    "abs(timestamp_millis - ?) > cast(? as integer)",
                                    new String[]{String.valueOf(System.currentTimeMillis()), String.valueOf(maxAge.get(null))});
                            if (deleted > 0) {
                                Logger logger = core.logger;
                                MeasurementCore.checkReady(logger);
                                logger.verbose.logValue(deleted, "Deleted stale trigger uris. rowsDeleted");
                            }
                        }
                    }
                    // First open is written with the current time only when none was stored
                    // before.
                    if (controller.uploadPrefs.firstOpen.get() == 0L) {
                        LongPref firstOpen = controller.uploadPrefs.firstOpen;
                        ((DefaultClock) controller.clock()).getClass();
                        firstOpen.set(System.currentTimeMillis());
                    }
                    controller.onReady();
                    return;
                }
            case 20:
                {
                    SharedHandler handler;
                    try {
                        FutureResults.getResult((Future) target);
                    } catch (ExecutionException e) {
                        handler = (SharedHandler) argument;
                        handler.onFailure(e.getCause());
                        return;
                    } catch (RuntimeException | Error e) {
                        handler = (SharedHandler) argument;
                        handler.onFailure(e);
                        return;
                    }
                    handler = (SharedHandler) argument;
                    EventManager events = handler.events;
                    events.assertWorkerThread();
                    handler.complete();
                    events.fetchingTriggers = false;
                    events.triggerBackoff = 1;
                    Logger logger = ((MeasurementCore) events.core).logger;
                    MeasurementCore.checkReady(logger);
                    String uri = handler.trigger.uri;
                    logger.debug.logValue(uri, "Successfully registered trigger URI");
                    events.processTriggers();
                    return;
                }
            case 21:
                ((MessageQueue) argument).deliverMessage((Message) target);
                return;
            case 22:
                ((MessageQueue) target).deliverOutcome((Outcome) argument);
                return;
            default:
                {
                    // Runs queued tasks and hands back to the dispatcher after 16 when it asks for it.
                    SerialWorker worker;
                    int processed = 0;
                    do {
                        try {
                            ((Runnable) target).run();
                        } catch (Throwable e) {
                            // Any Throwable is reported rather than rethrown, so one failing task
                            // does not stop the tasks queued behind it.
                            ErrorReporter.report(DefaultContext.INSTANCE, e);
                        }
                        worker = (SerialWorker) argument;
                        Runnable next = worker.nextTask();
                        if (next == null) {
                            return;
                        }
                        // This object becomes the carrier of the next task, so a later re-dispatch
                        // resumes with that task.
                        target = next;
                    } while (++processed < 16 || !worker.dispatcher.isDispatchNeeded());
                    // Re-dispatches this same object, whose target is already the next unrun task,
                    // so no task is lost or run twice.
                    worker.dispatcher.dispatch(worker, this);
                    return;
                }
        }
    }

    @Override
    public final String toString() {
        switch (opcode) {
            case 20:
                {
                    ToStringBuilder builder = new ToStringBuilder(MeasurementDispatchTask.class.getSimpleName());
                    SharedHandler handler = (SharedHandler) argument;
                    ValueEntry entry = new ValueEntry();
                    // Appends the entry by linking it after the current tail and moving the tail
                    // to it.
                    builder.tail.next = entry;
                    builder.tail = entry;
                    entry.value = handler;
                    return builder.toString();
                }
            default:
                return super.toString();
        }
    }
}
