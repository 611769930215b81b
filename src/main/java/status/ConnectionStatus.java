/*
 * Immutable holder for a single integer error code, fixed at construction.
 */
package status;

public class ConnectionStatus {
    public final int errorCode;

    public ConnectionStatus(int errorCode) {
        this.errorCode = errorCode;
    }
}
