/*
 * Renders ClassName{a=1, 2} from a linked chain of ValueHolder nodes that hangs off an empty head
 * node, which toString skips.
 */
package text;

public final class StringDescriber {
    private final String className;
    public final ValueHolder head = new ValueHolder();
    public ValueHolder tail = head;

    public StringDescriber(String className) {
        this.className = className;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(className).append('{');
        String separator = "";
        for (ValueHolder holder = head.next; holder != null; holder = holder.next) {
            text.append(separator);
            separator = ", ";
            // A holder with a null name prints its value alone, and a null value prints as null:
            // holders (a, 1) then (null, 2) give Foo{a=1, 2}.
            if (holder.name != null) {
                text.append(holder.name).append('=');
            }
            text.append(holder.value);
        }
        return text.append('}').toString();
    }
}
