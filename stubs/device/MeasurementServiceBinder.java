/*
 * Records the latest screen, default event parameters and consent string, and each user property
 * by name, in public fields; returns one random instance id per object and its own live trigger
 * list, and ignores the app argument.
 */
package device;

import android.os.Binder;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import measurement.AppDescriptor;
import measurement.MeasurementServiceApi;
import measurement.ScreenState;
import measurement.TriggerUri;

// Stand-in for the device's measurement service (part of the host's services, not rebuilt): it keeps what it
// is sent, gives one app instance id and returns the trigger URIs a test handed it.
public class MeasurementServiceBinder extends Binder implements MeasurementServiceApi {
    public final ScreenState currentScreen = new ScreenState();
    public String screenPackage;
    public Bundle defaultEventParameters;
    public String dmaConsent;
    public final Map<String, String> userProperties = new HashMap<>();
    public final String appInstanceId = UUID.randomUUID().toString();
    public final List<TriggerUri> triggerUris = new CopyOnWriteArrayList<>();

    @Override
    public synchronized void setCurrentScreen(long id, String name, String className, String packageName) {
        currentScreen.id = id;
        currentScreen.name = name;
        currentScreen.className = className;
        screenPackage = packageName;
    }

    @Override
    public synchronized void setDefaultEventParameters(Bundle parameters, AppDescriptor app) {
        defaultEventParameters = parameters;
    }

    @Override
    public synchronized void setDmaConsent(String serialized, AppDescriptor app) {
        dmaConsent = serialized;
    }

    @Override
    public synchronized void setUserProperty(String origin, String name, String value, AppDescriptor app) {
        userProperties.put(name, value);
    }

    @Override
    public String getAppInstanceId(AppDescriptor app) {
        return appInstanceId;
    }

    @Override
    public List<TriggerUri> getTriggerUris(AppDescriptor app) {
        return triggerUris;
    }
}
