/*
 * Runs the service side on top of a MeasurementCore of its own. The constructor builds that core
 * with only the host's context, then posts opcode 19 to the core's worker, which builds the upload
 * parts. assertReady throws until ready is set. Queued tasks run in order when processQueue or
 * onReady is called. The app lookup and the user property methods work directly on the database's
 * apps and user_attributes tables, so database must be set before they are called.
 */
package measurement;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.measurement.tasks.MeasurementDispatchTask;
import base.CoreComponent;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The service side: its parts are built on its core's worker by opcode 19. */
public class UploadController {
    public final MeasurementCore core;
    public final ControllerHost host;
    public final AtomicBoolean ready = new AtomicBoolean();
    public List<Runnable> pendingTasks;
    public int expectedComponents;
    public int initializedComponents;
    public UploadCoordinator coordinator;
    public Database database;
    public UploadPrefs uploadPrefs;
    public UploadAuditor auditor;
    public SessionStore sessionStore;
    public UploadScheduler scheduler;
    public NetworkMonitor networkMonitor;

    public UploadController(ControllerHost host) {
        this.host = host;
        core = new MeasurementCore(new InitParams(host.context, null, null, null));
        // Posted after the core's own opcode 6 task on the same single worker, so this task runs
        // after that one.
        core.worker.post(new MeasurementDispatchTask(19, this, null));
    }

    public Worker worker() {
        return core.worker;
    }

    public Config config() {
        return core.config;
    }

    public Logger logger() {
        return core.logger;
    }

    public Object clock() {
        return core.clock;
    }

    public void assertReady() {
        if (!ready.get()) {
            throw new IllegalStateException("UploadController is not initialized");
        }
    }

    public static void checkRegistered(CoreComponent component) {
        if (component == null) {
            throw new IllegalStateException("Upload Component not created");
        }
        if (!component.initialized) {
            throw new IllegalStateException("Component not initialized: " + component.getClass());
        }
    }

    public void processQueue() {
        // A null list means nothing is queued and no call is made.
        if (pendingTasks != null) {
            for (Runnable task : pendingTasks) {
                task.run();
            }
            pendingTasks.clear();
        }
    }

    public void onReady() {
        processQueue();
    }

    public AppMetadata findApp(String appId) {
        try (Cursor cursor = database.writableDatabase().query("apps", new String[]{"gmp_app_id"}, "app_id = ?",
                new String[]{appId}, null, null, null)) {
            // Returns null when no row matches. Only the app id and the GMP app id are filled in,
            // and try-with-resources closes the cursor on both paths.
            return cursor.moveToFirst() ? new AppMetadata(appId, cursor.getString(0), null, null, null) : null;
        }
    }

    public void storeUserProperty(PropertyUpdate update, AppMetadata app) {
        ContentValues values = new ContentValues();
        values.put("app_id", app.appId);
        values.put("name", update.property.getKey());
        // String.valueOf stores a null value as the text "null".
        values.put("value", String.valueOf(update.property.getValue()));
        // With CONFLICT_REPLACE, a row that breaks a unique constraint is replaced by this one.
        database.writableDatabase().insertWithOnConflict("user_attributes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeUserProperty(PropertyUpdate update, AppMetadata app) {
        // Deletes only the row that matches both the app id and the property name.
        database.writableDatabase().delete("user_attributes", "app_id = ? and name = ?",
                new String[]{app.appId, update.property.getKey()});
    }
}
