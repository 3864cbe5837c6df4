/*
 * Opens the main measurement SQLite database for the upload controller and creates its three
 * tables on first open. The helper is built on the first getDatabase() call and reused after that;
 * each call returns the writable database. prepare() forces that open on the worker thread.
 * databaseExists() only checks for the file and does not open it.
 */
package measurement;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MeasurementDatabase extends UploadComponent {
    private static final String NAME = "google_app_measurement.db";
    /**
     * onCreate runs these in order only for a new file, and IF NOT EXISTS makes a rerun harmless.
     * The composite key (app_id, name) on user_attributes is what lets a write replace an existing
     * property row.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS apps (app_id TEXT PRIMARY KEY, gmp_app_id TEXT)",
        "CREATE TABLE IF NOT EXISTS user_attributes (app_id TEXT NOT NULL, name TEXT NOT NULL, value TEXT,"
                + " set_timestamp INTEGER, PRIMARY KEY (app_id, name))",
        "CREATE TABLE IF NOT EXISTS trigger_uris (app_id TEXT NOT NULL, trigger_uri TEXT NOT NULL, source INTEGER,"
                + " timestamp_millis INTEGER)",
    };
    private SQLiteOpenHelper helper;

    public MeasurementDatabase(UploadController controller) {
        super(controller);
    }

    public void prepare() {
        checkOnWorkerThread();
        getDatabase();
    }

    public boolean databaseExists() {
        return controller.measurement.context.getDatabasePath(NAME).exists();
    }

    public SQLiteDatabase getDatabase() {
        if (helper == null) {
            helper = new SQLiteOpenHelper(controller.measurement.context, NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (String statement : SCHEMA) {
                        db.execSQL(statement);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // getWritableDatabase opens or creates the file, or throws SQLiteException if it can't.
        // The helper keeps the opened database between calls.
        return helper.getWritableDatabase();
    }
}
