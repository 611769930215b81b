/*
 * Gives the upload side a first-open time kept in its own preferences file, apart from the one
 * Prefs uses.
 */
package measurement;

import android.content.Context;

public class UploadPrefs extends UploadComponent {
    public final LongPref firstOpen;

    public UploadPrefs(UploadController controller) {
        super(controller);
        // Returns 0 when first_open_time has never been stored.
        firstOpen = new LongPref(controller.core.context.getSharedPreferences("app.measurement.upload_prefs",
                Context.MODE_PRIVATE), "first_open_time", 0L);
    }
}
