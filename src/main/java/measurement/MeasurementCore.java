/*
 * Builds every part of the client measurement core and counts how many of them are ready. The
 * constructor creates the config, logger, worker, utilities, prefs, event manager and activity
 * tracker in that order and registers each one after its constructor. It then posts an opcode 6
 * dispatch task with the init params to the worker, which runs the later setup on that thread. The
 * environment, app info, device state, service client and upload gate fields are not assigned here
 * and stay null until code outside the constructor sets them. The static check methods throw
 * IllegalStateException when a part is missing, or when it is present but not yet initialized.
 */
package measurement;

import android.content.Context;

import app.measurement.tasks.MeasurementDispatchTask;
import base.CoreComponent;
import pkginfo.PackageInfoSource;
import util.DefaultClock;

import java.util.concurrent.atomic.AtomicInteger;

/** Holds the measurement parts; its constructor starts them on the worker (opcode 6). */
public class MeasurementCore implements WorkerComponent {
    public final Context context;
    public final String customAppId;
    public final DefaultClock clock;
    public final long firstOpenTime;
    public int expectedComponents;
    public final AtomicInteger initializedComponents;
    public boolean initialized;
    public final Config config;
    public final Logger logger;
    public final Worker worker;
    public final Utilities utils;
    public final Prefs prefs;
    public final EventManager events;
    public final ActivityTracker activityTracker;
    public EnvironmentInfo environment;
    public AppInfo appInfo;
    public DeviceState deviceState;
    public ServiceClient serviceClient;
    public UploadGate uploadGate;

    public MeasurementCore(InitParams params) {
        context = params.context;
        customAppId = params.customAppId;
        clock = new DefaultClock();
        firstOpenTime = System.currentTimeMillis();
        initializedComponents = new AtomicInteger();
        config = new Config(this);
        logger = new Logger(this);
        logger.register();
        worker = new Worker(this);
        worker.register();
        utils = new Utilities(this);
        utils.register();
        prefs = new Prefs(this);
        prefs.register();
        events = new EventManager(this);
        events.register();
        activityTracker = new ActivityTracker(this);
        activityTracker.register();
        // Posted last, so every part created above already exists when the worker runs the task.
        worker.post(new MeasurementDispatchTask(6, this, params));
    }

    public static void checkPresent(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public static void checkCreated(Object component) {
        checkPresent(component);
    }

    /**
     * A present component whose initialized flag is still false fails here, and the message names
     * its class.
     */
    public static void checkReady(CoreComponent component) {
        checkPresent(component);
        if (!component.initialized) {
            throw new IllegalStateException("Component not initialized: " + component.getClass());
        }
    }

    public static void checkActive(CoreComponent component) {
        checkReady(component);
    }

    @Override
    public void verify() {
        checkReady(worker);
    }

    @Override
    public Worker worker() {
        return worker;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public ServiceClient getServiceClient() {
        return serviceClient;
    }

    public DeviceState getDataStore() {
        return deviceState;
    }

    /**
     * Needs Prefs.loadPreferences to have run first, because sharedPrefs() returns null until
     * then. A value stored in preferences wins. Otherwise the config setting decides, and a
     * missing setting counts as enabled.
     */
    public boolean isEnabled() {
        if (prefs.sharedPrefs().contains("measurement_enabled")) {
            return prefs.sharedPrefs().getBoolean("measurement_enabled", true);
        }
        Boolean manifest = config.booleanSetting("measurement_enabled");
        return manifest == null || manifest;
    }

    public boolean isReady() {
        // && binds tighter than ||, so the last group passes for an instant app, for the service
        // side, or when both the receiver and the service are enabled.
        return isEnabled() && utils.hasPermission("android.permission.INTERNET")
                && utils.hasPermission("android.permission.ACCESS_NETWORK_STATE")
                && (PackageInfoSource.forContext(context).isInstantApp() || config.isServiceSide()
                        || Utilities.isReceiverEnabled(context) && Utilities.isServiceEnabled(context));
    }
}
