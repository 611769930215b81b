/*
 * Static precondition helpers. checkNotNull returns its argument or throws NullPointerException.
 * checkState throws IllegalStateException with the given message when its condition is false.
 */
package checks;

public final class Checks {
    private Checks() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static void checkState(String message, boolean ok) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
