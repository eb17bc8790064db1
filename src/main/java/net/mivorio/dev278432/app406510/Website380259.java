/*
 * Shows web pages in a WebView inside the app's activity. App links and several non-web schemes
 * (phone, SMS, mail, map, store and video links) go to other apps through intents, and ordinary
 * URLs either load in the view or, when externalRouting is set, go out too. onCreate configures
 * the WebView, attaches ChromeClient and PageClient before any load, and picks the first page from
 * an intent extra, saved state or a string resource. PageClient records currentUrl when each page
 * starts and lastUri on each routing decision; refresh, the retry dialog and the about:blank
 * replay all read these. A location prompt waits in geoCallback and geoOrigin until
 * onRequestPermissionsResult or the rationale dialog answers it.
 */
package net.mivorio.dev278432.app406510;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website380259 extends MivorioActivity {

    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable reads
     * it.
     */
    private static ParentChecker sharedHelper = new ParentChecker();
    /**
     * Both permissions are requested together under request code 1, which is the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    int appNameResId = -1;
    private int navigationCode = -1;
    /**
     * When true, every URI that UriUtils.isInternalUri rejects goes to an external app instead of
     * the WebView, and SMS links skip their own branch and fall into that routing.
     */
    private boolean externalRouting = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * created during a load still shows the refresh item expanded.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
     * while false, every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Together with geoOrigin, holds a page's location prompt while the rationale dialog or the
     * system permission request is open; a newer prompt overwrites an unanswered one.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * The last URL whose load started, excluding about:blank; refresh and retry reload it, and
     * handleLoadError only reacts to failures of this exact URL.
     */
    private String currentUrl;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; the error dialog is only shown while it is true.
     */
    private boolean resumed;
    WebView webView;

    /**
     * Returns whether the path of the given file URL stays within the given asset folder.
     */
    private static boolean isWithinAssetFolder(String url, String folderPath) {
        String path = Uri.parse(url).getPath();
        if (path == null || !path.startsWith(folderPath)) {
            return false;
        }
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a no-argument WebView method by reflection.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looks up a public no-argument method by name; any lookup or invocation failure
                // is swallowed, so the call does nothing where the method is absent or webView has
                // been nulled.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Ignored
            }
        }
    }

    /**
     * Chrome client handling database quota and geolocation access requests.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size whatever the current quota or total use, e.g. an
            // estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // There are three outcomes: with the feature off the prompt is denied, with both
            // permissions already granted it is allowed, and otherwise the callback is parked and
            // the system permissions are requested. The last invoke argument is false in every
            // case, so WebView does not retain the decision and asks again next time.
            if (geolocationEnabled) {
                int permissionCheckFineLocation = ContextCompat.checkSelfPermission(Website380259.this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                int permissionCheckCoarseLocation = ContextCompat.checkSelfPermission(Website380259.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                // Both fine and coarse must be granted; if either is missing, both are requested.
                if (permissionCheckFineLocation != PackageManager.PERMISSION_GRANTED
                        || permissionCheckCoarseLocation != PackageManager.PERMISSION_GRANTED) {
                    // Stored before any dialog so the dialog listeners and
                    // onRequestPermissionsResult can answer this prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The rationale check is true after an earlier denial, so the page's request
                    // is explained before the system dialog appears again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website380259.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website380259.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String content = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 routes the result to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Website380259.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog with back or an outside touch counts as a
                                // denial, the same as Cancel.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website380259.this);
                        builder.setMessage(content).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website380259.this, locationPermissions, 1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Page client to handle opening links and intents.
     */
    final class PageClient extends WebViewClient {
        /**
         * Target of the last routing decision, starting empty; the about:blank branch uses it to
         * resume where navigation was headed.
         */
        String lastUri = "";

        private PageClient() {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // This overload and the string overload both funnel into shouldOverrideUri, so the
            // routing rules live in one place.
            Uri uri = request.getUrl();
            return shouldOverrideUri(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is cancelled, and lastUri takes that value.
            if (url == null || url.equals("")) {
                lastUri = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return shouldOverrideUri(view, uri);
        }

        /**
         * Returns true when the WebView must not load the URI itself, because another app handles
         * it or the load is replaced, and false to let it load. The checks run in order: app
         * links, fixed schemes, external routing, the webkit asset folder, about:blank, then the
         * default load.
         */
        private boolean shouldOverrideUri(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are checked before any scheme, so they take priority; lastUri is recorded
            // even when opening fails.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.openAppLink(Website380259.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUri = uri.toString();
                return true;
            }

            // Phone links always go to ACTION_DIAL, so the dialer opens with the number and does
            // not place the call; this happens whatever externalRouting is.
            if ("tel".equals(scheme)) {
                String number = UriUtils.getTelNumber(uri);
                Uri mivorioUri = UriBuilder.fromPhoneNumber(number, 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, mivorioUri, R.string.dialer_not_available);
                return true;
            } else if (!externalRouting && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri mivorioUri = UriBuilder.withFlags(uri, 5432);
                launchExternalIntent(mivorioUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mivorioUri = UriBuilder.withFlags(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, mivorioUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri mivorioUri = UriBuilder.withFlags(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, mivorioUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri mivorioUri = UriBuilder.withFlags(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, mivorioUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri mivorioUri = UriBuilder.withFlags(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, mivorioUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // With external routing, internal URIs load in the WebView and everything else is
            // converted by UriBuilder.toExternalUri and launched; the WebView never loads those.
            if (externalRouting) {
                Uri mivorioUri = null;
                try {
                    if (UriUtils.isInternalUri(uri)) {
                        lastUri = url;
                        return false;
                    }
                    mivorioUri = UriBuilder.toExternalUri(uri);
                    url = mivorioUri.toString();
                    try {
                        IntentLauncher.launchUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Context context = getApplicationContext();
                    if (UriUtils.isInternalUri(uri)) {
                        Toast.makeText(context, getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.describe(uri))), Toast.LENGTH_SHORT).show();
                    } else if (mivorioUri != null) {
                        Toast.makeText(context, getString(R.string.failed_to_open_url, UriUtils.describe(mivorioUri)), Toast.LENGTH_SHORT).show();
                        lastUri = url;
                        return true;
                    } else {
                        Toast.makeText(context, getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUri = url;
                    return true;
                }
                lastUri = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri last = Uri.parse(lastUri);

                if (last != null) {
                    String lastScheme = last.getScheme();

                    boolean lastHandledScheme =
                            "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                                    "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                                    "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                                    "sms".equals(lastScheme) || "smsto".equals(lastScheme);

                    if (lastHandledScheme) {
                        shouldOverrideUri(view, last);
                    } else {
                        view.loadUrl(lastUri);
                    }
                } else {
                    view.loadUrl(lastUri);
                }
                return true;
            } else {
                // Any other URL is recorded and loaded normally by the WebView.
                lastUri = url;
                return false;
            }
        }

        private boolean startIntentWithFallback(String action, Uri uri, int errorStringResource) {
            // lastUri is set before the launch, so it records the target even when no app accepts
            // it.
            lastUri = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                // A zero resource id skips the toast. Every caller here ignores the false return,
                // so a failed launch still counts as handled.
                if (errorStringResource != 0) {
                    Toast.makeText(getApplicationContext(), errorStringResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Same pattern as startIntentWithFallback, but IntentLauncher.createIntent builds the
         * intent from the URI and the original scheme, and failure always shows the generic toast.
         */
        private boolean launchExternalIntent(Uri uri, final String scheme) {
            lastUri = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        private void handleLoadError(final WebView view, String url) {
            // Only a failure of the main page URL counts; failures of other resources, whose URLs
            // differ from currentUrl, are ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Replacing the page with about:blank leaves currentUrl unchanged because
                // onPageStarted skips blank, so Retry and refresh still target the failed page.
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website380259.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the error page never becomes the URL that refresh or retry
            // reloads.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            // If the menu is not created yet this does nothing; onCreateOptionsMenu expands the
            // item later because pageLoading is set.
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history once the blank page finishes means canGoBack is false
                // afterwards, so the back key leaves the activity instead of stepping back to
                // blank or failed pages.
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            error.getErrorCode();
            // Both error overloads reduce to the failing URL string, so handleLoadError can
            // compare it with currentUrl.
            Uri uri = request.getUrl();
            String failingUrl = uri.toString();
            handleLoadError(view, failingUrl);
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description,
                                    final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app handled the renderer's death, so the app
            // process is not killed; webView is nulled, and the methods here that use it check for
            // null first.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    } // end: PageClient class


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website380259_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed key "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The clients are attached before any loadUrl, so the first navigation already passes
        // through PageClient's routing.
        super.onCreate(savedInstanceState);

        // -1 marks the app name id as not yet read.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        setToolbarTitle(R.string.Website380259_activity_title);

        // This must run before CookieSyncManager.getInstance is used in onResume, onPause and
        // onPageFinished, which throw if no instance exists.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie settings only exist from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all four zoom and viewport settings together; the on-screen zoom
        // buttons stay hidden, so pinch zoom works without them.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download first opens a view intent with the server's MIME type; if no app handles it,
        // the URL is passed to IntentLauncher.launchUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url,
                                        String userAgent,
                                        String contentDisposition,
                                        String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.launchUrl(webView.getContext(), url);
                }
            }
        });

        String website = "";
        Intent intent = getIntent();
        if (intent != null) {
            website = intent.getStringExtra("net.mivorio.dev278432.app406510.NAVIGATION_PAGE");
        }

        if (website == null || website.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String url = getString(R.string.Website380259_webview_content);
                webView.loadUrl(url);
            }
        } else {
            String url = "file:///android_asset/Website380259" + website;
            if (isWithinAssetFolder(url, "/android_asset/Website380259")) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl(getString(R.string.Website380259_webview_content));
            }
        }

        // The same ad placement is loaded again in onDelayedAdLoad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout, AdPosition.Placement.BOTTOM);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse the item while loading.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout, AdPosition.Placement.BOTTOM);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView's history first and only falls through to the activity
        // when there is none or the view is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // currentUrl is reloaded rather than calling reload(), so after an error replaced
                // the page with about:blank, refresh returns to the failed page; reload() is used
                // only before any page has started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused through reflection, and cookie syncing stops while the activity is
        // paused.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Code 1 is consumed only when a prompt is pending. Empty grantResults, as from an
                // interrupted request, counts as a denial, and access is allowed only if every
                // result is granted. The callback and origin are cleared afterwards so a later
                // result cannot answer the same prompt again.
                if (geoCallback != null && geoOrigin != null) {
                    boolean allowed = false;
                    if (grantResults.length > 0) {
                        allowed = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    }
                    geoCallback.invoke(geoOrigin, allowed, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                break;
            }
        }
        // Other request codes, and code 1 with no pending prompt, go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This mirrors onPause: the WebView resumes, cookie syncing restarts and resumed becomes
        // true, which lets the error dialog appear again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // This pairs with restoreState in onCreate, which is used only when the intent carries
            // no page extra.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must contain the webView1 and contentAdLayout ids that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    protected final void updateRefreshItem() {
        // The item stays expanded while a page loads; onPageFinished collapses it again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
}
