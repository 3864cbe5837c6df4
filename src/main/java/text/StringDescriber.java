package text;

import android.support.v4.media.session.k_2;

public final class StringDescriber {
    private final String className;
    public final k_2 head = new k_2(0);
    public k_2 tail = head;

    public StringDescriber(String className) {
        this.className = className;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(className).append('{');
        String separator = "";
        for (k_2 holder = head.d; holder != null; holder = holder.d) {
            text.append(separator);
            separator = ", ";
            if (holder.b != null) {
                text.append(holder.b).append('=');
            }
            text.append(holder.c);
        }
        return text.append('}').toString();
    }
}
