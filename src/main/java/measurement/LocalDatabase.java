/*
 * Owns the local analytics database file and can delete it on the worker thread.
 */
package measurement;

public class LocalDatabase extends EarlyComponent {
    public LocalDatabase(ComponentHost host) {
        super(host);
    }

    public void resetDatabase() {
        checkOnWorkerThread();
        // deleteDatabase returns false when the file did not exist, so the log line appears only
        // when something was removed.
        if (getContext().deleteDatabase("google_app_measurement_local.db")) {
            getLogger().verbose.log("Reset local analytics data");
        }
    }
}
