package net.mivorio.dev278432.app406510;

import android.content.Context;

/** The app's name, as the screens show it in shared texts. */
public final class AppUtils {
    private AppUtils() {
    }

    /** The string resource of the app's name (the manifest's application label). */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from its string resource (see getAppNameResId). */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
