/*
 * Upload component that only registers with its controller.
 */
package measurement;

public class ServiceUploader extends UploadComponent {
    public ServiceUploader(UploadController controller) {
        super(controller);
    }
}
