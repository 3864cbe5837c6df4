/*
 * Empty type held by MeasurementConfig and UploadController.
 */
package measurement;

public class ServiceSource {
}
