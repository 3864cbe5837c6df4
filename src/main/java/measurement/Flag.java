/*
 * A named boolean setting whose default is used when the manifest has no value for that name
 * (null).
 */
package measurement;

public class Flag {
    public final String name;
    private final Object defaultValue;

    public Flag(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public Object get(Object value) {
        return value == null ? defaultValue : value;
    }
}
