/*
 * Drains the connection's send queue while holding the connection lock. For each request it moves
 * the request into the pending map, schedules an opcode-3 dispatch task on the client's executor,
 * and sends a Message built from the request's code, id and bundle through the messenger.
 */
package ipc;

import android.os.Message;
import android.os.RemoteException;

import app.measurement.tasks.MeasurementDispatchTask;

import java.util.concurrent.TimeUnit;

/** Kind 1: sends the queued requests while the connection is up; each times out after 30 s. */
public class ConnectionTask implements Runnable {
    private final Connection connection;
    public final int kind;

    public ConnectionTask(Connection connection, int kind) {
        this.connection = connection;
        this.kind = kind;
    }

    @Override
    public void run() {
        synchronized (connection) {
            Request request;
            // The state is rechecked before each poll. A send failure sets state 4 through fail,
            // which also fails and clears the rest of the queue, so the loop ends.
            while (connection.state == 2 && (request = connection.queue.poll()) != null) {
                connection.pendingRequests.put(request.id, request);
                // The request is recorded and its timer started before the send, so it is already
                // tracked if the send throws.
                connection.client.executor.schedule(new MeasurementDispatchTask(3, request, connection), 30, TimeUnit.SECONDS);
                Message message = Message.obtain();
                message.what = request.what;
                message.arg1 = request.id;
                message.setData(request.data);
                try {
                    connection.messenger.send(message);
                } catch (RemoteException e) {
                    connection.fail(e.getMessage());
                }
            }
        }
    }
}
