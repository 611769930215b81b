/*
 * Stand-in for the measurement service, which in a real install runs in another process. A Binder
 * in this process that keeps in memory what it is sent; ServiceConnectionHandler takes it as the
 * bound service. Used by the tests only.
 */
package measurement;

import android.os.Binder;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LocalMeasurementService extends Binder implements MeasurementService {
    /** Package -> {screen id, name, class}; a cleared screen is removed. */
    public final Map<String, Object[]> screens = new HashMap<>();
    public final Map<String, AppMetadata> apps = new HashMap<>();
    public final Map<String, String> instanceIds = new HashMap<>();
    public final Map<String, Object> properties = new HashMap<>();
    public Bundle consent;

    @Override
    public synchronized void setCurrentScreen(long screenId, String screenName, String screenClass, String packageName) {
        if (screenId == 0 && screenName == null && screenClass == null) {
            screens.remove(packageName);
        } else {
            screens.put(packageName, new Object[]{screenId, screenName, screenClass});
        }
    }

    @Override
    public synchronized void setAppMetadata(AppMetadata app) {
        apps.put(app.appId, app);
    }

    @Override
    public synchronized String getAppInstanceId(AppMetadata app) {
        return instanceIds.computeIfAbsent(app.appId, id -> UUID.randomUUID().toString());
    }

    @Override
    public synchronized void setConsentState(Bundle consent) {
        this.consent = consent;
    }

    @Override
    public synchronized void setUserProperty(PropertyUpdate update) {
        properties.put(update.appId + "/" + update.property.getKey(), update.property.getValue());
    }
}
