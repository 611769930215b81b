/*
 * Consent categories, each with the lowercase key used in bundles.
 */
package measurement;

public enum ConsentType {
    AD_STORAGE("ad_storage"),
    ANALYTICS_STORAGE("analytics_storage"),
    AD_USER_DATA("ad_user_data");

    public final String key;

    ConsentType(String key) {
        this.key = key;
    }
}
