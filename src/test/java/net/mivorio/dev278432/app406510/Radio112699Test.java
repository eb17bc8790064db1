/*
 * Drives the Radio112699 screen through StationHost against a local StationServer. setUp starts
 * the server on a free port and gives Robolectric's media player shadow a ten-minute track for
 * each stream URI. It also records every playlist manager broadcast into managerSaid. The tests
 * write the station's playlist file with savePlaylist(), open the screen, act through buttons,
 * menus and context-menu groups, and check the player, cache, dialogs, toasts and preferences.
 * tearDown finishes the host and stops the server unless a test already did.
 */
package net.mivorio.dev278432.app406510;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Radio112699's own jobs beyond the StationTest: playlist, controls, track info, cache and sounds. */
@RunWith(RobolectricTestRunner.class)
public class Radio112699Test {
    private static final String P = StationHost.P;
    /**
     * The prefix every playlist manager action and broadcast of this station starts with; the
     * receiver in setUp cuts it off.
     */
    private static final String MANAGER = P + "Radio112699.PlaylistManager.";
    /**
     * LIVE and SECOND use a fixed port and are never served; they play only because setUp gives
     * them media info.
     */
    private static final String LIVE = "http://localhost:18000/Radio112699";
    private static final String SECOND = "http://localhost:18000/Radio112699/second";

