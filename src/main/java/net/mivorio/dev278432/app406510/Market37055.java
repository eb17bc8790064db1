/*
 * Opens the app's store page, chosen by store type: an Amazon link built from the app id, an
 * alternate store link, or a Google Play market link with a web fallback. Each launch is logged as
 * a Market analytics event.
 */
package net.mivorio.dev278432.app406510;

import android.content.Context;
import android.widget.Toast;

public class Market37055 {

    private final static String AMAZON_APPS_URI_PREFIX = "amzn://apps/";
    private final static String AMAZON_APPS_HOST = "www.amazon.com";
    private final static String AMAZON_APPS_HTTP_PREFIX = "http://" + AMAZON_APPS_HOST + "/gp/mas/dl/";

    public void runIntent(final Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        // The store path comes from a string resource and is rewritten for each store below.
        String marketUri = appCtx.getResources().getString(R.string.Market37055_sublink);

        // Is this an Amazon app?
        if (IntentLauncher.isAmazonMarket()) {
            String amazonAppId = IntentLauncher.getAmazonAppId(marketUri);
            // An empty Amazon app id means no link can be built, so the user sees a toast instead.
            if (amazonAppId.length() > 0) {
                marketUri = AMAZON_APPS_URI_PREFIX + amazonAppId;
                IntentLauncher.launchUri(ctx, marketUri, AMAZON_APPS_HTTP_PREFIX + amazonAppId);
                Analytics.logEvent("Market", marketUri, null);
            }
            else {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (IntentLauncher.isAlternateMarket()) {
            String alternateLink = IntentLauncher.getAlternateMarketLink(ctx, marketUri);
            // A null or empty alternate link launches nothing and logs nothing.
            if (alternateLink != null && !alternateLink.equals("")) {
                IntentLauncher.launchUri(ctx, alternateLink, alternateLink);
                Analytics.logEvent("Market", alternateLink, null);
            }
        }

        else { // must be a normal Google Play app
            String marketLink = "market://" + marketUri;
            String webVariation;
            if (marketUri.startsWith("details?") || marketUri.startsWith("developer?"))
                webVariation = "http://play.google.com/store/apps/";
            else if (marketUri.startsWith("dev?"))
                webVariation = "https://play.google.com/store/apps/";
            else webVariation = "http://play.google.com/store/";
            IntentLauncher.launchUri(ctx, marketLink, webVariation + marketUri);
            Analytics.logEvent("Market", marketLink, null);
        }
    }

}
