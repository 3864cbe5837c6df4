/*
 * Exercises the TaskRunnable opcodes that link measurement components to the fake service, each
 * run on the worker after a normal startup with an app id. The tests check cached state in
 * ScreenTracker, stored prefs, what the fake service received, and the FA log.
 */
package measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzdo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import tasks.ServiceStub;
import tasks.TaskRunnable;

public class ServiceLinkTest extends MeasurementFixture {
    private TriggerManager manager;
    private ScreenTracker tracker;

    @Before
    public void startMeasurement() throws Exception {
        // The app id is put in metadata before start so that startup stores it.
        metaData().putString("google_app_id", "1:123:android:abc");
        start(null);
        manager = measurement.triggerManager;
        tracker = measurement.screenTracker;
    }

    /**
     * Runs each TaskRunnable on the worker, so code that checks for the worker thread passes, and
     * waits for it to finish.
     */
    private void run(int opcode, Object target, Object payload) throws Exception {
        onWorker(() -> { new TaskRunnable(opcode, target, payload).run(); return null; });
    }

    /**
     * The app descriptor is cached: setting the id directly keeps the same instance, opcode 9 with
     * a new id "b" forces a rebuild, and repeating "b" keeps the rebuilt one.
     */
    @Test
    public void instanceIdChangeClearsTheCachedDescriptor() throws Exception {
        AppDescriptor first = onWorker(() -> tracker.buildAppDescriptor(false));
        onWorker(() -> { manager.setInstanceId("a"); return null; });
        assertSame(first, onWorker(() -> tracker.buildAppDescriptor(false)));
        run(9, "b", manager);
        AppDescriptor second = onWorker(() -> tracker.buildAppDescriptor(false));
        assertEquals("b", second.instanceId);
        run(9, "b", manager);
        assertSame(second, onWorker(() -> tracker.buildAppDescriptor(false)));
    }

    /**
     * Opcode 10 answers 42 only while analytics storage is granted, the last pause is recent and
     * the id is non-zero. A denial, a pause 31 minutes old or an id of 0 each answer null. A
     * receiver that throws is logged rather than propagated.
     */
    @Test
    public void sessionIdIsSentOnlyForALiveGrantedSession() throws Exception {
        List<Bundle> answers = new ArrayList<>();
        zzdo receiver = answers::add;
        AnalyticsPrefs prefs = measurement.prefs;
        prefs.sessionId.set(42L);
        prefs.lastPauseTime.set(System.currentTimeMillis());
        run(10, manager, receiver);
        assertEquals(42L, answers.get(0).getLong("r"));
        prefs.setConsentSettings(ConsentSettings.fromString(0, "analytics_storage=denied"));
        run(10, manager, receiver);
        prefs.setConsentSettings(ConsentSettings.fromString(0, "analytics_storage=granted"));
        prefs.lastPauseTime.set(System.currentTimeMillis() - 31 * 60 * 1000L);
        run(10, manager, receiver);
        prefs.lastPauseTime.set(System.currentTimeMillis());
        prefs.sessionId.set(0L);
        run(10, manager, receiver);
        assertEquals(4, answers.size());
        assertNull(answers.get(1));
        assertNull(answers.get(2));
        assertNull(answers.get(3));
        run(10, manager, (zzdo) bundle -> { throw new RemoteException("gone"); });
        assertTrue(logged("getSessionId failed with exception"));
    }

    /**
     * Opcode 11 stores the enabled flag; false leaves no service, and true connects to the fake
     * once settled.
     */
    @Test
    public void measurementEnabledStoresAndConnects() throws Exception {
        run(11, manager, false);
        assertFalse(measurement.prefs.getMeasurementEnabled());
        assertNull(tracker.service);
        run(11, manager, true);
        settle();
        assertTrue(measurement.prefs.getMeasurementEnabled());
        assertSame(device, tracker.service);
    }

    /**
     * A numerically higher source has lower precedence: 20 is sent, 10 replaces it but reaches the
     * service only after reconnecting, and 50 is then rejected with a log while 10 stays stored.
     */
    @Test
    public void dmaConsentIsStoredAndSentUnlessOfLowerPrecedence() throws Exception {
        run(12, manager, new ConsentSettingsDma(true, 20, null, null));
        assertEquals("source=20,ad_user_data=granted", device.dmaConsent);
        onWorker(() -> { tracker.disconnect(); return null; });
        run(12, manager, new ConsentSettingsDma(false, 10, null, null));
        assertEquals("source=20,ad_user_data=granted", device.dmaConsent);
        onWorker(() -> { tracker.reconnect(); return null; });
        settle();
        assertEquals("source=10,ad_user_data=denied", device.dmaConsent);
        run(12, manager, new ConsentSettingsDma(true, 50, null, null));
        assertTrue(logged("Lower precedence consent source ignored, proposed source: 50"));
        assertEquals(10, onWorker(() -> measurement.prefs.getDmaConsent().source).intValue());
    }

    /**
     * Setting the same interceptor again is allowed, a different one throws, and null clears it.
     */
    @Test
    public void eventInterceptorIsSetOnce() throws Exception {
        ServiceStub interceptor = new ServiceStub(null, null);
        run(13, service, interceptor);
        run(13, service, interceptor);
        assertSame(interceptor, manager.eventInterceptor);
        Exception e = assertThrows(IllegalStateException.class, () -> run(13, service, new ServiceStub(null, null)));
        assertEquals("EventInterceptor already set.", e.getMessage());
        run(13, service, null);
        assertNull(manager.eventInterceptor);
    }

    /**
     * Opcode 14 sends the screen with the app's package; null sends id 0 and no name, and a
     * disconnected tracker logs the failure.
     */
    @Test
    public void currentScreenReachesTheService() throws Exception {
        ScreenState screen = new ScreenState();
        screen.id = 7;
        screen.name = "home";
        run(14, tracker, screen);
        assertEquals("home", device.currentScreen.name);
        assertEquals(app.getPackageName(), device.screenPackage);
        run(14, tracker, null);
        assertEquals(0, device.currentScreen.id);
        assertNull(device.currentScreen.name);
        onWorker(() -> { tracker.disconnect(); return null; });
        run(14, tracker, screen);
        assertTrue(logged("Failed to send current screen to service"));
    }

    /**
     * After the system disconnect notice the service is null; opcode 15 reconnects to the fake,
     * and only one "Disconnected" line is logged.
     */
    @Test
    public void disconnectNoticeReconnectsOnce() throws Exception {
        MeasurementServiceConnection connection = tracker.connection;
        ComponentName name = new ComponentName("com.google.android.gms", "MeasurementService");
        connection.onServiceDisconnected(name);
        assertNull(onWorker(() -> tracker.service));
        run(15, connection, name);
        settle();
        assertSame(device, tracker.service);
        assertEquals(1, ShadowLog.getLogsForTag("FA").stream().filter(l -> l.msg.startsWith("Disconnected")).count());
    }
}
