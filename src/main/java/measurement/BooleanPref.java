/*
 * Reads and writes a nullable Boolean under one SharedPreferences key, using the key's presence to
 * encode null.
 */
package measurement;

import android.content.SharedPreferences;

public class BooleanPref {
    private final SharedPreferences preferences;
    private final String key;

    public BooleanPref(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    /** Null when unset. */
    public Boolean get() {
        return preferences.contains(key) ? preferences.getBoolean(key, false) : null;
    }

    public void set(Boolean value) {
        // A null value removes the key, so get reports unset again; apply writes asynchronously.
        SharedPreferences.Editor edit = preferences.edit();
        (value == null ? edit.remove(key) : edit.putBoolean(key, value)).apply();
    }
}
