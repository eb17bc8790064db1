/*
 * Runs the radio station list screen. It gets a playlist and shows it in a RecyclerView, then
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * onCreate either builds the playlist straight from resource arrays or asks the playlist manager
 * service to load or expand it; that service's local broadcasts come back to
 * PlaylistManagerReceiver, which installs the list through syncServicePlaylist and setupAdapter.
 * onStart binds both services and registers three local receivers, and onStop unbinds and
 * unregisters them, so the service references are only meant to be used between those two calls.
 * AudioServiceReceiver acts only while the service's playlist matches this one, updating the
 * title, time label, play/pause buttons and blinking time label. Track details come from a
 * progress dialog that runs a stream, asset or remote info task and then shows a details dialog
 * through showTrackInfo.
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
import android.content.res.AssetFileDescriptor;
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
 * The three interfaces let this activity handle its own control-button clicks, row taps from
 * PlaylistAdapter and the building of each row's context menu, so setupAdapter passes `this` three
 * times.
 */
public class Shoutcastradio_1584018118_92018b966c extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created once in the static initializer and shared by every instance; isParentReachable asks
     * it whether this activity can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper;
    /**
     * -1 marks "not yet set"; onCreate fills it only while it still holds -1, and the share paths
     * pass it to AppUtils.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * True from the moment showTrackInfo opens the details dialog until the user presses OK or
     * cancels it. It is saved across recreation, and while it is true onCreate asks for a playlist
     * load with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * These strings fill the details dialog in setupDialogHandler and survive recreation through
     * the saved-state bundle. showTrackInfo always sets artist, album and year to "", so those
     * three rows stay hidden for radio items.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum,
            trackInfoYear, trackInfoDescription, trackInfoShoutcast;
    static {
        activityHelper = new MivorioActivity.ParentChecker();
    }
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Keys in the activity-private preferences from getPreferences. saveListState writes all
     * three, and restoreListPosition reads only PREF_LIST_INDEX back.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Action strings for intents sent to the playlist manager service. The five broadcast names
     * below are exactly the actions the PlaylistManagerReceiver filter in onStart listens for, so
     * a renamed broadcast would no longer reach this screen.
     */
    private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.action.EXPAND";
    protected static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.broadcast.ERROR";
    /**
     * The same file name goes into load, save and expand requests and into createLoadIntent, so
     * all of them work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1584018118_92018b966c_playlist.json";
    /**
     * Asset folder given to every playlist this screen builds. onPrepareDialog also uses it as the
     * path prefix for asset items when no playlist folder is available.
     */
    private static final String AUDIO_FOLDER_NAME = "Shoutcastradio_1584018118_92018b966c/radio_playlist_145";
    /**
     * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE. Any code that
     * opens the same name reads and writes the same values.
     */
    private static final String PREFS_FILE = "net.mivorio.dev278432.app406510.AudioActivity";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the key strings, not
     * the constant names, are what a saved bundle has to match.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_REFRESH_ICON_VISIBLE = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Maximum playlist age in milliseconds, sent as the MAX_AGE_MILLISECS extra: 0 while track
     * info is showing or being fetched, otherwise 60 * 60 * 24 * 1000 = 86,400,000, which is one
     * day. onRestart always uses the one-day value.
     */
    private static final int LOAD_PLAYLIST_CACHE_TIME_SHOWING = 0;
    private static final int LOAD_PLAYLIST_CACHE_TIME_NOT_SHOWING = 60 * 60 * 24 * 1000;
    /**
     * Used only when audioCacheService is not bound: the request then goes to AudioCacheService as
     * a started-service intent instead of a direct method call.
     */
    private static final String ACTION_DOWNLOAD = "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "net.mivorio.dev278432.app406510.AudioCache.action.DELETE";
    /**
     * Handed to the cache service in onServiceConnected: CACHE_FILENAME through switchCurrentFile
     * and the index file through loadFileIfAvailable.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_INDEX_FILENAME = "Shoutcastradio_1584018118_92018b966c_cache.dat";
    /**
     * ACTION_PLAY goes into the pending auto-play intent built for download-and-play, and
     * ACTION_START_AUDIO_SERVICE is the intent used to bind AudioService in onStart.
     */
    private static final String ACTION_PLAY = "net.mivorio.dev278432.app406510.audio.action.PLAY";
    private static final String ACTION_START_AUDIO_SERVICE = "net.mivorio.dev278432.app406510.audio.action.START";

    /**
     * The five audio broadcasts are the filter for AudioServiceReceiver, and the two ringtone
     * broadcasts are the filter for SetRingtoneReceiver. Each receiver is registered with
     * LocalBroadcastManager, so it only sees broadcasts sent inside this app.
     */
    private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.broadcast.ERROR";
    private static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR";

    /**
     * Extra keys shared with AudioService, AudioCacheService and the playlist manager service;
     * each side has to use the same string for a value to get through.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev278432.app406510.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev278432.app406510.extra.FROM_URI";
    private static final String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";

    // Player type passed to the audio service for radio playback
    private static final int PLAYER_TYPE = 3;

    /**
     * Ids for the managed dialogs shown with showDialog: 2 is the details dialog and 3 is the
     * indeterminate "getting track info" progress dialog. onCreateDialog builds each one and
     * onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. Each menu item carries the action as its group id and the track
     * index as its item id, which is how onContextItemSelected recovers both from one MenuItem.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_PLAY_GROUP = 14;
    private static final int MENU_PLAY_STREAM_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_RESET_STATUS_GROUP = 18;
    private static final int MENU_DELETE_DOWNLOADED_GROUP = 19;

    /**
     * Mirrors the text last passed to setTrackTitle even when no title view exists. It is saved
     * across recreation and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    String statusText;
    /**
     * Build-time switches copied into the per-instance flags further down; onCreateContextMenu and
     * onContextItemSelected check those flags before offering or carrying out each action.
     */
    private static final boolean RINGTONES_ALLOWED = false;
    private static final boolean NOTIFICATIONS_ALLOWED = false;
    private static final boolean ALARMS_ALLOWED = false;
    private static final boolean SHARING_ALLOWED = true;

    private static boolean enabled = true;

    /**
     * Assigned only in onCreateDialog for dialog 2. setupDialogHandler fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;  // Dialog in which to show track info
    /**
     * bindRequested is set as soon as bindService is called, and audioBound only once
     * onServiceConnected runs. Checking both in onStart stops a second bind while the first is
     * still pending, and onStop unbinds if either is set.
     */
    private boolean audioBound;
    private AudioService audioService;
    /**
     * cacheBindRequested holds bindService's return value, so a failed bind is tried again on the
     * next onStart and is never passed to unbindService.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private boolean bindRequested;
    /**
     * True when Playlist.isExpandable reports the track resources need expanding. The list is then
     * owned by the playlist manager service: loaded in onCreate, saved in onStop and reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is restored
     * from the bundle on recreation and recomputed on a fresh launch.
     */
    private boolean needRefreshAction;
    private TrackInfoTask cacheMetadata;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Auto-play requests that need both a playlist and a connected AudioService. Whichever of
     * onServiceConnected or setupAdapter first sees both performs the play and clears these
     * fields, so the request runs at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the last one instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType dataSource = PlayerType.STREAM;

    /**
     * Both colors are overwritten in applyToolbarColors whenever a color is passed in or the
     * toolbar theme attribute resolves. themeAccentColor always follows themeColor, then the
     * theme's accent when one is found.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Background color for the music controls, set only when the toolbar swatch arrives with a
     * value other than -1.
     */
    private int toolbarSwatchColor;

    /**
     * refreshVisible records a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshVisible;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the service bindings
     * it reads.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Request codes handed to the permission APIs; they also select the RingtoneManager type in
     * setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATIONS = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARMS = 3;

    /**
     * -1 means no ringtone request is waiting. Both are set before any permission prompt and reset
     * on every outcome, so a later grant always applies to the track that asked for it.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrack = -1;
    private boolean alarmAllowed = ALARMS_ALLOWED;
    private boolean notificationAllowed = NOTIFICATIONS_ALLOWED;
    private boolean ringtoneAllowed = RINGTONES_ALLOWED;
    private boolean shareAllowed = SHARING_ALLOWED;
    private boolean shareMenuVisible = true;

    /**
     * Flipped by the blinker on each run; it holds the visibility the next run will apply, not the
     * current one.
     */
    private boolean timeLabelVisible = false;

    /**
     * Created with the no-argument constructor during field initialization, so it posts to the
     * looper of the thread that builds the activity. showTrackInfo and the dialog-removal paths
     * use it to run their work there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Filled in onCreate from the default display and -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Each run applies timeLabelVisible and then inverts it, so successive runs alternate the time
     * label between visible and invisible. It is started when playback is paused, and every stop
     * call in this file also forces the label back to VISIBLE so it never stays hidden.
     */
    private Blinker timeLabelBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef.get(), which can yield null, so
            // every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            updateNowPlaying();
            // A service already paused on this list when the screen connects starts the blinking
            // label straight away, matching what the Paused broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeLabelBlinker != null) {
                        timeLabelBlinker.start();
                    }
                }
            }
            // Reconciles the two playlists. If the service has no list or an empty one, it is
            // given ours. If it holds a matching list, this screen adopts the service's instance
            // so the rows show its current index and state. If it is playing some other list,
            // nothing is changed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Uses the same play condition as setupAdapter. For example, a service paused on
                // another list gets the requested track, a service paused on this list stays
                // paused, and a playing service is never interrupted. The request is cleared
                // either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };

    /**
     * On connect the cache service switches to this screen's cache file and loads its index file
     * when one exists; a disconnect clears the bound flag and cacheMetadata.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCurrentFile(CACHE_FILENAME);
            audioCacheService.loadFileIfAvailable(CACHE_INDEX_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMetadata = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1584018118_92018b966c_activity_title);
    }

    /**
     * Returns "radio_event": the lower-cased activity type with "_event" appended.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated before the view lookup, so saved state and the Stopped check see the
     * new text even when the title view cannot be found.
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
     * Looks the time view up lazily and caches it. onStop does not clear this field, so the cached
     * view is reused after a restart.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The first call creates the adapter with this activity as context, row-click listener and
     * context-menu listener; later calls only swap in the current playlist. After that it restores
     * the scroll position and then handles any pending auto-play.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_shoutcastradio_1584018118_92018b966c;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Called after the adapter has the data, so scrollToPosition targets rows that exist.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A paused service on this same playlist is left paused rather
                // than restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the top row index saved by saveListState and defaults to 0, the first row, when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt(PREF_LIST_INDEX, 0);  // Previous top item
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only or absent makes setRingtone refuse
     * with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds an empty template playlist that carries folder, shuffle mode, repeat OFF and id,
     * publishes it through the manager's static setter and starts the manager with the four track
     * resource array ids. SAVE_AFTER_EXPANDING asks for the result to be written to
     * PLAYLIST_FILENAME, and the answer comes back as BROADCAST_PLAYLIST_EXPANDED or
     * BROADCAST_PLAYLIST_ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
                Shoutcastradio_1584018118_92018b966c_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = AUDIO_FOLDER_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as the id here, for the directly built list in onCreate, and as
        // the PLAYLIST_ID extra in download-and-play, so all three carry the same id.
        expander.id = this.getClass().getName();
        Playlist playlist = expander.build();
        Shoutcastradio_1584018118_92018b966c_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1584018118_92018b966c_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1584018118_92018b966c_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1584018118_92018b966c_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1584018118_92018b966c_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays up until the receiver hears EXPANDED or an ERROR_EXPANDING status and
        // calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME no older than maxAgeMilliseconds. A LOADED
     * broadcast installs the list, and NOT_LOADED makes the receiver fall back to expandPlaylist,
     * so a stale or missing file leads to a rebuild.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Shoutcastradio_1584018118_92018b966c_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The current list is published through the static setter before the service starts, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Shoutcastradio_1584018118_92018b966c_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Shoutcastradio_1584018118_92018b966c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * WRITE_SETTINGS became a special permission in API 23 (M), so older releases report true
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1584018118_92018b966c_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With View.NO_ID, the inflated root keeps the id declared in its own layout
            // instead of taking one from the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub has been inflated so the ids from radio_controls can be found;
        // a missing button is simply left without a listener.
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

        // The layout is expected to contain R.id.recycler; setupAdapter, playTrack and the
        // receivers all read recyclerView without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean isShowingProgressWhenRestarted = false;
        // A non-null saved pendingTrackItem means a track-info fetch was running when the activity
        // was destroyed; onCreate then asks for a zero-age load, and the managed progress dialog
        // restarts the fetch through onPrepareDialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            isShowingProgressWhenRestarted = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshVisible = savedInstanceState.getBoolean(STATE_REFRESH_ICON_VISIBLE);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so recreating the screen
            // (for example after rotation) does not restart that track. autoPlayPending is
            // likewise set only on a fresh launch that did not come from the notification.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // When the manager is idle, an expandable list is requested from its file, and a
        // non-expandable one is built here directly from the four resource arrays and shown at
        // once. When a load or expand from before recreation is still running, this screen only
        // waits for its broadcast and shows progress if the work is an expand.
        if (!Shoutcastradio_1584018118_92018b966c_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584018118_92018b966c_track_types, R.array.Shoutcastradio_1584018118_92018b966c_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If getting metadata, don't reload playlist. Assume current one is good.
                long maxAgeMilliseconds = showingTrackInfo || isShowingProgressWhenRestarted ?
                        LOAD_PLAYLIST_CACHE_TIME_SHOWING :
                        LOAD_PLAYLIST_CACHE_TIME_NOT_SHOWING;
                // For example, reopening the screen with no dialog shown asks for a file up to
                // 86,400,000 ms (one day) old, while reopening with the details dialog up asks for
                // age 0.
                startPlaylistLoad(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = AUDIO_FOLDER_NAME;
                expander = expander.addTracks(this,
                        R.array.Shoutcastradio_1584018118_92018b966c_track_files,
                        R.array.Shoutcastradio_1584018118_92018b966c_track_titles,
                        R.array.Shoutcastradio_1584018118_92018b966c_track_descriptions,
                        R.array.Shoutcastradio_1584018118_92018b966c_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // On recreation these flags were already restored from the bundle, so they are only
            // recomputed on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584018118_92018b966c_track_types, R.array.Shoutcastradio_1584018118_92018b966c_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1584018118_92018b966c_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the toolbar theme's text color; onToolbarSwatchReady
        // later calls it again with the vibrant swatch color.
        applyToolbarColors(-1);  // Default
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Loads a content ad into the same layout that onCreate used once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * A color of -1 means use the toolbar theme's text color; any other value is used as given.
     * The accent color is then resolved from the themed context with themeColor passed alongside,
     * and themeColor tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarUiTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarUiTheme != 0) {
                // When the toolbar theme attribute resolves to 0, themeColor keeps its previous
                // value and is used for the tints.
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarUiTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int toolbarUiTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarUiTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarUiTheme), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
        // A swatch of -1 leaves the control background unchanged, while vibrantColor is passed on
        // unchecked, so a -1 there again falls back to the theme text color.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The framework calls this once per id and reuses the dialog until removeDialog is called.
     * Dialog 2 keeps its inflated view in trackInfoView, and both its OK button and a cancel clear
     * showingTrackInfo so that state is no longer saved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next showDialog builds a new one and onPrepareDialog starts a new fetch. With no
            // task running, the cancel leaves pendingTrackItem untouched.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd;
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the track info dialog (dialog 2) from the trackInfo fields; onPrepareDialog does it for
     * dialog 2, and the track info pieces call it before showing the dialog.
     */
    void setupDialogHandler() {
                // Each of artist, album, year, shoutcast and description follows one pattern:
                // non-empty text shows its heading, divider line and value, while null or empty
                // text sets all three to GONE so no gap remains. Only the title always shows,
                // falling back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when there is a description,
                            // and it is posted so it runs after the text has been laid out rather
                            // than against the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Runs on every showDialog, not just the first. For dialog 3 it starts a fetch for
     * pendingTrackItem, and a missing item makes it remove the dialog again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                setupDialogHandler();
                break;

            case DIALOG_GET_TRACK_INFO:
                // Copied into a final local because the listeners below capture it and the field
                // may be cleared before they run.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        String source = trackItem.uri;
                        // For example, a first request for stream A that returns
                        // StreamInfo.unknown() stores A in lastBadHtml, so a second request for A
                        // shows the details at once with no shoutcast block and no fetch. A
                        // different URL, or a later successful fetch for A, fetches again.
                        boolean needToGet = isNewTrackInfo(source);
                        if (!needToGet) {
                            showTrackInfo(trackItem, StreamInfo.unknown());  // Handle as if asked and answered
                        } else {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    currentTask = null;
                                    // A cancel sets pendingTrackItem to null, so a result that
                                    // arrives after the user dismissed the progress dialog is
                                    // dropped here.
                                    if (pendingTrackItem != null) {
                                        if (trackItem.type.isLiveStream()) {
                                            // Failure is detected by identity with the shared
                                            // StreamInfo.unknown() value, so only that instance
                                            // marks the URL as bad.
                                            if (streamInfo == StreamInfo.unknown()) {
                                                lastBadHtml = source;
                                            } else {
                                                lastBadHtml = null;
                                            }
                                        }
                                        showTrackInfo(trackItem, streamInfo);
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[] {source});
                        }
                    } else {
                        // Items that are not live streams are fetched either through an
                        // AssetFileDescriptor or through RemoteInfoTask; both report through the
                        // same callback object.
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new Shoutcastradio_1584018118_92018b966cTrackInfoCallback(this, trackItem);
                        // Asset items are read through an AssetFileDescriptor, live items through
                        // StreamInfoTask and everything else through RemoteInfoTask.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String fileName = trackItem.uri;
                                // The playlist folder, or AUDIO_FOLDER_NAME when there is no
                                // playlist, is prefixed with a slash; a null or empty folder
                                // leaves the asset name as it is. For example, folder "f" and uri
                                // "a.mp3" open "f/a.mp3".
                                String filePath = playlist != null ? playlist.folder : AUDIO_FOLDER_NAME;
                                if (filePath != null && !"".equals(filePath)) {
                                    fileName = filePath + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor; the catch then clears the fetch state
                                // and removes the progress dialog.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    // Removal is posted instead of done directly because this code
                                    // runs inside onPrepareDialog, before the dialog being
                                    // prepared has been shown.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[] {trackItem.uri});
                        }
                    }
                } else {
                    // No pending item, for example after recreation following a cancelled fetch,
                    // means there is nothing to fetch, so the progress dialog is removed as soon
                    // as it appears.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * pendingTrackItem survives recreation as a Parcelable. lastBadHtml is volatile so that a
     * write from a task callback is visible to other threads, and the scroll offset is saved only
     * while the details dialog is showing.
     */
    private AudioItem pendingTrackItem;
    TrackInfoTask currentTask;
    volatile String lastBadHtml;
    int trackInfoScrollY;

    /**
     * A null URL counts as already seen, so onPrepareDialog shows the details without fetching.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** Clears the fetch state, as showTrackInfo does first. */
    void clearProgress() {
        currentTask = null;
        pendingTrackItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does once it has set them. */
    void setTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once on the calling thread. Everything that touches views and
     * dialogs is posted to uiHandler, so task callbacks can call this method from any thread.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo trackInfo) {
        currentTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastInfo;

                    // Null info or the shared unknown value leaves only the item title and an
                    // empty shoutcast string, which setupDialogHandler hides.
                    if (trackInfo != null && trackInfo != StreamInfo.unknown()) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line: title "Station"
                        // and song "Song" give "Station", an empty line, then "Song".
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? trackItem.title + eol + eol + trackInfo.getSongTitle() : trackItem.title;
                        // A status of 0 reads as offline and any other value as online, followed
                        // by one line each for current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, separated by the platform line separator.
                        shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(trackItem.uri);
                }
            });
        }
    }

    /**
     * Null or empty text shows nothing.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This menu action only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so restoreListPosition in
            // setupAdapter returns to it once the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584018118_92018b966c");
                handled = true;
                break;

            // The repeat items are handled here only when a playlist exists; without one the item
            // falls through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Builds the share text from the service when it holds a track: "listening to" plus
            // the now-playing text unless that is the no_track placeholder, with the item's URI
            // appended for remote items. Otherwise the text describes the playlist's current row,
            // and if everything is empty it names the app. For example, now playing "Song" on a
            // remote item gives the listening_to text for "Song", then a space, then the URI.
            case R.id.share:
                String currentPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        currentPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentPlaying.length() > 0) {
                            currentPlaying += " ";
                        }
                        currentPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentPlaying = describeItem(playlist.getCurrentItem());
                    }
                }
                if (currentPlaying.length() == 0) {
                    currentPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes to the service as a started-service intent using its own stop action
            // rather than a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each added item carries the row index as its item id, which onContextItemSelected reads back
     * as the track index; an out-of-range index adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a cellular radio, as reported by
        // hasCellularPhone.
        if (ringtoneAllowed && hasCellularPhone()) {
            menu.add(MENU_RINGTONE_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(MENU_NOTIFICATION_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(MENU_ALARM_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_SHARE_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;
        trackIndex = item.getItemId();
        // An item id of -1 carries no track index, so the item is passed to super.
        if (trackIndex == -1) {  // Unknown track index
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only stores the item and shows the progress dialog; onPrepareDialog then starts the
            // actual fetch.
            case MENU_TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Setting a sound takes two steps. Without system-settings write access the user is
            // sent to the settings screen, and onActivityResult retries; with it,
            // setRingtoneWithPermission checks the storage permission next.
            case MENU_RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, trackIndex);
                    }
                }
                break;

            case MENU_NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_NOTIFICATIONS, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATIONS, trackIndex);
                    }
                }
                break;

            case MENU_ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_ALARMS, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARMS, trackIndex);
                    }
                }
                break;

            case MENU_SHARE_GROUP:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String title = describeItem(shareItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds an ACTION_PLAY intent for AudioService carrying the track index, player type,
            // playlist id, manager prefix, title and a PendingIntent that loads PLAYLIST_FILENAME,
            // then wraps it in a service PendingIntent for the cache service to fire after the
            // download. Live streams and non-downloadable items are skipped.
            case MENU_DOWNLOAD_AND_PLAY_GROUP:  // Download and cache, and then play from cache
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep each PendingIntent
                        // separate. Intents that differ only in extras compare equal, so a
                        // repeated code could hand back an earlier PendingIntent that holds
                        // another track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = playlistItem.title;
                        Intent intent = new Intent(ACTION_PLAY, null,
                                this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                        if (playlist != null) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1584018118_92018b966c_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1584018118_92018b966c_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service gets the request directly; otherwise the same
                            // download and auto-play intent travel through ACTION_DOWNLOAD extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(playlistItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584018118_92018b966c");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;

            case MENU_PLAY_GROUP:
            case MENU_PLAY_STREAM_GROUP:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584018118_92018b966c");
                break;

            // Pause and stop apply only when the service is playing this list and the chosen row
            // is its current track; any other row is ignored.
            case MENU_PAUSE_GROUP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intentPause);
                }
                break;

            case MENU_STOP_GROUP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                break;

            // For the current row, playback is stopped and the stored progress is set to 0. For
            // other rows only the progress is reset, which needs the cache service. The adapter is
            // refreshed only if something changed.
            case MENU_RESET_STATUS_GROUP:
                if (audioService != null && playlist != null) {
                    boolean statusChanged = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        statusChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        statusChanged = true;
                    }
                    if (statusChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_DELETE_DOWNLOADED_GROUP:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(playlistItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * When sharing is visible the share item is pinned to the action bar with the share icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
     * progress request made earlier is replayed through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Progress is shown by expanding the refresh item's action view. When the menu is not built
     * yet, the request is stored in refreshVisible; after expanding the flag is false, and
     * onCreate asks again if the manager is still expanding when the screen is recreated.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItem actionItem = refreshMenuItem;
            MenuItemCompat.expandActionView(actionItem);
            refreshVisible = false;
        } else {
            refreshVisible = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItem actionItem = refreshMenuItem;
            MenuItemCompat.collapseActionView(actionItem);
        }
        refreshVisible = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION, as with an empty
     * list), together with the playlist's playback state name and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();  // Top completely visible
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putInt(PREF_LIST_INDEX, listIndex);
                if (playlist != null) {
                    ed.putString(PLAYER_STATE, playlist.playbackState.name());
                    ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the background reruns the manager work its saved status calls for: EXPANDED
     * expands again, and SAVED reloads with the one-day maximum age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1584018118_92018b966c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(LOAD_PLAYLIST_CACHE_TIME_NOT_SHOWING);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();
        dataSource = PodcastPreferences.getPlayerType(this);

        // The bind uses ACTION_START_AUDIO_SERVICE with the player type extra; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_START_AUDIO_SERVICE, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Shoutcastradio_1584018118_92018b966c.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are created and registered only when null, and onStop unregisters and
        // nulls them, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Called here as well as on connect, so a service connected in an earlier start refreshes
        // the time label straight away.
        updateNowPlaying();  // Sets up time label
    }

    /**
     * true means "show pause": play is GONE and pause VISIBLE. When the service is not on this
     * list the value is forced to false, so another list's playback never shows a pause button
     * here.
     */
    private void setPlayPauseVisibility(boolean visible) {
        visible = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Does nothing unless the service is on this list. The title is read from the service only
     * when trackTitleView is null, which onStop and playTrack arrange. A position of -1 shows
     * "0:00", and while playing, earlier progressUpdater posts are removed before a new one is
     * posted one second later so only one update loop runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing and stops once it does not.
     * seekBar is assigned only by the Stopped broadcast, so the branch without it updates just the
     * time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Turns the stored name back into the enum; a name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException, and a missing key gives OFF.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        String savedMode = getPlayerPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode comes from the first of these that has one: the saved preference, the current
     * playlist, the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync task, unbinds both services, stops the blinker with the label left visible, unregisters
     * the receivers and drops the cached title and seek views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Shoutcastradio_1584018118_92018b966c_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is still pending has to be unbound too, which is why bindRequested alone is
        // enough to call unbindService.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (timeLabelBlinker != null) {
            timeLabelBlinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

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
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A running info fetch is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The scroll offset is read from the live scroll view only while the details dialog is
     * showing; otherwise no offset is saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_REFRESH_ICON_VISIBLE, refreshVisible);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * A device with no telephony service counts as having a phone; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584018118_92018b966c");
    }

    /**
     * The playlist's current index moves even when nothing can play. Playback needs both a row
     * from the adapter and a service; the play intent is then started. trackTitleView is cleared
     * so updateNowPlaying reads the new title, and the same intent is used to bind if the service
     * is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Shared broadcasts from another screen's playlist are dropped before the action is
            // even looked at.
            if (!isPlayingThisPlaylist()) {
                return;  // The shared broadcast is for a different list
            }
            if (BROADCAST_STATE_CHANGED.equals(intentAction)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the STATE extra is null or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing and Playing show the pause button and stop the blinker with the
                    // label visible. Stopped resets the seek bar and time, shows play and blanks
                    // the title, and Paused shows play and starts the blinking label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        if (timeLabelBlinker != null && timeCurrentView != null) {
                            timeLabelBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayPauseVisibility(false);
                        if (timeLabelBlinker != null && timeCurrentView != null) {
                            timeLabelBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it currently shows something other than
                        // the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        setPlayPauseVisibility(true);
                        if (timeLabelBlinker != null && timeCurrentView != null) {
                            timeLabelBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        setPlayPauseVisibility(false);
                        if (timeLabelBlinker != null) {
                            timeLabelBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change refreshes all rows so their play-state indicators match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(intentAction)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(intentAction)) {
                String msg = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if (!BROADCAST_TRACK_CHANGED.equals(intentAction) && BROADCAST_ERROR.equals(intentAction)) {
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play starts the playlist's current index, or 0 without a playlist, and also passes
            // the player type extra.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584018118_92018b966c");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go through it; otherwise
                // only the local playlist cursor moves and the rows are refreshed.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceMode mode = Playlist.AdvanceMode.MANUAL;
                        playlist.advance(mode);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so a saved
                // preference decides the starting point.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**
     * Writes the mode into this screen's list and the service's list, which may be different
     * objects, then saves it under PLAYLIST_MODE so getPlaylistMode picks it up later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                String key = "PLAYLIST_MODE";
                ed.putString(key, mode.name());
                ed.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * The service is told through setRepeatMode, the local list through its field, and the choice
     * is saved under REPEAT_MODE for getPlaylistRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                String key = "REPEAT_MODE";
                ed.putString(key, mode.name());
                ed.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist fileList) {
        // If the service has no list, the new list is handed over directly. If its list is this
        // screen's own object, the index work is skipped. If it plays a list that does not match
        // the new one, the method returns without changing the service.
        if (audioService != null && fileList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.isEqualTo(playlist)) {
                    if (!currentList.matches(fileList)) {
                        return;
                    }
                    // The service list's current index is kept unless it is -1 or no longer points
                    // at the item being played; then the playing item is found in the new list by
                    // identity and then by URI. For example, index 4 where the playing item now
                    // sits at 6 moves the new list to 6.
                    int setTo = currentList.getCurrentIndex();
                    if (setTo == -1 || !AudioItem.areSame(currentList.getItem(setTo), audioService.getCurrentItem())) {
                        AudioItem pendingTrack = audioService.getCurrentItem();
                        if (pendingTrack != null) {
                            setTo = fileList.indexOf(pendingTrack);
                            if (setTo == -1) {
                                setTo = fileList.indexOfUri(pendingTrack.uri);
                            }
                        } else {
                            setTo = -1;
                        }
                    }
                    if (fileList.isValidIndex(setTo)) {
                        fileList.setCurrentIndex(setTo);
                    }
                }
                // The service's playback state is copied so the new list reports the same state
                // when it is handed over below.
                fileList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(fileList);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and, when the
     * service is connected, with what is playing. It returns whether any record changed so
     * onPostExecute knows to refresh the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
                AudioItem selectedItem = null;
                if (audioService != null) {
                    boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is what each row is compared
                    // with for isSelectedItem.
                    selectedItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        // Checked on every row so a cancel from onStop ends the pass early with
                        // the changes made so far.
                        if (isCancelled()) {
                            return updated;
                        }
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null == audioItem) {
                            continue;
                        }
                        String key = audioItem.uri;
                        boolean isSelectedItem = audioItem.isSameAs(selectedItem);
                        if (audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                // A pinned item stays pinned only while its cached file exists.
                                // Otherwise the pin flag is cleared.
                                boolean available = isCachedFileAvailable(cacheItem.fileName);
                                if (!available) {
                                    audioCacheService.setItemFlag(key, false);
                                    updated = true;
                                }
                            } else {
                                // A downloaded item that is not pinned becomes pinned if the same
                                // file check passes. Otherwise it goes back to NONE,
                                // which marks it as needing a fresh download.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        audioCacheService.setItemFlag(key, true);
                                    } else {
                                        audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued rows start a default download only when NetworkState allows
                            // downloads and the item is downloadable and not a live stream.
                            if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.downloadDefault(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playlistPlaying || !isSelectedItem)) {
                                audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The row being played gets STREAMING or PLAYING from the service, or
                        // PAUSED; any other service state leaves its record as it is.
                        if (playlistPlaying && isSelectedItem) {
                            CacheItem.CacheState state = null;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != null) {
                                audioCacheService.setItemStatus(key, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file-availability checks run.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            return updated;
                        }
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null == audioItem) {
                            continue;
                        }
                        String key = audioItem.uri;
                        if (audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                boolean available = isCachedFileAvailable(cacheItem.fileName);
                                if (!available) {
                                    audioCacheService.setItemFlag(key, false);
                                    updated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        audioCacheService.setItemFlag(key, true);
                                    } else {
                                        audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are refreshed only when the pass changed something and was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty name, or no cache service, counts as not available; otherwise the cache
     * service's path for the name has to exist on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, adds the URI for
     * remote items, or uses only the URI when there is no title, and wraps the result in
     * listening_to. For example, title "T", album "A" and year "Y" give "T (A, Y)". With neither
     * title nor URI it returns "".
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * Records the pending request first so any later callback knows which track and sound type it
     * belongs to. Without storage permission it either shows the rationale dialog or requests
     * directly, and the result arrives in onRequestPermissionsResult; with it, the sound is set at
     * once and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {
        pendingPermissionRequestCode = permissionRequestCode;
        pendingPermissionTrack = trackIndex;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasPermission = ContextCompat.checkSelfPermission(this, permission);
        // Every path that does not end in a request (negative button, cancel or immediate success)
        // resets both pending fields to -1.
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // Make sure to clear pendingPermissionRequestCode if we skip, AND if user doesn't
            // grant permission!!
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Shoutcastradio_1584018118_92018b966c.this,
                                        new String[] {
                                                permission
                                        },
                                        pendingPermissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                permission
                        },
                        permissionRequestCode);
            }
        } else {
            switch (permissionRequestCode) {
                case PERMISSION_REQUEST_WRITE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_WRITE_NOTIFICATIONS:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_WRITE_ALARMS:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Shows a confirm dialog whose positive button opens the system screen for this package's
     * write-settings access with request code 50; onActivityResult checks the outcome. A negative
     * answer or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        pendingPermissionRequestCode = permissionRequestCode;
        pendingPermissionTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;

                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, granted access resumes the stored request through
        // setRingtoneWithPermission, which goes on to check storage permission; denial clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionRequestCode, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as denied. Pending state is cleared after every result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_NOTIFICATIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_ALARMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for a phone ringtone, that the device has a phone. Each failure shows
     * its own toast, and success hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasCellularPhone();
                        boolean isPhoneRingtone = ringtoneType == RingtoneManager.TYPE_RINGTONE;
                        if (!hasPhone && isPhoneRingtone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {  // Unused broadcast receiver

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED adopts the manager's list, reapplies the saved repeat and shuffle modes,
            // syncs it with the service, rebinds the adapter and saves it. If the service was on
            // the old list, it gets the new one, and the blinker starts when that playback is
            // paused.
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list; a service with no list also counts as playing this one.
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Read before the new list is assigned, so the user's saved modes replace whatever
                // modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist fileList = Shoutcastradio_1584018118_92018b966c_PlaylistManager.getCurrentPlaylist();
                if (fileList != null) {
                    playlist = fileList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeLabelBlinker != null) {
                                timeLabelBlinker.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist fileList = Shoutcastradio_1584018118_92018b966c_PlaylistManager.getCurrentPlaylist();
                if (fileList != null) {
                    playlist = fileList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                hideRefreshAction();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
