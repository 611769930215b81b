package measurement;

import android.content.Context;

/** What hosts an upload controller. */
public class ControllerHost {
    /**
     * The job service passes itself as this context.
     */
    public final Context context;

    public ControllerHost(Context context) {
        this.context = context;
    }
}
