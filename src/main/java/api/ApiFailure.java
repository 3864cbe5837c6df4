/*
 * Checked exception carrying a message and a cause; MessengerIpcClient uses it to fail IPC
 * requests.
 */
package api;

public class ApiFailure extends Exception {
    public ApiFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
