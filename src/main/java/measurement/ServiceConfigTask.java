/*
 * Upload component that holds the first_run_time preference from the measurement's prefs.
 */
package measurement;

public class ServiceConfigTask extends UploadComponent {
    public final LongPreference firstRunTime;

    public ServiceConfigTask(UploadController controller) {
        super(controller);
        firstRunTime = new LongPreference(controller.measurement.prefs, "first_run_time");
    }
}
