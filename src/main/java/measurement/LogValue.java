/*
 * Wraps a string so that it prints as itself in log arguments.
 */
package measurement;

public class LogValue {
    private final String value;

    public LogValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
