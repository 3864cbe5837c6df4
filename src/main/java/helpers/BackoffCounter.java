/*
 * Named long counter that starts at an initial value and is updated atomically, alongside one
 * logger shared by all instances.
 */
package helpers;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class BackoffCounter {
    public static final Logger logger = Logger.getLogger(BackoffCounter.class.getName());
    public final String name;
    public final AtomicLong current;

    public BackoffCounter(String name, long initial) {
        this.name = name;
        this.current = new AtomicLong(initial);
    }
}
