/*
 * Listens for preference changes and reschedules the event manager's TCF task whenever a key with
 * the IABTCF_ prefix changes.
 */
package measurement;

import android.content.SharedPreferences;

/** Refreshes TCF consent shortly after an IABTCF_ value changes. */
public class TcfPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final EventManager events;

    public TcfPrefListener(EventManager events) {
        this.events = events;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key is ignored, as are keys without that prefix.
        if (key != null && key.startsWith("IABTCF_")) {
            events.tcfTask.schedule(500L);
        }
    }
}
