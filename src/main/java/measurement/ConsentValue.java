package measurement;

public enum ConsentValue {
    /**
     * Ordinals 0, 1 and 2 are written into stored consent strings, so the order must not change.
     */
    UNINITIALIZED,
    GRANTED,
    DENIED;

    /** "granted" or "denied"; anything else is UNINITIALIZED. */
    static ConsentValue parse(String text) {
        return "granted".equals(text) ? GRANTED : "denied".equals(text) ? DENIED : UNINITIALIZED;
    }
}
