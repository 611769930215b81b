/*
 * Answers two consent questions from the core's prefs: whether a consent update is still pending,
 * and whether stored analytics storage consent is anything but denied.
 */
package measurement;

public class ConsentChecker {
    public final MeasurementCore core;

    public ConsentChecker(MeasurementCore core) {
        this.core = core;
    }

    public boolean isPending() {
        return core.prefs.pendingConsent.get() != null;
    }

    public boolean isEligible() {
        return core.prefs.storedConsent().isGranted(ConsentType.ANALYTICS_STORAGE);
    }
}
