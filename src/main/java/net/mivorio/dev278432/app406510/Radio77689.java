/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending play, pause, stop, next and previous intents to a bound AudioService.
 * onStart binds the playback and cache services and registers three local broadcast receivers, and
 * onStop saves an expandable playlist and undoes those binds and registrations, so the receivers
 * only deliver between the two calls. The playlist is either built straight from resource arrays
 * or, when expandable, requested from Radio77689_PlaylistManager by load and expand intents; the
 * manager's result broadcasts replace the playlist field and hand it to the service. Service
 * broadcasts update the title, seek bar, elapsed time, blinking and play/pause buttons. A per-row
 * context menu offers track info, ringtone, sharing and cache actions, with info fetched in tasks
 * and shown in dialogs whose state is kept in the saved instance state.
 */
package net.mivorio.dev278432.app406510;

import android.Manifest;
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

public class Radio77689 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the fixed key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId; the share actions use it to
     * look up the app name when no track text is available.
     */
    int appIconId = -1;
    /**
     * Set by onToolbarSwatchReady from a background color other than -1 and painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * The last text passed to setTrackTitle, recorded even when the title view is missing. It is
     * saved under STATUS_TEXT_KEY and restored in onCreate, and the receivers compare it with
     * no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True when the resource arrays need expanding through Radio77689_PlaylistManager instead of
     * being built here; it gates the reload in onRestart and the save in onStop and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first of
     * onServiceConnected or refreshAdapter to see both a playlist and a service consumes it and
     * resets it to false.
     */
    private boolean autoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item while needRefresh holds, otherwise null; startRefreshAnimation and
     * stopRefreshAnimation can only animate when it is set.
     */
    private MenuItem refreshMenuItem;
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Records that a refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is inflated; it is saved across recreation for
     * the same reason.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefresh;
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Volatile and package-visible. isNewTrackHtml compares a live stream's uri with it, and a
     * match skips the stream metadata fetch and shows the dialog with unknown info.
     */
    volatile String lastBadHtml;
    /**
     * The list shown in the adapter. It is replaced by playlist manager broadcasts, or by the
     * service's own object when the service already holds a matching list, so both then share one
     * current index.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private Radio77689.AudioServiceReceiver audioServiceReceiver;
    private Radio77689.SetRingtoneReceiver setRingtoneReceiver;
    private Radio77689.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track info dialog should be visible; OK or cancel clears it, and a saved true
     * value in onCreate forces a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to pick the fetch, cleared when a result arrives or the fetch is cancelled,
     * and parcelled on save so a recreated screen can restart the fetch.
     */
    AudioItem pendingInfoItem;
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Vertical scroll of the info dialog's scroll view, read from the view in onSaveInstanceState
     * and reapplied by prepareTrackInfoDialog; new results reset it to 0 so they start at the top.
     */
    int trackInfoScrollY;
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These trackInfo strings are the text shown by prepareTrackInfoDialog; a null or empty value
     * hides that row, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Filled by setStreamTrackInfo with multi-line stream statistics; the other fetch paths set it
     * to an empty string so the row is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * The layout inflated when the info dialog is created; prepareTrackInfoDialog and
     * onSaveInstanceState look up its rows and scroll view.
     */
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop so its background pass stops between items.
     */
    private Radio77689.CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for an item: the title, then album, artist and label in parentheses,
     * each only if non-empty, then the uri for links. For example, title Song, artist B and label
     * C give Song (B, C). With no title, only the uri is used, and a null item gives an empty
     * name. A non-empty result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String shoutcast = audioItem.year;
                // Each part counts only when non-null and non-empty, so empty strings are left out
                // the same way as missing values.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // The nested branches put a comma only between parts that are present: album A and
                // year Y with no artist give Song (A, Y), and artist B alone gives Song (B).
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasShoutcast) {
                                title += ", " + shoutcast;
                            }
                        } else {
                            if (hasShoutcast) {
                                title += shoutcast;
                            }
                        }
                    }
                    title += ")";
                }
                // For remote items the uri is appended after a space, so title Song with uri U
                // gives Song U before wrapping.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                title = "";
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds a playlist matching this
     * screen's; any other broadcast is dropped so playback started elsewhere does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState,
                // so the sender has to include a valid state name with each STATE_CHANGED
                // broadcast.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    // Shows the service's now-playing text and the pause button before audio
                    // starts, and resets the seek bar and elapsed time to zero for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Clears the title after a stop unless it already shows the no_track
                    // placeholder, which is left in place.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // updatePlaybackUi refreshes the time and restarts the one-second progress
                    // poll for the playing track.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused playback makes the elapsed time blink; the other states call
                    // stopBlinking, which leaves it visible.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so rows can show the current track's new
                // state; recyclerView is expected to exist from onCreate on.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int positionMsecs = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMsecs);
                    setCurrentTimeText(TimeFormatter.format(positionMsecs));
                } else {
                    int positionMsecs = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(positionMsecs));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives the results of load and expand requests sent to Radio77689_PlaylistManager. The new
     * list is taken from Radio77689_PlaylistManager.getCurrentPlaylist rather than from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service is given the new list only if
                // it had none or was holding this screen's old list, so playback of another
                // screen's list is not taken over.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Loaded playlists take the stored REPEAT_MODE and the current shuffle mode,
                // whatever was saved with them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio77689_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist first carries the service's current index and playback
                    // state into the new list so the adapter highlights the right row; the
                    // setPlaylist call below repeats the handover when updateService is true.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is sent back for saving; the expanded branch below does not
                    // save because the expand request asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, a full expansion is started instead,
                // which also starts the refresh animation.
                startPlaylistExpansion();
            } else if ("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without saving; the refresh animation stops even when
                // no playlist came back.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio77689_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name PlaylistStatus does not define; only
                    // ERROR_EXPANDING needs handling here, because only an expansion runs the
                    // refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keys in this activity's own preferences, written by saveScrollState; restoreScroll reads
     * LIST_INDEX_KEY back to scroll the list.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // The service object comes from the binder's serviceRef; the null checks below cover
        // serviceRef.get returning null.
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // A non-empty service list that matches is adopted as this screen's own object so both
            // share index and state; a non-empty list that does not match is left playing; an
            // empty or missing one is replaced with this screen's list. setAutoPlay(false) keeps
            // the service from starting on its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter rva = (PlaylistAdapter) adapter;
                            rva.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // list. For example a paused track of this same list is not restarted, and a
                // playing track of any list is not interrupted.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // A track index from the AutoPlayTrack extra takes precedence over plain auto-play
                // of row 0; both are cleared here so only the first connection plays, and
                // refreshAdapter applies the same rule if the playlist arrives later.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else {
                    if (autoPlay) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        autoPlay = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName comp) {
            serviceBound = false;
        }
    };

    /**
     * On each connection the cache service first switches to audio_cache.dat and then loads
     * Radio77689_cache.dat if available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio77689_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Losing the connection also drops cacheSession; audioCacheService itself is cleared
            // in onStop.
            cacheBound = false;
            cacheSession = null;
        }
    };

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;

    /**
     * Milliseconds per second, used for the one-second postDelayed intervals.
     */
    private static final int SECONDS = 1000;

    // Toggles the visibility of the elapsed time view while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The visibility is applied from blinkVisible and then the flag flips, so successive
            // runs alternate between shown and hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * isPlaying, so the loop ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeMsecs = audioService.getPosition();
                    if (timeMsecs != -1) {
                        seekBar.setProgress(timeMsecs);
                        setCurrentTimeText(TimeFormatter.format(timeMsecs));
                    } else {
                        seekBar.setProgress(timeMsecs);
                        setCurrentTimeText("0:00");
                    }
                    // Posted on the seek bar when it exists, otherwise on the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1 * SECONDS);
                    }
                    return;
                }
                int timeMsecs = audioService.getPosition();
                if (timeMsecs != -1) {
                    setCurrentTimeText(TimeFormatter.format(timeMsecs));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1 * SECONDS);
                }
            }
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set when the cache service connects and cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Holds the return value of bindService, so onStop unbinds only a bind that the system
     * accepted.
     */
    private boolean cacheBindRequested;
    /**
     * True from a bind request until onStop, so onStart does not bind twice while a connection is
     * still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, paired with
     * pendingItemIndex for the row; both are -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Row index from the AutoPlayTrack launch extra, taken only on first creation; -1 means none.
     */
    private int autoPlayTrack = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in onStart; the playback intents in this class pass
     * AudioManager.STREAM_MUSIC instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick taps on shuffle or repeat replace its text instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    private int tintColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-row share entry; the options menu share is controlled by showShareAction.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blinker applies on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Built during construction on the main thread, so runnables posted from fetch callbacks run
     * there and may touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * the service's playback state, off the UI thread, and returns whether any record changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since both background and result steps read every field
         * through it.
         */
        Radio77689 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            // Storage and download availability are read once for the whole pass, not per item.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheExternal = NetworkState.isStorageAvailable();
                final boolean downloadFeature = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds another list, the empty item stands in for the
                    // current one and playlistPlaying stays false, so the playing-state block
                    // below is skipped.
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int last = activity.playlist.size();
                    for (int i = 0; i < last; i++) {
                        // Checked per item so cancel from onStop ends the loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String fileName = audioItem.uri;
                        boolean isNowPlayingItem = audioItem.isSameAs(nowPlayingItem);
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // A record flagged cached whose file is missing, or storage
                            // unavailable, is unflagged; a DOWNLOADED record whose file exists is
                            // flagged, and one whose file is gone is reset to NONE. Each of these
                            // changes sets needUpdate.
                            if (cacheItem.cached) {
                                if (!cacheExternal || !Radio77689.isCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    needUpdate = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheExternal && Radio77689.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded only when downloads are allowed and the
                            // item is downloadable and not a live stream.
                            if (downloadFeature && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistPlaying || !isNowPlayingItem) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }
                        // The item now playing gets STREAMING or PLAYING from the service, or
                        // PAUSED; a stopped service leaves its record unchanged.
                        if (playlistPlaying && isNowPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setItemStatus(fileName, state);
                                needUpdate = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk checks run; queued downloads and
                    // play states are left untouched.
                    final int last = activity.playlist.size();
                    for (int i = 0; i < last; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String fileName = audioItem.uri;
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.cached) {
                                if (!cacheExternal || !Radio77689.isCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    needUpdate = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheExternal && Radio77689.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                        needUpdate = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return needUpdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only when the task was not cancelled and
            // some record changed.
            if (!isCancelled()) {
                Boolean needUpdate = (Boolean) result;
                if (needUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                }
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * file at the cache service's path for the name exists.
     */
    private static boolean isCachedFile(Radio77689 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Builds the controls and list, restores saved state, reads the launch extras and then obtains
     * a playlist by one of three paths before tinting the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77689_activity_title);

        // The radio_controls layout replaces the music_controls stub; if inflation yields no view
        // the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet found and gets this activity as its click
        // listener; missing buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; many methods call getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        final RecyclerView rv = recyclerView;
        layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        if (appIconId == -1) {
            appIconId = AppUtils.getAppNameResId(this);
        }
        // The local flag is also true when a fetch was pending and only forces a fresh load below;
        // the field keeps the saved dialog flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = this.showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A restored pending item means the info dialog is about to be reshown, so it counts
            // as showing.
            showingTrackInfo = showingTrackInfo || pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // The AutoPlayTrack extra is used only on first creation, so a rotation does not replay
        // the track; auto-play likewise needs a fresh launch that is not from a notification.
        boolean fromNotification = false;
        Intent inputIntent = getIntent();
        if (inputIntent != null) {
            int intentAutoPlayTrack = inputIntent.getIntExtra("AutoPlayTrack", -1);
            if (savedInstanceState == null) {
                autoPlayTrack = intentAutoPlayTrack;
            }
            fromNotification = inputIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = savedInstanceState == null && !fromNotification;

        // With the manager idle, an expandable list is requested by a load and any other list is
        // built here from the resource arrays. With the manager busy no new request is sent; the
        // flags are recomputed on first creation only and the refresh animation shows if it is
        // expanding.
        if (!Radio77689_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77689_track_types, R.array.Radio77689_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, computed as long; a shown info
                // dialog lowers it to 0.
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // The four resource arrays are read together by index, so each array needs one
                // entry per track. Repeat starts OFF here, while the manager branches use the
                // stored repeat mode.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio77689/radio_playlist_51";
                playlistExpander = playlistExpander.addTracks(this, R.array.Radio77689_track_files, R.array.Radio77689_track_titles, R.array.Radio77689_track_descriptions, R.array.Radio77689_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlistExpander.shuffleMode = shuffleMode;
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags, since saved ones were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77689_track_types, R.array.Radio77689_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio77689_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adParent);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyTintColor to take the text color from the toolbar theme.
        applyTintColor(-1);
    }

    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Creates the two track info dialogs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case INFO_DIALOG_ID: {
                // A new trackInfoView is inflated each time the dialog is created, replacing the
                // previous reference.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // An indeterminate progress dialog shown while a fetch runs; onPrepareDialog starts
            // the fetch each time it is shown.
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog builds a fresh one and onPrepareDialog starts a new fetch; with no
                // task running nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }

            // Ids other than the two info dialogs are created by the superclass.
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
     * INFO_DIALOG_ID.
     */
    void prepareTrackInfoDialog() {
                // Fills nothing unless the dialog is meant to be shown and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        final String title = trackInfoTitle;
                        // An empty or null title shows the track_has_no_title placeholder instead.
                        final String titleTextString = title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title);
                        titleText.setText(titleTextString);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);

                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // For each optional field the heading, divider and text are shown together
                    // when the value is non-empty and all set to GONE otherwise; each lookup is
                    // null-checked so a layout without a row still works.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView activityScrollView = scrollView;
                                // Posted so the scroll runs after the dialog lays out the new
                                // text; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {

                                    public void run() {
                                        activityScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * For the progress dialog, picks and starts the fetch for pendingInfoItem; the info dialog is
     * filled by prepareTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case INFO_DIALOG_ID: {
                prepareTrackInfoDialog();
                break;
            }

            case GET_TRACK_INFO_DIALOG_ID: {
                // Captured in a final local so the callbacks below use this item even if the field
                // changes.
                final AudioItem infoItem = pendingInfoItem;
                if (infoItem != null) {
                    // Live streams fetch stream metadata, unless their uri equals lastBadHtml, in
                    // which case the dialog opens at once with unknown info.
                    if (infoItem.type.isLiveStream()) {
                        if (isNewTrackHtml(infoItem.uri)) {
                            pendingInfoItem = infoItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio77689StreamInfoListener(this, infoItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(infoItem.uri);
                        } else {
                            showTrackInfo(infoItem, StreamInfo.unknown());
                        }
                        break;
                    }
                    // Items that are not live streams read tags through an asset task or a remote
                    // task, sharing the one callback below.
                    pendingInfoItem = infoItem;
                    // The callback clears the fetch state at once and then, on the main looper,
                    // swaps the progress dialog for the info dialog filled from the result; a null
                    // result or null tags leave those rows empty.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        // The stream statistics row is emptied because it applies
                                        // only to live streams.
                                        trackInfoTitle = infoItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
                                        trackInfoAlbum = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
                                        trackInfoYear = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(INFO_DIALOG_ID);
                                        isNewTrackHtml(infoItem.uri);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items open the file from the packaged assets; any other item is
                    // fetched by uri with the remote task.
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = infoItem.uri;
                            // The path joins folder and uri, for example folder
                            // Radio77689/radio_playlist_51 and uri a.mp3 give
                            // Radio77689/radio_playlist_51/a.mp3; a null or empty folder uses the
                            // uri alone.
                            final String folderName = playlist != null ? playlist.folder : "Radio77689/radio_playlist_51";
                            String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        trackInfoTitle = infoItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(INFO_DIALOG_ID);
                                        isNewTrackHtml(infoItem.uri);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Remote fetch by uri for items that are neither live streams nor assets.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(infoItem.uri);
                } else {
                    // With no pending item, as after a restore without a fetch, the progress
                    // dialog is removed by a posted runnable instead of during its own
                    // preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri gives false. For example with
     * lastBadHtml set to U, uri U gives false and uri V gives true.
     */
    private boolean isNewTrackHtml(String trackUri) {
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    /** Ends a finished fetch: as showTrackInfo does first. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as the fetch results set them. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once and then, on the main looper, replaces the progress dialog
     * with the info dialog filled from the stream info.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // The dialog calls are posted so they run on the main looper whichever thread delivers
            // the result.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields for a live stream; artist, album and year are emptied because
     * stream metadata carries none.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // StreamInfo.unknown() is compared by reference, so only that exact object counts as no
        // data and gives a title-only dialog.
        if (info != null && info != StreamInfo.unknown()) {
            final String line = System.getProperty("line.separator");
            final String streamTitle = info.getSongTitle();
            // A stream song title goes below the station title after a blank line, for example
            // Station, blank line, Song.
            if (streamTitle.length() > 0) {
                trackInfoTitle = item.title + line + line + streamTitle;
            } else {
                trackInfoTitle = item.title;
            }
            String statusText;
            // A status of 0 reads as offline and any other value as online.
            if (info.status != 0) {
                statusText = getString(R.string.metadata_status_online);
            } else {
                statusText = getString(R.string.metadata_status_offline);
            }
            // The statistics become five lines: status, current and unique listeners, peak
            // listeners, max listeners and bitrate, with no separator after the last.
            shoutcast = statusText + line;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + line;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + line;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        final String none = "";
        trackInfoArtist = none;
        trackInfoAlbum = none;
        trackInfoYear = none;
        trackInfoDescription = item.description;
    }

    /**
     * Ids 2 and 3 select the two info dialogs in onCreateDialog and onPrepareDialog.
     */
    private static final int INFO_DIALOG_ID = 2;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77689_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The share item is made an always-shown action with its icon, or removed when showShareAction
     * is off; the refresh item is kept only when needRefresh holds, and a pending animation starts
     * once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the superclass's three-argument variant, which gets the inflater,
        // the menu and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items handled here return true; the rest, including both shuffle entries, fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Only shows a message; it does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // A manual refresh saves the scroll position first, since the expansion result will
            // reset the adapter and restoreScroll reads the saved row.
            case R.id.refresh: {
                saveScrollState();
                startPlaylistExpansion();
                trackEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77689");
                handled = true;
                break;
            }
            // The repeat entries need a playlist; without one they are left to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Builds the share text from the service's now-playing text, or from this playlist's
            // current item when the service has no track, and falls back to listening to the app
            // name.
            case R.id.share: {
                String text = "";
                // This branch uses the service's track whether or not it belongs to this screen's
                // playlist; a remote current item adds its uri after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text, for example no service track and no current row, shares listening
                // to the app name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appIconId))
                        : text;
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                handled = true;
                break;
            }
            // The mode is stored, but handled stays false so the superclass also sees the
            // selection.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // The superclass is asked only when this switch did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adParent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * When returning to an expandable playlist, an EXPANDED status triggers a new expansion and a
     * SAVED status a load with a one-day max age; other statuses send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built in onCreate and need no reload here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77689_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Only records the retain; the superclass supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the info dialog state and the playlist flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is parcelled so the recreated screen can restart its fetch.
        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view and written only while the dialog is
        // shown; otherwise onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoSV = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoSV != null) {
                final int scrollY = trackInfoSV.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running fetch and stops the blinker so neither touches this screen after it is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Dropped before super.onDestroy; the service is unbound in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the services and registers the receivers that onStop undoes, then updates the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent carries the music stream type; serviceBinding keeps a second bind from
        // being issued while the first is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound once per start cycle; a false return leaves
        // cacheBindRequested false so onStop does not unbind it.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77689.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only if it is null; onStop
        // unregisters and nulls it, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            receiverFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio77689.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio77689.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio77689.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }
        // audioService keeps its reference from an earlier connection until onDestroy, so the
        // controls can refresh before the new bind completes.
        updatePlaybackUi();
    }

    /**
     * A background color of -1 leaves the controls bar as it is; the text color always goes to
     * applyTintColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(txtColor);
    }

    /**
     * The playlist travels to the manager through its static setter; only the file name is an
     * intent extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.action.SAVE", null, this, Radio77689_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77689_playlist.json");
        // Must be set before startService so the manager sees this playlist when it handles SAVE.
        Radio77689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends a seed playlist and the four resource array ids to the manager, which broadcasts
     * EXPANDED or ERROR when done.
     */
    private void startPlaylistExpansion() {
        Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77689_PlaylistManager.class);
        // The seed has folder, source, shuffle, repeat and id but no tracks; the tracks are built
        // by the manager from the resource array ids below.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio77689/radio_playlist_51";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        playlistExpander.shuffleMode = shuffleMode;
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Radio77689_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77689_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77689_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77689_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77689_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77689_playlist.json");
        // Asks the manager to save the result, so the EXPANDED branch of the receiver does not
        // save again.
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The max age is passed in milliseconds; the receiver handles the resulting LOADED or
     * NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.action.LOAD", null, this, Radio77689_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77689_playlist.json");
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Expands the refresh item's action view, or, if the menu is not built yet, records the
     * request so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean failedAnimation = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            failedAnimation = true;
        }
        // For example a call from onCreate, before the menu exists, sets it true; a call with the
        // item present clears it.
        startProgressWhenReady = failedAnimation;
    }

    /**
     * Also clears any pending start so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Aligns the service's current track with the newly loaded playlist before handing it over.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service playlist is neither this screen's playlist nor the same
                // list as newPlaylist, the service is left untouched and keeps its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise the item is found in the new list first by
                    // indexOf and then by uri. For example a track at row 3 before and row 5 after
                    // gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service holds a list, including when
                // that list equals this screen's.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new list reaches the service even when the service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Handles the playback buttons and the shuffle and repeat indicators; clicks on other views
     * are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play always hands this screen's list to the service, replacing whatever it
                    // held, then plays the current index.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no playlist the index sent is 0; otherwise it is the list's current
                        // index as is.
                        int currentTrack = 0;
                        if (playlist != null) {
                            currentTrack = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", currentTrack);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        startService(playIntent);
                        trackEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio77689");
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // While the service holds this list, previous goes through the service; otherwise
                // only the highlighted row moves and nothing plays.
                case R.id.prev: {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        // notifyDataSetChanged redraws the list so the moved highlight is shown.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode, and
                // confirms with a toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing playlist
                // or mode treated as OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the one stored toast gets the new text.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores it under REPEAT_MODE, which
     * getRepeatMode reads for lists loaded later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before the method
                // returns.
                prefsEditor.commit();
            }
        }
        showToast(toastText);
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Sets the mode on this playlist, on the service's playlist even if it is a different list,
     * and in the stored PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        // The service's list is changed in place through the reference getPlaylist returns.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        showToast(toastText);
    }

    /**
     * A fixed file name rather than getPreferences, so the stored shuffle and repeat modes are not
     * tied to this activity class.
     */
    private SharedPreferences getPlayerPrefs() {
        String name = "net.mivorio.dev278432.app406510.AudioActivity";
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * The stored mode wins; without one, the playlist's mode, then the service's, then SEQUENTIAL
     * are used in that order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        if (savedMode != null) {
            // valueOf throws if the stored string names no ShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    /**
     * Returns the stored REPEAT_MODE, or OFF when none is stored; an unrecognized stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * True whenever the service holds a list matching this one, in any playback state including
     * paused and stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A row tap plays that row and logs a Play event.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        trackEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77689");
    }

    /**
     * Each entry's group id encodes the action and its item id the row position;
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info dialog for the row.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification and alarm entries need only
            // their flags.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row; handled groups return true
     * whether or not their action could run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row and goes to the superclass.
        if (position != -1) {
            int id = item.getGroupId();
            switch (id) {
                // Groups 1 to 3 first need the write-settings permission, asked for through
                // requestWriteSettingsPermission, then the storage permission in
                // handleRingtoneRequest; the group number is passed on as the request code.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appIconId));
                                }
                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                }
                // Showing the progress dialog starts the fetch, since onPrepareDialog reads
                // pendingInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingInfoItem = track;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }

                // Downloads a downloadable, non-live track and plays it once the download
                // completes through a service PendingIntent carrying the row index, playlist id,
                // manager prefix, optional title and a PendingIntent for loading the saved
                // playlist.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next,
                                // since PendingIntents with the same code and equal intents would
                                // be merged.
                                final int requestCode = RequestCodes.next();
                                Playlist pl = playlist;
                                final int trackIndex = position;
                                final String trackTitle = track.title;
                                final Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, Radio77689.this, AudioService.class);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                                if (pl != null) {
                                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", pl.id);
                                }
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77689_PlaylistManager.actionPrefix());
                                if (trackTitle != null && trackTitle.isEmpty() == false) {
                                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
                                }
                                // The load PendingIntent names the same Radio77689_playlist.json
                                // file the manager saves.
                                final Intent loadIntent = Radio77689_PlaylistManager.createLoadIntent(this, "Radio77689_playlist.json");
                                final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent servicePendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                // With the cache service bound, the download is started directly;
                                // otherwise a DOWNLOAD intent starts the service with autoplay and
                                // the PendingIntent as extras.
                                if (servicePendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(track.uri, false, true, servicePendingIntent);
                                    } else {
                                        boolean autoPlay = true;
                                        final Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, Radio77689.this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", autoPlay);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                        startService(downloadIntent);
                                    }
                                    trackEvent();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio77689");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                // Queues a download without autoplay, directly or through a DOWNLOAD intent when
                // the cache service is not bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    final Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                    boolean autoPlay = false;
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", autoPlay);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.downloadDefault(track.uri);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }

                // Both groups play the row the same way a row tap does.
                case 14:
                case 15: {
                    playTrack(position);
                    trackEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77689");
                    break;
                }

                // Pauses only when the row is the current track of the list the service holds; any
                // other row is ignored.
                case 16: {
                    boolean requeue = false;
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            requeue = true;
                        }
                    }
                    if (requeue) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case 17: {
                    boolean requeue = false;
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            requeue = true;
                        }
                    }
                    if (requeue) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Resets the row's saved progress to 0; if the row is the service's current track
                // of this list, playback is stopped first.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean force = false;
                        boolean dataChanged = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            force = true;
                        }
                        if (force) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            dataChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                dataChanged = true;
                            }
                        }

                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached file directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService == null) {
                                final Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                }

                // Groups not handled here go to the superclass.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Reached for every handled group, whether or not its action ran.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Permission is checked again on return: granted continues the pending ringtone request,
        // refused clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    handleRingtoneRequest(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the menu groups passed through handleRingtoneRequest; a granted first
     * result sets the matching ringtone type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after any result, including ones handled by the
        // superclass.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the pending group and row, then asks with a dialog; OK opens the system
     * write-settings screen for this package, and cancel or the negative button clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    case Dialog.BUTTON_POSITIVE: {
                        // The result arrives in onActivityResult with code 50.
                        final Intent panelIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        panelIntent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(panelIntent, 50);
                        break;
                    }

                    default: {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }

            }
        };

        String permissionRequestMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequestMessage, clickListener, cancelListener);
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = false;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            final int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = true;
            }
        } else {
            // A missing TelephonyManager is counted as a phone being present.
            phoneAvailable = true;
        }
        return phoneAvailable;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting the ringtone; without it the request goes
     * through the permission flow and the answer arrives in onRequestPermissionsResult.
     */
    private void handleRingtoneRequest(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;
        // Records the pending group and row first so onRequestPermissionsResult can finish the
        // request.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains first and OK requests the permission with
            // the recorded code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestMessage = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            case Dialog.BUTTON_POSITIVE: {
                                final String permissions[] = new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                ActivityCompat.requestPermissions(Radio77689.this, permissions, permissionRequestCode);
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }

                    }
                };
                showPermissionDialog(permissionRequestMessage, clickListener, cancelListener);
            } else {
                // Without a rationale the permission is requested at once with the group as its
                // code.
                final String permissions[] = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
            return;
        }
        // With the permission held, the group maps straight to a ringtone type and the pending
        // request is cleared.
        switch (requestCode) {
            case 1: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by which; cancelling the dialog
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String permissionRequestMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(permissionRequestMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * True only when external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks storage, playlist, row, live stream and, for ringtones, telephony in that order, each
     * failure with its own toast; otherwise SetRingtoneService gets the item, folder and type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            final String typeLabel = getRingtoneLabel(ringtoneType);
            final String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams cannot be set as any ringtone type.
                    if (audioItem.type.isLiveStream()) {
                        final String typeLabel = getRingtoneLabel(ringtoneType);
                        final String message = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The playlist folder is passed along with the item.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label string for the toasts.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                labelResId = R.string.alarm_sound;
                break;
            }

            // Types other than the three handled here throw IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(labelResId);
    }

    /**
     * Lowercasing Radio gives radio_event.
     */
    private static String trackEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The time view is looked up on first use; without one the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Leaves the time visible after stopping the blinker; nothing happens until the time view has
     * been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar again after onStop cleared it, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Creates the adapter on first use with this activity as its click and context listeners,
     * otherwise swaps in the current playlist, then restores scroll and applies pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // A null playlist is passed as is; the row layout is audio_list_row_radio77689.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77689));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter rva = (PlaylistAdapter) adapter;
                rva.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by saveScrollState, or row 0.
        restoreScroll();
        // Same rule as onServiceConnected: an auto-play track from the intent plays if the service
        // is stopped or paused on another list, else row 0 under autoPlay. For example
        // AutoPlayTrack 2 with a stopped service plays row 2; autoPlay clears once playlist and
        // service both exist.
        if (playlist != null && audioService != null) {
            boolean playing = false;
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                playing = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (playing) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlay) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                playing = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (playing) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, plus the playlist's
     * playback state and current index.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is fully visible.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Radio77689.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        prefsEditor.putString(PLAYER_STATE_KEY, playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt(CURRENT_TRACK_KEY, currentTrack);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Restores only the list position; the stored state and track keys are not read back here.
     */
    private void restoreScroll() {
        final SharedPreferences prefs = getPreferences(Radio77689.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the sync task and undoes what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save while the manager is saving or expanding would race its own write.
        if (playlistExpandable && !Radio77689_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind is unbound too, since bindService already registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // audioCacheService is dropped here, so cache actions fall back to intents until the next
        // connection.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again; a null title view also makes
        // updatePlaybackUi reset the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * statusText is updated even when the title view cannot be found, so it can be saved and shown
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist's current index, then plays that row through the service if the adapter
     * has an item for it; a missing item or service does nothing more.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter rva = (PlaylistAdapter) adapter;
            audioItem = rva.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Clearing the title view makes updatePlaybackUi fetch the new now-playing text
                // from the service.
                trackTitleView = null;
                // When not bound yet, the same play intent is used to bind; otherwise the controls
                // refresh at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Updates title, time, poll and buttons only while the service holds this screen's list.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    // The title is taken from the service only after the view reference was
                    // cleared, by onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int timeMsecs = audioService.getPosition();
                    if (timeMsecs != -1) {
                        setCurrentTimeText(TimeFormatter.format(timeMsecs));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing first keeps a second one-second loop from starting on this
                            // view.
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1 * SECONDS);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause; each button is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only while the service holds this list, so another list's playback shows
        // the play button here.
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints the controls; -1 takes the text color from the toolbar theme, and a missing theme
     * leaves the previous tint.
     */
    private void applyTintColor(int txtColor) {
        // With no toolbar theme attribute, tintColor keeps its old value.
        if (txtColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context baseColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                txtColor = ThemeUtils.getTextColor(baseColor);
                tintColor = txtColor;
            }
        } else {
            tintColor = txtColor;
        }
        // activeColor defaults to the tint and becomes the theme's accent color when a toolbar
        // theme is found.
        activeColor = tintColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context baseColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            activeColor = ThemeUtils.getAccentColor(baseColor, tintColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Supplies audio_main, whose views are the ones looked up by id throughout this class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set from the default display's rotation in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
}
