package measurement;

import android.os.Handler;
import android.os.Looper;

import app.measurement.tasks.MeasurementDispatchTask;

/** Work run once on the worker after a delay (opcode 4). */
public abstract class ScheduledRunner {
    private final WorkerComponent core;
    /** The requested delay while a run is pending, never 0 then; 0 when none is. */
    public volatile long delay;

    public ScheduledRunner(WorkerComponent core) {
        this.core = core;
    }

    public abstract void runNow();

    /**
     * delay is at least 1, so a pending run never reads as none; the post itself uses ms
     * unchanged.
     */
    public void schedule(long ms) {
        delay = Math.max(ms, 1L);
        new Handler(Looper.getMainLooper()).postDelayed(new MeasurementDispatchTask(4, this, core), ms);
    }
}
