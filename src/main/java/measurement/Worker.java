package measurement;

import base.CoreComponent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The core's single worker thread. */
public class Worker extends CoreComponent {
    private volatile Thread thread;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        // Remembered so that assertWorkerThread can tell it apart; a new one replaces a dead one.
        Thread created = new Thread(runnable, "Measurement Worker");
        created.setDaemon(true);
        thread = created;
        return created;
    });

    public Worker(WorkerComponent core) {
        super(core);
    }

    /**
     * Tasks run one at a time, in submission order, on the single thread.
     */
    public void post(Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    public void assertWorkerThread() {
        // thread is volatile, so any caller sees the most recently created worker thread.
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Call expected from worker thread");
        }
    }
}
