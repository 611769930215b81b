/*
 * A scheduled runner whose runNow dispatches on kind to its owner, casting the owner to the type
 * each kind needs: the event manager for 0 and 2, the service client for 1. Any kind other than 0
 * or 1 takes the TCF branch.
 */
package measurement;

import base.CoreComponent;

/** Kind 0: process trigger URIs; 1: the service client's idle disconnect; 2: refresh TCF consent. */
public class DelayedTask extends ScheduledRunner {
    private final CoreComponent owner;
    private final int kind;

    public DelayedTask(CoreComponent owner, MeasurementCore core, int kind) {
        super(core);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void runNow() {
        switch (kind) {
            case 0:
                ((EventManager) owner).processTriggers();
                return;
            case 1:
                ((ServiceClient) owner).reset();
                return;
            default:
                ((EventManager) owner).refreshTcf();
        }
    }
}
