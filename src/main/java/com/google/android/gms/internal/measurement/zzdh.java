package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/** Start-up data: id, origin and consent bundle. */
public class zzdh {
    public final long zza;
    public final String zze;
    public final Bundle zzg;

    /**
     * Stores the values as given, with no null or range checks.
     */
    public zzdh(long zza, String zze, Bundle zzg) {
        this.zza = zza;
        this.zze = zze;
        this.zzg = zzg;
    }
}
