package net.mivorio.dev278432.app406510;

import android.net.Uri;

/** Questions about the links a page of the website screen opens. */
public final class UriUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /** A link to this app itself: the mivorio: scheme. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A page bundled with the app, under file:///android_asset/. */
    public static boolean isInternalUri(Uri uri) {
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /** The phone number of a tel: link. */
    public static String getTelNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** The link as a reader sees it, with escapes decoded. */
    public static String describe(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A bundled page's link shortened to its path inside the app. */
    public static String formatForDisplay(String link) {
        return link.startsWith(ASSET_PREFIX) ? link.substring(ASSET_PREFIX.length()) : link;
    }
}
