/*
 * Robolectric helpers that set up the test application to look like an installed app and run code
 * on a MeasurementCore's worker. Both readyApp and start go through metaData, which makes sure the
 * meta-data Bundle exists before anything reads or writes it. onWorker posts a task to the worker
 * and blocks the test thread on a future until that task ends. await posts an empty task, so it
 * returns once the worker has reached it.
 */
package app.measurement.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.internal.measurement.zzdh;

import measurement.InitParams;
import measurement.MeasurementCore;
import measurement.Worker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** The app as an installed app has it, and waits on the worker. */
final class TestApp {
    private TestApp() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's manifest meta-data, as PackageManager reads it. */
    static Bundle metaData() {
        // Makes verbose messages under the "FA" tag loggable, so they reach ShadowLog and logged()
        // can find them.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        ApplicationInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo;
        // Meta-data is null when the manifest declares none; a fresh Bundle is stored so that
        // later puts are seen through PackageManager.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        return info.metaData;
    }

    /** Permissions granted, receiver and service declared and enabled, with a GMP app id. */
    static void readyApp() {
        Application app = app();
        metaData().putString("gmp_app_id", "1:123:android:abc");
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = app.getPackageName();
        receiver.name = "measurement.AppMeasurementReceiver";
        packages.addOrUpdateReceiver(receiver);
        ServiceInfo service = new ServiceInfo();
        service.packageName = app.getPackageName();
        service.name = "measurement.AppMeasurementService";
        packages.addOrUpdateService(service);
    }

    static ComponentName serviceName() {
        return new ComponentName(app(), "measurement.AppMeasurementService");
    }

    /** A core whose start-up job has run. */
    static MeasurementCore start(zzdh initData) throws Exception {
        // Called only for its side effect of creating the meta-data Bundle before the core reads
        // it.
        metaData();
        MeasurementCore core = new MeasurementCore(new InitParams(app(), null, initData, "app"));
        await(core.worker);
        return core;
    }

    static void await(Worker worker) throws Exception {
        onWorker(worker, () -> {
        });
    }

    /** Runs on the worker and waits; what it throws is thrown here. */
    static void onWorker(Worker worker, Runnable runnable) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        worker.post(() -> {
            try {
                runnable.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            // If the task has not finished after 10 seconds, this throws TimeoutException.
            done.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            // A Runnable cannot throw checked exceptions, so any cause that is not an Error is a
            // RuntimeException.
            throw (Exception) e.getCause();
        }
    }

    static void idleMain() {
        // Runs whatever has been posted to the main looper, since Robolectric does not run it on
        // its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("FA").stream().anyMatch(item -> item.msg.contains(text));
    }
}
