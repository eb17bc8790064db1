/*
 * An Android activity that lists one radio playlist and drives playback through a bound
 * AudioService, with AudioCacheService tracking downloaded copies of tracks. onCreate either
 * builds the playlist straight from resource arrays or asks Radio77673_PlaylistManager to load or
 * expand it, and the answer comes back as a local broadcast that replaces the playlist field and
 * merges it into the service. onStart binds both services and registers three receivers, and
 * onStop undoes all of it, so the UI is updated only while the activity is started. A launch
 * request to play (startPlayback or autoPlayTrack) is used up by whichever comes second: the
 * service connection or the playlist being shown. Context menu actions cover track info dialogs,
 * sharing, caching and setting tracks as ringtone, notification or alarm sounds, the last behind a
 * WRITE_SETTINGS then storage permission chain.
 */
package net.mivorio.dev278432.app406510;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to clicks on its own transport buttons and to row taps and context menu requests from
 * PlaylistAdapter, so the adapter is built with this activity passed three times as context, item
 * listener and menu listener.
 */
public class Radio77673 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId; the share actions pass it to
     * AppUtils.getAppName to build the fallback text when an item gives no description.
     */
    int themeResId = -1;


    /**
     * Set in onCreate and never cleared; playTrack, onClick and both receivers call getAdapter on
     * it with no null check, so those paths rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setTrackTitle. It is set back to null by playTrack and onStop, and
     * updateNowPlaying only copies the service's now-playing text when this field is null, so
     * nulling it is what makes the next update refresh the title.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; the blink timer toggles its visibility and the progress
     * updater posts itself on this view when the seek bar is absent.
     */
    private TextView timeCurrentView;

    /**
     * Only resetSeekBar looks this view up, and onStop clears it, so before a Stopped broadcast
     * arrives the progress updates write only the time label.
     */
    private SeekBar seekBar;

    /**
     * The last text passed to setTrackTitle, whether or not the view exists; saved in instance
     * state and compared with the no_track string to decide whether a stopped player should blank
     * the title.
     */
    private String statusText;

    /**
     * Assigned in onCreateOptionsMenu only when needRefreshAction is set; expanding its action
     * view is how refresh progress is shown.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the playlist can be expanded, which keeps the refresh item in the options menu;
     * survives recreation through instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from a notification; cleared after the first attempt
     * to start track 0 so a later reconnect does not restart playback.
     */
    private boolean startPlayback;
    private boolean retainedInstance;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; audioService itself is
     * kept after a disconnect and only cleared in onDestroy.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not issue a second bind
     * while the first connection is still pending.
     */
    private boolean bindRequested;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean cacheBound;
    /**
     * Holds the boolean returned by bindService for the cache service; onStop unbinds only when
     * this is true.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private CacheSession pendingLoader;
    /**
     * Cancelled and cleared in onStop so a sync pass never outlives the bound cache service it
     * reads.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist this screen shows. onServiceConnected may swap it for the service's own
     * matching instance, after which the activity and the service change the same object's index
     * and state.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog is open; saved so a recreated activity keeps the dialog and
     * its scroll position, and cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description in the track info dialog; read from the scroll
     * view on save and applied by a posted scrollTo when the dialog is filled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    private View trackInfoView;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose info came back null or unknown. Written from a handler
     * runnable and read in onPrepareDialog; a match there shows the unknown info at once instead
     * of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info is being fetched, or null; saved as a parcelable so the fetch
     * state survives recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled in onDestroy and by cancelling the progress dialog.
     */
    TrackInfoTask infoTask;

    /**
     * Request code and playlist position parked across the permission and settings screens; -1 in
     * either means nothing is pending, and every outcome of those dialogs resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a rapid series of shuffle or repeat messages replaces the
     * text of the same toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColor, which onCreate calls, before any control is tinted with it.
     */
    private int currentColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady gets a value other than -1, and used as the background of
     * the music controls.
     */
    private int swatchColor;
    private int tintColor = -536870913;
    /**
     * These switches decide which context menu items onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting, so a stale menu cannot run a disabled
     * action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick, so the time label alternates visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so the runnables that info fetch
     * callbacks post through it run on that thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Captured from the default display once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index to start from the launch intent's AutoPlayTrack extra; -1 means none. Read only
     * when there is no saved state, so recreation does not start the track again.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. Binding starts in onStart and in playTrack; the callback adopts
     * or hands over the playlist and then tries any pending start request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef, whose get may return null;
            // serviceBound is still set, and every later step checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                // A paused player would otherwise show a steady time label after the activity
                // comes back, so the blink is restarted when the service is paused on this
                // playlist.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null && audioService != null) {

                // Merge incoming playlist with existing playlist if needed.
                Playlist resumePlaylist = audioService.getPlaylist();
                // Three outcomes: the service holds a non-empty playlist that matches ours, so we
                // adopt its instance and the adapter shows it; it holds a non-empty playlist that
                // does not match, so both keep their own; or it holds nothing, so it gets ours.
                if (resumePlaylist != null && (resumePlaylist.size() != 0)) {
                    if (playlist.matches(resumePlaylist)) {
                        playlist = resumePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(resumePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // This runs whether or not the playlists matched. Only when canAutoPlay does
                // playTrack hand our playlist to the service, replacing what it held. An explicit
                // track from the launch intent wins over starting at track 0. Both requests are
                // cleared so a later reconnect does not start playback again.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; while it is bound, the context menu actions call the
     * service directly instead of sending it start intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current data file is switched before the activity's own file is loaded into it,
            // so the load lands in the newly selected file.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            String filename = "Radio77673_cache.dat";
            audioCacheService.loadFileIfAvailable(filename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingLoader is dropped together with the binding, since it belongs to the lost
            // connection.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Handles the playback broadcasts registered in onStart. Every message is ignored unless the
     * service is playing this activity's playlist, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only process messages if the playlist is currently playing.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the extra is missing.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {

                    // Preparing shows the pause button straight away and resets the seek bar and
                    // time to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already reads no_track: a title of "Song"
                    // becomes empty, while no_track stays on screen.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing relies on updateNowPlaying to refresh the time and restart the
                    // progress updater.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time label until the
                    // next Preparing, Playing or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, since row contents can depend on which
                // track is playing and how.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else
            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text sent while the service is
                // stopped is blanked unless the title shows no_track, which matches what a Stopped
                // broadcast leaves on screen.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else
            if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {

            } else
            if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the results of load, expand and save requests sent to Radio77673_PlaylistManager,
     * which hands the playlist over through its static loaded-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced: it is true when the
                // service has no playlist or one that matches the old one, so a service busy with
                // another playlist is left alone.
                boolean updatingService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat is the stored mode for a freshly loaded playlist. Shuffle is taken
                // from getPlaylistMode.
                Playlist.RepeatMode playMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Returns whatever was last placed in the manager's static slot; when it is null
                // the broadcast is ignored apart from the progress reset in the expanded case.
                Playlist newPlaylist = Radio77673_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist may already hand the new playlist to the service, carrying
                    // over the current track index and playback state.
                    mergePlaylist(playlist);

                    // Fill the list with the new playlist.
                    refreshPlaylistView();

                    // Re-save the playlist.
                    savePlaylist();

                    // If the service is not using another playlist, apply the new playlist to the service.
                    if (updatingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else
            if ("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else
            if ("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updatingService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode playMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio77673_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    // Fill the list with the new playlist.
                    refreshPlaylistView();

                    // If the service is not using another playlist, apply the new playlist to the service.
                    if (updatingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                stopRefreshProgress();
            } else
            if ("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else
            if ("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
                    // refresh progress; other errors leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Asynchronous task for synchronizing the cache state with the current playlist.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads from its background thread;
         * onPostExecute touches its recycler view on the main thread.
         */
        Radio77673 radio;
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry's flag or state is changed, so onPostExecute redraws the
            // list only when something moved.
            boolean updated = false;
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {

                // Has the user enabled auto-download?
                boolean autoDownload = NetworkState.isDownloadAllowed();

                // Do we have an active AudioService instance?
                if (radio.audioService != null) {

                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), which every track is compared against below.
                    boolean playlistIsActive = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsActive ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    // Make sure no cache entry is marked Playing or Streaming unless the
                    // AudioService instance is actually playing that track.
                    int trackCount = radio.playlist.size();
                    // Cancellation is checked once per track, so cancel(true) in onStop stops the
                    // pass within one item.
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Worked case: track 2 is the service's current item and is streaming. Its
                        // stale PLAYING or STREAMING state survives the check below because the
                        // track is active, and the block after it then writes STREAMING.
                        boolean trackIsActive = item.isSameAs(currentItem);
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            // A cached entry whose file no longer exists has its cached flag
                            // cleared.
                            if (cacheItem.cached) {
                                // Make sure the cached file actually exists.
                                boolean reallyCached = radio.isCachedFile(cacheItem.fileName);
                                if (!reallyCached) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure the cached file actually exists.
                                boolean reallyCached = radio.isCachedFile(cacheItem.fileName);
                                if (reallyCached) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded only when downloads are allowed, the
                            // item is remote and it is not a live stream.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                            } else
                            if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playlistIsActive || !trackIsActive) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The active track is marked even when the cache service does not track it
                        // yet, and a paused active track gets PAUSED.
                        if (playlistIsActive && trackIsActive) {
                            if (radio.audioService.isPlaying()) {
                                updated = true;
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else
                            if (radio.audioService.isPaused()) {
                                updated = true;
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                        }
                    }

                } else {

                    // No AudioService instance, so no special handling is needed for the
                    // Playing and Streaming flags or the current track.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // Make sure the cached file actually exists.
                                boolean reallyCached = radio.isCachedFile(cacheItem.fileName);
                                if (!reallyCached) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure the cached file actually exists.
                                boolean reallyCached = radio.isCachedFile(cacheItem.fileName);
                                if (reallyCached) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else
            if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            // Boxed to Boolean on return; onPostExecute casts it back.
            return updated;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task skips the redraw even if it changed
            // entries.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Blinks the time display while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been looked up; stopBlinking sets it back to
            // VISIBLE so the label never stays hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Runnable for updating the progress bar while we are playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position, so the seek bar gets -1
                    // and the label shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The updater posts itself again every 1000 ms only while the service reports
                    // playing, so pausing or stopping ends the chain without a removeCallbacks.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** New trackInfo fields are shown from the top, as the fetch results set them. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from a fetch callback off the main thread; the task references are cleared at
     * once and all dialog and field work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the track info fields are filled and
                    // the info dialog is shown, so both are never up together.
                    removeDialog(DIALOG_GETTING_INFO);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that gave no usable info is remembered by URI: the next time
                    // its info is requested, onPrepareDialog shows the unknown info without
                    // starting another fetch.
                    if (item.type.isLiveStream() && (info == null || info == StreamInfo.unknown())
                            && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the track info fields for a stream. With a song title "X" the title becomes the item
     * title, two line separators, then "X"; the status text is online or offline from info.status,
     * followed by listener, peak, max and bitrate lines. Unknown info leaves only the item title
     * and an empty status; artist, album and year are always blanked.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String status;
        if (info != null && info != StreamInfo.unknown()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? (item.title + newLine + newLine + info.getSongTitle()) : item.title;
            status = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            status += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            status += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
            status += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
            status += newLine + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null value other than the last bad one; null yields false, so a live item
     * with no URI is treated as already known.
     */
    private boolean isNewHtml(String rawHtml) {
        return (rawHtml != null && !rawHtml.equals(lastBadHtml));
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the answer is
     * whether the service's path for the name exists on disk.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Builds the share text for one item. Title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". A linkable item has " " plus its URI appended. With no title, only the URI
     * is used. A non-empty result is wrapped in the listening_to string; otherwise it is empty.
     */
    private String describeItem(AudioItem item) {
        String link = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                link = title;
                // Parentheses appear only when at least one of artist, album or year is present:
                // with no artist, album "B" and year "1999" give "Song (B, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    link += " (";
                    if (haveArtist) {
                        link += artist;
                        if (haveAlbum) {
                            link += ", " + album;
                        }
                        if (haveYear) {
                            link += ", " + year;
                        }
                    } else
                    if (haveAlbum) {
                        link += album;
                        if (haveYear) {
                            link += ", " + year;
                        }
                    } else
                    if (haveYear) {
                        link += year;
                    }
                    link += ")";
                }
                if (item.isRemote()) {
                    if (link.length() > 0) {
                        link += " ";
                    }
                    link += item.uri;
                }
            } else {
                // With no title the URI is used alone, whether the item is remote or not.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    link = item.uri;
                }
            }
        }
        return link.length() > 0 ? getString(R.string.listening_to, link) : "";
    }

    /**
     * Asks the playlist manager to load the stored JSON file if it is no older than numMillis; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long numMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.action.LOAD", null, this,
                Radio77673_PlaylistManager.class);
        String filename = "Radio77673_playlist.json";
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", numMillis);
        startService(intent);
    }

    /**
     * Request codes 1 to 3 map to the three sound types. The playlist position is stored in
     * pendingPosition before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Do the action, if the user granted the required permission.
        // If the user denied the required permission, the action
        // will be ignored.
        switch (requestCode) {
            // The position comes from pendingPosition, set before the request, because the system
            // callback carries only the request code.
            case REQUEST_MODIFY_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_MODIFY_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_MODIFY_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Both pending values are reset after every result, granted or not, including codes
        // handled by the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener
    ) {
        // The same listener receives both buttons, and callers tell them apart by the which
        // argument, so anything but BUTTON_POSITIVE counts as a refusal.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code and position are stored first, because the permission result and the
     * rationale dialog read them back from the fields.
     */
    private void ensureStoragePermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // The permission is checked and requested by name string; the ringtone service needs
        // storage access to write the file.
        final String accessStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, accessStoragePermission)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    accessStoragePermission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Radio77673.this,
                                                new String[] { accessStoragePermission },
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ accessStoragePermission },
                        requestCode);
                // The callback method gets the
                // result of the request.
            }
        } else {
            // Already have permission, so just do the action.
            switch (requestCode) {
                case REQUEST_MODIFY_RINGTONE: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_MODIFY_NOTIFICATION_SOUND: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_MODIFY_ALARM_SOUND: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks run in this order: storage mounted, a playlist, a valid index, not a live stream,
     * then telephony. A device without a phone can still set a notification or alarm sound, but
     * TYPE_RINGTONE there shows the Wi-Fi message instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the sound type; its outcome is broadcast under the actions
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * A value of -1 takes the text color of the toolbar theme; when that theme attribute is
     * missing, currentColor keeps its previous value. tintColor becomes the theme's accent color
     * when a theme is found, otherwise currentColor.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                currentColor = swatchColor;
            }
        } else {
            currentColor = swatchColor;
        }
        tintColor = currentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), currentColor);
        }

        // Set the color for the "play" button imageview in the music controls layout.
        ImageView button = (ImageView)findViewById(R.id.play);
        // Each control is looked up and tinted only if present in the inflated layout, so a
        // control layout without some of these views still works.
        if (button != null) {
            button.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the color for the "pause" button imageview in the music controls layout.
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the color for the track title view in the music controls layout.
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(currentColor);
        }
        // Set the color for the time view in the music controls layout.
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(currentColor);
        }
        // Set the color for the "stop" button imageview in the music controls layout.
        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The first call creates the adapter; later calls swap its playlist in place so the adapter
     * and its listeners are kept.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio77673));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to the previously saved list position.
        restoreScrollPosition();
        // This is the second place a launch request can start playback: whichever happens last,
        // the playlist being shown or the service connecting, starts it, and each path clears the
        // request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Example: service paused on a different playlist starts the requested track;
                // paused on this one leaves the resume point alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayback) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // No request pending, so startPlayback is left as it is.
                return;
            }
            startPlayback = false;
        }
    }

    /**
     * The current index is set first so the playlist handed to the service already points at the
     * chosen track.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The track is read through the adapter; with no adapter or no item nothing is sent to the
        // service, though the index has already moved.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Nulling the title view makes the next updateNowPlaying, from a connection or a
            // Playing broadcast, load the new now-playing text.
            trackTitleView = null;

            // The same play intent doubles as the bind intent; once bound, onServiceConnected
            // takes over the screen update.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                        serviceIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String describeRingtoneType(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
    }

    /**
     * Null or empty text shows nothing; the single Toast is created on first use and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shuffle and repeat modes are kept under this name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Negative positions, which the adapter may report for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77673");
    }

    /**
     * Each item uses its action as the group id and the playlist position as the item id, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, while notification and alarm entries only need
        // their switch.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position; -1 marks an item this activity did not add.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Only the item is recorded here; onPrepareDialog for the progress dialog
                        // starts the fetch that pendingItem names.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }

            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    // The write-settings grant comes first; requestSettingsPermission parks the
                    // request, and onActivityResult continues with the storage step.
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_MODIFY_RINGTONE, position);
                    } else {
                        requestSettingsPermission(REQUEST_MODIFY_RINGTONE, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_MODIFY_NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsPermission(REQUEST_MODIFY_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_MODIFY_ALARM_SOUND, position);
                    } else {
                        requestSettingsPermission(REQUEST_MODIFY_ALARM_SOUND, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    Intent share = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String link = describeItem(shareItem);
                            // An item with no title or URI still shares something: the
                            // listening_to text built around the app name.
                            if (link.length() == 0) {
                                link = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeResId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, link);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }

            // Only remote tracks that are not live streams can be fetched and played once
            // downloaded.
            case CONTEXT_MENU_PLAYABLE: {
                if (this.playlist == null) {
                    break;
                }
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem == null || !trackItem.isRemote() || trackItem.type.isLiveStream()) {
                    break;
                }
                // Download the track and play it once it is available.
                int requestId = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String title = trackItem.title;
                Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                if (currentPlaylist != null) {
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio77673_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                }
                Intent playlistLoadIntent = Radio77673_PlaylistManager.createLoadIntent(this, "Radio77673_playlist.json");
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                // The play intent is wrapped in a PendingIntent given to the cache service, which
                // fires it once the download is done; the extras let it name the playlist and
                // reload it through the manager.
                PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                if (pendingIntent != null) {
                    // A bound cache service is called directly; otherwise it is started with a
                    // DOWNLOAD intent carrying the same URI and play request.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
                    } else {
                        Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                        );
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77673");
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            }

            case CONTEXT_MENU_CACHEABLE: {
                if (this.playlist == null) {
                    break;
                }

                AudioItem trackItem = playlist.getItem(position);

                if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                                 null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class
                                                 );
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
                        // Plain caching: the same download request, but with no
                        // play-on-completion.
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadDefault(trackItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling is only possible through a bound cache service; without one the
                // choice is silently ignored.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            // Play and resume both go through playTrack, just like tapping the row.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUMABLE: {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio77673");
                break;
            }

            case CONTEXT_MENU_PAUSABLE: {
                if (audioService != null && this.playlist != null) {
                    // Pausing applies only when the service plays this playlist and the chosen row
                    // is its current track; any other row is ignored.
                    boolean canPause = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (canPause) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(serviceIntent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_STOPPABLE: {
                if (audioService != null && this.playlist != null) {
                    boolean canStop = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (canStop) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(serviceIntent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_NON_CACHEABLE: {
                if (audioService != null && this.playlist != null) {
                    boolean updated = false;
                    // When the chosen row is the playing track, playback stops before its cached
                    // progress is reset to 0; any other row only has its progress reset, and only
                    // with a bound cache service.
                    boolean canUndo = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (canUndo) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_DELETE: {
                if (this.playlist == null) {
                    break;
                }
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    // Deleting goes through a DELETE intent when the cache service is not bound,
                    // otherwise through a direct call.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                                 null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class
                                                 );
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(trackItem.uri);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above reports the item as consumed, even when its checks meant
        // nothing was done.
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77673_activity_title);
    }

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO              = 2;
    private static final int DIALOG_GETTING_INFO            = 3;

    /**
     * Context menu group ids; the group picks the action and the item id carries the playlist
     * position.
     */
    private static final int CONTEXT_MENU_RINGTONE          = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND       = 3;
    private static final int CONTEXT_MENU_SHARE             = 4;
    private static final int CONTEXT_MENU_TRACK_INFO        = 6;
    private static final int CONTEXT_MENU_PLAYABLE          = 11;
    private static final int CONTEXT_MENU_CACHEABLE         = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD   = 13;
    private static final int CONTEXT_MENU_PLAY              = 14;
    private static final int CONTEXT_MENU_RESUMABLE         = 15;
    private static final int CONTEXT_MENU_PAUSABLE          = 16;
    private static final int CONTEXT_MENU_STOPPABLE         = 17;
    private static final int CONTEXT_MENU_NON_CACHEABLE     = 18;
    private static final int CONTEXT_MENU_DELETE            = 19;

    /**
     * The values 1 to 3 serve both as runtime permission request codes and as the pending action
     * stored across the settings and permission screens.
     */
    private static final int REQUEST_MODIFY_RINGTONE           = 1;
    private static final int REQUEST_MODIFY_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_MODIFY_ALARM_SOUND        = 3;
    /**
     * Activity result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS            = 50;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The swatch sets the controls' background; the text color then goes to applyThemeColor,
        // where -1 falls back to the theme's color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlGroup = ((LinearLayout)findViewById(R.id.music_controls));
            if (controlGroup != null) {
                controlGroup.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void requestSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                // The result returns to onActivityResult under
                                // REQUEST_WRITE_SETTINGS, where the parked request is resumed.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Called after the playlist field has already been set to incomingPlaylist, so the isEqualTo
     * test compares the service's playlist with the new one. A service playlist that neither
     * equals nor matches the new one causes an early return, and the service is left alone.
     */
    private void mergePlaylist(Playlist incomingPlaylist) {
        if (audioService != null && incomingPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (existingPlaylist.matches(incomingPlaylist)) {
                        // The service playlist's own index is used when its item is the one
                        // playing; otherwise the playing item is searched in the new playlist,
                        // first as an item and then by URI. Example: service index -1, playing
                        // track X found at 5 in the new list gives 5.
                        int currentTrackIndex = existingPlaylist.getCurrentIndex();
                        // First check to see if the track at the current track index is the same
                        // one that's playing, assuming the track index is valid.
                        if (currentTrackIndex == -1
                                || !AudioItem.areSame(existingPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                            // Instead, check to see if the playlist contains the track that's
                            // playing.
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentTrackIndex = incomingPlaylist.indexOf(currentItem);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = incomingPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }
                        // An index that is invalid for the new playlist, such as -1 when nothing
                        // is playing, is not applied.
                        if (incomingPlaylist.isValidIndex(currentTrackIndex)) {
                            incomingPlaylist.setCurrentIndex(currentTrackIndex);
                        }
                    } else {
                        // The playlists are different, so there's no merging to do.
                        return;
                    }
                }
                // The playback state is copied whenever the service had a playlist, so the rows
                // show the same state as before.
                incomingPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(incomingPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reads the list position from this activity's own preferences, defaulting to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION (no row fully visible) is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (no row fully visible) is stored as 0.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            // The player state and current track are only written when a playlist exists; commit
            // writes synchronously before onPause returns.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Seeds the manager's static slot with an empty playlist that carries the folder, source,
     * modes and id, then asks the manager to fill it from the resource arrays and save it. The
     * result comes back as PLAYLIST_EXPANDED, which replaces the OFF repeat mode with the stored
     * one.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio77673_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77673/radio_playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The manager takes the playlist from this static slot, so it has to be set before
        // startService.
        Radio77673_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77673_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77673_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77673_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77673_track_types);
        String filename = "Radio77673_playlist.json";
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.action.SAVE", null, this,
                Radio77673_PlaylistManager.class);
        String filename = "Radio77673_playlist.json";
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        // The manager saves whatever is in the static slot, so the current playlist is placed
        // there before the request is sent.
        Radio77673_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isPlayingCurrentPlaylist() {
        // The central test used by the receivers and controls: false without a service or a
        // playlist, or when the service holds a playlist that does not match.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before Android M apps could write system settings without asking, so only M and later
        // need the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only an explicit PHONE_TYPE_NONE
        // disables the ringtone path.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshProgress() {
        // Without the menu the request is remembered, and onCreateOptionsMenu replays it.
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Without a looked-up time view the timer is left alone as well, so no label is left
        // hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The only place the seek bar field is looked up.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The mode is applied to both the activity's and the service's playlist objects, which may be
     * the same instance, and persisted under PLAYLIST_MODE so later playlists start with it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name wins; Enum.valueOf throws for a name that is not a ShuffleMode. With
        // nothing stored the mode comes from this playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // Unlike shuffle, repeat falls straight back to OFF without asking the playlist or the
        // service.
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // The service gets the mode through its setter, while the local playlist field is set
            // directly and then persisted under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it can still be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and the service plays this playlist: a track
        // of another playlist playing leaves play visible here.
        boolean visible = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. With a track loaded it sets the time
     * and, while playing, restarts the one-second progress chain.
     */
    private void updateNowPlaying() {
        if (audioService != null) {

            if (isPlayingCurrentPlaylist()) {
                int position;

                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        // The title is only loaded when the view reference was cleared, after
                        // playTrack, onStop or a fresh start.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    setTimeText((position != -1) ? (TimeFormatter.format(position)) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing first keeps at most one progress chain pending on the view.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    // With no playlist the service is told to play index 0 of whatever it already
                    // holds, since setPlaylist just received null.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra(
                            "net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                            trackIndex
                    );
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77673");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // With this playlist active, skipping goes to the service; otherwise only the
                // local index moves and the rows are redrawn, with no playback started.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips what was last saved even when this
                // playlist holds another value.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back, starting from the playlist's
                // own mode or OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77673_activity_title);

        // Inflate the radio controls into the music controls stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The recycler must exist in audio_main, since later code never checks it for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeResId == -1) {
            themeResId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // Restores the dialog, fetch and progress state saved by onSaveInstanceState under the
        // same keys.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was running, which also counts as the info dialog
            // being involved for the load below.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            if (savedInstanceState == null) {
                // Read only on a fresh start so rotation does not replay the launch request.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        startPlayback = savedInstanceState == null && !fromNotification;

        // When no load is running, an expandable playlist is loaded from storage, with a 24-hour
        // age limit normally or 0 while the info dialog is showing or being fetched. A fixed
        // playlist is built and shown at once.
        if (!Radio77673_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77673_track_types,
                    R.array.Radio77673_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio77673/radio_playlist_13";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Radio77673_track_files,
                        R.array.Radio77673_track_titles,
                        R.array.Radio77673_track_descriptions,
                        R.array.Radio77673_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running: the expandable flags are computed on a fresh start only,
            // since a recreation restored them, and progress is shown if the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77673_track_types, R.array.Radio77673_track_files);
            }
            if (Radio77673_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to take the toolbar theme's text color.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch so its callback does not post dialogs to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so prepareTrackInfoDisplay and
                // onSaveInstanceState can reach its fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        // OK and cancel both clear showingTrackInfo, so a
                                        // recreated activity does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                return dialog;
            }

            case DIALOG_GETTING_INFO: {
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the wait only tears down when a fetch exists; its
                                // callback will not show a dialog afterwards.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_INFO);
                                }
                            }
                        }
                );
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as an action with its icon when sharing is on, and removed from
        // the menu otherwise.
        if (shareMenuEnabled) {
            // Identify the share menu item
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a progress request made before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument superclass method finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled;
        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt so
                // restoreScrollPosition can return to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77673");
                handled = true;
                break;
            }

            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;

                break;
            }

            case R.id.share: {

                // Start an ACTION_SEND intent to get all available share targets
                String link = "";
                // With a service track, the text is the now-playing text and, for a remote item,
                // its URI. Otherwise the current playlist item is described, and the app name is
                // the last fallback.
                if (audioService != null &&
                        audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        link = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isRemote())
                    {
                        if (link.length() > 0) {
                            link += " ";
                        }
                        link += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    link = describeItem(playlist.getCurrentItem());
                }

                if (link.length() == 0) {
                    link = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returned as unhandled so the superclass also receives the shuffle choice.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored every time the activity leaves the foreground.
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void prepareTrackInfoDisplay() {
                // Only an open dialog with an inflated view is filled. Each section with an empty
                // value has its heading, rule and text hidden, and an untitled track shows
                // track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tempTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tempTitle != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                tempTitle.setText(trackInfoTitle);
                            } else {
                                tempTitle.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistheader = trackInfoView.findViewById(R.id.artist_heading);
                        View artistline = trackInfoView.findViewById(R.id.artist_line);
                        TextView tempArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistheader != null) {
                                artistheader.setVisibility(View.VISIBLE);
                            }
                            if (artistline != null) {
                                artistline.setVisibility(View.VISIBLE);
                            }
                            if (tempArtist != null) {
                                tempArtist.setText(trackInfoArtist);
                                tempArtist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistheader != null) {
                                artistheader.setVisibility(View.GONE);
                            }
                            if (artistline != null) {
                                artistline.setVisibility(View.GONE);
                            }
                            if (tempArtist != null) {
                                tempArtist.setVisibility(View.GONE);
                            }
                        }
                        View albumheader = trackInfoView.findViewById(R.id.album_heading);
                        View albumline = trackInfoView.findViewById(R.id.album_line);
                        TextView tempAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumheader != null) {
                                albumheader.setVisibility(View.VISIBLE);
                            }
                            if (albumline != null) {
                                albumline.setVisibility(View.VISIBLE);
                            }
                            if (tempAlbum != null) {
                                tempAlbum.setText(trackInfoAlbum);
                                tempAlbum.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumheader != null) {
                                albumheader.setVisibility(View.GONE);
                            }
                            if (albumline != null) {
                                albumline.setVisibility(View.GONE);
                            }
                            if (tempAlbum != null) {
                                tempAlbum.setVisibility(View.GONE);
                            }
                        }
                        View yearheader = trackInfoView.findViewById(R.id.year_heading);
                        View yearline = trackInfoView.findViewById(R.id.year_line);
                        TextView tempYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearheader != null) {
                                yearheader.setVisibility(View.VISIBLE);
                            }
                            if (yearline != null) {
                                yearline.setVisibility(View.VISIBLE);
                            }
                            if (tempYear != null) {
                                tempYear.setText(trackInfoYear);
                                tempYear.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearheader != null) {
                                yearheader.setVisibility(View.GONE);
                            }
                            if (yearline != null) {
                                yearline.setVisibility(View.GONE);
                            }
                            if (tempYear != null) {
                                tempYear.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastheader = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastline = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView tempShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastheader != null) {
                                shoutcastheader.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastline != null) {
                                shoutcastline.setVisibility(View.VISIBLE);
                            }
                            if (tempShoutcast != null) {
                                tempShoutcast.setText(trackInfoShoutcast);
                                tempShoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastheader != null) {
                                shoutcastheader.setVisibility(View.GONE);
                            }
                            if (shoutcastline != null) {
                                shoutcastline.setVisibility(View.GONE);
                            }
                            if (tempShoutcast != null) {
                                tempShoutcast.setVisibility(View.GONE);
                            }
                        }
                        View descriptionheader = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionline = trackInfoView.findViewById(R.id.description_line);
                        TextView tempDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionheader != null) {
                                descriptionheader.setVisibility(View.VISIBLE);
                            }
                            if (descriptionline != null) {
                                descriptionline.setVisibility(View.VISIBLE);
                            }
                            if (tempDescription != null) {
                                tempDescription.setText(trackInfoDescription);
                                tempDescription.setVisibility(View.VISIBLE);

                                // Restore the scroll position for the description field.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog lays out
                                    // the new description text.
                                    scrollView.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            if (descriptionheader != null) {
                                descriptionheader.setVisibility(View.GONE);
                            }
                            if (descriptionline != null) {
                                descriptionline.setVisibility(View.GONE);
                            }
                            if (tempDescription != null) {
                                tempDescription.setVisibility(View.GONE);
                            }
                        }
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Showing the progress dialog is what starts the fetch: each time it is prepared, a task
        // is chosen by the type of pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                prepareTrackInfoDisplay();
                return;
            }

            case DIALOG_GETTING_INFO: {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    // A live stream is fetched with StreamInfoTask unless it is the last one to
                    // return unknown info, which shows straight away.
                    if (trackItem.type.isLiveStream()) {
                        if (this.isNewHtml(trackItem.uri)) {
                            pendingItem = trackItem;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                public final void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(trackItem, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, StreamInfo.unknown());
                        }
                        return;
                    }
                    pendingItem = trackItem;
                    // The callback may run off the main thread, so it clears the task state and
                    // posts the dialog change through the handler.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            // Title and description are the item's; the tags read, blank when
                            // trackInfo is null; a file has no stream status.
                            final AudioItem item = trackItem;
                            final String statusMessage = "";
                            pendingItem = null;
                            infoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                                        trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                                        trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                                        trackInfoShoutcast = statusMessage;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (trackItem.isAsset()) {

                        // Since the item is local we create an asset file descriptor and pass it into the
                        // task for retrieving the file description.
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            // Asset path example: folder "Radio77673/radio_playlist_13" and uri
                            // "a.mp3" give "Radio77673/radio_playlist_13/a.mp3"; an empty folder
                            // gives the uri alone.
                            String subfolder = playlist != null ? playlist.folder : "Radio77673/radio_playlist_13";
                            String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(trackItem.uri);
                    }
                } else {
                    // No item to fetch, so the progress dialog is removed on the next handler
                    // pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(Radio77673.DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: a stored EXPANDED status expands again, SAVED
        // reloads if under 24 hours old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77673_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                long millis = 86400000L;    // 24 hours
                loadPlaylist(millis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate, including "LastBad7Html".
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched, if any.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString(
                "LastBad7Html",
                lastBadHtml
        );
        outState.putBoolean(
                "ShowingTrackInfo",
                showingTrackInfo
        );
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is stored and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(
                            "TrackInfoScrollY",
                            trackInfoScrollY
                    );
                }
            }
        }
        outState.putString(
                "TrackInfoTitle",
                trackInfoTitle
        );
        outState.putString(
                "TrackInfoAlbum",
                trackInfoAlbum
        );
        outState.putString(
                "TrackInfoArtist",
                trackInfoArtist
        );
        outState.putString(
                "TrackInfoYear",
                trackInfoYear
        );
        outState.putString(
                "TrackInfoShoutcast",
                trackInfoShoutcast
        );
        outState.putString(
                "TrackInfoDescription",
                trackInfoDescription
        );
        outState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady
        );
        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction
        );
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable
        );
        outState.putString(
                "StatusText",
                statusText
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "net.mivorio.dev278432.app406510.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            serviceIntent.putExtra(
                    "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE",
                    AudioManager.STREAM_MUSIC
            );
            bindService(
                    serviceIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        if (!cacheBindRequested) {
            // The return value is stored so onStop knows whether there is a binding to undo.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // them, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter
                );
            }
        }

        // Ringtone broadcast receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter
                );
            }
        }

        // Playlist broadcast receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter
                );
            }
        }
        // Brings the title, time and buttons up to date if the service is already bound.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio77673_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the sync task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }

        // Unregister our receiver that listens for goings-on with the audio service.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Set the reference to the track view back to null since it's connected to our UI.
        trackTitleView = null;
        // Set the reference to the seek bar back to null since it's connected to our UI.
        seekBar = null;
        // The refresh progress is stopped and the pending request dropped, since
        // onCreateOptionsMenu may run again before the next start.
        stopRefreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
