package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

/** Receives a bundle result from the core. */
public interface zzcy {
    /**
     * Callers must handle the RemoteException this declares.
     */
    void zze(Bundle bundle) throws RemoteException;
}
