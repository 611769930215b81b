/*
 * A core component whose attach just registers it, which counts it as initialized at once.
 */
package measurement;

import base.CoreComponent;

public class EnvironmentInfo extends CoreComponent {
    public EnvironmentInfo(WorkerComponent core) {
        super(core);
    }

    public void attach() {
        register();
    }
}
