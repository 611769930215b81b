/*
 * An upload part with no behavior beyond UploadComponent registration.
 */
package measurement;

public class UploadAuditor extends UploadComponent {
    public UploadAuditor(UploadController controller) {
        super(controller);
    }
}
