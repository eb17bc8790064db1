package net.mivorio.dev278432.app406510;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts the apps that handle links: web pages, phone numbers, e-mail addresses, map places and
 * store pages.
 */
public final class IntentLauncher {

    /**
     * The store this build is made for: "" for Google Play, "amazon" for the Amazon store, or the
     * link prefix of another store. This build is for Google Play.
     */
    private static final String MARKET = "";

    private IntentLauncher() {
    }

    /** Views the URL; throws ActivityNotFoundException when no app can open it. */
    public static void launchUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Views the URI, or the web URI when no app can open the first one. */
    public static void launchUri(Context context, String uri, String webUri) {
        try {
            launchUrl(context, uri);
        } catch (ActivityNotFoundException e) {
            launchUrl(context, webUri);
        }
    }

    /** True for the links that another kind of app opens: tel:, mailto:, geo: and market:. */
    public static boolean isSpecialUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme);
    }

    /** Hands a special URL to its app; false when no app takes it. */
    public static boolean handleSpecialUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        return start(context, createIntent(uri, uri.getScheme()), 0);
    }

    /** The intent for a link of the given scheme: dial a number, write a message, or view. */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("tel".equals(scheme)) {
            return new Intent(Intent.ACTION_DIAL, uri);
        }
        if ("mailto".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static void dialPhone(Context context, String number) {
        start(context, createIntent(Uri.fromParts("tel", number, null), "tel"), R.string.dialer_not_available);
    }

    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = createIntent(Uri.fromParts("mailto", address, null), "mailto");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, intent, R.string.no_email_clients_configured);
    }

    /** Shows "latitude,longitude" on a map with a pin named by the label. */
    public static void showMapAtCoordinates(Context context, String coordinates, String label) {
        Uri uri = Uri.parse("geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + label + ")"));
        start(context, createIntent(uri, "geo"), R.string.no_app_found_to_open_map_location);
    }

    /** Looks the address up on a map. Map apps name a pin only for coordinates, so the label is not sent. */
    public static void showMapAtAddress(Context context, String address, String label) {
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        start(context, createIntent(uri, "geo"), R.string.no_app_found_to_open_map_location);
    }

    /** Opens a link meant for this app in the screen of this app that takes it; false when none does. */
    public static boolean openAppLink(Context context, Uri uri) {
        return start(context, new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName()), 0);
    }

    public static boolean isAmazonMarket() {
        return "amazon".equals(MARKET);
    }

    public static boolean isAlternateMarket() {
        return MARKET.length() > 0 && !isAmazonMarket();
    }

    /** The Amazon id of the app named in a Play link such as "details?id=…", or "" when it names none. */
    public static String getAmazonAppId(String marketLink) {
        String id = Uri.parse("market://" + marketLink).getQueryParameter("id");
        return id == null ? "" : "android?p=" + id;
    }

    /** The other store's link to the app named in a Play link, or to this app when it names none. */
    public static String getAlternateMarketLink(Context context, String marketLink) {
        String id = Uri.parse("market://" + marketLink).getQueryParameter("id");
        return MARKET + (id == null ? context.getPackageName() : id);
    }

    /** Starts the intent; when no app takes it, shows the message (if any) and answers false. */
    private static boolean start(Context context, Intent intent, int errorMessage) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            if (errorMessage != 0) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }
}
