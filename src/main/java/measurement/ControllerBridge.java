/*
 * Holds a reference to one upload controller, set at construction.
 */
package measurement;

public class ControllerBridge {
    public final UploadController controller;

    public ControllerBridge(UploadController controller) {
        this.controller = controller;
    }
}
