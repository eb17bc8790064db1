/*
 * Runs every test once per station activity the manifest declares, each with a fresh StationHost
 * that handles services the way the system would. stations scans the manifest text with a regular
 * expression and passes each match's class name to the constructor. A test opens the screen
 * through the host, clicks views or picks context menu entries, calls host.run so the services the
 * screen started handle their intents, then checks the player service, the started intents, toasts
 * or dialogs. setUp registers the station's first file track with the shadow media player so it
 * can be prepared; tearDown ends the host and stops the server if a test started one.
 */
package net.mivorio.dev278432.app406510;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every station screen the manifest declares (RadioNNNNN, Shoutcastradio_…), as a user meets it:
 * opened from the launcher, its playlist expanded from its arrays and listed, played, and the
 * track info of its live stream read from the stand-in station server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
    /**
     * The station class under test, resolved from the manifest name in the constructor.
     */
    private final Class<? extends Activity> station;
    private StationHost host;
    private StationServer server;

    public StationTest(String name) throws ClassNotFoundException {
        station = Class.forName(StationHost.P + name).asSubclass(Activity.class);
    }

    /**
     * The name pattern "{0}" labels each run with the station's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        final List<Object[]> stations = new ArrayList<Object[]>();
        // The path is relative, so the tests must run with the module directory as working
        // directory.
        final String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
        // Only activities whose name attribute directly follows "<activity", starts with a dot and
        // then Radio or Shoutcastradio_ match; group 1 is the class name without the dot.
        final Matcher m = Pattern.compile("<activity android:name=\"\\.((Radio|Shoutcastradio_)\\w+)\"").matcher(manifest);
        while (m.find()) {
            stations.add(new Object[] {m.group(1)});
        }
        return stations;
    }

    @Before
    public void setUp() {
        host = new StationHost();
        // The track lasts 600000 ms, ten minutes, and takes 100 ms to prepare, which is why the
        // play test idles 200 ms before checking.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track("files")), new ShadowMediaPlayer.MediaInfo(600000, 100));
    }

    @After
    public void tearDown() {
        // Clears the local broadcast receivers and destroys the player, so nothing carries over
        // into the next run.
        host.finish();
        if (server != null) {
            server.stop();
        }
    }

    /** The first entry of one of the station's four track arrays. */
    private String track(String array) {
        // For a station Radio12345 and "titles" this looks up the array Radio12345_track_titles;
        // getIdentifier gives 0 when no such array exists, and getStringArray then throws.
        return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
            station.getSimpleName() + "_track_" + array, "array", host.app.getPackageName()))[0];
    }

    @Test
    public void opensExpandsListsAndPlays() {
        final Activity screen = host.open(station);
        // Opening the screen must have started its playlist manager's expansion.
        assertNotNull(host.lastStarted(StationHost.P + station.getSimpleName() + ".PlaylistManager.action.EXPAND"));
        final TextView title = (TextView) StationHost.row(screen, 0).findViewById(R.id.title);
        assertEquals(track("titles"), title.getText().toString());

        // Stopping first means the play click below starts from a stopped player.
        screen.findViewById(R.id.stop).performClick();
        host.run();
        assertTrue(host.player.get().isStopped());
        screen.findViewById(R.id.play).performClick();
        host.run();
        // 200 ms passes the 100 ms preparation set in setUp, so the player has reached playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(host.lastStarted(StationHost.P + "audio.action.PLAY"));
        assertTrue(host.player.get().isPlaying());
        assertEquals(track("files"), host.player.get().getCurrentItem().uri);
        // The playlist id is the station's full class name, as the expansion set it.
        assertEquals(station.getName(), host.player.get().getPlaylist().id);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() throws Exception {
        final Properties figures = new Properties();
        figures.load(new java.io.StringReader("currentListeners=12\nstatus=1\npeakListeners=40\nmaxListeners=100\n"
            + "uniqueListeners=9\nbitrate=128\nsongTitle=Artist - Song\n"));
        // The station's own stream is on port 18000, which a test run alongside may hold a moment
        for (int tries = 0; server == null; tries++) {
            try {
                // The port 18000 is the one the station's stream address uses; the loop allows 300
                // retries 100 ms apart, about 30 seconds.
                server = new StationServer(18000, figures, null);
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.start();
        final Activity screen = host.open(station);
        host.pick(screen, 0, screen.getString(R.string.audio_context_menu_track_info));

        final Dialog dialog = ShadowDialog.getLatestDialog();
        final String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // The dialog title must start with the track's title and end with the songTitle the server
        // reported.
        assertTrue(title, title.startsWith(track("titles")) && title.endsWith("Artist - Song"));
        final String shoutcast = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The listener line is formatted with 12 current and 9 unique listeners, as the server
        // reported them.
        assertTrue(shoutcast, shoutcast.contains(screen.getString(R.string.metadata_current_listeners, 12, 9))
            && shoutcast.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleThroughTheirModes() {
        final Activity screen = host.open(station);
        // Five taps in order: shuffle on, shuffle off, then repeat through current song, all songs
        // and off, each checked by its toast.
        final int[][] taps = {{R.id.indicator_shuffle, R.string.audio_shuffle_is_on},
            {R.id.indicator_shuffle, R.string.audio_shuffle_is_off}, {R.id.indicator_repeat, R.string.repeating_current_song},
            {R.id.indicator_repeat, R.string.repeating_all_songs}, {R.id.indicator_repeat, R.string.repeat_is_off}};
        for (int[] tap : taps) {
            screen.findViewById(tap[0]).performClick();
            host.run();
            assertEquals(screen.getString(tap[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theChosenRepeatModeOutlivesAReopening() {
        // One tap sets repeating the current song; after closing and reopening, the next tap must
        // move on to all songs, which shows the mode was kept.
        host.open(station).findViewById(R.id.indicator_repeat).performClick();
        host.run();
        host.close();
        final Activity screen = host.open(station);
        screen.findViewById(R.id.indicator_repeat).performClick();
        host.run();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnUnreadableFileLeavesTheScreenRunning() throws Exception {
        // The metadata retriever throws for the saved playlist's only track, so reading its info
        // fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.savePlaylistOfOneFile(station)),
            new IllegalArgumentException());
        final Activity screen = host.open(station);
        host.pick(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void anExpansionAfterACancelReportsOnlyTheCancel() throws ClassNotFoundException {
        host.open(station);
        final String manager = StationHost.P + station.getSimpleName() + ".PlaylistManager.";
        // The exact expansion intent the screen started, reused below.
        final Intent expand = host.lastStarted(manager + "action.EXPAND");
        final List<Intent> errors = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, new IntentFilter(manager + "broadcast.ERROR") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        final IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(
            Class.forName(station.getName() + "_PlaylistManager").asSubclass(IntentService.class), expand).create();
        // The cancel goes through onStartCommand first; handleIntent then runs the expansion with
        // the controller's intent, so the expansion runs after a cancel.
        service.get().onStartCommand(new Intent(manager + "action.CANCEL"), 0, 1);
        service.handleIntent();
        shadowOf(getMainLooper()).idle();
        // Only one ERROR broadcast may arrive, the one for the cancel.
        assertEquals(1, errors.size());
    }

    @Test
    public void anExpansionAfterTheScreenClosedReachesThePlayer() {
        host.open(station).findViewById(R.id.play).performClick();
        host.run();
        // Kept to compare against the playlist the later expansion hands the player.
        final Playlist playing = host.player.get().getPlaylist();
        host.close();
        // Starts the same expansion again with no screen open, as a later start would.
        host.app.startService(host.lastStarted(StationHost.P + station.getSimpleName() + ".PlaylistManager.action.EXPAND"));
        host.run();
        assertTrue(playing.matches(host.player.get().getPlaylist()));
        // The player must hold a new playlist object equal in content, so the expansion did reach
        // the player.
        assertTrue(playing != host.player.get().getPlaylist());
    }
}
