package net.mivorio.dev278432.app406510;

import android.content.Context;
import android.content.pm.PackageManager;

/** Facts about the installed app. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** The app's version name from its manifest. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
