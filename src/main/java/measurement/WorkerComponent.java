package measurement;

/**
 * Lets a component check readiness and reach its core's worker.
 */
public interface WorkerComponent {
    void verify();

    Worker worker();
}
