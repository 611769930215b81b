/*
 * Robolectric tests that start a MeasurementCore through TestApp.start and check what each
 * MeasurementDispatchTask opcode does to its prefs, events and consent state. Tasks are either run
 * directly or handed to the core's worker. TestApp's static helpers also edit manifest metaData
 * before start, run work on the worker and check for logged text. A few tests call static consent
 * and id helpers without building tasks.
 */
package app.measurement.tasks;

import static app.measurement.tasks.TestApp.app;
import static app.measurement.tasks.TestApp.await;
import static app.measurement.tasks.TestApp.logged;
import static app.measurement.tasks.TestApp.metaData;
import static app.measurement.tasks.TestApp.onWorker;
import static app.measurement.tasks.TestApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.internal.measurement.zzcy;
import com.google.android.gms.internal.measurement.zzdh;

import measurement.AppReceiver;
import measurement.ConsentSettings;
import measurement.ConsentType;
import measurement.ConsentValue;
import measurement.DmaConsent;
import measurement.InitParams;
import measurement.LocalMeasurementService;
import measurement.MeasurementCore;
import measurement.ScheduledRunner;
import measurement.TriggerUri;
import measurement.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/** Opcodes 4, 6, 8, 9, 10, 11, 12, 20, and the consent and app id rules. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * Checks a full start on a ready app: every expected component initializes, the manifest
     * consent defaults are stored with source -10, the first open time and app id are persisted,
     * and one receiver and one job are registered. It also checks that a second start keeps the
     * first open time.
     */
    @Test
    public void readyAppStartsWithManifestDefaults() throws Exception {
        TestApp.readyApp();
        // Set before start, because the stored consent asserted below must come from these
        // manifest values.
        metaData().putBoolean("google_analytics_default_allow_ad_storage", false);
        metaData().putBoolean("google_analytics_default_allow_analytics_storage", true);
        MeasurementCore core = start(null);
        assertFalse(logged("Not all components initialized"));
        assertEquals(core.expectedComponents, core.initializedComponents.get());
        assertTrue(logged("App measurement initialized, version: 119002"));
        ConsentSettings consent = core.prefs.storedConsent();
        assertEquals(-10, consent.source);
        assertEquals(ConsentValue.DENIED, consent.states.get(ConsentType.AD_STORAGE));
        assertEquals(ConsentValue.GRANTED, consent.states.get(ConsentType.ANALYTICS_STORAGE));
        assertEquals(core.firstOpenTime, core.prefs.firstOpen.get());
        assertEquals("1:123:android:abc", core.prefs.sharedPrefs().getString("gmp_app_id", null));
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof AppReceiver));
        assertEquals(1, ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        // A nonzero delay means the trigger task has a pending schedule; the scheduling test shows
        // delay going back to 0 after a run.
        assertNotEquals(0L, core.events.triggerTask.delay);
        assertTrue(core.prefs.startupFlag.get());
        // The TCF listener is registered: a TCF value change schedules a refresh.
        core.prefs.defaultPrefs().edit().putString("IABTCF_PurposeConsents", "1").commit();
        assertNotEquals(0L, core.events.tcfTask.delay);

        // The pause makes the second core's own first open time differ from the stored one, so the
        // two asserts below can tell them apart.
        Thread.sleep(5);
        MeasurementCore second = start(null);
        assertNotEquals(second.firstOpenTime, second.prefs.firstOpen.get());
        assertEquals(core.firstOpenTime, second.prefs.firstOpen.get());
        // Reruns initialization (opcode 6) on the core that is already started; it must throw
        // rather than initialize again.
        IllegalStateException twice = assertThrows(IllegalStateException.class,
                () -> onWorker(core.worker, new MeasurementDispatchTask(6, core, new InitParams(app(), null, null, "app"))));
        assertEquals("Can't initialize twice", twice.getMessage());
    }

    /**
     * Without readyApp, the core logs each missing permission and the missing service, and
     * disables uploading. Consent passed in the start bundle is stored with source 30 instead of
     * the manifest's -10.
     */
    @Test
    public void unreadyAppLogsWhatIsMissingAndTakesBundleConsent() throws Exception {
        Bundle consent = new Bundle();
        consent.putString("ad_storage", "granted");
        MeasurementCore core = start(new zzdh(1L, "app", consent));
        assertTrue(logged("App is missing INTERNET permission"));
        assertTrue(logged("App is missing ACCESS_NETWORK_STATE permission"));
        assertTrue(logged("AppMeasurementService not registered/enabled"));
        assertTrue(logged("Uploading is not possible. App measurement disabled"));
        assertEquals(30, core.prefs.storedConsent().source);
        assertEquals(ConsentValue.GRANTED, core.prefs.storedConsent().states.get(ConsentType.AD_STORAGE));
    }

    /**
     * The ScheduledRunner subclass asserts that it runs on the worker. Two schedule calls with the
     * same 1000 ms delay yield one run, which happens only once the full delay has passed on the
     * main looper, and delay is 0 afterwards.
     */
    @Test
    public void scheduledTaskRunsOnceOnTheWorkerAfterItsDelay() throws Exception {
        MeasurementCore core = start(null);
        AtomicInteger runs = new AtomicInteger();
        ScheduledRunner runner = new ScheduledRunner(core) {
            @Override
            public void runNow() {
                core.worker.assertWorkerThread();
                runs.incrementAndGet();
            }
        };
        runner.schedule(1000L);
        // The repeated schedule must not lead to a second run.
        runner.schedule(1000L);
        // Idling 999 ms is one short of the delay, so the count must still be zero until the final
        // millisecond is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        await(core.worker);
        assertEquals(0, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        await(core.worker);
        assertEquals(1, runs.get());
        assertEquals(0L, runner.delay);
    }

    /**
     * Running opcode 8 twice with "first" leaves the app id at 1:a even though the manifest now
     * says 1:b. Only the different string "second" makes getAppInfo report 1:b.
     */
    @Test
    public void newAppIdRefreshesAppInfo() throws Exception {
        metaData().putString("gmp_app_id", "1:a");
        MeasurementCore core = start(null);
        // Changed after start, so the core's app info is stale until opcode 8 refreshes it.
        metaData().putString("gmp_app_id", "1:b");
        new MeasurementDispatchTask(8, "first", core.events).run();
        new MeasurementDispatchTask(8, "first", core.events).run();
        assertEquals("1:a", core.getAppInfo().gmpAppId());
        new MeasurementDispatchTask(8, "second", core.events).run();
        assertEquals("1:b", core.getAppInfo().gmpAppId());
    }

    /**
     * Collects the URI of each pending trigger in iteration order, so the list can be compared
     * with an expected one.
     */
    private static List<String> pendingUris(MeasurementCore core) {
        List<String> uris = new ArrayList<>();
        core.events.pendingTriggers().forEach(trigger -> uris.add(trigger.uri));
        return uris;
    }

    /**
     * The stored timestamp 1000 for source 1 drops the old trigger, which has that same timestamp.
     * The newer source 1 trigger (2000) and the source 2 trigger (500) stay pending. Afterwards
     * triggerBackoff ends at 2 and fetchingTriggers is false.
     */
    @Test
    public void newTriggersAreQueuedAndRegistered() throws Exception {
        MeasurementCore core = start(null);
        SparseArray<Long> stored = new SparseArray<>();
        stored.put(1, 1000L);
        // Saved before the task runs, so opcode 9 sees these timestamps when filtering.
        core.prefs.saveTriggerTimestamps(stored);
        List<TriggerUri> triggers = List.of(new TriggerUri("https://t/old", 1, 1000L),
                new TriggerUri("https://t/new", 1, 2000L), new TriggerUri("https://t/other", 2, 500L));
        onWorker(core.worker, new MeasurementDispatchTask(9, triggers, core.events));
        await(core.worker);
        // Robolectric has no measurement service: the registration fails and is retried.
        assertEquals(List.of("https://t/new", "https://t/other"), pendingUris(core));
        assertEquals(2, core.events.triggerBackoff);
        assertFalse(core.events.fetchingTriggers);
    }

    /**
     * Opcode 10 answers through the callback. A session started 60 s ago returns its id under "r",
     * and a session started over an hour earlier returns null. Once analytics storage consent is
     * denied, the reply is also null and the reason is logged.
     */
    @Test
    public void sessionIdNeedsConsentAndALiveSession() throws Exception {
        MeasurementCore core = start(null);
        List<Bundle> replies = new ArrayList<>();
        // Session ids here are in seconds, hence the division by 1000; 60 s back keeps the session
        // recent.
        long started = System.currentTimeMillis() / 1000 - 60;
        core.prefs.lastSessionId.set(started);
        new MeasurementDispatchTask(10, core.events, (zzcy) replies::add).run();
        assertEquals(started, replies.get(0).getLong("r"));

        // Now 3660 s old, which the task treats as no longer live.
        core.prefs.lastSessionId.set(started - 3600);
        new MeasurementDispatchTask(10, core.events, (zzcy) replies::add).run();
        assertNull(replies.get(1));

        core.prefs.lastSessionId.set(started);
        // The settings parsed here are what makes the core log the analytics storage denial
        // checked below.
        core.events.applyConsent(ConsentSettings.parse("02", 0), true);
        new MeasurementDispatchTask(10, core.events, (zzcy) replies::add).run();
        assertNull(replies.get(2));
        assertTrue(logged("Analytics storage consent denied; will not get session id"));
    }

    /**
     * setMeasurementEnabled with false stores false and leaves the service client unbound. Posting
     * opcode 11 with true then stores true and binds the client's connection.
     */
    @Test
    public void measurementEnabledIsStoredAndStartsCollection() throws Exception {
        MeasurementCore core = start(null);
        core.events.setMeasurementEnabled(false, false);
        await(core.worker);
        assertFalse(core.prefs.sharedPrefs().getBoolean("measurement_enabled", true));
        assertFalse(shadowOf(app()).getBoundServiceConnections().contains(core.serviceClient.connection));
        // The README's example.
        core.worker.post(new MeasurementDispatchTask(11, core.events, true));
        await(core.worker);
        assertTrue(core.prefs.sharedPrefs().getBoolean("measurement_enabled", false));
        assertTrue(shadowOf(app()).getBoundServiceConnections().contains(core.serviceClient.connection));
    }

    /**
     * DMA consent from source 20 reaches the bound service as 20:1:true:. A later source 10
     * replaces it as 10:2:true:. Source 50 is logged as lower precedence and leaves the stored
     * 10:2:true: unchanged.
     */
    @Test
    public void strongerDmaConsentIsStoredAndSent() throws Exception {
        TestApp.readyApp();
        LocalMeasurementService service = new LocalMeasurementService();
        shadowOf(app()).setComponentNameAndServiceForBindService(TestApp.serviceName(), service);
        MeasurementCore core = start(null);
        onWorker(core.worker, () -> core.serviceClient.reset());
        core.events.applyDmaConsent(new DmaConsent(true, 20, true, null), false);
        await(core.worker);
        // Both the main looper and the worker are idled, so work passed between them finishes
        // before the service is inspected.
        TestApp.idleMain();
        await(core.worker);
        assertEquals("20:1:true:", service.apps.get(app().getPackageName()).dmaConsent);

        onWorker(core.worker, () -> core.events.applyDmaConsent(new DmaConsent(false, 10, true, null), true));
        // The second field turns from 1 to 2 as the first flag goes from true to false, the same
        // pairing the parse test shows for 20:2:true:a:b.
        assertEquals("10:2:true:", service.apps.get(app().getPackageName()).dmaConsent);

        onWorker(core.worker, () -> core.events.applyDmaConsent(new DmaConsent(true, 50, null, null), true));
        assertTrue(logged("Lower precedence consent source ignored, proposed source: 50"));
        // The stored value still carries source 10, so the source 50 write was refused.
        assertEquals("10:2:true:", core.prefs.sharedPrefs().getString("dma_consent_settings", null));
    }

    /**
     * Opcode 20 takes a registration future. On success it stores timestamp 4000 for source 3 and
     * starts the next pending trigger. On failure it puts the trigger back ahead of the pending
     * one, raises triggerBackoff from 4 to 8, and leaves the trigger task delay at 4000.
     */
    @Test
    public void triggerRegistrationResultIsHandled() throws Exception {
        MeasurementCore core = start(null);
        TriggerUri registered = new TriggerUri("https://t/1", 3, 4000L);
        core.events.pendingTriggers().add(new TriggerUri("https://t/2", 3, 5000L));
        // These preset values let the asserts show what the success path changes.
        core.events.fetchingTriggers = true;
        core.events.triggerBackoff = 8;
        SharedHandler handler = new SharedHandler(core.events, registered);
        MeasurementDispatchTask success = new MeasurementDispatchTask(20, handler, CompletableFuture.completedFuture(null));
        // The task's string form is its class name wrapping only the handler's own string.
        assertEquals("MeasurementDispatchTask{" + handler + "}", success.toString());
        onWorker(core.worker, success);
        assertEquals(Long.valueOf(4000L), core.prefs.triggerTimestamps().get(3));
        // The next trigger was started at once; under Robolectric it fails and is queued again.
        await(core.worker);
        assertEquals(List.of("https://t/2"), pendingUris(core));
        assertEquals(2, core.events.triggerBackoff);

        core.events.triggerBackoff = 4;
        onWorker(core.worker, new MeasurementDispatchTask(20, new SharedHandler(core.events, registered),
                CompletableFuture.failedFuture(new IllegalStateException("refused"))));
        // The failed trigger is queued again in front of the one that was already pending.
        assertEquals(List.of("https://t/1", "https://t/2"), pendingUris(core));
        assertEquals(8, core.events.triggerBackoff);
        assertEquals(4000L, core.events.triggerTask.delay);
    }

    /**
     * Static consent rules. In these cases the smaller or equal source wins: -10 over 100, 30 over
     * 30, but not 40 over 30. Bundle values parse into per-type states that survive serialize and
     * parse. DmaConsent round-trips its serialized form, parses null as source 100, and reads
     * ad_personalization from a bundle as a Boolean, or null when it is absent.
     */
    @Test
    public void consentPrecedenceBundlesAndStoredForms() {
        assertTrue(ConsentSettings.hasPrecedence(-10, 100));
        assertTrue(ConsentSettings.hasPrecedence(30, 30));
        assertFalse(ConsentSettings.hasPrecedence(40, 30));
        Bundle bundle = new Bundle();
        bundle.putString("ad_storage", "granted");
        bundle.putString("analytics_storage", "denied");
        ConsentSettings settings = ConsentSettings.fromBundle(30, bundle);
        assertTrue(settings.isGranted(ConsentType.AD_STORAGE));
        assertFalse(settings.isGranted(ConsentType.ANALYTICS_STORAGE));
        assertEquals(settings.states, ConsentSettings.parse(settings.serialize(), 30).states);
        // Settings built from just a source count analytics storage as granted.
        assertTrue(new ConsentSettings(0).isGranted(ConsentType.ANALYTICS_STORAGE));

        // Round trip through the serialized field: source 20, ad user data denied from the false
        // flag, and the trailing a:b kept.
        DmaConsent dma = DmaConsent.parse(new DmaConsent(false, 20, true, "a:b").serialized);
        assertEquals(20, dma.source);
        assertEquals(ConsentValue.DENIED, dma.values.get(ConsentType.AD_USER_DATA));
        assertEquals("20:2:true:a:b", dma.toString());
        assertEquals(100, DmaConsent.parse(null).source);
        bundle.putString("ad_personalization", "denied");
        assertEquals(Boolean.FALSE, DmaConsent.adPersonalization(bundle));
        assertNull(DmaConsent.adPersonalization(new Bundle()));
    }

    /**
     * The first pair decides whenever both of its values are set, so equal 1:a ids hide the
     * differing x and y. The second pair counts only when the first is incomplete. A null or empty
     * value never signals a change.
     */
    @Test
    public void appIdsChangeOnlyWhenBothKeysAreSetAndDiffer() throws Exception {
        Utilities utils = start(null).utils;
        assertTrue(utils.appIdsChanged("1:a", "1:b", null, null));
        // Equal first ids take priority over the differing second pair.
        assertFalse(utils.appIdsChanged("1:a", "1:a", "x", "y"));
        assertTrue(utils.appIdsChanged(null, null, "ca-1", "ca-2"));
        assertFalse(utils.appIdsChanged("1:a", null, null, null));
        // Empty strings count as unset, so neither pair is complete and the result is false.
        assertFalse(utils.appIdsChanged("", "1:a", "", null));
    }
}
