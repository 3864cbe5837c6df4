/*
 * Upload component that only registers with its controller.
 */
package measurement;

public class ServiceTask extends UploadComponent {
    public ServiceTask(UploadController controller) {
        super(controller);
    }
}
