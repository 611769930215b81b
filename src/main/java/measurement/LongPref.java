/*
 * Reads and writes one long value under one key in a SharedPreferences file, with a default for a
 * key that is missing.
 */
package measurement;

import android.content.SharedPreferences;

public class LongPref {
    private final SharedPreferences preferences;
    private final String key;
    private final long defaultValue;

    public LongPref(SharedPreferences preferences, String key, long defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public long get() {
        return preferences.getLong(key, defaultValue);
    }

    public void set(long value) {
        // apply() updates memory at once and writes to disk in the background, so a get that
        // follows sees the new value.
        preferences.edit().putLong(key, value).apply();
    }
}
