/*
 * getInstance builds a new wrapper on each call, and isInstantApp asks the context's
 * PackageManager afresh each time, so nothing is cached.
 */
package wrappers;

import android.content.Context;

public final class PackageInfoProvider {
    private final Context context;

    private PackageInfoProvider(Context context) {
        this.context = context;
    }

    public static PackageInfoProvider getInstance(Context context) {
        return new PackageInfoProvider(context);
    }

    public boolean isInstantApp() {
        return context.getPackageManager().isInstantApp();
    }
}
