package measurement;

import base.CoreComponent;

/** Base of the upload controller's parts, counted by the controller. */
public class UploadComponent extends CoreComponent {
    public final UploadController controller;

    public UploadComponent(UploadController controller) {
        super(controller.core);
        this.controller = controller;
    }

    /**
     * Counts itself as both expected and initialized in one step; no separate set-up runs.
     */
    @Override
    public void register() {
        controller.expectedComponents++;
        controller.initializedComponents++;
        initialized = true;
    }
}
