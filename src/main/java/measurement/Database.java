/*
 * Lazily opens the private app_measurement.db and, on first open, creates the apps,
 * user_attributes and trigger_uris tables if they are missing. The handle is then cached for later
 * calls. isAvailable only checks that the file exists and does not open it.
 */
package measurement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** The upload controller's SQLite store. */
public class Database extends UploadComponent {
    private static final String NAME = "app_measurement.db";
    private SQLiteDatabase database;

    public Database(UploadController controller) {
        super(controller);
    }

    private Context context() {
        return ((MeasurementCore) core).context;
    }

    public SQLiteDatabase writableDatabase() {
        if (database == null) {
            database = context().openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS apps (app_id TEXT PRIMARY KEY, gmp_app_id TEXT)");
            database.execSQL("CREATE TABLE IF NOT EXISTS user_attributes"
                    + " (app_id TEXT, name TEXT, value TEXT, PRIMARY KEY (app_id, name))");
            database.execSQL("CREATE TABLE IF NOT EXISTS trigger_uris (trigger_uri TEXT, timestamp_millis INTEGER, source INTEGER)");
        }
        return database;
    }

    public boolean isAvailable() {
        return context().getDatabasePath(NAME).exists();
    }

    /** Drops user attributes of apps that are no longer known. */
    public void cleanUp() {
        // For example, a user attribute row whose app_id has no row in apps is deleted. The call
        // opens and prepares the database first if needed.
        writableDatabase().delete("user_attributes", "app_id NOT IN (SELECT app_id FROM apps)", null);
    }
}
