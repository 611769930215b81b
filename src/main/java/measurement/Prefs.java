/*
 * Wraps the core's private preferences file and the app's default preferences. loadPreferences
 * opens the file and builds the typed accessors over it, so every field and every method that
 * reads preferences needs it to run first. Trigger timestamps are stored in one string, keyed by
 * source, and session expiry compares a time in milliseconds with a session start stored in
 * seconds.
 */
package measurement;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import base.CoreComponent;

/** The core's stored preferences; set up by loadPreferences(). */
public class Prefs extends CoreComponent {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;
    public SharedPreferences preferences;
    public LongPref firstOpen;
    public StringPref instanceId;
    public StringPref activeRollouts;
    public BooleanPref adPersonalization;
    public StringPref pendingConsent;
    /** Start of the current session, in seconds. */
    public LongPref lastSessionId;
    public BooleanPref startupFlag;
    public ConsentDiagnostics consentDiagnostics;

    public Prefs(WorkerComponent core) {
        super(core);
    }

    @Override
    protected boolean hasOwnSetUp() {
        return true;
    }

    /**
     * Until this runs, preferences and every accessor field are null.
     */
    public void loadPreferences() {
        preferences = ((MeasurementCore) core).context
                .getSharedPreferences("app.measurement.prefs", Context.MODE_PRIVATE);
        firstOpen = new LongPref(preferences, "first_open_time", 0L);
        instanceId = new StringPref(preferences, "app_instance_id");
        activeRollouts = new StringPref(preferences, "active_rollouts");
        adPersonalization = new BooleanPref(preferences, "allow_personalized_ads");
        pendingConsent = new StringPref(preferences, "pending_consent");
        lastSessionId = new LongPref(preferences, "last_session_id", 0L);
        startupFlag = new BooleanPref(preferences, "startup_done");
        consentDiagnostics = new ConsentDiagnostics(preferences);
    }

    public SharedPreferences sharedPrefs() {
        return preferences;
    }

    /** The app's default preferences, where TCF values live. */
    public SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(((MeasurementCore) core).context);
    }

    public ConsentSettings storedConsent() {
        // A missing consent_settings key gives parse a null string, and a missing consent_source
        // gives 100.
        return ConsentSettings.parse(preferences.getString("consent_settings", null),
                preferences.getInt("consent_source", 100));
    }

    public void setDeferredCollection(boolean deferred) {
        preferences.edit().putBoolean("deferred_analytics_collection", deferred).apply();
    }

    /** Source -> time of the newest registered trigger, stored as "source:time," entries. */
    public SparseArray<Long> triggerTimestamps() {
        SparseArray<Long> timestamps = new SparseArray<>();
        // Java's split drops trailing empty strings, so "3:100,5:200," gives two entries. A
        // missing key gives "", which splits to one empty entry that is skipped, so the result is
        // an empty array.
        for (String entry : preferences.getString("trigger_timestamps", "").split(",")) {
            if (!entry.isEmpty()) {
                String[] parts = entry.split(":");
                timestamps.put(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
            }
        }
        return timestamps;
    }

    public void saveTriggerTimestamps(SparseArray<Long> timestamps) {
        StringBuilder stored = new StringBuilder();
        for (int i = 0; i < timestamps.size(); i++) {
            // Every entry ends with a comma, written in the array's ascending key order, in the
            // form triggerTimestamps reads back.
            stored.append(timestamps.keyAt(i)).append(':').append(timestamps.valueAt(i)).append(',');
        }
        preferences.edit().putString("trigger_timestamps", stored.toString()).apply();
    }

    public boolean isSessionExpired(long now) {
        // lastSessionId is in seconds. For example, a start of 1,000 s is 1,000,000 ms, and at now
        // = 2,900,000 the gap of 1,900,000 exceeds 1,800,000, so the session has expired.
        return now - lastSessionId.get() * 1000L > SESSION_TIMEOUT_MS;
    }
}
