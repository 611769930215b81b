/*
 * An upload part with no behavior beyond UploadComponent registration.
 */
package measurement;

public class UploadScheduler extends UploadComponent {
    public UploadScheduler(UploadController controller) {
        super(controller);
    }
}
