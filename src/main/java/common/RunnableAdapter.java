package common;

import app.measurement.tasks.MeasurementDispatchTask;
import measurement.MeasurementCore;
import measurement.ServiceClient;
import measurement.ServiceConnectionHandler;

/** Kind 10: the source is an opcode-16 task; its client connects again on the worker. */
public class RunnableAdapter implements Runnable {
    private final Object source;
    public final int kind;

    public RunnableAdapter(Object source, int kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public void run() {
        // run ignores kind, so a source that is not a dispatch task with a
        // ServiceConnectionHandler argument throws ClassCastException here. The connect call is
        // posted to the worker, not run on this thread.
        ServiceClient client = ((ServiceConnectionHandler) ((MeasurementDispatchTask) source).argument).client;
        ((MeasurementCore) client.core).worker.post(client::connect);
    }
}
