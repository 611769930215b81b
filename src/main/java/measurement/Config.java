/*
 * Lazily loads the app's manifest meta-data and a debug system property on first use, then answers
 * consent and Boolean lookups from that bundle. Each meta-data accessor calls ensureLoaded first,
 * so the bundle is read once and then cached for the component's lifetime.
 */
package measurement;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemProperties;

import base.CoreComponent;

/** Manifest meta-data settings and flags. */
public class Config extends CoreComponent {
    public String debugPackage;
    public ControllerHost host;
    private Bundle metaData;

    public Config(WorkerComponent core) {
        super(core);
    }

    /**
     * Returns an empty bundle when the package is not found or has no meta-data, so callers get a
     * bundle in either case.
     */
    static Bundle readMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public void ensureLoaded() {
        if (metaData == null) {
            metaData = readMetaData(((MeasurementCore) core).context);
            debugPackage = SystemProperties.get("debug.firebase.analytics.app", "");
        }
    }

    /**
     * The answer comes only from the flag's value, unboxed from get(null); the appId argument
     * plays no part.
     */
    public boolean isEnabled(String appId, Flag flag) {
        return (Boolean) flag.get(null);
    }

    public ConsentValue consentSetting(String key, boolean allowText) {
        ensureLoaded();
        Object value = metaData.get(key);
        if (value instanceof Boolean) {
            // A Boolean maps true to GRANTED and false to DENIED, whatever allowText says.
            return (Boolean) value ? ConsentValue.GRANTED : ConsentValue.DENIED;
        }
        // Strings are parsed only when allowText is set. For example, "granted" with allowText
        // false, a missing key or a number all give UNINITIALIZED.
        return allowText && value instanceof String ? ConsentValue.parse((String) value) : ConsentValue.UNINITIALIZED;
    }

    public Boolean booleanSetting(String key) {
        ensureLoaded();
        Object value = metaData.get(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public boolean isServiceSide() {
        // This counts as service side exactly when a controller host has been assigned.
        return host != null;
    }

    public boolean hasCollectionSetting() {
        ensureLoaded();
        // This checks presence only; the value stored under the key is not inspected.
        return metaData.containsKey("measurement_enabled");
    }
}
