/*
 * Copies the stored consent string, its source and the DMA consent string from preferences into a
 * new bundle under the same keys. Missing entries read as null strings and source 100, the same
 * default EventManager compares against.
 */
package measurement;

import android.content.SharedPreferences;
import android.os.Bundle;

/** The stored consent state, as sent to the service. */
public class ConsentDiagnostics {
    private final SharedPreferences preferences;

    public ConsentDiagnostics(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public Bundle load() {
        Bundle bundle = new Bundle();
        bundle.putString("consent_settings", preferences.getString("consent_settings", null));
        bundle.putInt("consent_source", preferences.getInt("consent_source", 100));
        bundle.putString("dma_consent_settings", preferences.getString("dma_consent_settings", null));
        return bundle;
    }
}
