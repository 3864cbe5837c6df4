/*
 * Collects runnables and runs them all in insertion order when flush is called.
 */
package common;

import java.util.ArrayList;
import java.util.List;

public class PendingQueue {
    public final List<Runnable> items = new ArrayList<>();

    public void flush() {
        // The list is copied and cleared first, so runnables added while flushing wait for the
        // next flush instead of running now.
        List<Runnable> queued = new ArrayList<>(items);
        items.clear();
        for (Runnable item : queued) {
            item.run();
        }
    }
}
