/*
 * Checks UploadController startup and the work it does on the database. Each test builds a
 * controller on the started measurement, settles, and then reads tables through the controller's
 * database on the worker. Building a second controller over the same measurement reruns startup.
 * The tests use this to check that firstRunTime is kept and that stale trigger URIs are purged.
 */
package measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.AbstractMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;

import tasks.TaskRunnable;

public class UploadTest extends MeasurementFixture {
    private UploadController controller;

    @Before
    public void startUploads() throws Exception {
        start(null);
        controller = new UploadController(measurement);
        settle();
    }

    private long rows(String table) throws Exception {
        return onWorker(() -> DatabaseUtils.queryNumEntries(controller.database.getDatabase(), table));
    }

    private void setProperty(String appId, String value) throws Exception {
        EventDispatch dispatch = new EventDispatch(appId, new AbstractMap.SimpleEntry<>("level", value));
        onWorker(() -> { new TaskRunnable(7, new SessionHelper(controller), dispatch).run(); return null; });
    }

    @Test
    public void startupRegistersEveryUploadComponentOnce() throws Exception {
        assertTrue(controller.initialized);
        // Five components are expected, equal to expectedComponents, and the shortfall warning
        // must not appear.
        assertEquals(5, controller.initializedComponents);
        assertEquals(controller.expectedComponents, controller.initializedComponents);
        assertFalse(logged("Not all upload components initialized"));
        assertTrue(controller.database.databaseExists());
        assertEquals(0, rows("trigger_uris"));
        long firstRun = onWorker(() -> controller.serviceConfig.firstRunTime.get());
        assertTrue(firstRun > 0);
        // Set to 7 so that a second startup rewriting the value would be caught by the next
        // assertion.
        controller.serviceConfig.firstRunTime.set(7L);
        UploadController again = new UploadController(measurement);
        settle();
        assertEquals(7L, onWorker(() -> again.serviceConfig.firstRunTime.get()).longValue());
    }

    @Test
    public void staleTriggerUrisAreDeleted() throws Exception {
        long now = System.currentTimeMillis();
        SQLiteDatabase db = onWorker(() -> controller.database.getDatabase());
        // Ages in milliseconds are two days old, two days in the future and one hour old. The log
        // must report two rows deleted, and one row must remain.
        for (long age : new long[]{2 * 86400000L, -2 * 86400000L, 3600000L}) {
            ContentValues row = new ContentValues();
            row.put("app_id", "tasks.app");
            row.put("trigger_uri", "https://a.test/" + age);
            row.put("timestamp_millis", now - age);
            onWorker(() -> db.insert("trigger_uris", null, row));
        }
        // A fresh controller reruns startup, and the purge is checked right after it settles.
        new UploadController(measurement);
        settle();
        assertTrue(logged("Deleted stale trigger uris. rowsDeleted: 2"));
        assertEquals(1, rows("trigger_uris"));
    }

    @Test
    public void userPropertiesAreSetAndClearedForKnownApps() throws Exception {
        ContentValues app = new ContentValues();
        app.put("app_id", "tasks.app");
        onWorker(() -> controller.database.getDatabase().insert("apps", null, app));
        // Only tasks.app is in apps, so the property for unknown.app is never stored and there is
        // one row after both sets. Clearing unknown.app with null leaves that row; clearing
        // tasks.app deletes it.
        setProperty("tasks.app", "3");
        setProperty("unknown.app", "4");
        assertEquals(1, rows("user_attributes"));
        setProperty("unknown.app", null);
        assertEquals(1, rows("user_attributes"));
        setProperty("tasks.app", null);
        assertEquals(0, rows("user_attributes"));
        // A null app id is expected to throw rather than be ignored.
        assertThrows(NullPointerException.class, () -> setProperty(null, "5"));
    }

    @Test
    public void tasksRunOnlyAfterStartup() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        // This controller is created inside the same worker call and never settled, so running a
        // task against it is expected to throw; the settled controller from setup runs the task.
        assertThrows(IllegalStateException.class, () -> onWorker(() -> {
            new TaskRunnable(new UploadController(measurement), () -> ran.set(true)).run();
            return null;
        }));
        onWorker(() -> { new TaskRunnable(controller, () -> ran.set(true)).run(); return null; });
        assertTrue(ran.get());
    }
}
