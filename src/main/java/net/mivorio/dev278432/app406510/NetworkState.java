package net.mivorio.dev278432.app406510;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's network and storage state, as the cache code asks for it (statics without a
 * Context). The services that run the cache work hand over their Context with init() when they
 * are created; before that there is no network to report.
 */
public class NetworkState {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        if (appContext == null) {
            return null;
        }
        final ConnectivityManager manager =
            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /** True while any network is connected. */
    public static boolean isConnected() {
        final NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    /** True while the connected network is Wi-Fi. */
    public static boolean isWifi() {
        final NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected()
            && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloads may run on any connection: the app has no Wi-Fi-only setting. */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }

    /** True while the external storage that holds the cache is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
