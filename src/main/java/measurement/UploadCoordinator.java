/*
 * Keeps a reference to the UploadController it was built for.
 */
package measurement;

public class UploadCoordinator {
    public final UploadController controller;

    public UploadCoordinator(UploadController controller) {
        this.controller = controller;
    }
}
