/*
 * Holds no state; the constructor takes an UploadController and keeps no reference to it.
 */
package measurement;

public class UploadScheduler {
    public UploadScheduler(UploadController controller) {
    }
}
