/*
 * Reacts to two broadcast actions by posting work to the core's worker thread. Trigger
 * availability runs the event manager's trigger processing. Batch availability schedules an upload
 * after the delay read from the UPLOAD_DELAY flag. Any other action is ignored.
 */
package measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for the measurement broadcasts (kind 0). */
public class AppReceiver extends BroadcastReceiver {
    private final MeasurementCore core;
    public final int kind;

    public AppReceiver(MeasurementCore core, int kind) {
        this.core = core;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.gms.measurement.TRIGGERS_AVAILABLE".equals(action)) {
            core.worker.post(core.events::processTriggers);
        } else if ("com.google.android.gms.measurement.BATCHES_AVAILABLE".equals(action)) {
            // The flag is read on the worker when the task runs, not when the broadcast arrives.
            core.worker.post(() -> core.uploadGate.scheduleUpload((Long) Flags.UPLOAD_DELAY.get(null)));
        }
    }
}
