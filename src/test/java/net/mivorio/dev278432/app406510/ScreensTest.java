/*
 * Drives the launcher's list and the info screens it opens under Robolectric, checking the texts
 * those screens show and the intents their buttons, rows and links start. Each test reaches its
 * screen through choose, which builds the launcher and clicks the row at the class name's index in
 * classNames; start then takes the intent the launcher started and builds the target activity from
 * that intent. Started intents come off the application's shadow queue one at a time, so
 * assertions must follow the order of the clicks that started them. onlyBrowserInstalled makes
 * unresolvable intents fail, which the screens answer with toasts.
 */
package net.mivorio.dev278432.app406510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** The About, Contact, Website, Market and app-info screens, each chosen from the launcher's list. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application, whose shadow holds both the queue of started activities and the
     * package manager that onlyBrowserInstalled fills.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Chooses the entry of the class in the launcher's list and returns the launcher. */
    private Activity000 choose(Class<?> cls) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The index in classNames is taken as the list row, so the test relies on classNames
        // following the adapter's row order.
        int position = launcher.classNames.indexOf(cls.getName());
        // getView builds a fresh row for performItemClick because the list here is never laid out
        // and has no child views; the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return launcher;
    }

    /**
     * Chooses the class's entry, checks that the launcher's next started intent targets it, and
     * builds the screen from that same intent so anything the launcher put in it reaches the
     * screen.
     */
    private <T extends Activity> T start(Class<T> cls) {
        choose(cls);
        Intent intent = nextStarted();
        // A wrong row, or a launcher that starts some other class, fails here rather than at a
        // later view lookup.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private Intent nextStarted() {
        // Each call removes the oldest started intent and returns null once none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertStarted(String action, String data) {
        Intent intent = nextStarted();
        assertEquals(action, intent.getAction());
        // Decoding turns escapes back into plain characters, so the expected data can be written
        // as shown, e.g. "tel:+1 555 0100" with its spaces.
        assertEquals(data, Uri.decode(intent.getDataString()));
    }

    /** Lets startActivity fail for intents no installed app takes, with a browser for http links. */
    private void onlyBrowserInstalled() {
        // With checking on, startActivity throws ActivityNotFoundException for any intent the
        // shadow package manager cannot resolve.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        // The browser takes only VIEW intents with the DEFAULT category on http or https data, so
        // dial, mailto, geo, market and ftp intents stop resolving while web links still do.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void aboutShowsItsTextsAndOpensItsLink() {
        About40683 about = start(About40683.class);
        assertEquals("Mivorio Radio", ((TextView) about.findViewById(R.id.name)).getText().toString());
        assertEquals("Internet radio", ((TextView) about.findViewById(R.id.title)).getText().toString());
        assertEquals("Radio stations from around the world in one app.",
                ((TextView) about.findViewById(R.id.description)).getText().toString());
        // The Facebook string is empty: its button stays as the layout set it.
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsFacebook).getVisibility());
        // The button row stays visible even though one of its buttons is hidden.
        assertEquals(View.VISIBLE, about.findViewById(R.id.buttonLayout).getVisibility());
        about.findViewById(R.id.aboutUsWebsite).performClick();
        assertStarted(Intent.ACTION_VIEW, "https://www.example.com/");
    }

    @Test
    public void aboutHandsSpecialLinksToTheirAppAndReportsMissingApps() {
        About40683 about = start(About40683.class);
        // Runs before onlyBrowserInstalled, so the dial intent is only queued, not resolved.
        about.openUrl("tel:5550100");
        assertStarted(Intent.ACTION_DIAL, "tel:5550100");
        onlyBrowserInstalled();
        about.openUrl("mailto:info@example.com");
        // A mailto link that cannot be opened gets a message naming the link, while the ftp link
        // below gets the generic message.
        assertEquals("Could not open mailto:info@example.com", ShadowToast.getTextOfLatestToast());
        about.openUrl("ftp://example.com/");
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactRowsStartTheirIntents() {
        Contact18465 contact = start(Contact18465.class);
        assertEquals("+1 555 0100", ((TextView) contact.findViewById(R.id.phone1)).getText().toString());
        contact.findViewById(R.id.phone1Layout).performClick();
        // The dial data carries the displayed number unchanged, spaces included once decoded.
        assertStarted(Intent.ACTION_DIAL, "tel:+1 555 0100");
        contact.findViewById(R.id.emailLayout).performClick();
        assertStarted(Intent.ACTION_SENDTO, "mailto:info@example.com");
        contact.findViewById(R.id.websiteLayout).performClick();
        assertStarted(Intent.ACTION_VIEW, "https://www.example.com/");
        contact.findViewById(R.id.addressLayout).performClick();
        // The address is passed as the q parameter of a geo URI at 0,0.
        assertStarted(Intent.ACTION_VIEW, "geo:0,0?q=1 Example Street, Springfield");
        // Phone 2 is empty: its row stays hidden.
        assertEquals(View.GONE, contact.findViewById(R.id.phone2Layout).getVisibility());

        // clickMenuItem returns true only when the options menu handled the item.
        assertTrue(shadowOf(contact).clickMenuItem(R.id.add_contact));
        Intent insert = nextStarted();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("Contact us", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+1 555 0100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, -1));
        assertEquals("info@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void contactRowWithoutItsAppShowsAMessage() {
        Contact18465 contact = start(Contact18465.class);
        // Installed after the screen started, so only the row clicks below meet the checked
        // resolution.
        onlyBrowserInstalled();
        contact.findViewById(R.id.phone1Layout).performClick();
        assertEquals("No phone app found.", ShadowToast.getTextOfLatestToast());
        contact.findViewById(R.id.addressLayout).performClick();
        // Each kind of row reports its own message when its intent has no app.
        assertEquals("No map app found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void websiteLoadsItsContentAndHandsTelAndMailLinksToTheirApps() {
        Website380259 website = start(Website380259.class);
        WebView webView = (WebView) website.findViewById(R.id.webView1);
        // The shadow records the last URL given to loadUrl, so this checks what the screen loaded
        // on start.
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the client handled the link itself and the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertStarted(Intent.ACTION_DIAL, "tel:5550100");
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        // Unlike the Contact screen, which uses SENDTO, the website screen hands mail links over
        // with ACTION_VIEW.
        assertStarted(Intent.ACTION_VIEW, "mailto:info@example.com");
        // An ordinary page stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/next"));
        // No intent was queued for the ordinary page.
        assertEquals(null, nextStarted());
    }

    @Test
    public void websiteLinkWithoutItsAppShowsAMessage() {
        Website380259 website = start(Website380259.class);
        WebView webView = (WebView) website.findViewById(R.id.webView1);
        onlyBrowserInstalled();
        // The client still claims the link when no app takes it and shows the message instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        assertEquals("No e-mail app found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void websiteBackAfterItsRendererIsGoneLeavesTheScreen() {
        Website380259 website = start(Website380259.class);
        WebView webView = (WebView) website.findViewById(R.id.webView1);
        // Returning true tells the WebView the app dealt with the lost renderer; the detail
        // argument is null here.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        // A full press is dispatched, down then up, as the system delivers it.
        website.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        website.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(website.isFinishing());
    }

    @Test
    public void marketItemOpensTheStoreLink() {
        // The market entry starts its intent straight from the launcher; no screen is built.
        choose(Market37055.class);
        assertStarted(Intent.ACTION_VIEW, "market://details?id=net.mivorio.dev278432.app406510");
    }

    @Test
    public void marketItemFallsBackToTheWebWhenNoStoreAppAnswers() {
        onlyBrowserInstalled();
        choose(Market37055.class);
        // Once the store scheme stops resolving, the launcher starts a web address for the same
        // package id instead, which the browser filter accepts.
        assertStarted(Intent.ACTION_VIEW, "http://play.google.com/store/apps/details?id=net.mivorio.dev278432.app406510");
    }

    @Test
    public void appInfoShowsVersionAndDeveloper() {
        MivorioAboutActivity about = start(MivorioAboutActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        TextView developer = (TextView) about.findViewById(R.id.app_developer);
        assertEquals(View.VISIBLE, developer.getVisibility());
        assertEquals("Developed by Sample Developer", developer.getText().toString());
        assertEquals("About Mivorio Radio", about.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void glideBuiltWithTheManifestModuleDecodesArgb8888() throws Exception {
        // Glide keeps its decode format package-private.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // setAccessible is needed because the method is not public.
        decodeFormat.setAccessible(true);
        // Glide.get builds the shared instance on first use, applying the module the manifest
        // declares, so the format checked is the one that module set.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }
}
