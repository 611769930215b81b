/*
 * Tracks one messenger connection's state together with its queued and pending requests. fail
 * moves the connection to state 4, completes every queued and pending request exceptionally with
 * the same message, then empties both collections. stopIfIdle stops a connected connection only
 * when it has no work left. Both methods lock on the connection, which ConnectionTask also uses.
 */
package ipc;

import android.util.SparseArray;

import app.measurement.tasks.SharedHandler;

import java.util.ArrayDeque;
import java.util.Queue;

/** A messenger connection; state 0 new, 2 connected, 3 stopped, 4 failed. */
public class Connection {
    public final IpcClient client;
    public SharedHandler messenger;
    public int state;
    /**
     * Requests already sent and awaiting a reply, keyed by Request.id; ConnectionTask fills it as
     * it sends each request.
     */
    public final SparseArray<Request> pendingRequests = new SparseArray<>();
    /** Requests waiting to be sent. */
    public final Queue<Request> queue = new ArrayDeque<>();

    public Connection(IpcClient client) {
        this.client = client;
    }

    public synchronized void fail(String message) {
        state = 4;
        for (Request request : queue) {
            request.fail(new RequestException(message));
        }
        queue.clear();
        for (int i = 0; i < pendingRequests.size(); i++) {
            pendingRequests.valueAt(i).fail(new RequestException(message));
        }
        pendingRequests.clear();
    }

    public synchronized void stopIfIdle() {
        if (state == 2 && queue.isEmpty() && pendingRequests.size() == 0) {
            state = 3;
        }
    }
}
