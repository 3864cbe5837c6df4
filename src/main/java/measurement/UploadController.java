/*
 * Holds the upload components, which count themselves into expectedComponents on construction and
 * into initializedComponents on register(). ensureInitialized gates use on the initialized flag.
 * Setup runs as a TaskRunnable on the worker, so component fields may still be null right after
 * the constructor returns. User properties live in the user_attributes table of
 * MeasurementDatabase, keyed by app id and property name, and getAppDescriptor reads the apps
 * table.
 */
package measurement;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import tasks.TaskRunnable;

// The service-side store for one process; the constructor starts it on the worker thread.
public class UploadController {
    final AppMeasurementImpl measurement;
    public UploadHelper uploadHelper;
    public MeasurementDatabase database;
    public ServiceSource source;
    public ServiceConfigTask serviceConfig;
    public ServiceTask serviceTask;
    public ReceiverRegistry receiverRegistry;
    public ServiceUploader uploader;
    public UploadScheduler scheduler;
    /**
     * Raised by each UploadComponent constructor.
     */
    public int expectedComponents;
    /**
     * Raised by each UploadComponent.register().
     */
    public int initializedComponents;
    public boolean initialized;
    /**
     * May be null, in which case processPendingTasks does nothing.
     */
    public List<Runnable> pendingTasks;

    public UploadController(AppMeasurementImpl measurement) {
        this.measurement = measurement;
        source = new ServiceSource();
        // Posted rather than run here, so setup happens on the worker after this constructor
        // returns.
        measurement.worker.post(new TaskRunnable(17, this, null));
    }

    public AnalyticsLogger getLogger() {
        return measurement.getLogger();
    }

    public WorkerScheduler getWorker() {
        return measurement.getWorker();
    }

    public MeasurementConfig getConfig() {
        return measurement.config;
    }

    public void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("UploadController is not initialized");
        }
    }

    public void processPendingTasks() {
        if (pendingTasks != null) {
            // Copied and cleared first, so tasks added while these run wait for the next call and
            // don't change the list being iterated.
            List<Runnable> tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    public void startUpload() {
        // Draining pendingTasks is all that happens here.
        processPendingTasks();
    }

    /**
     * Throws for a component that was never created (null) and for one created but not yet
     * registered.
     */
    public static void checkRegistered(UploadComponent component) {
        if (component == null) {
            throw new IllegalStateException("Upload Component not created");
        }
        if (!component.initialized) {
            throw new IllegalStateException("Component not initialized: " + component.getClass());
        }
    }

    public AppDescriptor getAppDescriptor(String appId) {
        // try-with-resources closes the cursor even when the method returns from inside.
        try (Cursor cursor = database.getDatabase().query("apps", new String[]{"gmp_app_id"}, "app_id = ?",
                new String[]{appId}, null, null, null)) {
            // The first matching row is used. No row gives null, and the descriptor carries no
            // instance id.
            return cursor.moveToFirst() ? new AppDescriptor(appId, cursor.getString(0), null) : null;
        }
    }

    public void setProperty(EventDispatch dispatch, AppDescriptor app) {
        ContentValues values = new ContentValues();
        values.put("app_id", app.appId);
        values.put("name", dispatch.property.getKey());
        values.put("value", dispatch.property.getValue());
        values.put("set_timestamp", System.currentTimeMillis());
        // CONFLICT_REPLACE on the (app_id, name) key overwrites an earlier value and its
        // set_timestamp instead of adding a second row.
        database.getDatabase().insertWithOnConflict("user_attributes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearProperty(EventDispatch dispatch, AppDescriptor app) {
        // The primary key means at most one row is deleted; deleting a row that doesn't exist is
        // not an error.
        database.getDatabase().delete("user_attributes", "app_id = ? and name = ?", new String[]{app.appId, dispatch.property.getKey()});
    }
}
