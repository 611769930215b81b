/*
 * Binds to the app's measurement service and routes calls to it. enqueue runs a call at once when
 * the service is bound. Otherwise it adds the call to pending and starts a bind, and
 * ServiceConnectionHandler drains pending on the worker once the binder arrives. call wraps a Call
 * so that a RemoteException is logged instead of thrown, and reset unbinds and drops every queued
 * call.
 */
package measurement;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import base.CoreComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/** The client's binding to the app's measurement service. */
public class ServiceClient extends CoreComponent {
    public MeasurementService service;
    public ScheduledExecutorService scheduler;
    public final ServiceConnectionHandler connection = new ServiceConnectionHandler(this);
    /** Calls waiting for the service to be bound. */
    public final List<Runnable> pending = new ArrayList<>();
    public final DelayedTask idleTask;
    /**
     * True once any bindService call has returned true, and cleared again only by reset.
     */
    private boolean bound;

    /** One call to the service. */
    interface Call {
        void run(MeasurementService service) throws RemoteException;
    }

    public ServiceClient(MeasurementCore core) {
        super(core);
        idleTask = new DelayedTask(this, core, 1);
    }

    private MeasurementCore owner() {
        return (MeasurementCore) core;
    }

    public void connect() {
        if (service == null) {
            Context context = owner().context;
            Intent intent = new Intent().setComponent(new ComponentName(context, "measurement.AppMeasurementService"));
            // The |= keeps bound true when a later bind fails, so reset still unbinds the earlier
            // connection.
            bound |= context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void enqueue(Runnable call) {
        if (service != null) {
            call.run();
        } else {
            pending.add(call);
            connect();
        }
    }

    void call(String what, Call call) {
        // service is read when the queued runnable runs, not when the call is queued, so it is the
        // binder set by the connection handler.
        enqueue(() -> {
            try {
                call.run(service);
            } catch (RemoteException e) {
                owner().logger.error.logValue(e, "Failed to " + what);
            }
        });
    }

    public boolean isRemoteReady() {
        return service != null;
    }

    public boolean canSend() {
        // Also true while not yet bound, as long as the service component is enabled in the
        // manifest.
        return service != null || Utilities.isServiceEnabled(owner().context);
    }

    public AppMetadata buildAppMetadata(boolean withInstanceId) {
        MeasurementCore core = owner();
        // Needs appInfo to be set on the core. The app instance id is included only when
        // withInstanceId is true, and the DMA settings are null when that key is missing.
        return new AppMetadata(core.getAppInfo().packageName(), core.getAppInfo().gmpAppId(),
                withInstanceId ? core.events.appInstanceId.get() : null, core.prefs.storedConsent().serialize(),
                core.prefs.sharedPrefs().getString("dma_consent_settings", null));
    }

    public void requestAppInstanceId(AtomicReference<String> result) {
        call("get app instance id", service -> result.set(service.getAppInstanceId(buildAppMetadata(false))));
    }

    public void sendConsentState(android.os.Bundle consent) {
        call("send consent state", service -> service.setConsentState(consent));
    }

    public void scheduleTimeout() {
        // Runs the idle task after 60,000 ms, which is one minute.
        idleTask.schedule(60000L);
    }

    public void reset() {
        if (bound) {
            owner().context.unbindService(connection);
            bound = false;
        }
        service = null;
        // Queued calls are dropped without running, so callers must queue them again after
        // reconnecting.
        pending.clear();
    }

    public void resume() {
        connect();
    }

    public static void onDisconnected(ServiceClient client, ComponentName name) {
        // Clearing service makes later calls queue until a new binding delivers a service, and
        // connect starts that binding.
        client.service = null;
        client.owner().logger.verbose.logValue(name, "Disconnected from measurement service");
        client.connect();
    }
}
