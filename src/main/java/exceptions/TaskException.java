/*
 * Exception whose message joins its parts: source a, code b and reason c give "a b: c".
 */
package exceptions;

public class TaskException extends Exception {
    public TaskException(String source, String code, String reason, Throwable cause) {
        super(source + " " + code + ": " + reason, cause);
    }
}
