/*
 * Checks what startup writes to the measurement prefs file and sends to the fake service, given
 * seeded metadata, prefs, permissions and receivers. Each test seeds state and calls start, then
 * reads the file directly along with the FA log.
 */
package measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.privacysandbox.ads.adservices.java.measurement.MeasurementManagerFutures;

import java.time.Duration;

import org.junit.Test;

import tasks.TaskRunnable;

public class StartupTest extends MeasurementFixture {
    /**
     * This is the same file measurement uses, so tests can seed values before start and read
     * results after.
     */
    private SharedPreferences stored() {
        return app.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE);
    }

    /**
     * With an app id and an ad app id, every component initializes, both ids and first open 1000
     * are stored, and the stored default parameter level "3" reaches the service.
     */
    @Test
    public void startupInitializesEveryComponentAndStoresTheIds() throws Exception {
        metaData().putString("google_app_id", "1:123:android:abc");
        metaData().putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-1");
        stored().edit().putString("default_event_parameters", "{\"level\":\"3\"}").apply();
        start(null);
        assertTrue(measurement.initialized);
        assertFalse(logged("Not all components initialized"));
        assertTrue(logged("App measurement initialized, version: 106000"));
        assertTrue(logged("adb shell setprop debug.firebase.analytics.app tasks.app"));
        assertEquals("1:123:android:abc", stored().getString("gmp_app_id", null));
        assertEquals("ca-app-pub-1", stored().getString("admob_app_id", null));
        assertEquals(1000L, stored().getLong("first_open_time", 0));
        assertTrue(stored().getBoolean("measurement_initialized", false));
        assertEquals("3", device.defaultEventParameters.getString("level"));
    }

    /**
     * A stored first open of 5 survives start, and no persisting line is logged.
     */
    @Test
    public void firstOpenIsPersistedOnlyTheFirstTime() throws Exception {
        stored().edit().putLong("first_open_time", 5L).apply();
        start(null);
        assertEquals(5L, stored().getLong("first_open_time", 0));
        assertFalse(logged("Persisting first open"));
    }

    /**
     * Manifest defaults override the passed consent at source -10: ad_storage denied in the text
     * becomes granted, analytics_storage follows the manifest false, and the stored app instance
     * id is removed.
     */
    @Test
    public void manifestConsentDefaultsAreStoredAtSourceMinusTen() throws Exception {
        metaData().putBoolean("google_analytics_default_allow_ad_storage", true);
        metaData().putBoolean("google_analytics_default_allow_analytics_storage", false);
        metaData().putBoolean("google_analytics_default_allow_ad_user_data", true);
        stored().edit().putString("app_instance_id", "old").apply();
        start("ad_storage=denied");
        assertEquals(-10, stored().getInt("consent_source", 100));
        assertEquals("ad_storage=granted,analytics_storage=denied", stored().getString("consent_settings", null));
        assertEquals("source=-10,ad_user_data=granted", stored().getString("dma_consent_settings", null));
        assertNull(stored().getString("app_instance_id", null));
    }

    /**
     * With no app id the passed consent is stored at source 30; ad_personalization is left out of
     * consent_settings and reaches the service as allow_personalized_ads "false" instead.
     */
    @Test
    public void withoutAppIdTheParametersConsentIsStoredAtSourceThirty() throws Exception {
        start("ad_storage=denied,ad_user_data=granted,ad_personalization=denied");
        assertEquals(30, stored().getInt("consent_source", 100));
        assertEquals("ad_storage=denied,ad_user_data=granted", stored().getString("consent_settings", null));
        assertEquals("source=30,ad_user_data=granted", stored().getString("dma_consent_settings", null));
        assertEquals("false", device.userProperties.get("allow_personalized_ads"));
    }

    /**
     * A new app id wipes the stored prefs and the local database but keeps measurement_enabled;
     * first open is rewritten as the start time 1000, and the service still connects.
     */
    @Test
    public void changedAppIdWipesThePrefsButMeasurementEnabled() throws Exception {
        metaData().putString("google_app_id", "1:new");
        stored().edit().putString("gmp_app_id", "1:old").putBoolean("measurement_enabled", true)
                .putLong("first_open_time", 5L).putString("stored_rollouts", "r").apply();
        app.openOrCreateDatabase("google_app_measurement_local.db", 0, null).close();
        start(null);
        assertTrue(logged("Rechecking which service to use due to a GMP App Id change"));
        assertEquals("1:new", stored().getString("gmp_app_id", null));
        assertTrue(stored().getBoolean("measurement_enabled", false));
        assertEquals(1000L, stored().getLong("first_open_time", 0));
        assertFalse(stored().contains("stored_rollouts"));
        assertFalse(app.getDatabasePath("google_app_measurement_local.db").exists());
        assertSame(device, measurement.screenTracker.service);
    }

    /**
     * Each missing prerequisite is logged on its own, here INTERNET and the receiver but not the
     * others, and measurement is disabled before any app id is stored.
     */
    @Test
    public void missingPrerequisitesDisableUploading() throws Exception {
        shadowOf(app).denyPermissions("android.permission.INTERNET");
        shadowOf(app.getPackageManager()).removeReceiver(new ComponentName(app, "com.google.android.gms.measurement.AppMeasurementReceiver"));
        start(null);
        assertTrue(logged("App is missing INTERNET permission"));
        assertFalse(logged("App is missing ACCESS_NETWORK_STATE permission"));
        assertTrue(logged("AppMeasurementReceiver not registered/enabled"));
        assertFalse(logged("AppMeasurementService not registered/enabled"));
        assertTrue(logged("Uploading is not possible. App measurement disabled"));
        assertNull(stored().getString("gmp_app_id", null));
    }

    /**
     * schedule(2000) registers nothing after 1999 ms and registers the first trigger at 2000 ms;
     * running the same task again through opcode 5 registers no second trigger.
     */
    @Test
    public void delayedTaskRunsOnceOnTheWorker() throws Exception {
        start(null);
        // Cleared after start so that only this task's registrations count.
        MeasurementManagerFutures.registered.clear();
        TriggerManager manager = measurement.triggerManager;
        ScheduledUploadTask task = new ScheduledUploadTask(manager, measurement, 0);
        manager.getPendingTriggers().add(new TriggerUri("https://a.test/1", 1, 10L));
        task.schedule(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        onWorker(() -> null);
        assertTrue(MeasurementManagerFutures.registered.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        settle();
        assertEquals(Uri.parse("https://a.test/1"), MeasurementManagerFutures.registered.get(0));
        manager.getPendingTriggers().add(new TriggerUri("https://a.test/2", 1, 20L));
        onWorker(() -> { new TaskRunnable(5, task, measurement).run(); return null; });
        assertEquals(1, MeasurementManagerFutures.registered.size());
    }
}
