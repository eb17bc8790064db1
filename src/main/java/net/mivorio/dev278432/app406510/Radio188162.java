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

/**
 * Serves as the click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener; refreshAdapter passes this activity for those roles when it creates the
 * adapter.
 */
public class Radio188162 extends MivorioActivity
        implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Resource index of the app name, -1 until onCreate resolves it once through
     * AppUtils.getAppNameResId. Both share paths pass it to AppUtils.getAppName to build the
     * fallback text when a track yields neither a title nor a uri.
     */
    int appNameIndex = -1;

    // context menu item groups
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Group ids read by onContextItemSelected, where the menu item id carries the playlist index
     * rather than a command. They share one switch with RINGTONE_GROUP through SHARE_GROUP, so the
     * two sets must not overlap; as declared they use 1 to 4, 6 and 11 to 19.
     */
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_CACHE_DEFAULT = 12;
    private static final int MENU_GROUP_ABORT = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART_TRACK = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Groups of the entries onCreateContextMenu adds for a row. Every entry is added with the row
     * index as its item id, so the selection handler can fetch the same AudioItem again.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;

    // permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the value held in
     * pendingRequestCode while the write-settings screen is open. requestStoragePermission and
     * onRequestPermissionsResult map each code back to a RingtoneManager type; they live in
     * different switches from the menu groups with the same numbers.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    private static boolean enabled = true;
    /**
     * One checker shared by all instances of this screen; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    // views
    private ImageButton playButton;
    /**
     * The control buttons are looked up in onCreate and kept. updatePlayButtons looks play and
     * pause up again if they are still null, for example when the control stub did not inflate
     * yet.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver and cleared again in onStop.
     * While it is null, POSITION_CHANGED and progressUpdater update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Time text that the blinker hides and shows while playback is paused; setTimeText finds the
     * view on first use.
     */
    private TextView timeCurrentView;
    /**
     * Cleared in onStop and in playTrack, so the next setTrackTitle or updateNowPlayingUi looks
     * the view up again.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, including an empty string. It is saved under STATUS_TEXT
     * and shown again in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare
     * it with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the one still
     * on screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Set up in onCreate before any receiver or click handler can run; those code paths call
     * getAdapter on it without checking for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view is expanded while the playlist manager works. It is null before
     * onCreateOptionsMenu runs and whenever needRefreshAction is false, which is why
     * showRefreshItem may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the menu exists, so that onCreateOptionsMenu expands
     * the refresh item once it finds it. It is saved in the instance bundle, so a refresh running
     * across a rotation still shows progress.
     */
    private boolean startProgressWhenReady;

    /**
     * The action and row index carried across the write-settings screen and the permission
     * dialogs; -1 means no request is pending. Both are reset after a permission result, a
     * declined rationale, or a failed write-settings return.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list the adapter shows. It is replaced by the manager's playlist after a load or
     * expansion, and by the service's own object in onServiceConnected when both lists match.
     */
    private Playlist playlist;

    /**
     * Icon and text tint. It keeps its initial value until applyThemeColor finds a toolbar theme
     * attribute or receives a swatch color; accentColor starts from the same value.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * playbackBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart checks both to avoid binding twice, and onStop unbinds if
     * either is set.
     */
    private boolean playbackBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Set from the binder in onServiceConnected. onDestroy clears it, but onStop leaves it set
     * after unbinding, so it can be non-null while playbackBound is false.
     */
    private AudioService audioService;
    /**
     * Set from the binder and cleared in onStop. When it is null, the cache and removal menu
     * entries fall back to starting AudioCacheService with an intent carrying the same request.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Cancelled and cleared in onStop so a running sync stops before the service references it
     * reads are released.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the playlist is loaded or expanded by the manager service instead of being built
     * from the resource arrays; saved in the instance bundle and checked again in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. refreshAdapter or
     * onServiceConnected then starts the first track once and clears it.
     */
    private boolean startPlayback;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved in the
     * instance bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Next visibility the blinker applies to the time text; it flips on every run, so the text
     * alternates between visible and invisible while paused.
     */
    private boolean blinkVisible = false;

    /**
     * The Blinker calls this runnable repeatedly between start and stop. Every place that stops it
     * also sets the time text back to VISIBLE, since a stop could leave it hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity. Dialog removal and the track info
     * display are posted through it so they run after the current callback or prepare step
     * returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create; -1
     * means none. It wins over startPlayback and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    // constants for saved instance state
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a failed load triggers an expansion, and expansion errors stop the refresh display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Actions are compared as full strings, so they must match exactly the actions added
            // to the filter in onStart.
            final String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                Playlist loadedPlaylist;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local one. It is also true when the service holds no playlist
                // yet, letting the new list be handed over.
                boolean playlistMatched = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Repeat is read back from PREFS_REPEAT_MODE (OFF when none is stored).
                repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                // The stored shuffle preference wins over anything the loaded file carries; see
                // getShuffleMode for the fallbacks when none is stored.
                shuffleMode = getShuffleMode();

                // The manager hands its result over through a static slot rather than the
                // broadcast; null means there is nothing to apply and the screen stays as it is.
                loadedPlaylist = Radio188162_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // The user's stored repeat and shuffle modes overwrite whatever the loaded
                    // list carried, so the choice survives a reload.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state into the new list
                    // before the adapter sees it.
                    syncServicePlaylist(playlist);

                    // refreshAdapter can also start the pending auto-play once the service is
                    // bound; savePlaylistState then hands the list back to the manager to be
                    // written.
                    refreshAdapter();
                    savePlaylistState();

                    if (playlistMatched) {
                        // update services playlist so any sync in the playlist
                        // manager is reflected in playlists played by the service
                        audioService.setPlaylist(playlist);
                        // The same player type value is written wherever this screen hands the
                        // service a playlist, including onClick, playTrack and
                        // syncServicePlaylist.
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    // Refreshes the title, time and buttons in case the service was already
                    // playing this playlist.
                    updateNowPlayingUi();

                    // Restores the blinking time text when the loaded playlist is the one the
                    // service has paused.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // just expand the playlist
                expandPlaylist();

            } else if ("net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same handling as PLAYLIST_LOADED without the save and the now-playing refresh;
                // the expansion intent asks the manager to save afterwards.
                Playlist loadedPlaylist;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                // Compared against the list still shown, before the expanded list replaces it.
                boolean playlistMatched = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Falls back to OFF when no repeat mode is stored; a stored name that is not a
                // RepeatMode constant makes valueOf throw.
                repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                shuffleMode = getShuffleMode();

                // Expanded playlist published by the manager; null leaves the current list in
                // place but still ends the refresh display.
                loadedPlaylist = Radio188162_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track and state in the expanded list before the
                    // adapter switches to it.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Hands the expanded list to the service only when the service had no playlist
                    // or was playing the one this screen showed.
                    if (playlistMatched) {
                        // update services playlist so any sync in the playlist
                        // manager is reflected in playlists played by the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh display always ends
                // after an expansion.
                hideRefreshItem();

            } else if ("net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // check the status and respond accordingly
                final String statusString = intent.getStringExtra(
                        "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored.
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);

                    switch (status) {
                        // Only a failed expansion needs a response here: it ends the refresh
                        // display started by expandPlaylist.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Mirrors AudioService broadcasts on the controls. Every action is dropped unless the
     * service's playlist matches the one shown, so playback started from another list leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // isCurrentPlaylistPlaying is also false while audioService is null, so nothing below
            // runs before the first binding.
            if (!isCurrentPlaylistPlaying()) {
                // not the current playlist, ignore
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must hold a PlaybackState name; valueOf below throws when it is
                // missing or unknown.
                final String stateString = intent
                        .getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                // we don't use extra player type in this handler
                intent.getIntExtra(
                        "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Preparing and Stopped reset the seek bar and time to the start, Playing restarts
                // progress updates, and Paused starts the blinker; Preparing, Playing and Stopped
                // stop the blinker and show the time again.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // A new track is being prepared, so its title is shown before playback
                            // starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Playing:
                        // updateNowPlayingUi restarts the one-second progressUpdater when the
                        // service reports it is playing.
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // The pause button hides and the play button shows again.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is only looked up here, so later position updates can move
                        // it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title unless it already shows the no_track text. For example,
                        // an error message set by the ERROR broadcast is cleared when playback
                        // stops, while no_track stays visible.
                        if (statusText != null
                                && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // update playlist view to reflect changes

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position arrives in the units TimeFormatter.format takes and defaults to 0
                // when missing; without a seek bar only the time text moves.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(
                            TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra(
                            "net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying = intent
                        .getStringExtra(
                                "net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");

                // Missing or empty text shows the no_track string instead of a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // While stopped, new text replaces the title only if it is unset or shows
                    // no_track. For example, with a status of "Station X" the title is blanked
                    // instead, matching what the Stopped branch does.
                    if (audioService != null
                            && audioService
                            .getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null
                                || statusText.equals(getString(
                                R.string.no_track))) {
                            // we can set the stopped text
                        } else {
                            // keep the status already set by the playback
                            // state receiver
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title alone.
                final String message = intent
                        .getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone set ok
            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
                // error setting ringtone
            }

        }

    }

    /**
     * Receivers are registered with the local broadcast manager, so they get only broadcasts sent
     * inside this app's process.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;

    // constants for persisting state
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_LIST_INDEX = "listIndex";

    private static final String PREFS_PLAYER_STATE = "playerState";

    /**
     * Background color for the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * View inside the track info dialog, inflated each time onCreateDialog builds that dialog;
     * refreshDisplay fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description, restored by refreshDisplay after layout and reset to 0
     * for each new result.
     */
    int trackInfoScrollY;

    // track info dialog
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. Set before DIALOG_GETTING_TRACKINFO is shown, read in
     * onPrepareDialog, and cleared once a result arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; the progress dialog's cancel listener cancels it, and onDestroy does
     * too.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Uri of the last live stream whose lookup returned no info; isNewHtml treats that uri as
     * known-bad so later requests show the fallback at once. Declared volatile since a task
     * callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog builds each once
     * and onPrepareDialog runs on every show.
     */
    static final int DIALOG_TRACKINFO_SHOUTCAST = 2;
    static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * Connects the screen to AudioService. On connection it resynchronizes the controls,
     * reconciles the shown playlist with the service's, and performs a pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder iBinder) {
            // when the playback service is bound, extract its reference from
            // the binder
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            playbackBound = true;

            // the service may have been running before we bound and needs to
            // be resynchronized
            updateNowPlayingUi();

            // Resumes blinking when the service had already paused this playlist before the screen
            // bound.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // ensure that the playlist is restored to the state left by the
            // player
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService
                        .getPlaylist();
                // A service playlist with items is adopted only if it matches the shown one, since
                // it carries the restored position and state; a non-matching one is left alone and
                // the local list is not handed over. An empty or missing one is replaced by the
                // local list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.matches(servicePlaylist)) {
                        // the playlists match, use the service's playlist
                        // which carries the restored state
                        playlist = servicePlaylist;
                        // Every hand-over in this class sets the same STREAM_MUSIC player type and
                        // turns auto-play off.
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // populate the service with the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // The service counts as idle when stopped, or when paused on a different playlist.
                // For example, a list paused on another screen is replaced by this one's auto-play
                // track, while a pause of this same list is left untouched.
                final boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit auto-play row takes precedence over starting at row 0; both requests
                // are cleared even when the service was busy, so each is attempted only once.
                if (autoPlayTrack >= 0) {
                    // Just play the selected track
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {

                    // play the first track in the list
                    if (idle) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playbackBound = false;
        }
    };

    /**
     * Connects to the cache service and points it at this screen's cache data as soon as it binds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // First switches the service to its current cache file, then loads this screen's own
            // cache file if one is available.
            audioCacheService.switchCurrentFile("audio_cache.dat");

            audioCacheService.loadFileIfAvailable("Radio188162_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service reference itself is only cleared in onStop.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Brings the title, time and buttons in line with the service, but only when the service's
     * playlist matches the shown one.
     */
    private void updateNowPlayingUi() {

        // update play button status etc. according to current playback status

        if (audioService == null || !isCurrentPlaylistPlaying()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is only refreshed when the view reference is missing, which is the case
            // after onStop or playTrack cleared it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none, shown as 0:00.
            if (position != -1) {
                setTimeText(
                        TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            // Removing pending callbacks before posting keeps repeated calls from stacking several
            // updaters; the updater then reposts itself every 1000 ms while playing.
            if (audioService.isPlaying()) {
                // start updater if we are playing
                if (timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater,
                            1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        // With a track or without, the buttons follow the service's playing flag.
        updatePlayButtons(audioService.isPlaying());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Polls the service once a second for the position. It reposts itself only while the service
     * reports it is playing, so pausing or stopping ends the loop after one more run; onStop
     * removes it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService
                            .getPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(
                                TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService
                            .getPosition();
                    if (position != -1) {
                        setTimeText(
                                TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // Without a seek bar, the updater is reposted through the time text view
                    // instead.
                    if (audioService.isPlaying())
                        // start updater again if we are playing
                    {
                        timeCurrentView
                                .postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }
    };

    /**
     * True whenever the service holds a playlist that matches the shown one, whatever the playback
     * state; receivers and controls use it to tell this playlist from one started elsewhere.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls and list, restores dialog and status state from the bundle, decides how
     * the playlist is obtained, and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // get broadcast manager reference
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set up the activity title
        setToolbarTitle(R.string.Radio188162_activity_title);

        // inflate the music control buttons in a viewstub
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout is swapped into the stub before inflating; if nothing comes back the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks allow the buttons to be absent from the layout without crashing.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size, which lets RecyclerView skip re-measuring
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AppUtils.getAppNameResId(this);
        }

        // true if the track info dialog was showing or being prepared
        boolean trackInfoPending;

        // Restores the track info dialog fields, the status text and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState
                    .getString(LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO);
            // A saved item means a lookup was in progress, which also counts as track info pending
            // for the max age chosen below.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState
                    .getString(STATUS_TEXT);
            if (statusText != null) {
                // Shows the saved status text right away instead of waiting for the next service
                // broadcast.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {
            // The auto-play row is read only on a fresh create, so a recreate after rotation does
            // not start the same track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }

        // Example: a cold launch from the launcher gives true; a launch from the playback
        // notification or any recreate gives false.
        startPlayback = savedInstanceState == null && !fromNotification;

        // While the manager is still loading, the playlist is left to PlaylistManagerReceiver;
        // otherwise it is requested or built here.
        if (!Radio188162_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio188162_track_types,
                    R.array.Radio188162_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                final long maxAge;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms is passed to the manager as
                // MAX_AGE_MILLISECS; 0 is passed instead while a track info dialog is showing or
                // pending.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 24 * 60 * 60 * 1000L; // 24 hrs in millisecs
                } else {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // build out the playlist from the static arrays in resources

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                // Same asset folder as expandPlaylist and the track info fallback, so asset
                // lookups resolve against it.
                expander.folder = "Radio188162/radio_playlist_75";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio188162_track_files,
                        R.array.Radio188162_track_titles,
                        R.array.Radio188162_track_descriptions,
                        R.array.Radio188162_track_types);

                // The built list takes the stored shuffle mode, starts with repeat OFF, and uses
                // the class name as its id.
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = this.getClass().getName();

                playlist = tracksExpander.build();

                // Attaches the adapter; with the service already bound this can also start the
                // pending auto-play.
                refreshAdapter();
            }
        } else {
            // A load is already under way; on a fresh create the flags are recomputed, otherwise
            // the restored values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio188162_track_types,
                        R.array.Radio188162_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh display if an expansion is still running.
            if (Radio188162_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // make sure the media volume is what is controlled
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded only when the display can be obtained.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * A themeColor of -1 derives the tint from the toolbar theme's text color; any other value is
     * used as is. The accent falls back to the tint and is replaced by the theme's accent when the
     * theme attribute resolves. Play, pause and stop icons and the title and time text then take
     * the tint.
     */
    private void applyThemeColor(int themeColor) {

        // calculate the optimum icon color from the theme (so our icons
        // contrast well with the toolbar)
        if (themeColor == -1) {
            int resId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            // A theme attribute that does not resolve gives 0, which leaves the previous tint in
            // place.
            if (resId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.primaryColor = themeColor;
        }

        // calculate the optimum accent color from the theme
        accentColor = primaryColor;

        int resId = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // set the icon colors according to the theme icon color
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon shape and replaces its color entirely with the tint.
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(primaryColor);
        }

        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; kept apart
     * from codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected void onToolbarSwatchReady(int contentDefaultColor,
                                        int chromeDefaultColor) {
        // A content color of -1 means none is available and the controls keep their background;
        // the chrome color goes to applyThemeColor, where -1 falls back to the theme.
        if (contentDefaultColor != -1) {
            this.toolbarColor = contentDefaultColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(chromeDefaultColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Screen type name reported to analytics.
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188162_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout must provide the music_controls stub, the recycler, the content ad layout and
        // the time and title views looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // context menu methods

    @Override
    public void onCreateContextMenu(ContextMenu menu, final int index) {

        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        // set item as context menu header
        if (item != null) {
            // Only rows with an item get the track info entry.
            menu.setHeaderTitle(item.title);

            menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone entries also need telephony; hasTelephony counts a missing TelephonyManager as
        // present.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(RINGTONE_GROUP,
                    index, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(NOTIFICATION_SOUND_GROUP, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(ALARM_SOUND_GROUP, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(SHARE_GROUP, index, 0,
                    R.string.audio_context_menu_share);
        }

    }

    /**
     * Handles taps on the control buttons and indicators.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play gives the service this playlist first, so the TRACK_INDEX in the intent
                // refers to the list shown here; without a playlist it starts at 0.
                if (audioService != null) {

                    // update the services playlist and player type
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;

                    final Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null,
                            Radio188162.this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                            "net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    // radio always streams
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE",
                            AudioManager.STREAM_MUSIC);

                    startService(serviceIntent);

                    // analytics data
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio188162");
                }
                break;

            // Pause and stop only send the service action; the resulting state broadcast updates
            // the controls.
            case R.id.pause:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null,
                            Radio188162.this,
                            audioService.getClass());

                    startService(serviceIntent);
                }
                break;

            case R.id.stop:
                // stop the service but don't shut down its
                // broadcast listeners so the UI still gets updates
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // While this playlist is in the service, the service moves to the previous track;
            // otherwise only the local selection moves and the rows are refreshed.
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    final Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio188162.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Same split as prev: the service advances when it holds this playlist, otherwise the
            // local list advances in MANUAL mode.
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    final Intent serviceIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio188162.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference, with a
                // toast confirming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Carries out a context menu choice. The item id is the row index and the group picks the
     * action; every listed group returns true even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // get index of selected item from the item id
        int index = item.getItemId();

        // An id of -1 did not come from a row entry and goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // take action according to selected menu item
        Intent intent = null;

        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showing the progress dialog because
                        // onPrepareDialog reads it to start the lookup.
                        this.pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;

            // handle ringtone setting request
            case RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    // Setting sounds needs both system write access and storage permission; write
                    // access is asked for first and the storage request follows from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, index);
                    }
                }
                break;

            case NOTIFICATION_SOUND_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case ALARM_SOUND_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_SOUND, index);
                    }
                }
                break;

            // handle request to share audio item
            case SHARE_GROUP:

                // Shares the row's listening text, falling back to a text naming the app when the
                // item gives neither title nor uri.
                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist
                                .getItem(index);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(Radio188162.this,
                                                appNameIndex));
                            }

                            intent = new Intent(
                                    Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    text);
                        } else {
                            Toast.makeText(
                                    Radio188162.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio188162.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Queues a download that starts playback of the row once cached; live streams and
            // items that cannot be downloaded are skipped.
            case MENU_GROUP_CACHE:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    // only items that can be cached and are not live streams
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Both PendingIntents get their own code from RequestCodes.next, so
                        // neither replaces the other or one made earlier for another row.
                        final int autoPlayRequestCode = RequestCodes.next();

                        Playlist autoPlayPlaylist = this.playlist;
                        String autoPlayTitle = audioItem.title;

                        // The play intent names this row, the streaming player type, the playlist
                        // id, the manager's action prefix and the title when one exists.
                        Intent autoPlayIntent = new Intent(
                                "net.mivorio.dev278432.app406510.audio.action.PLAY", null,
                                this,
                                AudioService.class);
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                                index);
                        autoPlayIntent.putExtra(
                                "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE",
                                AudioManager.STREAM_MUSIC);
                        if (autoPlayPlaylist != null) {
                            autoPlayIntent.putExtra(
                                    "net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                    autoPlayPlaylist.id);
                        }
                        autoPlayIntent.putExtra(
                                "net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio188162_PlaylistManager.getActionPrefix());

                        if (autoPlayTitle != null
                                && !autoPlayTitle.isEmpty()) {
                            autoPlayIntent.putExtra(
                                    "net.mivorio.dev278432.app406510.extra.TITLE",
                                    autoPlayTitle);
                        }

                        // add the playlist load intent
                        final Intent loadIntent = Radio188162_PlaylistManager
                                .createLoadIntent(this,
                                        "Radio188162_playlist.json");

                        // Also carries a PendingIntent that asks the manager to load this screen's
                        // saved playlist file.
                        autoPlayIntent.putExtra(
                                "net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent
                                        .getService(this,
                                                RequestCodes.next(),
                                                loadIntent, 0));

                        // pending intent used to autoplay the item once it is cached
                        PendingIntent playIntent = PendingIntent
                                .getService(this,
                                        autoPlayRequestCode,
                                        autoPlayIntent, 0);

                        if (playIntent != null) {
                            // Uses the bound cache service directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the auto-play extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(cacheServiceIntent);
                            }

                            // analytics data
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio188162");
                        } else {
                            Toast.makeText(
                                    Radio188162.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without auto-play, with the same live-stream and downloadable checks.
            case MENU_GROUP_CACHE_DEFAULT:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Abort needs the bound cache service; without it the choice does nothing.
            case MENU_GROUP_ABORT:
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and resume both restart the row through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(index);
                // analytics data
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio188162");
                break;

            // Pause and stop only act when the row is the current track of the list the service
            // holds.
            case MENU_GROUP_PAUSE:
                // just pause if the current track is playing
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    final Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case MENU_GROUP_STOP:
                // just stop if the current track is playing
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    final Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Restarting resets the stored progress to 0. If the row is the service's current
            // track, playback is stopped first; otherwise the reset needs the bound cache service.
            // Rows are refreshed only when something changed.
            case MENU_GROUP_RESTART_TRACK:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;

                    if (this.playlist.matches(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached file through the bound service or, failing that, with a DELETE
            // intent.
            case MENU_GROUP_REMOVE_FROM_CACHE:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // let the base class handle it
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE have no telephony; a missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and expands the
     * refresh item if a refresh began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced to show in the toolbar with an icon set in code.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    // set showAsAction and the icon in code so the button
                    // receives the theme colour
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the reference so showRefreshItem and hideRefreshItem can expand and collapse its
        // action view; without the refresh action the item is removed and the reference cleared.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the two managed dialogs once; showDialog reuses them until removeDialog, and
     * onPrepareDialog refreshes them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO_SHOUTCAST:
                // The view is kept in a field so refreshDisplay and onSaveInstanceState can reach
                // the fields and scroll view inside the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear the flag, so a later recreate does not show
                            // the dialog again.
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

            case DIALOG_GETTING_TRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and drops the pending
                // item, so no result dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup and releases the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow choices; only cases that set handled skip the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio188162.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // save state before refreshing the data
                saveListState();
                expandPlaylist();

                // analytics data
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188162");

                handled = true;
                break;

            case R.id.share:

                // share the currently playing track or the current track of
                // the playlist

                String nowPlayingText = "";
                // Prefers the service's now-playing text. Example: "Morning Show" on a remote item
                // gives the listening_to text for Morning Show, a space, then the item's uri; the
                // no_track text itself is never shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService
                            .getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {

                        nowPlayingText = getString(
                                R.string.listening_to, title);
                    }
                    final AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildListeningText(playlist
                            .getCurrentItem());
                }
                // Falls back to a text naming the app when neither source gives anything.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to,
                            AppUtils.getAppName(Radio188162.this,
                                    appNameIndex));
                }
                intent = new Intent(
                        Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        nowPlayingText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                // stop the service but don't shut down its broadcast
                // listeners so the UI still gets updates
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;

            // The shuffle cases leave handled false, so the item also reaches the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            // Repeat choices from the menu need a playlist and show no toast, since null is passed
            // as the message.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the list scroll position and the playlist's state and index every time the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();

        // save the list scroll position and playlist state
        saveListState();

        retainingConfig = false;
    }

    /**
     * Fills the track info dialog; onPrepareDialog and the track info pieces call it.
     */
    void refreshDisplay() {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView tv = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout, when the
                            // description has its height.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Fills the result dialog on every show, and starts the lookup whenever the progress dialog is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch (id) {
            // dialog showing the track info
            case DIALOG_TRACKINFO_SHOUTCAST:
                refreshDisplay();
                break;

            case DIALOG_GETTING_TRACKINFO:
                // Live streams query the stream server unless their uri is the one recorded as
                // bad; other items read tags from an asset or a remote file.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {

                        // A stream that gave no info before shows the fallback at once instead of
                        // querying again.
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, StreamInfo.unknown());
                        } else {
                            // start a task contacting the server to get the stream info
                            final RadioStreamCallback callback = new RadioStreamCallback(item);

                            pendingTrackItem = item;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    } else {
                        this.pendingTrackItem = item;
                        final RemoteInfoTaskCallback callback = new RemoteInfoTaskCallback(item);
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetInfoTask;

                            try {
                                // asset files are stored in the playlist's asset folder
                                String filename = item.uri;
                                // Asset paths are built from the playlist's folder. Example:
                                // folder "Radio188162/radio_playlist_75" and uri "a.mp3" open
                                // "Radio188162/radio_playlist_75/a.mp3"; an empty folder leaves
                                // the uri as is.
                                String assetBasePath = playlist != null ? playlist.folder : "Radio188162/radio_playlist_75";

                                if (assetBasePath != null && !"".equals(assetBasePath)) {
                                    filename = assetBasePath + "/" + filename;
                                }

                                assetInfoTask.execute(getAssets().openFd(
                                        filename));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.unknown());
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a pending sound setting once storage permission is granted. An empty result, as
     * for a cancelled request, counts as denied; either way the pending values are cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back to an expandable playlist, the manager's stored status decides: EXPANDED expands
     * again, SAVED reloads the saved file with the 24 hour age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio188162_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // playlist has been saved, reload it
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the bad stream uri, the dialog fields and the status flags
     * read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (pendingTrackItem != null) {
            outBundle.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outBundle.putString(LAST_BAD_7_HTML, lastBadHtml);
        outBundle
                .putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is only taken from the live view while the dialog shows; otherwise
        // the stored value is left out.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outBundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outBundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outBundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outBundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outBundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        outBundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outBundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outBundle.putBoolean(START_PROGRESS_WHEN_READY,
                startProgressWhenReady);
        outBundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outBundle.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outBundle.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds both services, registers the three receivers, and resynchronizes the controls each
     * time the screen becomes visible.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The playback bind and the service intents below use STREAM_MUSIC regardless of this
        // preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio Service
        if (!playbackBound && !bindRequested) {

            // BIND_AUTO_CREATE creates the service if it is not running. The radio player type
            // matches the value set everywhere else.
            bindRequested = true;
            Intent intent = new Intent(
                    "net.mivorio.dev278432.app406510.audio.action.START", null, this,
                    AudioService.class);
            // Radio always streams
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE",
                    AudioManager.STREAM_MUSIC);
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Holds bindService's result, so a bind that failed is tried again on the next onStart.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // all three, so each start and stop pair registers once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // bring the view in line with the current playback state
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, stops the
     * updater and blinker, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Skipped while the manager is already saving.
        if (playlistExpandable
                && !Radio188162_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds a binding that has not connected yet; both flags reset so the next onStart
        // binds again.
        if (playbackBound || bindRequested) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }
        // Removes the updater posted on the time view; restarts come from updateNowPlayingUi or
        // the Playing broadcast.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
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

        // Dropped so the next setTrackTitle and progress updates look the views up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Asks the manager to write the current playlist to the JSON file. The list is placed in the
     * manager's static slot before the service starts, because the SAVE action reads it from
     * there.
     */
    private void savePlaylistState() {
        final Intent serviceIntent = new Intent(
                "net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.action.SAVE", null,
                this,
                Radio188162_PlaylistManager.class);
        serviceIntent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio188162_playlist.json");
        Radio188162_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // Interfaces for handling clicks

    @Override
    public void onItemClick(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);

        // analytics data
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio188162");

    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Radio specific methods

    private void expandPlaylist() {

        // start the playlist manager to build the list again
        final Intent listServiceIntent = new Intent(
                "net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio188162_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);

        expander.folder = "Radio188162/radio_playlist_75";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio188162_PlaylistManager
                .setCurrentPlaylist(expander.build());

        listServiceIntent
                .putExtra(
                        "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio188162_track_files);
        listServiceIntent
                .putExtra(
                        "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio188162_track_titles);
        listServiceIntent
                .putExtra(
                        "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio188162_track_descriptions);
        listServiceIntent
                .putExtra(
                        "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio188162_track_types);
        listServiceIntent
                .putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                        "Radio188162_playlist.json");
        listServiceIntent
                .putExtra(
                        "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        // The result comes back as PLAYLIST_EXPANDED or ERROR through PlaylistManagerReceiver,
        // which ends the refresh display.
        startService(listServiceIntent);

        // show refreshing while we load
        showRefreshItem();

    }

    /**
     * Keeps the pending action and row, then explains why system write access is needed. OK opens
     * the system screen for this package, whose result arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS; Cancel or dismissing clears the pending values.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonClicked) {
                        switch (buttonClicked) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (M) write access is granted at install, so this returns true; from M on the
     * user must allow it on the system screen.
     */
    private boolean canWriteSettings() {
        boolean writeSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        } else {
            writeSettings = true;
        }
        return writeSettings;
    }

    /**
     * After the write-settings screen, a grant continues to the storage permission with the stored
     * action and row; a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // return from requesting permission to change system settings (API >= 23)
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    // play a list item in response to a list item click
    private void playTrack(int index) {

        // select the track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // only start playback if the adapter has an item at the index
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // The service gets this playlist before the play intent so the index refers to the same
        // list.
        if (item != null && audioService != null) {

            // update service playlist so the player and UI
            // work on the same state
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            final Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra(
                    "net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // reset the title view so it is looked up again
            trackTitleView = null;

            // bind to the service if it is not bound yet
            if (!playbackBound) {
                bindRequested = true;
                bindService(serviceIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, scrolls back to the saved
     * position, then performs any pending auto-play. The auto-play requests are consumed only when
     * the service is also present; otherwise onServiceConnected handles them.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this,
                    this,
                    playlist, R.layout.audio_list_row_radio188162);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to list position
        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Just play the selected track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without a fresh-launch request the pending state is left untouched.
                if (!startPlayback) {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // play the first track in the list
                    playTrack(0);
                }
            }
            startPlayback = false;
        }

    }

    // brings a newly loaded playlist in line with the playlist held by the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService
                    .getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // At both call sites the playlist field already points to newPlaylist, so this
                // compares the service's list with the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if the item at that index in its own list is its
                    // current item; otherwise the current item is searched in the new list by item
                    // and then by uri. Example: service index 3 holding item X keeps 3; if that
                    // check fails and X sits at 5 in the new list, 5 is used.
                    int serviceTrack = servicePlaylist.getCurrentIndex();

                    // if the service's current item doesn't match, look it
                    // up in the new playlist
                    if (serviceTrack == -1
                            || !AudioItem.areSame(
                            servicePlaylist
                                    .getItem(serviceTrack),
                            audioService
                                    .getCurrentItem())) {
                        final AudioItem serviceItem = audioService
                                .getCurrentItem();
                        if (serviceItem != null) {
                            // try to match the item first
                            serviceTrack = newPlaylist
                                    .indexOf(serviceItem);

                            // if no match, try the uri
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist
                                        .indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if (newPlaylist
                            .isValidIndex(serviceTrack)) {
                        newPlaylist
                                .setCurrentIndex(serviceTrack);
                    }
                }

                // restore player status
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Applies the repeat mode to the service and the shown playlist and stores its name, which the
     * playlist broadcasts read back later. commit writes synchronously; a null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences localPreferences = getAudioPreferences();
        if (localPreferences != null) {
            final SharedPreferences.Editor editor = localPreferences
                    .edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE,
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the shown list and directly to the service's playlist object,
     * then stores its name for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // save shuffle mode
        final SharedPreferences localPreferences = getAudioPreferences();
        if (localPreferences != null) {
            final SharedPreferences.Editor editor = localPreferences
                    .edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE_MODE,
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Title "Morning Show", artist "Host", album "Live" gives "Morning Show (Host, Live)". Album
     * only gives "Morning Show (Live)". A remote uri is appended after a space. Without a title
     * only the uri is used, and with neither the result is empty.
     */
    private String buildListeningText(AudioItem nowPlaying) {

        String title = "";

        if (nowPlaying != null) {
            if (nowPlaying.title != null && nowPlaying.title.length() > 0) {

                boolean hasArtist = nowPlaying.artist != null && nowPlaying.artist.length() > 0;
                boolean hasAlbum = nowPlaying.album != null && nowPlaying.album.length() > 0;
                boolean hasYear = nowPlaying.year != null && nowPlaying.year.length() > 0;

                title = nowPlaying.title;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += nowPlaying.artist;
                        if (hasAlbum) {
                            title += ", " + nowPlaying.album;
                        }
                        if (hasYear) {
                            title += ", " + nowPlaying.year;
                        }
                    } else if (hasAlbum) {
                        title += nowPlaying.album;
                        if (hasYear) {
                            title += ", " + nowPlaying.year;
                        }
                    } else if (hasYear) {
                        title += nowPlaying.year;
                    }
                    title += ")";
                }

                if (nowPlaying.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += nowPlaying.uri;
                }

            } else if (nowPlaying.uri != null
                    && nowPlaying.uri.length() > 0) {
                title = nowPlaying.uri;
            }
        }

        // An empty result is returned as is, so the share paths can substitute the app-name text.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * A named file, unlike getPreferences, so every screen using the same name reads and writes
     * the same shuffle and repeat values.
     */
    private SharedPreferences getAudioPreferences() {

        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity",
                Context.MODE_PRIVATE);

    }

    /**
     * A stored mode name wins, and one that is not a ShuffleMode constant makes valueOf throw.
     * Without one, the shown playlist's mode, then the service's mode, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null && prefs.getString(PREFS_SHUFFLE_MODE, null) != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, null));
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
     * Scrolls to the first fully visible row saved by saveListState, or to the top when none is
     * stored.
     */
    private void restoreListPosition() {

        final SharedPreferences preferences = getPreferences(
                Context.MODE_PRIVATE);
        if (preferences != null) {
            // recover position in list
            int index = preferences.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index; the playlist's playbackState must be set, as its name is
     * stored.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int firstListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstListItem == -1) {
                firstListItem = 0; // assume top
            }
            final SharedPreferences localPreferences = getPreferences(
                    Context.MODE_PRIVATE);

            if (localPreferences != null) {
                final SharedPreferences.Editor editor = localPreferences
                        .edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, firstListItem);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE,
                                playlist
                                        .playbackState
                                        .name());
                        editor.putInt(PREFS_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds the time view on first use; without it the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony for the ringtone type only; each failure shows a toast and returns.
     * The item, its folder and the type then go to SetRingtoneService.
     */
    private void setRingtone(final int index, final int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio188162.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // get the item at the given index
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            // not a valid item
            Toast.makeText(Radio188162.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // we can't set a ringtone without telephony
        if (!hasTelephony()
                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio188162.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // let the service set the item as ringtone
        final Intent serviceIntent = new Intent(this,
                SetRingtoneService.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM",
                item);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);

        startService(serviceIntent);

    }

    /**
     * Maps the three RingtoneManager types to their names for error messages; any other value
     * throws, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view now, or records that it should be expanded once
     * onCreateOptionsMenu finds the item.
     */
    private void showRefreshItem() {

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Also drops a deferred request, so a refresh that ends before the menu exists never shows.
     */
    private void hideRefreshItem() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // sets the track title and remembers it as the status text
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
     * Play shows unless this playlist is the one playing; pause shows only in that case. Stop is
     * never hidden.
     */
    private void updatePlayButtons(boolean playing) {

        final boolean isPlayingTrack;
        if (playing && isCurrentPlaylistPlaying()) {
            isPlayingTrack = true;
        } else {
            isPlayingTrack = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);

        }
        if (pauseButton != null) {
            if (isPlayingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Asks the manager to load the saved JSON file. The age limit travels as MAX_AGE_MILLISECS,
     * and the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryTimeInMilliSecs) {

        // start the playlist manager to load the saved playlist
        final Intent listServiceIntent = new Intent(
                "net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.action.LOAD", null, this,
                Radio188162_PlaylistManager.class);

        listServiceIntent
                .putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                        "Radio188162_playlist.json");
        listServiceIntent
                .putExtra(
                        "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        expiryTimeInMilliSecs);

        startService(listServiceIntent);
    }

    /**
     * Stores the pending action and row first, because the rationale's OK button and
     * onRequestPermissionsResult read them back. If permission is already granted the sound is set
     * at once and the pending values cleared; otherwise the request goes out, after a rationale if
     * the system asks for one.
     */
    private void requestStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before requesting it
                showPermissionRationale(
                        getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio188162.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button argument;
     * the cancel listener covers dismissing with back or outside taps.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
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
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {

        // reuse a single toast so repeated messages replace each other
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Ends a finished lookup, as showTrackInfo does first; the track info pieces call it. */
    void clearPendingState() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the lookup right away, then on the handler removes the progress dialog and fills the
     * result dialog. Artist, album and year are blanked so refreshDisplay hides them, and
     * scrolling restarts at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    String stationSummaryValue;

                    // StreamInfo.unknown() is compared by identity, as one shared instance; a null
                    // or empty result shows only the item title and description.
                    if (streamInfo != null && streamInfo != StreamInfo.unknown()) {

                        final String eol = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? item.title + eol + eol + streamInfo.getSongTitle()
                                : item.title;

                        // The station summary has five lines: online for a nonzero status and
                        // offline for zero, current and unique listeners, peak listeners, maximum
                        // listeners, then bitrate.
                        final String station = getString(streamInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        final String currentListeners = getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        final String peakListeners = getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);
                        final String maxListeners = getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);
                        final String bitrate = getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);

                        stationSummaryValue = station
                                + eol + currentListeners
                                + eol + peakListeners
                                + eol + maxListeners
                                + eol + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        stationSummaryValue = "";
                    }
                    trackInfoShoutcast = stationSummaryValue;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio188162.this.showDialog(DIALOG_TRACKINFO_SHOUTCAST);

                    isNewHtml(item.uri);

                }
            });
        }
    }

    /**
     * True for any non-null uri other than the one recorded as bad. Example: with lastBadHtml
     * holding uri A, A gives false and uri B gives true; null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getCachedPath(filePath)).exists();
    }

    // receives the stream info fetched for a live stream
    final class RadioStreamCallback implements StreamInfoTask.ResultListener {

        private final AudioItem audioItem;

        RadioStreamCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            if (streamInfo == null || streamInfo == StreamInfo.unknown()) {
                // remember the stream so it isn't queried again
                lastBadHtml = audioItem.uri;
            }
            showTrackInfo(audioItem, streamInfo);
        }
    }

    // receives the tags read from an asset or a remote file
    final class RemoteInfoTaskCallback implements TrackInfoCallback {

        private final AudioItem audioItem;

        RemoteInfoTaskCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            String title = (trackInfo != null) ? trackInfo.title : null;
            String album = (trackInfo != null) ? trackInfo.album : null;
            String artist = (trackInfo != null) ? trackInfo.artist : null;
            String year = (trackInfo != null) ? trackInfo.year : null;
            trackInfoTask = null;
            pendingTrackItem = null;

            removeDialog(DIALOG_GETTING_TRACKINFO);

            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(DIALOG_TRACKINFO_SHOUTCAST);
        }
    }

    // brings the cache states of the playlist items in line with the
    // cached files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // Only items of the list the service holds can be marked as playing, streaming
                    // or paused.
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // Without this playlist in the service, AudioItem.empty() is compared, so no
                    // item counts as current.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks for cancellation before each item, so cancelling in onStop
                    // stops it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A cached flag without storage or without the file is cleared; a
                            // DOWNLOADED item without the flag gets it back if the file exists,
                            // otherwise it drops to NONE.
                            if (cacheItem.cached) {
                                if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                    audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items resume downloading when downloads are allowed, and
                            // items still marked playing or streaming that are not current are set
                            // to STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadDefault(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped player leaves it as set above.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                newState = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the playback service only the cached flags are reconciled, with the
                    // same rules as above.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are refreshed only for a finished, uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
