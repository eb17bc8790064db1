package net.mivorio.dev278432.app406510;

import android.net.Uri;

/**
 * Builds the links the website screen hands to other apps. The flags value is the caller's code
 * for the kind of link (5432 dial, message and store, 5418 mail and map, 5383 video); the link
 * itself does not depend on it.
 */
public final class UriBuilder {
    private UriBuilder() {
    }

    /** A tel: link to the number. */
    public static Uri fromPhoneNumber(String number, int flags) {
        return Uri.fromParts("tel", number, null);
    }

    public static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /** The link as a browser takes it: one without a scheme is taken as an http address. */
    public static Uri toExternalUri(Uri uri) {
        return uri.getScheme() == null ? Uri.parse("http://" + uri) : uri;
    }
}
