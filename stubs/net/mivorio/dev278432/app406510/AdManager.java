package net.mivorio.dev278432.app406510;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's bridge to an ad network, which is outside this app: it loads no ad, so
 * each screen's contentAdLayout stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load the content ad into the layout. */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /** Would load the content ad into the layout at the placement. */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout, AdPosition.Placement placement) {
    }

    /** Would renew the ads when a screen restarts. */
    public static void refresh() {
    }
}
