/*
 * Groups one LogChannel per log level, all under the same tag, and registers like any other core
 * component.
 */
package measurement;

import android.util.Log;

import base.CoreComponent;

public class Logger extends CoreComponent {
    /**
     * Each channel drops its messages unless the tag is loggable at that channel's own priority.
     */
    public final LogChannel error = new LogChannel(Log.ERROR);
    public final LogChannel warn = new LogChannel(Log.WARN);
    public final LogChannel notice = new LogChannel(Log.WARN);
    public final LogChannel info = new LogChannel(Log.INFO);
    public final LogChannel debug = new LogChannel(Log.DEBUG);
    public final LogChannel verbose = new LogChannel(Log.VERBOSE);

    public Logger(WorkerComponent core) {
        super(core);
    }
}
