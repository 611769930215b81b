package com.google.android.gms.internal.measurement;

/** Client upload status. */
public enum zzih {
    CLIENT_UPLOAD_ELIGIBLE,
    MISSING_JOB_SCHEDULER
}
