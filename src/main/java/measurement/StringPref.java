/*
 * Reads and writes one string under one key in a SharedPreferences file.
 */
package measurement;

import android.content.SharedPreferences;

public class StringPref {
    private final SharedPreferences preferences;
    private final String key;

    public StringPref(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public String get() {
        // Returns null when the key is missing.
        return preferences.getString(key, null);
    }

    public void set(String value) {
        preferences.edit().putString(key, value).apply();
    }
}
