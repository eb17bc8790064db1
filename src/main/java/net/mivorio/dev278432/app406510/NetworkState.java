package net.mivorio.dev278432.app406510;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, for callers that have no Context at hand (it uses the app's).
 */
public class NetworkState {

    public static boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
