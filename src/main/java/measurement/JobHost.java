/*
 * Callback used to tell the host that a job with the given parameters is done.
 */
package measurement;

import android.app.job.JobParameters;

public interface JobHost {
    void finishJob(JobParameters params);
}
