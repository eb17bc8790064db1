/*
 * Drives the audio cache service through its DOWNLOAD and DELETE actions against an HTTP server on
 * a free localhost port, and records every AudioCache reply broadcast in a list. Each test calls
 * send, which starts the cache service with an intent, builds and runs each FileDownloader the
 * cache started, and then idles the main looper so the replies arrive. The cache's service
 * controller is built on the first send and reused afterwards, so later sends in a test see the
 * items earlier ones left. One test instead sends a CANCEL straight to the downloader and counts
 * its replies.
 */
package net.mivorio.dev278432.app406510;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The cache service's own DOWNLOAD and DELETE intents, against a tiny HTTP server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix for every action, extra and broadcast name the tests build.
     */
    private static final String P = "net.mivorio.dev278432.app406510.";
    /**
     * The bytes served as the song, which the downloaded file must match exactly; only bytes are
     * compared, so they need not be real audio.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every AudioCache reply in arrival order; last reads the final entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Built by the first send and kept for the rest of the test, so DOWNLOAD and DELETE act on the
     * same cache state.
     */
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The song is served with an audio type, and the page with an HTML type that the failure
        // test expects the cache to refuse.
        server.createContext("/song.mp3", exchange -> serve(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page", exchange -> serve(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();
        IntentFilter filter = new IntentFilter();
        // All three replies are received so that last can assert which one came.
        for (String reply : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + reply);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Background work runs on the calling thread, so it finishes inside send before the looper
        // is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsToTheCacheAndDeletes() throws IOException {
        String uri = url("/song.mp3");
        send("DOWNLOAD", uri);
        // The DOWNLOADED reply names the saved file in its TO_PATH extra.
        File file = new File(last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.get().isInCache(uri));

        send("DELETE", uri);
        assertEquals(uri, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.get().isInCache(uri));
    }

    @Test
    public void aSecondRequestForACachedFileLeavesTheForeground() {
        String uri = url("/song.mp3");
        send("DOWNLOAD", uri);
        // The second DOWNLOAD asks for a URI that is already cached, and the service must end its
        // foreground state.
        send("DOWNLOAD", uri);
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void aCancelWithNoExtrasIsReportedOnce() {
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, cancel).create();
        // The intent is passed through onStartCommand first and only then handled, the order the
        // host uses.
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.handleIntent();
        shadowOf(getMainLooper()).idle();
        // A singleton list fails on a second CANCELLED or on any ERROR.
        assertEquals(java.util.Collections.singletonList(P + "FileDownloader.broadcast.CANCELLED"), replies);
    }

    @Test
    public void failedDownloadsEndInErrorWithNoCachedFile() {
        String page = url("/page");
        send("DOWNLOAD", page);
        assertEquals("Unacceptable content-type.", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(page, last("ERROR").getStringExtra(P + "extra.FILE"));
        assertNoCachedFile(page);

        String song = url("/song.mp3");
        // With the server down the connection fails; only the action is checked, not the message.
        server.stop(0);
        send("DOWNLOAD", song);
        assertEquals(P + "AudioCache.broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertNoCachedFile(song);
    }

    /**
     * A failed download must leave an item in ERROR state, no file at the cache's path and
     * isInCache false.
     */
    private void assertNoCachedFile(String uri) {
        assertEquals(CacheItem.CacheState.ERROR, cache.get().getCacheItem(uri).state);
        assertFalse(new File(cache.get().getCachedPath(uri)).exists());
        assertFalse(cache.get().isInCache(uri));
    }

    /** Starts the cache service with an action, then runs the downloader it starts, as the host would. */
    private void send(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
        // Only the first send builds the controller; later sends pass their intent to that same
        // controller.
        if (cache == null) cache = Robolectric.buildService(AudioCacheService.class, intent).create();
        cache.withIntent(intent).startCommand(0, 1);
        // The cache hands the work to FileDownloader, so every recorded start is drained until
        // none remain, and each downloader start is built and run; other started services are
        // skipped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                Robolectric.buildIntentService(FileDownloader.class, started).create().startCommand(0, 1);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private Intent last(String reply) {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "AudioCache.broadcast." + reply, intent.getAction());
        return intent;
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static void serve(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body's length, so the exchange ends after those bytes.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
