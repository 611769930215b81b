package com.google.android.gms.internal.measurement;

import measurement.Flags;

public final class zzqr {
    private zzqr() {
    }

    /** Whether trigger URIs are on. */
    public static boolean zzb() {
        // Unboxes the flag value, so a null value would throw NullPointerException.
        return (Boolean) Flags.TRIGGER_URIS.get(null);
    }
}
