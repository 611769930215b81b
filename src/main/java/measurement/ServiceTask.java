package measurement;

/** Kind 1: sends fresh app metadata to the service. */
public class ServiceTask implements Runnable {
    private final ServiceClient client;
    public final int kind;

    public ServiceTask(ServiceClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Metadata, including the current instance id, is built when the task runs.
        new ServiceCall(client, client.buildAppMetadata(true), kind).run();
    }
}
