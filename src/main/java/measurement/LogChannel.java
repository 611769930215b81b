/*
 * Writes messages to the Android log at one fixed priority.
 */
package measurement;

import android.util.Log;

/** One log level under tag FA. */
public class LogChannel {
    private final int priority;

    public LogChannel(int priority) {
        this.priority = priority;
    }

    public void log(String message) {
        // Nothing is written, and nothing else happens, unless the tag is loggable at this
        // priority.
        if (Log.isLoggable("FA", priority)) {
            Log.println(priority, "FA", message);
        }
    }

    public void logValue(Object value, String message) {
        log(message + ": " + value);
    }

    public void logValues(String message, Object first, Object second) {
        log(message + ": " + first + ", " + second);
    }
}
