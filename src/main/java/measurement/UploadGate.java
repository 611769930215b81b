/*
 * Schedules client uploads through the platform JobScheduler. setUp must run before
 * scheduleUpload, and uploadStatus shows whether setUp obtained a scheduler.
 */
package measurement;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.google.android.gms.internal.measurement.zzih;

import base.CoreComponent;

/** Client uploads through the JobScheduler. */
public class UploadGate extends CoreComponent {
    /**
     * Every schedule uses this one id, so a new job replaces the one already pending for it.
     */
    private static final int JOB_ID = 119002;
    private JobScheduler jobScheduler;

    public UploadGate(WorkerComponent core) {
        super(core);
    }

    @Override
    protected boolean hasOwnSetUp() {
        return true;
    }

    public void setUp() {
        // getSystemService can return null, and uploadStatus then reports MISSING_JOB_SCHEDULER.
        jobScheduler = (JobScheduler) ((MeasurementCore) core).context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public zzih uploadStatus() {
        return jobScheduler != null ? zzih.CLIENT_UPLOAD_ELIGIBLE : zzih.MISSING_JOB_SCHEDULER;
    }

    public void scheduleUpload(Long delayMs) {
        Context context = ((MeasurementCore) core).context;
        jobScheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, AppMeasurementJobService.class))
                .setMinimumLatency(delayMs).build());
    }
}
