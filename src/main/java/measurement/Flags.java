/*
 * Declares the named flags with their default values; each one is a Flag, so a non-null override
 * passed to get replaces its default.
 */
package measurement;

public final class Flags {
    public static final Flag BATCH_BROADCASTS = new Flag("batch_broadcasts", true);
    public static final Flag UPLOAD_DELAY = new Flag("upload_delay", 5000L);
    public static final Flag TRIGGER_URIS = new Flag("trigger_uris", true);
    public static final Flag SKIP_ADMOB_APP_ID = new Flag("skip_admob_app_id", false);
    /** Seconds after boot before trigger URIs are fetched. */
    public static final Flag TRIGGER_BOOT_DELAY = new Flag("trigger_boot_delay", 90);
    public static final Flag RECONNECT_ON_ERROR = new Flag("reconnect_on_error", true);
    public static final Flag RECONNECT_DELAY = new Flag("reconnect_delay", 500L);
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    public static final Flag TRIGGER_URI_MAX_AGE = new Flag("trigger_uri_max_age", 7L * 24 * 60 * 60 * 1000);

    private Flags() {
    }
}
