/*
 * Starts a StringDescriber labelled with the object's simple class name; a null object throws.
 */
package helpers;

import text.StringDescriber;

public final class DebugStrings {
    public static StringDescriber describe(Object object) {
        return new StringDescriber(object.getClass().getSimpleName());
    }
}
