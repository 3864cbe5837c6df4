/*
 * Package and platform checks used by measurement: whether an app id is the debug app, whether the
 * OS level allows trigger registration, permissions, and whether the measurement receiver and
 * service components are enabled. appIdChanged compares current ids with stored ones. sendLong
 * returns a number to a wrapper receiver in a Bundle under the key r.
 */
package measurement;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.internal.measurement.zzdo;

public class PackageHelper extends EarlyComponent {
    public PackageHelper(ComponentHost host) {
        super(host);
    }

    public boolean matchesDebugApp(String appId, String debugApp) {
        // A null appId never matches, not even a null debugApp.
        return appId != null && appId.equals(debugApp);
    }

    public boolean supportsTriggers() {
        // API level 30 or higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public boolean hasPermission(String permission) {
        // Passes if either the calling process or this app holds the permission.
        return getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isReceiverEnabled(Context context) {
        try {
            ComponentName name = new ComponentName(context, "com.google.android.gms.measurement.AppMeasurementReceiver");
            // A component missing from the manifest raises NameNotFoundException, which is read as
            // not enabled.
            return context.getPackageManager().getReceiverInfo(name, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isServiceEnabled(Context context) {
        try {
            ComponentName name = new ComponentName(context, "com.google.android.gms.measurement.AppMeasurementService");
            return context.getPackageManager().getServiceInfo(name, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // A first id, with none stored yet, is not a change.
    public static boolean appIdChanged(String gmpAppId, String storedGmpAppId, String admobAppId, String storedAdmobAppId) {
        // Each id pair counts as changed only when both values are non-empty and differ, and a
        // change in either pair is enough. Example: gmp a to a with admob x to y is a change.
        // Clearing an id (new value empty, stored value non-empty) is not.
        return !TextUtils.isEmpty(gmpAppId) && !TextUtils.isEmpty(storedGmpAppId) && !gmpAppId.equals(storedGmpAppId)
                || !TextUtils.isEmpty(admobAppId) && !TextUtils.isEmpty(storedAdmobAppId) && !admobAppId.equals(storedAdmobAppId);
    }

    public void sendLong(zzdo receiver, long value) {
        Bundle bundle = new Bundle();
        bundle.putLong("r", value);
        try {
            // A RemoteException is logged and not rethrown, so callers can't tell that the send
            // failed.
            receiver.zza(bundle);
        } catch (RemoteException e) {
            getLogger().error.log("Error returning long value to wrapper", e);
        }
    }
}
