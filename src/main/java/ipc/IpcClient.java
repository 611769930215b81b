/*
 * Holds the scheduled executor that connection tasks use to time out requests.
 */
package ipc;

import java.util.concurrent.ScheduledExecutorService;

public class IpcClient {
    public final ScheduledExecutorService executor;

    public IpcClient(ScheduledExecutorService executor) {
        this.executor = executor;
    }
}
