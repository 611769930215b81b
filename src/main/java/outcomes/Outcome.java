/*
 * Pairs a success flag with its result value.
 */
package outcomes;

public class Outcome {
    public final boolean success;
    public final Object value;

    public Outcome(boolean success, Object value) {
        this.success = success;
        this.value = value;
    }
}
