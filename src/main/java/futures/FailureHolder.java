/*
 * Marks a failed outcome stored in a FutureWrapper's value and keeps its cause.
 */
package futures;

public final class FailureHolder {
    public final Throwable cause;

    public FailureHolder(Throwable cause) {
        this.cause = cause;
    }
}
