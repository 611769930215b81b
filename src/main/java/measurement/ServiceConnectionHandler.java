/*
 * Receives bind and unbind callbacks for a ServiceClient and moves the handling of each onto the
 * core's worker thread.
 */
package measurement;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.measurement.tasks.MeasurementDispatchTask;

public class ServiceConnectionHandler implements ServiceConnection {
    public final ServiceClient client;

    public ServiceConnectionHandler(ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ((MeasurementCore) client.core).worker.post(() -> {
            // Only an in-process service can be used: no proxy to another process exists.
            client.service = binder instanceof MeasurementService ? (MeasurementService) binder : null;
            // When the binder is not a MeasurementService, service stays null and the pending
            // calls stay queued.
            if (client.service != null) {
                // Calls run in the order they were queued, and the list is cleared only after all
                // of them have run.
                for (Runnable call : client.pending) {
                    call.run();
                }
                client.pending.clear();
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ((MeasurementCore) client.core).worker.post(new MeasurementDispatchTask(15, this, name));
    }
}
