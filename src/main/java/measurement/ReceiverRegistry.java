/*
 * Upload component with no behaviour of its own beyond registering.
 */
package measurement;

public class ReceiverRegistry extends UploadComponent {
    public ReceiverRegistry(UploadController controller) {
        super(controller);
    }
}
