/*
 * Keeps a reference to the UploadController it was built for.
 */
package measurement;

public class NetworkMonitor {
    public final UploadController controller;

    public NetworkMonitor(UploadController controller) {
        this.controller = controller;
    }
}
