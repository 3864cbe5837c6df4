package common;

import exceptions.TaskException;

public final class SystemClockProvider {
    private static final SystemClockProvider INSTANCE = new SystemClockProvider();

    public static SystemClockProvider getInstance() {
        return INSTANCE;
    }

    public static TaskException createException(String source, String code, String reason, Throwable cause) {
        return new TaskException(source, code, reason, cause);
    }
}
