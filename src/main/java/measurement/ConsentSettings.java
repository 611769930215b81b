/*
 * Holds consent states for ad and analytics storage plus the numeric source they came from. A
 * lower or equal number takes precedence. Settings are built from a bundle of text values or from
 * a stored digit string, and serialize back to that digit string.
 */
package measurement;

import android.os.Bundle;

import java.util.EnumMap;

/** Storage consent and the source it came from; a lower source wins. */
public class ConsentSettings {
    /**
     * This order fixes the digit positions used by serialize and parse; AD_USER_DATA is not
     * included and is kept by DmaConsent instead.
     */
    private static final ConsentType[] TYPES = {ConsentType.AD_STORAGE, ConsentType.ANALYTICS_STORAGE};
    public final int source;
    public final EnumMap<ConsentType, ConsentValue> states;

    public ConsentSettings(int source) {
        this(new EnumMap<>(ConsentType.class), source);
    }

    public ConsentSettings(EnumMap<ConsentType, ConsentValue> states, int source) {
        this.states = states;
        this.source = source;
    }

    public static boolean hasPrecedence(int source, int other) {
        // Ties count as precedence, so a new update from the same source replaces the stored one;
        // for example, 40 against a stored 40 wins, while 50 against 40 loses.
        return source <= other;
    }

    public static ConsentSettings fromBundle(int source, Bundle bundle) {
        EnumMap<ConsentType, ConsentValue> states = new EnumMap<>(ConsentType.class);
        for (ConsentType type : TYPES) {
            states.put(type, ConsentValue.parse(bundle.getString(type.key)));
        }
        return new ConsentSettings(states, source);
    }

    public boolean isGranted(ConsentType type) {
        // A missing type counts as granted; only an explicit DENIED returns false.
        return states.get(type) != ConsentValue.DENIED;
    }

    /** One digit a type: the value's ordinal. */
    public String serialize() {
        StringBuilder stored = new StringBuilder();
        for (ConsentType type : TYPES) {
            // For example, ad GRANTED (1) and analytics DENIED (2) give "12"; a type with no entry
            // writes 0.
            stored.append(states.getOrDefault(type, ConsentValue.UNINITIALIZED).ordinal());
        }
        return stored.toString();
    }

    public static ConsentSettings parse(String stored, int source) {
        ConsentSettings settings = new ConsentSettings(source);
        // A null or short string leaves the remaining types unset, and characters beyond the two
        // types are ignored.
        for (int i = 0; stored != null && i < Math.min(stored.length(), TYPES.length); i++) {
            settings.states.put(TYPES[i], ConsentValue.values()[stored.charAt(i) - '0']);
        }
        return settings;
    }
}
