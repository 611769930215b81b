/*
 * Helpers for the core. These cover permission and manifest checks, app id comparison, and
 * returning a long to a wrapper in a Bundle. triggerSupport reads 0 until prepare has run.
 */
package measurement;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.internal.measurement.zzcy;

import base.CoreComponent;

public class Utilities extends CoreComponent {
    private long triggerSupport;

    public Utilities(WorkerComponent core) {
        super(core);
    }

    @Override
    protected boolean hasOwnSetUp() {
        return true;
    }

    public void prepare() {
        // Computed once here; callers that read triggerSupport before prepare get 0.
        triggerSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 1L : 0L;
    }

    /** 1 when the platform can register trigger URIs (API 33+), else 0. */
    public long triggerSupport() {
        return triggerSupport;
    }

    public boolean isDebugPackage(String packageName, String debugPackage) {
        // False for a null or empty debug package, so equals is never called on null.
        return !TextUtils.isEmpty(debugPackage) && debugPackage.equals(packageName);
    }

    public boolean hasPermission(String name) {
        // Counts the permission whether it is held by the caller of an IPC or by this app itself.
        return ((MeasurementCore) core).context.checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isReceiverEnabled(Context context) {
        try {
            return context.getPackageManager()
                    .getReceiverInfo(new ComponentName(context, "measurement.AppMeasurementReceiver"), 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isServiceEnabled(Context context) {
        try {
            return context.getPackageManager()
                    .getServiceInfo(new ComponentName(context, "measurement.AppMeasurementService"), 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Each side's key is its GMP app id, else its AdMob app id; changed when both are set and differ. */
    public boolean appIdsChanged(String gmpAppId, String storedGmpAppId, String admobAppId, String storedAdmobAppId) {
        String current = TextUtils.isEmpty(gmpAppId) ? admobAppId : gmpAppId;
        String stored = TextUtils.isEmpty(storedGmpAppId) ? storedAdmobAppId : storedGmpAppId;
        // For example, gmp "" with AdMob "a" gives current "a", and a stored gmp "b" gives stored
        // "b", so the ids changed. If either side comes out empty, the result is false.
        return !TextUtils.isEmpty(current) && !TextUtils.isEmpty(stored) && !current.equals(stored);
    }

    public void sendLong(zzcy receiver, long value) {
        Bundle bundle = new Bundle();
        // The value goes under the key "r".
        bundle.putLong("r", value);
        try {
            receiver.zze(bundle);
        } catch (RemoteException e) {
            Logger logger = ((MeasurementCore) core).logger;
            // Throws IllegalStateException when the logger is not initialized, so the failure is
            // raised instead of logged.
            MeasurementCore.checkReady(logger);
            logger.error.logValue(e, "Error returning long value to wrapper");
        }
    }
}
