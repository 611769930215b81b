package workers;

import app.measurement.tasks.MeasurementDispatchTask;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/** Runs its tasks one at a time, in order, on its dispatcher. */
public class SerialWorker {
    /**
     * The name "running" must match the volatile int field below, or building the updater fails.
     */
    public static final AtomicIntegerFieldUpdater<SerialWorker> runningWorkers =
            AtomicIntegerFieldUpdater.newUpdater(SerialWorker.class, "running");
    public final Dispatcher dispatcher;
    public final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    /** 1 while a run is active. */
    public volatile int running;

    public SerialWorker(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void execute(Runnable task) {
        queue.add(task);
        // Only the caller that moves running from 0 to 1 dispatches; every other caller only
        // leaves its task in the queue for the active run.
        if (runningWorkers.compareAndSet(this, 0, 1)) {
            Runnable first = nextTask();
            // Can be null when the active run drained the queue between add and the flag change;
            // nextTask has then released the flag again.
            if (first != null) {
                dispatcher.dispatch(this, new MeasurementDispatchTask(1, this, first));
            }
        }
    }

    /** The next task, or null after releasing the run; a task queued meanwhile takes the run back. */
    public Runnable nextTask() {
        while (true) {
            Runnable next = queue.poll();
            if (next != null) {
                return next;
            }
            // Release before the recheck: a task added after the poll either finds 0 and starts
            // its own run, or is seen here.
            running = 0;
            // Take the run back only if a task arrived meanwhile and no other caller has claimed
            // it first.
            if (queue.isEmpty() || !runningWorkers.compareAndSet(this, 0, 1)) {
                return null;
            }
        }
    }
}
