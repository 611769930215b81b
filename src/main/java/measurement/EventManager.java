/*
 * Applies consent, DMA consent, collection and user property changes, and feeds trigger URIs to
 * the platform measurement manager. Each change runs on the core's worker thread: calls with now
 * false re-post themselves, or a dispatch task, to the worker. Trigger registration is one at a
 * time. fetchingTriggers blocks a second registration while one is outstanding.
 * SharedHandler.onFailure clears it, puts the trigger back at the head and doubles triggerBackoff.
 */
package measurement;

import android.adservices.measurement.MeasurementManager;
import android.net.Uri;
import android.os.Build;
import android.os.OutcomeReceiver;

import app.measurement.tasks.MeasurementDispatchTask;
import app.measurement.tasks.SharedHandler;
import base.CoreComponent;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/** Consent, collection and trigger URIs. A last argument "now" runs on this worker thread, else posts. */
public class EventManager extends CoreComponent {
    public TcfPrefListener tcfListener;
    public DelayedTask tcfTask;
    public DelayedTask triggerTask;
    public final ConsentChecker consentChecker;
    public final AtomicReference<String> appInstanceId = new AtomicReference<>();
    public EventInterceptor eventInterceptor;
    /**
     * Set while a trigger registration is outstanding; SharedHandler clears it when a registration
     * fails.
     */
    public boolean fetchingTriggers;
    /**
     * Retry delay in seconds. SharedHandler doubles it after each failure, capped at 64, so the
     * delays run 1, 2, 4 and so on up to 64.
     */
    public int triggerBackoff = 1;
    public ConsentSettings consent;
    private final Deque<TriggerUri> pendingTriggers = new ArrayDeque<>();

    public EventManager(MeasurementCore core) {
        super(core);
        consentChecker = new ConsentChecker(core);
    }

    private MeasurementCore owner() {
        return (MeasurementCore) core;
    }

    /** Stores the consent when its source has precedence over the stored one. */
    public void applyConsent(ConsentSettings settings, boolean now) {
        if (!now) {
            owner().worker.post(() -> applyConsent(settings, true));
            return;
        }
        Prefs prefs = owner().prefs;
        // The stored source defaults to 100 when absent, so the first setting from any source up
        // to 100 is kept. For example, a stored 40 with an incoming 50 leaves the stored value
        // unchanged.
        if (ConsentSettings.hasPrecedence(settings.source, prefs.sharedPrefs().getInt("consent_source", 100))) {
            prefs.sharedPrefs().edit().putString("consent_settings", settings.serialize())
                    .putInt("consent_source", settings.source).apply();
        }
    }

    public void setConsent(ConsentSettings settings) {
        consent = settings;
    }

    public void applyDmaConsent(DmaConsent dma, boolean now) {
        MeasurementDispatchTask task = new MeasurementDispatchTask(12, this, dma);
        if (now) {
            task.run();
        } else {
            owner().worker.post(task);
        }
    }

    public void setMeasurementEnabled(Boolean enabled, boolean now) {
        if (!now) {
            owner().worker.post(new MeasurementDispatchTask(11, this, enabled));
            return;
        }
        owner().logger.verbose.logValue(enabled, "Setting app measurement enabled (FE)");
        BooleanPref stored = new BooleanPref(owner().prefs.sharedPrefs(), "measurement_enabled");
        // A null value removes the stored preference rather than storing false.
        stored.set(enabled);
        // Collection starts only if the core's overall check passes after the new value is stored;
        // this method has no branch that stops collection.
        if (owner().isEnabled()) {
            startCollection();
        }
    }

    public void setUserProperty(String origin, String name, String value, boolean now) {
        if (!now) {
            owner().worker.post(() -> setUserProperty(origin, name, value, true));
            return;
        }
        if ("allow_personalized_ads".equals(name)) {
            // A null value clears the personalization flag. Any other text becomes false unless it
            // equals "true", ignoring case.
            owner().prefs.adPersonalization.set(value == null ? null : Boolean.valueOf(value));
        }
        // The property is forwarded to the service client whether or not the personalization flag
        // was touched.
        PropertyUpdate update = new PropertyUpdate(owner().getAppInfo().packageName(),
                new AbstractMap.SimpleEntry<>(name, value));
        owner().getServiceClient().call("set user property", service -> service.setUserProperty(update));
    }

    public void startCollection() {
        owner().getServiceClient().connect();
    }

    /** TCF purpose 1 is ad storage consent, applied at source 40. */
    public void refreshTcf() {
        // Read from the default shared preferences; when the key is absent, nothing is applied.
        String purposes = owner().prefs.defaultPrefs().getString("IABTCF_PurposeConsents", "");
        if (!purposes.isEmpty()) {
            EnumMap<ConsentType, ConsentValue> states = new EnumMap<>(ConsentType.class);
            // For example, "1011" grants ad storage and "0111" denies it. Only the first character
            // is read, and analytics storage stays unset.
            states.put(ConsentType.AD_STORAGE, purposes.charAt(0) == '1' ? ConsentValue.GRANTED : ConsentValue.DENIED);
            // Passing now as true stores the setting directly on the calling thread instead of
            // re-posting it.
            applyConsent(new ConsentSettings(states, 40), true);
        }
    }

    public Deque<TriggerUri> pendingTriggers() {
        return pendingTriggers;
    }

    /** Registers the head trigger with the platform; the result comes back through opcode 20. */
    public void processTriggers() {
        // The method also returns early below API 33, and any queued triggers stay in the deque.
        if (fetchingTriggers || pendingTriggers.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // The trigger leaves the queue before registering; on failure, SharedHandler puts it back
        // at the head.
        TriggerUri trigger = pendingTriggers.poll();
        fetchingTriggers = true;
        CompletableFuture<Object> future = new CompletableFuture<>();
        // Whether the platform succeeds, reports an error or the call throws, completion posts one
        // opcode-20 task to the worker with a handler bound to this trigger.
        future.whenComplete((result, error) ->
                owner().worker.post(new MeasurementDispatchTask(20, new SharedHandler(this, trigger), future)));
        try {
            // Runnable::run delivers the outcome on whichever thread the platform calls back on;
            // the future then hands it to the worker.
            owner().context.getSystemService(MeasurementManager.class).registerTrigger(Uri.parse(trigger.uri), Runnable::run,
                    new OutcomeReceiver<Object, Exception>() {
                        @Override
                        public void onResult(Object result) {
                            future.complete(result);
                        }

                        @Override
                        public void onError(Exception error) {
                            future.completeExceptionally(error);
                        }
                    });
        } catch (RuntimeException e) {
            // A synchronous RuntimeException from the service lookup or the call completes the
            // future exceptionally, so it takes the same failure path as a reported error.
            future.completeExceptionally(e);
        }
    }
}
