/*
 * Resetting clears every entry in the app.measurement.device_state private preferences file; apply
 * commits the change asynchronously.
 */
package measurement;

import android.content.Context;

import base.CoreComponent;

/** The core's local store. */
public class DeviceState extends CoreComponent {
    public DeviceState(WorkerComponent core) {
        super(core);
    }

    public void reset() {
        ((MeasurementCore) core).context.getSharedPreferences("app.measurement.device_state", Context.MODE_PRIVATE)
                .edit().clear().apply();
    }
}
