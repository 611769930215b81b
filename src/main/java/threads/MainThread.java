/*
 * Static check of whether the calling thread is the thread that runs Android's main Looper.
 */
package threads;

import android.os.Looper;

public final class MainThread {
    private MainThread() {
    }

    public static boolean isCurrent() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
