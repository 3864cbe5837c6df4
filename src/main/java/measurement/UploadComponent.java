/*
 * register() marks the component initialized once and raises the controller's count.
 * verifyInitialized and UploadController.checkRegistered throw until that has happened. Unlike
 * EarlyComponent there is no setup hook, and the counters are plain ints, not atomic.
 */
package measurement;

// Base of the registered upload parts; each counts itself in its controller.
public class UploadComponent {
    final UploadController controller;
    boolean initialized;

    public UploadComponent(UploadController controller) {
        this.controller = controller;
        controller.expectedComponents++;
    }

    public void register() {
        if (initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        // Counted only after the double-register check, so a second register() throws without
        // raising the count.
        controller.initializedComponents++;
        initialized = true;
    }

    public void verifyInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }
    }

    public void checkOnWorkerThread() {
        controller.getWorker().checkOnWorkerThread();
    }

    public AnalyticsLogger getLogger() {
        return controller.getLogger();
    }
}
