/*
 * Runs one setAppMetadata call on the client's service, carrying the kind it was created with.
 */
package measurement;

import android.os.RemoteException;

/** Kind 4: sends the given app metadata to the service. */
public class ServiceCall implements Runnable {
    private final ServiceClient client;
    private final AppMetadata app;
    public final int kind;

    public ServiceCall(ServiceClient client, AppMetadata app, int kind) {
        this.client = client;
        this.app = app;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            // Needs a bound service, because client.service is used without a null check. A
            // RemoteException is only logged at error level and is not thrown again.
            client.service.setAppMetadata(app);
        } catch (RemoteException e) {
            ((MeasurementCore) client.core).logger.error.logValue(e, "Failed to send app metadata");
        }
    }
}
