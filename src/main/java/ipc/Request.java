/*
 * One IPC request: its id, the message code and bundle to send, and a future for the result
 * bundle, which fail completes exceptionally with a RequestException.
 */
package ipc;

import android.os.Bundle;

import java.util.concurrent.CompletableFuture;

public class Request {
    public final int id;
    public final int what;
    public final Bundle data;
    public final CompletableFuture<Bundle> result = new CompletableFuture<>();

    public Request(int id, int what, Bundle data) {
        this.id = id;
        this.what = what;
        this.data = data;
    }

    public void fail(RequestException e) {
        result.completeExceptionally(e);
    }
}