    private StationHost host;
    /** The stand-in station server (on a free port), its live stream and a file it serves. */
    private StationServer server;
    private String stream;
    private String file;
    /** The playlist manager's broadcasts: action name, and STATUS when it has one. */
    private final List<String> managerSaid = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        host = new StationHost();
        // Port 0 lets the server pick a free port, so stream and file are built from getPort()
        // only after start().
        server = new StationServer(0, new Properties(), null);
        server.start();
        stream = "http://localhost:" + server.getPort() + "/Radio112699";
        file = stream + "/track.mp3";
        for (String uri : new String[] {LIVE, SECOND, stream}) {
            // Each MediaInfo gives a duration of 600000 ms, which is ten minutes, and a
            // preparation delay of 100 ms. The tests idle the looper past that delay before
            // expecting playback.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 100));
        }
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        // An IntentFilter only matches an intent if every category the intent carries is in the
        // filter, so broadcasts with CATEGORY_DEFAULT would be dropped without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                // The extra 10 characters skip "broadcast.", so, for example, MANAGER +
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                managerSaid.add(intent.getAction().substring(MANAGER.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.finish();
        // A test that stopped the server itself sets it to null, so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    /** Saves the station's playlist file as the app writes it, savedAgo milliseconds ago. */
    private void savePlaylist(long savedAgo, String... tracks) throws IOException {
        final StringBuilder json = new StringBuilder("{\"timestamp\":" + (System.currentTimeMillis() - savedAgo)
            + ",\"id\":\"" + Radio112699.class.getName() + "\",\"title\":\"Radio112699\",\"repeatMode\":\"OFF\","
            + "\"shuffleMode\":\"SEQUENTIAL\",\"currentIndex\":-1,\"tracks\":[");
        // Six arguments give two tracks. A count that is not a multiple of three makes tracks[i +
        // 1] or tracks[i + 2] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tracks.length; i += 3) {
            json.append(i > 0 ? "," : "").append("{\"uri\":\"").append(tracks[i]).append("\",\"title\":\"")
                .append(tracks[i + 1]).append("\",\"description\":\"About ").append(tracks[i + 1])
                .append("\",\"type\":\"").append(tracks[i + 2]).append("\"}");
        }
        final FileOutputStream out = host.app.openFileOutput("Radio112699_playlist.json", Context.MODE_PRIVATE);
        out.write(json.append("]}").toString().getBytes("UTF-8"));
        out.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    /** Picks a context menu entry by its group and row, for the entries the menu itself does not list. */
    private void choose(Radio112699 screen, int group, int position) {
        // The item id is the row position and the group id selects the action, which is how
        // onContextItemSelected tells entries apart here.
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private void click(Radio112699 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
        // Idling 200 ms passes the 100 ms preparation delay from setUp, so a newly chosen track
        // has started before the caller checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void laterOpensLoadTheSavedPlaylistUnlessStaleOrMissing() throws IOException {
        final RecyclerView list = (RecyclerView) host.open(Radio112699.class).findViewById(R.id.recycler);
        // On a first open no file exists, so loading reports NOT_FOUND and the playlist is then
        // expanded from resources.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED]", managerSaid.toString());
        assertNotNull(list.getAdapter());
        host.close();
        // The list lets go of its adapter once the screen is gone
        assertNull(list.getAdapter());

        managerSaid.clear();
        // Clearing the recorded starts lets lastStarted show that the second open starts no EXPAND
        // action.
        host.started.clear();
        Radio112699 screen = host.open(Radio112699.class);
        // The first session left a saved playlist, so this open loads it instead of expanding.
        assertEquals("[PLAYLIST_LOADED]", managerSaid.toString());
        assertNull(host.lastStarted(MANAGER + "action.EXPAND"));
        assertEquals("Radio 112699 live", text(StationHost.row(screen, 0), R.id.title));
        host.close();

        // A file saved a day and a minute ago is reported STALE and expanded again.
        savePlaylist(86400000L + 60000L, LIVE, "Old", "LIVE");
        managerSaid.clear();
        host.open(Radio112699.class);
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED]", managerSaid.toString());
    }

    @Test
    public void controlsDriveThePlayerAndTheScreenShowsItsState() throws IOException {
        savePlaylist(0, LIVE, "One", "LIVE", SECOND, "Two", "LIVE");
        final Radio112699 screen = host.open(Radio112699.class);
        final View ui = screen.getWindow().getDecorView();
        // After 2500 ms, the 100 ms preparation has passed and the live track has played about two
        // seconds, hence "0:02".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(host.player.get().isPlaying());
        assertEquals("One", text(ui, R.id.track_title));
        // The title scrolls (marquee) without holding the focus
        final TextView title = (TextView) ui.findViewById(R.id.track_title);
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        assertTrue(title.isFocused());
        assertEquals("0:02", text(ui, R.id.time_current));
        assertEquals(View.GONE, visibility(ui, R.id.play));
        assertEquals(View.VISIBLE, visibility(ui, R.id.pause));

        click(screen, R.id.pause);
        assertTrue(host.player.get().isPaused());
        assertEquals(View.VISIBLE, visibility(ui, R.id.play));
        assertEquals(View.GONE, visibility(ui, R.id.pause));
        // The time blinks while paused
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Two samples 500 ms apart must differ, which is how the test detects the blinking time
        // display.
        final int blink = visibility(ui, R.id.time_current);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blink != visibility(ui, R.id.time_current));

        click(screen, R.id.play);
        assertTrue(host.player.get().isPlaying());
        assertEquals(View.VISIBLE, visibility(ui, R.id.time_current));
        click(screen, R.id.next);
        // Next moves the player to the second saved URI and the title follows; prev returns to
        // "One" and playback continues.
        assertEquals(SECOND, host.player.get().getCurrentItem().uri);
        assertEquals("Two", text(ui, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("One", text(ui, R.id.track_title));
        assertTrue(host.player.get().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.share);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the listening_to string formatted with the track title, then a space
        // and the track URI.
        assertEquals(screen.getString(R.string.listening_to, "One") + " " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));

        click(screen, R.id.stop);
        assertTrue(host.player.get().isStopped());
        // Stopping clears the title, resets the time to "0:00" and brings the play button back.
        assertEquals("", text(ui, R.id.track_title));
        assertEquals("0:00", text(ui, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(ui, R.id.play));
    }

    @Test
    public void shuffleAndRepeatSwitchTheModes() {
        final Radio112699 screen = host.open(Radio112699.class);
        // The menu items change the modes on the player's current playlist object, so that object
        // can be read directly after each click.
        final Playlist playing = host.player.get().getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);

        // Tapping the repeat indicator moves OFF to ONE_TRACK, and tapping the shuffle indicator
        // moves SEQUENTIAL to SHUFFLE. Each tap shows a toast.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Both modes are stored in the AudioActivity shared preferences under PLAYLIST_MODE and
        // REPEAT_MODE.
        assertEquals("SHUFFLE ONE_TRACK", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", "")
            + " " + screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", ""));
    }

    @Test
    public void withoutAPlaylistPrevAndNextSaySo() {
        // The playlist manager has not answered yet
        final Radio112699 screen = Robolectric.buildActivity(Radio112699.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Resetting makes sure the second assertion sees the toast from prev and not the one left
        // over from next.
        ShadowToast.reset();
        screen.findViewById(R.id.prev).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoFallsBackWithoutTheServerAndShowsAFilesTags() throws IOException {
        // The server is stopped before the screen opens, so the track info for the live stream can
        // only fall back to the saved title and description.
        server.stop();
        server = null;
        savePlaylist(0, stream, "Live", "LIVE", file, "Song", "REMOTE");
        final Radio112699 screen = host.open(Radio112699.class);
        // The station server is stopped: title and description only
        host.pick(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("About Live", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        // Robolectric prepares a managed dialog only when it creates it (a device does on every
        // showDialog): the next lookup gets a new one
        dialog.dismiss();
        screen.removeDialog(2);

        // The tags are registered only now, so the first lookup could not have used them.
        final DataSource song = DataSource.toDataSource(file);
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_YEAR, "1999");
        host.pick(screen, 1, screen.getString(R.string.audio_context_menu_track_info));
        dialog = ShadowDialog.getLatestDialog();
        final View info = dialog.getWindow().getDecorView();
        assertEquals("Song Artist Album 1999", text(info, R.id.title_text) + " " + text(info, R.id.artist_text)
            + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text));
        // The year heading is shown once a year tag exists.
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_heading).getVisibility());
    }

    /** Groups 11 (download and play) and 19 (delete) are handled, though the context menu never lists them. */
    @Test
    public void downloadsAFileItemPlaysItFromTheCacheAndDeletesIt() throws IOException {
        savePlaylist(0, LIVE, "Live", "LIVE", file, "Song", "REMOTE");
        // The expected cache location of the file, computed through AudioCacheMap.EMPTY before
        // anything is downloaded.
        final File cached = new File(AudioCacheMap.EMPTY.createCachedPath(file));
        // The file plays only from the cache
        ShadowMediaPlayer.addException(DataSource.toDataSource(file), new IOException("not streamed"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 100));
        final Radio112699 screen = host.open(Radio112699.class);

        // Group 11 on row 0, the live stream, must leave nothing tracked in the cache; on row 1 it
        // downloads the file and then plays it.
        choose(screen, 11, 0);
        assertFalse("a live stream is not downloaded", host.cache.get().isTracked(LIVE));
        choose(screen, 11, 1);
        assertTrue(cached.exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.get().getCacheItem(file).state);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(file, host.player.get().getCurrentItem().uri);
        assertTrue(host.player.get().isPlaying());

        // Group 19 on the file row removes both the cached file and its cache entry.
        choose(screen, 19, 1);
        assertFalse(cached.exists());
        assertFalse(host.cache.get().isInCache(file));
    }

    @Test
    public void aQueuedDownloadIsCancelled() throws IOException {
        savePlaylist(0, LIVE, "Live", "LIVE", file, "Song", "REMOTE");
        final Radio112699 screen = host.open(Radio112699.class);
        final RoboMenuItem download = new RoboMenuItem(1);
        download.setGroupId(12);
        // Group 12 is selected without choose's host.run, so nothing is run between queuing the
        // download and cancelling it with group 13.
        screen.onContextItemSelected(download);
        choose(screen, 13, 1);
        assertNotNull(host.lastStarted(P + "FileDownloader.action.CANCEL"));
    }

    /**
     * The app ships with the sound entries switched off (ringtoneAllowed, notificationAllowed and
     * alarmAllowed are false in every station and nothing sets them): switched on here, as a build
     * offering them would be.
     */
    @Test
    public void setsAFileItemAsEachSoundAndRefusesWhatCannotBeSet() throws IOException {
        savePlaylist(0, LIVE, "Live", "LIVE", file, "Song", "REMOTE");
        final Radio112699 screen = host.open(Radio112699.class);
        for (String allowed : new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}) {
            // The three flags are private screen fields, set by reflection after the screen opens
            // and before any entry is picked.
            ReflectionHelpers.setField(screen, allowed, true);
        }
        // Write permission and mounted external storage are both set before any sound entry is
        // picked.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < 3; i++) {
            host.pick(screen, 1, screen.getString(entries[i]));
                // Each entry picked on the file row must leave a default set for its matching
                // RingtoneManager type.
                assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
        }

        // Row 0 is the live stream, which the alarm entry refuses with the
        // unable_to_set_live_stream toast naming the alarm sound.
        host.pick(screen, 0, screen.getString(R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        // With the phone type set to none, choosing group 1 on the file row is refused with the
        // ringtone-on-wifi toast.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(screen, 1, 1);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        host.pick(screen, 1, screen.getString(R.string.audio_context_menu_share));
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing a file row must end the text with a space and the file's URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + file));
    }
}
