/*
 * Remote calls, each tagged with the calling app's AppDescriptor. Every method can throw
 * RemoteException, which callers such as ScreenTracker and ServiceCallTask catch and log.
 * MeasurementServiceConnection gets an instance by casting the bound IBinder.
 */
package measurement;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

// The device's measurement service.
public interface MeasurementServiceApi {
    void setCurrentScreen(long id, String name, String className, String packageName) throws RemoteException;

    void setDefaultEventParameters(Bundle parameters, AppDescriptor app) throws RemoteException;

    void setDmaConsent(String serialized, AppDescriptor app) throws RemoteException;

    void setUserProperty(String origin, String name, String value, AppDescriptor app) throws RemoteException;

    String getAppInstanceId(AppDescriptor app) throws RemoteException;

    List<TriggerUri> getTriggerUris(AppDescriptor app) throws RemoteException;
}
