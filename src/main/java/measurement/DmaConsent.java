/*
 * Holds ad user data consent with its source, an optional DMA region flag and a detail string. The
 * serialized form is computed once in the constructor and returned by toString. Instances can be
 * built from a Boolean, from a bundle, or parsed back from the stored string.
 */
package measurement;

import android.os.Bundle;

import java.util.EnumMap;

/** Ad user data (DMA) consent; stored as "source:value:dmaRegion:detail". */
public class DmaConsent {
    public final int source;
    public final EnumMap<ConsentType, ConsentValue> values;
    public final String serialized;

    public DmaConsent(EnumMap<ConsentType, ConsentValue> values, int source, Boolean dmaRegion, String detail) {
        this.values = values;
        this.source = source;
        // For example, source 30, GRANTED, region true and no detail give "30:1:true:"; a null
        // region or detail writes an empty field.
        serialized = source + ":" + values.getOrDefault(ConsentType.AD_USER_DATA, ConsentValue.UNINITIALIZED).ordinal()
                + ":" + (dmaRegion == null ? "" : dmaRegion) + ":" + (detail == null ? "" : detail);
    }

    public DmaConsent(Boolean adUserData, int source, Boolean dmaRegion, String detail) {
        this(valuesOf(adUserData == null ? ConsentValue.UNINITIALIZED
                : adUserData ? ConsentValue.GRANTED : ConsentValue.DENIED), source, dmaRegion, detail);
    }

    private static EnumMap<ConsentType, ConsentValue> valuesOf(ConsentValue adUserData) {
        EnumMap<ConsentType, ConsentValue> values = new EnumMap<>(ConsentType.class);
        values.put(ConsentType.AD_USER_DATA, adUserData);
        return values;
    }

    public static DmaConsent parse(String stored) {
        if (stored == null) {
            // With nothing stored, the result is unset consent at source 100 with no region and no
            // detail.
            return new DmaConsent((Boolean) null, 100, null, null);
        }
        // A limit of 4 keeps any colons in the detail inside the last field and keeps trailing
        // empty fields, so parts[3] exists for "30:1:true:".
        String[] parts = stored.split(":", 4);
        return new DmaConsent(valuesOf(ConsentValue.values()[Integer.parseInt(parts[1])]), Integer.parseInt(parts[0]),
                parts[2].isEmpty() ? null : Boolean.valueOf(parts[2]), parts[3].isEmpty() ? null : parts[3]);
    }

    public static DmaConsent fromBundle(int source, Bundle bundle) {
        // Region and detail are never taken from the bundle.
        return new DmaConsent(valuesOf(ConsentValue.parse(bundle.getString(ConsentType.AD_USER_DATA.key))), source, null, null);
    }

    public static Boolean adPersonalization(Bundle bundle) {
        ConsentValue value = ConsentValue.parse(bundle.getString("ad_personalization"));
        // Returns null for a missing or unrecognised value; otherwise it returns whether the value
        // is granted.
        return value == ConsentValue.UNINITIALIZED ? null : value == ConsentValue.GRANTED;
    }

    @Override
    public String toString() {
        return serialized;
    }
}
