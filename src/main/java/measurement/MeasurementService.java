/*
 * Calls made to the measurement service; each method can throw RemoteException when the call fails
 * across a binder.
 */
package measurement;

import android.os.Bundle;
import android.os.RemoteException;

/** The measurement service, which runs in another process. */
public interface MeasurementService {
    void setCurrentScreen(long screenId, String screenName, String screenClass, String packageName) throws RemoteException;

    void setAppMetadata(AppMetadata app) throws RemoteException;

    String getAppInstanceId(AppMetadata app) throws RemoteException;

    void setConsentState(Bundle consent) throws RemoteException;

    void setUserProperty(PropertyUpdate update) throws RemoteException;
}
