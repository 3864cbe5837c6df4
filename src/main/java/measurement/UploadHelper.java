/*
 * Keeps nothing: its constructor accepts an UploadController and discards it.
 */
package measurement;

public class UploadHelper {
    public UploadHelper(UploadController controller) {
    }
}
