package errors;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    /** Hands the error to the current thread's uncaught-exception handler. */
    public static void report(Object context, Throwable e) {
        Thread thread = Thread.currentThread();
        // context is unused. With no explicit handler this returns the thread's group, so it is
        // not null here, and the caller keeps running.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
    }
}
