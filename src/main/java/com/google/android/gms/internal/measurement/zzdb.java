/*
 * Its single method takes no arguments and may throw RemoteException from the binder call.
 */
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

/** Upload callback. */
public interface zzdb {
    void zze() throws RemoteException;
}
