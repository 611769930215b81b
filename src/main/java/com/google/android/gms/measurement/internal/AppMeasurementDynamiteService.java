/*
 * Invokes an upload-batches callback. If the remote call throws RemoteException, it logs the
 * failure at error level through the core's logger.
 */
package com.google.android.gms.measurement.internal;

import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzdb;

import measurement.Logger;
import measurement.MeasurementCore;

public class AppMeasurementDynamiteService {
    public MeasurementCore a;

    public static void $r8$lambda$W3cgi1t5N0SU6fYxM9Fsh5qQfPc(AppMeasurementDynamiteService service, zzdb callback) {
        try {
            callback.zze();
        } catch (RemoteException e) {
            Logger logger = service.a.logger;
            // The logger is checked for readiness before the error is written; it is read from
            // field a, so a must be assigned before a callback can fail.
            MeasurementCore.checkReady(logger);
            logger.error.logValue(e, "Failed to call IDynamiteUploadBatchesCallback");
        }
    }
}
