/*
 * An immutable value holding an app's ids and its consent and DMA consent strings, all set once in
 * the constructor.
 */
package measurement;

public class AppMetadata {
    public final String appId;
    public final String gmpAppId;
    public final String appInstanceId;
    public final String consent;
    public final String dmaConsent;

    public AppMetadata(String appId, String gmpAppId, String appInstanceId, String consent, String dmaConsent) {
        this.appId = appId;
        this.gmpAppId = gmpAppId;
        this.appInstanceId = appInstanceId;
        this.consent = consent;
        this.dmaConsent = dmaConsent;
    }
}
