package workers;

import java.util.concurrent.Executor;

public class Dispatcher {
    private final Executor executor;

    public Dispatcher(Executor executor) {
        this.executor = executor;
    }

    /** An executor always wants the thread back, so others get their turn. */
    public boolean isDispatchNeeded() {
        return true;
    }

    /**
     * The worker argument is ignored; every task goes straight to the executor.
     */
    public void dispatch(SerialWorker worker, Runnable task) {
        executor.execute(task);
    }
}
