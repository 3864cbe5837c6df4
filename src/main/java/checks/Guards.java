/*
 * Static precondition checks: a null reference throws NullPointerException, and a false condition
 * throws IllegalStateException with the given message.
 */
package checks;

public final class Guards {
    public static void notNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
    }

    public static void state(String message, boolean expression) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
