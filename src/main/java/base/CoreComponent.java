package base;

import measurement.MeasurementCore;
import measurement.WorkerComponent;

/** Base of the measurement core's parts. */
public class CoreComponent {
    public WorkerComponent core;
    public boolean initialized;

    public CoreComponent(WorkerComponent core) {
        this.core = core;
    }

    /** Parts with their own set-up step are counted as initialized by that step, not here. */
    protected boolean hasOwnSetUp() {
        return false;
    }

    public void register() {
        MeasurementCore owner = (MeasurementCore) core;
        // Every registered part is counted here, but initializedComponents rises only for parts
        // without their own set-up step.
        owner.expectedComponents++;
        if (!hasOwnSetUp()) {
            initialized = true;
            owner.initializedComponents.incrementAndGet();
        }
    }

    public void assertWorkerThread() {
        core.worker().assertWorkerThread();
    }

    public void assertRegistered() {
        // Parts that have their own set-up step are false here until something else sets the flag.
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }
    }
}
