/*
 * An upload part with no behavior beyond UploadComponent registration.
 */
package measurement;

public class SessionStore extends UploadComponent {
    public SessionStore(UploadController controller) {
        super(controller);
    }
}
