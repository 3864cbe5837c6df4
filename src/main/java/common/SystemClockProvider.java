/*
 * Factory that builds a TaskException from a source, a code, a reason and a cause.
 */
package common;

import exceptions.TaskException;

public final class SystemClockProvider {
    public static TaskException createException(String source, String code, String reason, Throwable cause) {
        return new TaskException(source, code, reason, cause);
    }
}
