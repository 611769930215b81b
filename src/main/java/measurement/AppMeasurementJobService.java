/*
 * An Android job service that lazily creates one upload controller hosted by itself. For each
 * started job it posts to the controller's worker a dispatch task wrapping an opcode-17 task with
 * the job parameters. onStartJob returns true, so the job stays running until finishJob calls
 * jobFinished without rescheduling. onStopJob returns false, so a stopped job is not rescheduled.
 */
package measurement;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.measurement.tasks.MeasurementDispatchTask;
import jobs.JobTask;

/** Runs the client's upload job on an upload controller. */
public class AppMeasurementJobService extends JobService implements JobHost {
    private UploadController controller;

    @Override
    public boolean onStartJob(JobParameters params) {
        if (controller == null) {
            controller = new UploadController(new ControllerHost(this));
        }
        controller.worker().post(new MeasurementDispatchTask(controller,
                new MeasurementDispatchTask(17, params, new JobTask(this))));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void finishJob(JobParameters params) {
        jobFinished(params, false);
    }
}
