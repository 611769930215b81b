/*
 * Blocks on a Future until it is done, swallowing interrupts and retrying get; a failed task's
 * ExecutionException reaches the caller unchanged.
 */
package util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class FutureResults {
    private FutureResults() {
    }

    /** Waits for the result without being interrupted; the interrupt flag is restored after. */
    public static <V> V getResult(Future<V> future) throws ExecutionException {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    // The interrupt is only recorded here: restoring the flag inside the loop
                    // would make every later get throw at once.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
