/*
 * A core component owning a timer that records SystemClock.elapsedRealtime at creation and again
 * on each reset. That clock is monotonic and is unaffected by wall-clock changes.
 */
package measurement;

import android.os.SystemClock;

import base.CoreComponent;

public class ActivityTracker extends CoreComponent {
    public final Timer timer = new Timer();

    public ActivityTracker(WorkerComponent core) {
        super(core);
    }

    public static class Timer {
        public long startTime = SystemClock.elapsedRealtime();

        public void reset() {
            startTime = SystemClock.elapsedRealtime();
        }
    }
}
