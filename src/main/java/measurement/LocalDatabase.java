package measurement;

public class LocalDatabase extends EarlyComponent {
    public LocalDatabase(ComponentHost host) {
        super(host);
    }

    public void resetDatabase() {
        checkOnWorkerThread();
        if (zza().deleteDatabase("google_app_measurement_local.db")) {
            zzj().verbose.log("Reset local analytics data");
        }
    }
}
