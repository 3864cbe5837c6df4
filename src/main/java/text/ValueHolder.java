/*
 * Singly linked node; a null next ends the chain.
 */
package text;

// One value holder of a StringDescriber chain.
public final class ValueHolder {
    public String name;
    public Object value;
    public ValueHolder next;
}
