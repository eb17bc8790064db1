package net.mivorio.dev278432.app406510;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The shared player service. The stations bind to it, hand it their playlist, and send it START,
 * PLAY (with TRACK_INDEX) and the actions its getters return. It plays the playlist's current
 * item with a MediaPlayer (a stream or remote file by its URL or, once downloaded, from the audio
 * cache; an asset through the playlist's folder) and reports through local broadcasts:
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "net.mivorio.dev278432.app406510.";
    private static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    private static final String EXTRA = PACKAGE + "extra.";

    /** The running service, which the playlist managers' static calls reach. */
    private static volatile AudioService instance;

    /**
     * The audio stream type the player uses; every station writes 3, AudioManager.STREAM_MUSIC,
     * the value of its PLAYER_TYPE extras.
     */
    public int playerType = AudioManager.STREAM_MUSIC;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /** The item loaded in the player, null while stopped. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";

    /**
     * A PLAY for a playlist the service does not hold waits for the playlist's manager to load
     * it, then plays: autoPlay is that pending start. A screen that hands over its own playlist
     * turns it off, since its own PLAY names what to play now.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver loadFailureReceiver;

    private final Runnable playPending = new Runnable() {
        @Override
        public void run() {
            if (autoPlay && playlist != null && playlist.isValidIndex(pendingIndex)) {
                autoPlay = false;
                playlist.setCurrentIndex(pendingIndex);
                playCurrent();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                    playCurrent();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        listenForLoadFailure(null);
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (default: the current index) of the playlist, resuming it when it is the
     * paused track. A PLAYLIST_ID the service does not hold has the PLAYLIST_LOAD_INTENT sent and
     * plays once the manager hands the playlist over (onPlaylistLoaded).
     */
    private void play(Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
            (playlist != null) ? playlist.getCurrentIndex() : 0);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
            listenForLoadFailure(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                failPending();
            }
            return;
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (state != PlaybackState.Stopped && playlist.isCurrentIndex(index)
            && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** Loads the playlist's current item into a new player and prepares it. */
    private void playCurrent() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(playerType);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
                descriptor.close();
            } else {
                // A track downloaded to the audio cache plays from its file there
                final File cached = new File(AudioCacheMap.EMPTY.createCachedPath(currentItem.uri));
                player.setDataSource(cached.exists() ? cached.getPath() : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        setNowPlayingText(currentItem.title);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track moves on as the playlist's repeat mode says, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        final String title = currentItem.title;
        stopPlayback();
        sendError(title);
        return true;
    }

    /** Broadcasts ERROR naming the track that could not be played. */
    private void sendError(String title) {
        broadcastManager.sendBroadcast(broadcast("ERROR")
            .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title)));
    }

    /** Stops and releases the player; the service keeps its playlist. */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
            .putExtra(EXTRA + "STATE", newState.name())
            .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        if (newState == PlaybackState.Playing || newState == PlaybackState.Paused) {
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition()));
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
            .putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private static Intent broadcast(String name) {
        return new Intent(PACKAGE + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * While a PLAY waits for its playlist, hears the manager (by its action prefix) report that
     * the playlist could not be loaded. A null prefix only stops listening.
     */
    private void listenForLoadFailure(String managerPrefix) {
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
        if (managerPrefix != null) {
            final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    failPending();
                }
            };
            broadcastManager.registerReceiver(loadFailureReceiver, filter);
        }
    }

    private void failPending() {
        listenForLoadFailure(null);
        if (autoPlay) {
            autoPlay = false;
            sendError((pendingTitle != null) ? pendingTitle : "");
        }
    }

    /** Called by the playlist managers (on their worker thread) with a freshly loaded playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    /** Called by the playlist managers (on their worker thread) with an expanded playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    /**
     * The running service takes the new copy of the playlist it holds, on the playing item, or
     * the playlist a pending PLAY waits for.
     */
    private static void adopt(final Playlist copy) {
        final AudioService service = instance;
        if (service == null || copy == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                final boolean pending = service.autoPlay && copy.id != null
                    && copy.id.equals(service.pendingPlaylistId);
                if (copy.matches(service.playlist) || pending) {
                    if (service.currentItem != null && copy.indexOf(service.currentItem) != -1) {
                        copy.setCurrentIndex(copy.indexOf(service.currentItem));
                    }
                    copy.playbackState = service.state;
                    if (pending) {
                        service.listenForLoadFailure(null);
                    }
                    service.setPlaylist(copy);
                }
            }
        });
    }

    /**
     * The screens hand over their playlist (the same object: index changes on either side are
     * seen by both). A pending PLAY for this playlist starts after the calls that follow.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (autoPlay && newPlaylist != null && newPlaylist.id != null
            && newPlaylist.id.equals(pendingPlaylistId)) {
            handler.post(playPending);
        }
    }

    /** Switches the pending start of a PLAY that waits for its playlist on or off. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The loaded track comes over the network (a stream or remote file). */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** The playback position in milliseconds, -1 while none is known. */
    public int getPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused)
            ? player.getCurrentPosition() : -1;
    }

    /** The loaded track's title, empty while stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
