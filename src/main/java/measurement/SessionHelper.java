/*
 * Holds a reference to the upload controller and nothing else.
 */
package measurement;

public class SessionHelper {
    public final UploadController controller;

    public SessionHelper(UploadController controller) {
        this.controller = controller;
    }
}
