package helpers;

/**
 * Captures the counter's current value when constructed; later changes to the counter do not
 * change value.
 */
public class BackoffPolicy {
    public final BackoffCounter counter;
    public final long value;

    public BackoffPolicy(BackoffCounter counter) {
        this.counter = counter;
        this.value = counter.current.get();
    }
}
