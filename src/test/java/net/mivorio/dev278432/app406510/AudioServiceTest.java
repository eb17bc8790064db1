/*
 * Tests the playback service as a station drives it, on Robolectric's shadow MediaPlayer, where
 * each track is registered as 10000 ms long with a 100 ms preparation. setUp starts and binds the
 * service, takes the instance from the binder, gives it a three-track playlist and player type 3,
 * turns autoplay off, and then registers a receiver that records the service's broadcasts. send
 * plays the host's part: it records a start, passes the recorded intent to onStartCommand and
 * idles the looper, so each step's state and broadcasts can be checked at once. taken turns the
 * recorded broadcasts into short strings and clears them, so each assertion sees only what came
 * since the previous call.
 */
package net.mivorio.dev278432.app406510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player as a station drives it: START and bind, setPlaylist, then intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.mivorio.dev278432.app406510.";
    /**
     * No server listens here; each track URL is registered with the shadow player instead.
     */
    private static final String URL = "http://localhost:18000/Radio112699/";
    /**
     * Prefix of the manager's LOAD action and PLAYLIST_NOT_LOADED broadcast, also passed to the
     * service as PLAYLIST_MANAGER_PREFIX.
     */
    private static final String MANAGER = P + "Radio2.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // With 100 ms preparation and a 10000 ms length, idle(200) gets a started track to
        // Playing, and idle(10200) gets it past its end.
        for (String name : new String[] {"one", "two", "three", "other"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name),
                new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
        final Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class)
            .putExtra(P + "extra.PLAYER_TYPE", 3);
        final AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // Robolectric must know which binder the component returns before bindService can connect.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), created.onBind(start));
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the pending connection callback so that service is set before it is used.
        idle(0);
        // Clears the START recorded above, so that send's getNextStartedService returns the intent
        // that send has just started.
        shadowOf(app).clearStartedServices();
        playlist = playlist("Radio1", "one", "two", "three");
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoPlay(false);

        // The receiver is registered after the playlist is set, so broadcasts from setup are not
        // recorded.
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
            "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Playlist playlist(String id, String... names) {
        final List<AudioItem> items = new ArrayList<AudioItem>();
        for (String name : names) {
            // Each title is "Track " plus the name, for example "Track two", the now-playing text
            // the tests expect.
            items.add(new AudioItem(URL + name, "Track " + name, "", AudioItem.TrackType.LIVE));
        }
        return new Playlist(id, id, items);
    }

    private void idle(long millis) {
        // Advances the looper clock by millis and runs whatever falls due, which is how shadow
        // playback moves on; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Sends an action the way a station does, and plays the host's part in delivering it. */
    private void send(Intent intent) {
        // Under Robolectric startService only records the intent, so the recorded intent is passed
        // to onStartCommand by hand.
        app.startService(intent);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle(0);
    }

    private void send(String action) {
        send(new Intent(action, null, app, service.getClass()));
    }

    private void play(int index) {
        // The same PLAY action both starts a track and resumes a paused one.
        send(new Intent(service.getPlayAction(), null, app, service.getClass())
            .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3));
    }

    /** The broadcasts since the last call, as "NAME" or "NAME=extra". */
    private List<String> taken() {
        final List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // For example, P + "broadcast.STATE_CHANGED" carrying STATE "Playing" becomes
            // "STATE_CHANGED=Playing"; only these three string extras are appended, so
            // SEEK_POSITION never shows.
            String name = intent.getAction().substring((P + "broadcast.").length());
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(P + "extra." + extra)) {
                    name += "=" + intent.getStringExtra(P + "extra." + extra);
                }
            }
            names.add(name);
        }
        broadcasts.clear();
        return names;
    }

    @Test
    public void playsTheChosenTrackThroughPreparingToPlaying() {
        play(1);
        // Before preparation ends the text and track change, the state is Preparing and the
        // position is -1.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED=Track two", "TRACK_CHANGED",
            "STATE_CHANGED=Preparing"), taken());
        assertEquals("Track two", service.getNowPlayingText());
        assertEquals(-1, service.getPosition());

        // 200 ms passes the 100 ms preparation.
        idle(200);
        assertEquals(Arrays.asList("STATE_CHANGED=Playing", "POSITION_CHANGED"), taken());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isStreaming());
    }

    @Test
    public void pausesResumesSkipsAndStops() {
        play(0);
        // Three seconds after PLAY, less the 100 ms preparation, puts the pause near 2900 ms; the
        // check allows some slack.
        idle(3000);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // The last broadcast of the pause carries SEEK_POSITION; a missing extra gives -1, which
        // fails the check.
        final int position = broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1);
        assertTrue(position >= 2800);
        assertEquals(position, service.getPosition());
        taken();

        // PLAY on the paused track resumes it where it was
        play(0);
        // No Preparing state appears, since the paused player resumes at the same position.
        assertEquals(Arrays.asList("STATE_CHANGED=Playing", "POSITION_CHANGED"), taken());
        assertEquals(position, service.getPosition());

        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track two", service.getNowPlayingText());
        // From index 1, PREVIOUS goes to 0, and a second PREVIOUS wraps to 2, which is then still
        // preparing.
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

        taken();
        send(service.getStopAction());
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped"), taken());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void finishedLastTrackStopsWithRepeatOffAndWrapsWithRepeatAllTracks() {
        play(2);
        // 10200 ms covers the preparation and the 10000 ms track; with repeat off the last track
        // stops and stays at index 2.
        idle(10200);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS the end of index 2 wraps to index 0, which needs another 200 ms to reach
        // Playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(10200);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Track one", service.getNowPlayingText());
        idle(200);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorStopsAndBroadcastsError() {
        // The error falls 1000 ms into track three, so idle(1200) reaches it after preparation.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URL + "three"))
            .scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play(2);
        idle(1200);
        final List<String> sent = taken();
        // Only the last two broadcasts are checked, because starting the track sends others first.
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped", "ERROR=Unable to play Track three"),
            sent.subList(sent.size() - 2, sent.size()));
        assertTrue(service.isStopped());

        // A source the player cannot open fails the same way
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "one"), new java.io.IOException());
        play(0);
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped", "ERROR=Unable to play Track one"), taken());
    }

    /** A PLAY from a PendingIntent (the cache's autoplay) for a playlist the player lacks. */
    private void playFromAnotherPlaylist(String id) {
        final Intent load =
            new Intent(MANAGER + "action.LOAD").setClassName(app, P + "Radio2_PlaylistManager");
        send(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 0)
            .putExtra(P + "extra.PLAYER_TYPE", 3)
            .putExtra(P + "extra.PLAYLIST_ID", id)
            .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", MANAGER)
            .putExtra(P + "extra.TITLE", "Track other")
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, RequestCodes.next(), load, 0)));
        // A service that lacks the requested playlist sends the load intent, which is recorded as
        // a start with the LOAD action.
        assertEquals(MANAGER + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void playForAnUnheldPlaylistLoadsItThenPlaysOrReportsTheFailure() {
        playFromAnotherPlaylist("Radio2");
        // The held playlist stays until the requested one is loaded.
        assertSame(playlist, service.getPlaylist());
        final Playlist other = playlist("Radio2", "other");
        AudioService.onPlaylistLoaded(other);
        idle(0);
        // The loaded playlist replaces the held one, and the TITLE extra becomes the now-playing
        // text.
        assertSame(other, service.getPlaylist());
        assertEquals("Track other", service.getNowPlayingText());

        playFromAnotherPlaylist("Radio3");
        taken();
        // The manager reports the failure, and the service answers with an error naming the TITLE
        // while keeping its playlist.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        assertEquals(Arrays.asList("ERROR=Unable to play Track other"), taken());
        assertSame(other, service.getPlaylist());
    }

    @Test
    public void managersCopyOfTheHeldPlaylistIsAdoptedOnThePlayingTrack() {
        play(1);
        final Playlist copy = playlist("Radio1", "one", "two", "three");
        // A copy carrying the held playlist's id replaces it and takes its current index of 1,
        // while a loaded playlist with another id is not adopted.
        AudioService.onPlaylistExpanded(copy);
        AudioService.onPlaylistLoaded(playlist("Radio9", "two"));
        idle(0);
        assertSame(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
    }
}
