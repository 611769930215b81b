/*
 * A checked exception carrying the message that a failed request is completed with.
 */
package ipc;

public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
