/*
 * Robolectric tests for the core's service client and for UploadController. Many of them run
 * MeasurementDispatchTask objects directly or on a worker. A LocalMeasurementService is registered
 * with the shadow application, so tests read its screens and apps maps to see what the client
 * sent. Other tests count the shadow's bound connections or query the controller's SQLite tables
 * with raw SQL.
 */
package app.measurement.tasks;

import static app.measurement.tasks.TestApp.app;
import static app.measurement.tasks.TestApp.await;
import static app.measurement.tasks.TestApp.idleMain;
import static app.measurement.tasks.TestApp.onWorker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PersistableBundle;

import measurement.AppMeasurementJobService;
import measurement.ControllerBridge;
import measurement.ControllerHost;
import measurement.Flags;
import measurement.LocalMeasurementService;
import measurement.MeasurementCore;
import measurement.PropertyUpdate;
import measurement.ScreenInfo;
import measurement.ServiceClient;
import measurement.UploadController;
import status.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/** Opcodes 7, 14, 15, 16, 17, 18, 19. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so this service's recorded state does
     * not carry over between tests.
     */
    private final LocalMeasurementService service = new LocalMeasurementService();

    /** A started core whose client is bound to the stand-in service. */
    private MeasurementCore boundCore() throws Exception {
        // The app setup and the bind mapping come before start so the core can reach this service
        // when it connects.
        TestApp.readyApp();
        shadowOf(app()).setComponentNameAndServiceForBindService(TestApp.serviceName(), service);
        MeasurementCore core = TestApp.start(null);
        // connect runs on the worker, then the main looper and the worker are idled in turn, so
        // the service field is set before the check.
        onWorker(core.worker, core.serviceClient::connect);
        idleMain();
        await(core.worker);
        assertSame(service, core.serviceClient.service);
        return core;
    }

    /**
     * Number of connections currently bound through the shadow application, used to detect whether
     * a new bind happened.
     */
    private static int bindings() {
        return shadowOf(app()).getBoundServiceConnections().size();
    }

    /**
     * Opcode 14 sends a screen's id, name and class to the service and sets a nonzero idle delay.
     * A null screen removes the app's entry. With the client's service cleared, sending only logs
     * a failure.
     */
    @Test
    public void currentScreenReachesTheService() throws Exception {
        ServiceClient client = boundCore().serviceClient;
        String packageName = app().getPackageName();
        new MeasurementDispatchTask(14, client, new ScreenInfo(7L, "Home", "HomeActivity")).run();
        assertArrayEquals(new Object[]{7L, "Home", "HomeActivity"}, service.screens.get(packageName));
        assertNotEquals(0L, client.idleTask.delay);
        new MeasurementDispatchTask(14, client, null).run();
        assertFalse(service.screens.containsKey(packageName));
        // Dropping the service reference forces the failure branch.
        client.service = null;
        new MeasurementDispatchTask(14, client, new ScreenInfo(8L, "Other", "OtherActivity")).run();
        assertTrue(TestApp.logged("Failed to send current screen to service"));
    }

    /**
     * onServiceDisconnected clears the service once the worker has drained. After idling the main
     * looper, the client is bound to the same service again.
     */
    @Test
    public void disconnectedServiceIsDroppedAndBoundAgain() throws Exception {
        MeasurementCore core = boundCore();
        core.serviceClient.connection.onServiceDisconnected(TestApp.serviceName());
        await(core.worker);
        assertNull(core.serviceClient.service);
        idleMain();
        await(core.worker);
        assertSame(service, core.serviceClient.service);
    }

    /**
     * Opcode 16 with error 7777 does not bind at once; it binds once, no sooner than
     * RECONNECT_DELAY milliseconds later. Code 1 binds immediately, raising the count to two above
     * the start.
     */
    @Test
    public void failedConnectionReconnectsLaterOnlyFor7777() throws Exception {
        MeasurementCore core = TestApp.start(null);
        ServiceClient client = core.serviceClient;
        int before = bindings();
        long started = System.nanoTime();
        onWorker(core.worker, new MeasurementDispatchTask(16, client.connection, new ConnectionStatus(7777)));
        assertEquals(before, bindings());
        // Polls every 10 ms for at most 5 s, measured with nanoTime.
        while (bindings() == before && System.nanoTime() - started < 5_000_000_000L) {
            Thread.sleep(10);
        }
        assertEquals(before + 1, bindings());
        // The flag is in milliseconds, so it is scaled by 1_000_000 to compare with the nanosecond
        // difference.
        assertTrue(System.nanoTime() - started >= (Long) Flags.RECONNECT_DELAY.get(null) * 1_000_000L);

        onWorker(core.worker, new MeasurementDispatchTask(16, client.connection, new ConnectionStatus(1)));
        assertEquals(before + 2, bindings());
    }

    /**
     * Runs the query and returns its first column as strings; try-with-resources closes the
     * cursor.
     */
    private static List<String> column(SQLiteDatabase database, String sql, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /**
     * Inserts a source 1 trigger row straight into the table, so the next controller start has to
     * deal with it.
     */
    private static void insertTrigger(SQLiteDatabase database, String uri, long timestamp) {
        ContentValues row = new ContentValues();
        row.put("trigger_uri", uri);
        row.put("timestamp_millis", timestamp);
        row.put("source", 1);
        database.insert("trigger_uris", null, row);
    }

    /**
     * A second controller start reports 5 of 5 components, keeps the trigger stamped now, and
     * deletes those more than TRIGGER_URI_MAX_AGE in the past or the future. It also reuses the
     * first open time saved by the first start.
     */
    @Test
    public void uploadControllerStartsAndDropsStaleTriggers() throws Exception {
        UploadController first = new UploadController(new ControllerHost(app()));
        await(first.worker());
        long now = System.currentTimeMillis();
        long maxAge = (Long) Flags.TRIGGER_URI_MAX_AGE.get(null);
        SQLiteDatabase database = first.database.writableDatabase();
        // One minute beyond the max age on each side, so both rows fall outside the allowed
        // window.
        insertTrigger(database, "past", now - maxAge - 60000);
        insertTrigger(database, "future", now + maxAge + 60000);
        insertTrigger(database, "fresh", now);
        long firstOpen = first.uploadPrefs.firstOpen.get();
        assertNotEquals(0L, firstOpen);
        // The pause lets a newly written first open time differ from the saved one.
        Thread.sleep(5);

        UploadController second = new UploadController(new ControllerHost(app()));
        await(second.worker());
        assertTrue(second.ready.get());
        assertEquals(5, second.expectedComponents);
        assertEquals(5, second.initializedComponents);
        assertEquals(List.of("fresh"), column(database, "SELECT trigger_uri FROM trigger_uris"));
        assertEquals(firstOpen, second.uploadPrefs.firstOpen.get());
    }

    /**
     * Two tasks posted to the controller's worker run in posting order.
     */
    @Test
    public void queuedWorkRunsInOrderOnTheController() throws Exception {
        UploadController controller = new UploadController(new ControllerHost(app()));
        List<Integer> ran = new ArrayList<>();
        controller.worker().post(new MeasurementDispatchTask(controller, () -> ran.add(1)));
        controller.worker().post(new MeasurementDispatchTask(controller, () -> ran.add(2)));
        await(controller.worker());
        assertEquals(List.of(1, 2), ran);
    }

    /**
     * Opcode 7 through ControllerBridge writes a user property for an app present in the apps
     * table and deletes it when the value is null. It writes nothing for an app id that is not in
     * that table.
     */
    @Test
    public void userPropertyIsStoredOrRemovedForKnownApps() throws Exception {
        UploadController controller = new UploadController(new ControllerHost(app()));
        await(controller.worker());
        SQLiteDatabase database = controller.database.writableDatabase();
        // This apps row is what makes "known" a known app for the update.
        ContentValues app = new ContentValues();
        app.put("app_id", "known");
        app.put("gmp_app_id", "1:known");
        database.insert("apps", null, app);
        ControllerBridge bridge = new ControllerBridge(controller);
        String values = "SELECT value FROM user_attributes WHERE app_id = ? AND name = 'level'";
        new MeasurementDispatchTask(7, bridge, new PropertyUpdate("known", new AbstractMap.SimpleEntry<>("level", 5))).run();
        assertEquals(List.of("5"), column(database, values, "known"));
        new MeasurementDispatchTask(7, bridge, new PropertyUpdate("known", new AbstractMap.SimpleEntry<>("level", null))).run();
        assertEquals(List.of(), column(database, values, "known"));
        new MeasurementDispatchTask(7, bridge, new PropertyUpdate("unknown", new AbstractMap.SimpleEntry<>("level", 5))).run();
        // Checked across all apps, so no row at all was written for "unknown".
        assertEquals(List.of(), column(database, "SELECT value FROM user_attributes"));
    }

    /**
     * onStartJob returns true and the job is finished later, so the test polls up to 500 times at
     * 10 ms, about 5 s, before asserting.
     */
    @Test
    public void uploadJobIsFinished() throws Exception {
        AppMeasurementJobService jobService = Robolectric.setupService(AppMeasurementJobService.class);
        JobParameters params = new JobParameters(null, null, 1, new PersistableBundle(), null, null, 0, false, false,
                false, null, null, null);
        assertTrue(jobService.onStartJob(params));
        for (int i = 0; i < 500 && !shadowOf(jobService).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(jobService).getIsJobFinished());
    }
}
