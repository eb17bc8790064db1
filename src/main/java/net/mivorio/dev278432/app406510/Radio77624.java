/*
 * Runs a radio screen that lists a playlist of audio tracks in a RecyclerView, with play, pause
 * and stop buttons and per-track context actions. The playlist is either built at once from
 * string-array resources or loaded and expanded by the Radio77624_PlaylistManager service, whose
 * results come back as local broadcasts that replace the playlist field and refresh the adapter.
 * Playback runs in a bound AudioService that is handed this playlist, and download state lives in
 * a bound AudioCacheService. onStart binds both services and registers the receivers, onStop
 * undoes this, and auto-play waits until both the playlist and the playback service exist.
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

import net.mivorio.dev278432.app406510.CacheItem.CacheState;
import net.mivorio.dev278432.app406510.Playlist.AdvanceMode;
import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistSource;
import net.mivorio.dev278432.app406510.Playlist.RepeatMode;
import net.mivorio.dev278432.app406510.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click and context menu
 * listener that PlaylistAdapter is constructed with in refreshAdapter. Several of its fields are
 * written to the instance state bundle in onSaveInstanceState and read back in onCreate after
 * recreation.
 */
public class Radio77624 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must supply the recycler, music_controls and contentAdLayout views that
        // onCreate looks up; recycler is used there without a null check.
        setContentView(R.layout.audio_main);
    }

    // PERSISTENT OBJECTS -------------------------------------------

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the parent named "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // ACTIVITY/SERVICE COMMUNICATION -------------------------------

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this task and clears the field; the task checks isCancelled between playlist
     * items, and its onPostExecute leaves the adapter alone once cancelled.
     */
    private CacheSyncTask cacheSyncTask;

    // TRACK INFO STATE ---------------------------------------------

    private View trackInfoView;
    /**
     * Vertical offset of the description ScrollView in the track info dialog. onSaveInstanceState
     * reads it from the view while the dialog shows, prepareTrackInfoDialog scrolls back to it,
     * and each new set of info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. setTrackInfo and the TrackInfoCallback in
     * onPrepareDialog fill them, onSaveInstanceState and onCreate carry them across recreation,
     * and a null or empty value hides that field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3) and cleared once a result or
     * failure is handled. It is saved as GettingTrackInfo, and a non-null restored value makes
     * onCreate ask for a playlist load with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, a StreamInfoTask, AssetInfoTask or RemoteInfoTask. Cancelling the
     * progress dialog or destroying the activity calls cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a uri equal to this value as not worth fetching, and onPrepareDialog then
     * shows the stream item with StreamInfo.unknown() instead of starting a StreamInfoTask.
     * volatile makes a write from any thread visible to the thread that reads it.
     */
    volatile String lastBadHtml;

    // RESUMABLE STATE VARIABLES ------------------------------------

    private boolean playlistIsExpandable;
    private boolean autoPlayOnStart;		// If true, plays track index 0 once the playlist and service are ready
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingForConfig;
    protected int appTitleId = -1;			// Cached app title resource id
    protected RecyclerView recyclerView;	// The list view

    // View state
    protected LinearLayoutManager layoutManager;	// The layout manager for the recycler view

    // Progress graphic
    private MenuItem refreshMenuItem;
    /**
     * True when startRefreshAnimation ran before the options menu existed; onCreateOptionsMenu
     * then starts the animation once refreshMenuItem is found. It survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from whether the playlist
     * is expandable, and it is saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;

    // Dialog state
    boolean showingTrackInfo;

    // Playback state
    private Playlist playlist;
    /**
     * Null until cacheConnection connects and again after onStop unbinds, so each use checks it,
     * and several actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Holds the result of bindService, so onStop only calls unbindService for a bind that was
     * accepted.
     */
    private boolean cacheBindRequested;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    // CONTROLS -----------------------------------------------------

    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText and then kept. It also carries the progressUpdater posts, which
     * onStop removes from it, and the blinker toggles its visibility.
     */
    private TextView timeCurrentView;
    /**
     * Found lazily by setTrackTitle. playTrack and onStop set it to null, and refreshPlaybackUi
     * writes the service's now-playing text only while it is null, so those resets make the next
     * refresh show the new title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Pending sound action: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. Together
     * with pendingTrackIndex it carries the request across the permission dialog or the system
     * settings screen; dialog refusals, permission results and a completed action set both back to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;	// Last text shown as the track title
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * applyTextColor sets it from the toolbar theme or from the swatch color and applies it to the
     * play, pause and stop icons and to the title and time text.
     */
    private int textColor = -536870913;
    private int toolbarColor;
    /**
     * applyTextColor sets it to the toolbar theme's accent color, or to textColor when the theme
     * attribute cannot be resolved.
     */
    private int tintColor = -536870913;

    // MUSIC SERVICE ------------------------------------------------

    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind a second time while the first connection is
     * pending; onStop unbinds when either this or serviceBound is set and clears both.
     */
    private boolean bindRequested = false;

    // Action context menu options
    private boolean ringtoneEnabled = false;
    /**
     * Each flag both decides whether onCreateContextMenu adds its item and is checked again in
     * onContextItemSelected before the action runs.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share action in the options menu: shown as an action when true, removed from
     * the menu when false.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker runnable applies on its next call; it flips after each call.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that constructed it; the track info
     * callbacks use it to switch dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    private int autoPlayTrackIndex = -1;	// Track to play once the service is connected, taken from the launching intent

    /**
     * Null or empty messages are dropped. The single Toast is created on first use with empty text
     * and then reused, so messages shown in quick succession replace one another.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to the bound service and to the activity's playlist, then commits it under
     * REPEAT_MODE, which getRepeatMode reads back when a playlist is loaded or expanded. commit
     * writes synchronously. The toast is optional: menu choices pass null and the repeat indicator
     * passes a message.
     */
    private void setRepeatMode(RepeatMode repeat, String toastMessage) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeat);
        if (this.playlist != null)
            this.playlist.repeatMode = repeat;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = repeat.name();
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, which may be
     * different objects, then commits it under PLAYLIST_MODE. getShuffleMode prefers that stored
     * value, so the choice also applies to playlists built later, including by expandPlaylist.
     */
    private void setShuffleMode(ShuffleMode shuffle, String toastMessage)  {
        if (this.playlist != null)
            this.playlist.shuffleMode = shuffle;
        Playlist currentPlaylist = ((this.audioService != null) ? this.audioService.getPlaylist() : null);
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffle;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = shuffle.name();
                editor.putString("PLAYLIST_MODE", value);
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Before API level M there is no runtime check for writing system settings, so the method
     * reports true.
     */
    private boolean canWriteSettings() {
        boolean allow = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            allow = Settings.System.canWrite(this);
        return allow;
    }

    /**
     * Builds the share text. Extra fields go in parentheses after the title in album, artist, year
     * order, each present one separated by ", ". For example, "Song" with artist "Band" and year
     * "1999" gives "Song (Band, 1999)", and a stream then appends " " and its URL. With no title
     * the URL alone is used, and a null item gives an empty name. A non-empty result is wrapped in
     * listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear)
                    title += " (";
                // Example: title "Song", album "Live", no artist and year "2001" gives "Song
                // (Live, 2001)"; with only an artist "Band" it gives "Song (Band)".
                if (hasAlbum) {
                    title += album;
                    if (hasArtist)
                        title += ", " + artist;
                    if (hasYear)
                        title += ", " + year;
                } else {
                    if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasYear)
                            title += year;
                    }
                }
                if (hasAlbum || hasArtist || hasYear)
                    title += ")";
                // Remote items also carry their URI in the text, separated by one space from the
                // title part.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title the URI is used on its own, and with no URI either the result is
                // empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    text = item.uri;
            }
        }
        // An empty result lets callers such as the share action fall back to the app name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * First step for a sound action when the app may not write system settings. The action and
     * track are stored before asking, because the answer arrives later: OK opens the system page
     * for this package with request code 50, and onActivityResult resumes from the stored values.
     * Any other answer, or cancelling, clears them.
     */
    private void requestWriteSettings(int action, int trackIndex) {
        this.permissionRequestCode = action;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user has agreed, so navigate to the system settings page...
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI must name this app's package for the settings page to open
                        // on this app's entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        // Request code 50 is the value onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // The user has disagreed, so simply cancel the pending operation...
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        // The user has disagreed, so simply cancel the pending operation...
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The dialog was canceled, so cancel the pending operation...
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout once the base class signals its delayed ad
        // load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Converts ringtone type to R.string reference for toasts
    private String getRingtoneLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            // Only the three RingtoneManager types are valid; setRingtone passes its tone here
            // when building its failure messages, so it must receive one of them.
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Only MEDIA_MOUNTED counts as usable; a read-only mount or an absent card gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (state != null) && !"".equals(state) && Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // handle intents from the ringtone service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A load replaces the playlist with the manager's
     * current one, a failed load triggers a fresh expansion, an expansion replaces the playlist
     * and stops the spinner, and an ERROR_EXPANDING status also stops it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // handle intents from the playlist manager service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService;
            boolean playlistLoaded = "net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistNotLoaded = "net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistExpanded = "net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean playlistError = "net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.broadcast.ERROR".equals(action);
            if (playlistLoaded) {
                // Computed before the playlist field is replaced, from the old one: the service is
                // switched to the new playlist only when it has none or holds this screen's
                // playlist, so playback of another playlist is left in place.
                syncService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                // The manager hands the playlist over through this static holder rather than the
                // broadcast intent; savePlaylist and expandPlaylist fill the same holder in the
                // other direction.
                Playlist loadedPlaylist = Radio77624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat comes from the stored mode on load, and shuffle from getShuffleMode
                    // rather than from the saved playlist.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Saving right after a load writes the playlist back with the modes just
                    // applied.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    // After a load the controls are refreshed and a paused track resumes blinking,
                    // as after binding to the service.
                    refreshPlaybackUi();
                    // Resume blinking the time display if playback is paused
                    if ((audioService != null) && isPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startBlinkingTime();
                }
            } else if (playlistNotLoaded) {
                // When loading did not produce a playlist it is rebuilt from resources; that
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if (playlistExpanded) {
                // Same hand-over as for a load, except that no save is started here, since
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // spinner is stopped.
                syncService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Radio77624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                stopRefreshAnimation();
            } else if (playlistError) {
                // The status extra is a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING ends the
                // spinner; other statuses leave it running.
                String statusStr = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls: state changes swap the play and
     * pause buttons and start or stop blinking, position updates move the seek bar and time, and
     * text and error broadcasts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // handle intents from the audio service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started from another playlist does not change these controls.
            if (!isPlaylistActive())
                return;
            boolean stateChanged = "net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action);
            boolean positionChanged = "net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action);
            boolean nowPlayingTextChanged = "net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
            boolean isError = "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action);
            if (stateChanged) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws if it is missing
                // or unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused: the play button returns and the time display blinks until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkingTime();
                        break;
                    // Stopped: seek bar and time go back to 0:00 and the time is left visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();
                        // Clear the track title unless it is empty or showing 'No Track'
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing: the title shows what the service is about to play, and progress
                    // restarts at 0:00 before the first position update.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Playing: refreshPlaybackUi restarts the once-a-second progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the row marking the current track follows
                // the new state. recyclerView is assumed set, as onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (positionChanged) {
                // The position goes to the seek bar only once resetSeekBar has looked it up; the
                // time text is updated either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (nowPlayingTextChanged) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else {
                    // don't show the text while stopped if the title currently shows something other than 'No Track'
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (isError) {
                // A missing message leaves the current title in place.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the playback service, on a background thread. radio must be set before execute, since
     * doInBackground reads its playlist and services directly. The Boolean result says whether any
     * record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio77624 radio;	// The activity whose playlist is checked against the cache

        @Override
        protected Object doInBackground(Object... args) {
            boolean changed = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // Queued downloads are restarted only when NetworkState allows downloading on the
                // current connection.
                boolean mobileAllowed = NetworkState.isDownloadAllowed();
                AudioService audioService = radio.audioService;
                if (audioService != null) {

                    // The checks below that concern the current song also require
                    // isCurrentlyPlaying, so they apply only when the service holds this playlist.
                    boolean isCurrentlyPlaying = radio.playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentlyPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = radio.playlist.size();
                    // isCancelled is checked before each item so a cancel from onStop ends the
                    // loop early; items handled before that keep their updates.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentSong = item.isSameAs(currentItem);
                            // Items the cache does not track skip these checks but can still
                            // receive the current-song status below.
                            if (radio.audioCacheService.isTracked(url)) {
                                CacheItem cached = radio.audioCacheService.getCacheItem(url);
                                // A kept file stays kept only while its file still exists.
                                // Otherwise the flag is cleared.
                                if (cached.cached) {
                                    if (!radio.isCachedFileAvailable(cached.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, false); // clear flag
                                        changed = true;
                                    }
                                } else if (cached.state == CacheState.DOWNLOADED) {
                                    if (radio.isCachedFileAvailable(cached.fileName))
                                        radio.audioCacheService.setItemFlag(url, true);
                                    else
                                        radio.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    changed = true;
                                }
                                CacheState state = cached.state;
                                if (mobileAllowed && (state == CacheState.QUEUED)) {
                                    // Restart a queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        radio.audioCacheService.downloadDefault(item.uri);
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    // Stop items that are marked as playing but are not the current track
                                    if (!isCurrentlyPlaying || !isCurrentSong) {
                                        // Example: item A marked PLAYING while the service plays
                                        // item B of this playlist becomes STOPPED.
                                        radio.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Mirror the service's playback state on the current track
                            if (isCurrentlyPlaying && isCurrentSong) {
                                // The current song takes STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused; in any other state continue
                                // leaves its record as reconciled above.
                                CacheState status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        status = CacheState.STREAMING;
                                    else
                                        status = CacheState.PLAYING;
                                } else {
                                    if (audioService.isPaused()) {
                                        status = CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                }
                                radio.audioCacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // With no playback service bound only the file checks run. The continue
                    // statements skip changed = true, so an item whose flag and file already agree
                    // does not count as a change.
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.isTracked(url)) {
                                CacheItem cached = radio.audioCacheService.getCacheItem(url);
                                if (cached.cached) {
                                    if (radio.isCachedFileAvailable(cached.fileName))
                                        continue;
                                    radio.audioCacheService.setItemFlag(url, false); // clear flag
                                } else {
                                    if (cached.state != CacheState.DOWNLOADED)
                                        continue;
                                    if (radio.isCachedFileAvailable(cached.fileName))
                                        radio.audioCacheService.setItemFlag(url, true);
                                    else
                                        radio.audioCacheService.setItemStatus(url, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object arg) {
            // Update the adapter if something has changed...
            boolean changed = ((Boolean) arg).booleanValue();
            // A cancelled task leaves the adapter alone even if records changed.
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A null or empty name gives false without touching the disk; otherwise the cache service
     * turns the name into a path that must exist.
     */
    private boolean isCachedFileAvailable(String path) {
        return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView for prepareTrackInfoDialog and onSaveInstanceState, and 3 is the indeterminate
     * progress dialog shown while info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // prepareTrackInfoDialog and the saved state both follow this flag, so it
                        // is cleared on OK and on cancel.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            } break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and forgets the item; removeDialog discards
                        // dialog 3 so the next showDialog(3) builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    /** Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void prepareTrackInfoDialog() {
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated in onCreateDialog. Each optional field shows or hides its heading,
                // divider line and text together, so an empty value leaves no bare heading.
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    View heading;
                    View line;
                    final TextView valueText;
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // The title row is always shown, using track_has_no_title when the title
                        // is null or empty.
                        String text = ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }
                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(this.trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // Posting the scroll defers it until after the new description has
                            // been laid out, so the saved offset can be reached; an offset of 0
                            // shows the top.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                }
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the fields; for dialog 3 it
     * starts the fetch for trackInfoItem, choosing a stream, asset or remote lookup, and the
     * result handlers later swap dialog 3 for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                prepareTrackInfoDialog();
            } break;
            case 3: {
                // trackInfoItem comes from the context menu's track info action or from saved
                // state; when it is null there is nothing to fetch, and removing dialog 3 is
                // posted so it runs after this prepare call returns.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask unless the uri equals
                    // lastBadHtml, in which case the dialog shows just the stream's title and
                    // description.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.trackInfoItem = item;
                            StreamInfoTask.ResultListener listener = new Radio77624StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.unknown());
                        }
                    } else {
                        this.trackInfoItem = item;
                        // Result handler for asset and remote lookups. A null trackInfo leaves
                        // title, artist, album and year null, so only the title row with its
                        // fallback text and the description remain. The dialog swap is posted to
                        // handler so it runs on the thread that created the activity.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            public void onTrackInfo(TrackInfo trackInfo) {
                                final String title = (trackInfo != null) ? trackInfo.title : null;
                                final String artist = (trackInfo != null) ? trackInfo.artist : null;
                                final String album = (trackInfo != null) ? trackInfo.album : null;
                                final String year = (trackInfo != null) ? trackInfo.year : null;
                                trackInfoTitle = title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };
                        // Asset items are opened relative to the playlist's folder, or the fixed
                        // radio folder when no playlist exists; a failed openFd, for example for a
                        // missing asset, falls back to showTrackInfo with StreamInfo.unknown().
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                // Example: folder "Radio77624/radio_playlist_9" and uri "a.mp3"
                                // open "Radio77624/radio_playlist_9/a.mp3"; an empty folder leaves
                                // the uri as is.
                                String folder = (this.playlist != null) ? this.playlist.folder : "Radio77624/radio_playlist_9";
                                if ((folder != null) && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                assetInfoTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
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
                            // Any other item is looked up by its uri with RemoteInfoTask.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            } break;
        }
    }

    /**
     * Common end of a stream lookup: the fetch fields are cleared at once, then on the handler's
     * thread the progress dialog is replaced by the filled info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as the fetch results set them. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields for a stream. Artist, album and year are set to "" so their rows are
     * hidden, and trackInfoShoutcast lists the listener statistics only when real info is present.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // The != check compares by reference with the object StreamInfo.unknown() returns; a null
        // info takes the same path as unknown.
        if ((info != null) && (info != StreamInfo.unknown())) {
            String delimiter = System.getProperty("line.separator");
            // For example, title "Jazz FM" with song title "Smooth" becomes "Jazz FM", a blank line,
            // then "Smooth". An empty song title leaves the title alone.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + delimiter + delimiter + info.getSongTitle() : item.title;
            // A non-zero status reads as online, zero as offline.
            int stringId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            // Five lines: online or offline status, current and unique listeners, peak,
            // maximum and bitrate.
            shoutcast = getString(stringId) + delimiter
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + delimiter
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + delimiter
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + delimiter
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns false for a null uri and for the uri recorded in lastBadHtml, so neither starts a
     * stream lookup.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * statusText is updated even when the view cannot be found, because the Stopped and
     * text-changed broadcasts compare against it and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    /**
     * Second step of a sound action. When WRITE_EXTERNAL_STORAGE is missing it asks for it with
     * the request code equal to settingType, so onRequestPermissionsResult can tell 1, 2 and 3
     * apart, and keeps the track in pendingTrackIndex. When the permission is held it sets the
     * sound at once and clears the pending values.
     */
    private void setSoundWithPermission(final int settingType, int trackIndex) {
        this.permissionRequestCode = settingType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If the user refused before, the reason is explained first and the request is made
            // only after OK; refusing or cancelling drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user has agreed, so request permission to manage external storage...
                                ActivityCompat.requestPermissions(Radio77624.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user has disagreed, so simply cancel the pending operation...
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // The user has disagreed, so simply cancel the pending operation...
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog was canceled, so cancel the pending operation...
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No need to show details to user, so just request the permission
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, settingType);
            }
        } else {
            // The app has permission so go ahead and set the sound...
            switch (settingType) {
                // Codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
                // other code does nothing.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clean up...
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Resumes a sound action after the storage permission dialog. grantResults can be empty
        // when the request was interrupted, which counts as a refusal. The pending values are
        // cleared for every request code, including those passed on to the base class.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clean up...
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    // Callback results from the calls to startActivityForResult()
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings page. If writing is now allowed and an action is pending,
        // it continues to the storage permission step; if writing is still refused, the pending
        // action is dropped.
        if (requestCode == 50) {	// ACTION_MANAGE_WRITE_SETTINGS
            if (this.canWriteSettings()) {
                if ((this.permissionRequestCode != -1) && (this.pendingTrackIndex != -1))
                    setSoundWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no color was supplied, so the toolbar theme's text color is used; if the theme
     * attribute cannot be resolved, textColor keeps its earlier value. tintColor then becomes the
     * theme's accent, falling back to textColor.
     */
    private void applyTextColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        this.tintColor = this.textColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.textColor);
        }
        // The icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.textColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
        // -1 keeps the controls' current background; the text color is passed on, where -1 again
        // means use the theme.
        if (toolbarBgColor != -1) {
            this.toolbarColor = toolbarBgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyTextColor(toolbarTextColor);
    }

    /**
     * Each entry uses the action code as its group id and the row position as its item id;
     * onContextItemSelected reads both back. An invalid position adds no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            // Track info is offered only for a non-null item; a null item gets the generic header
            // instead.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a device with telephony.
            if (this.ringtoneEnabled && isPhoneDevice())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 is left to the base class.
        final int index = item.getItemId();
        if (index != -1) {
            int menuId = item.getGroupId();
            switch (menuId) {
                case 1: {	// ringtone
                    if (this.ringtoneEnabled) {
                        // Sound actions first make sure system settings can be written, then go
                        // through the storage permission step in setSoundWithPermission.
                        if (this.canWriteSettings())
                            this.setSoundWithPermission(1, index);
                        else
                            this.requestWriteSettings(1, index);
                    }
                } break;
                case 2: {	// notification sound
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings())
                            this.setSoundWithPermission(2, index);
                        else
                            this.requestWriteSettings(2, index);
                    }
                } break;
                case 3: {	// alarm sound
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings())
                            this.setSoundWithPermission(3, index);
                        else
                            this.requestWriteSettings(3, index);
                    }
                } break;
                case 4: {	// share
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem playItem = this.playlist.getItem(index);
                            if (playItem != null) {
                                // Share text describes the row's item, not the playing track; an
                                // empty text falls back to the app name.
                                String titleText = getNowPlayingText(playItem);
                                if (titleText.length() == 0) {
                                    titleText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appTitleId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, titleText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                } break;
                // Stores the item, then showDialog(3) makes onPrepareDialog start the lookup.
                case 6: {	// track info
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(index);
                        if (playItem != null) {
                            this.trackInfoItem = playItem;
                            showDialog(3);
                        }
                    }
                } break;
                // Download and play: a PendingIntent that plays this index of this playlist is
                // built first and passed with the download request, which has autoplay set. It
                // also carries a PendingIntent that loads the saved playlist file. Live streams
                // and items that are not downloadable are ignored.
                case 11: {	// download and play
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Each call takes fresh request codes, so a PendingIntent from an
                            // earlier request with different extras is not returned again.
                            int autoplayRequestCode = RequestCodes.next();
                            Playlist pl = this.playlist;
                            String title = downloadItem.title;
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (pl != null)
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", pl.id);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77624_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            Intent loadIntent = Radio77624_PlaylistManager.createLoadIntent(this, "Radio77624_playlist.json");
                            PendingIntent load = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", load);
                            PendingIntent play = PendingIntent.getService(this, autoplayRequestCode, intent, 0);
                            if (play != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes to AudioCacheService as a DOWNLOAD intent with
                                // the autoplay PendingIntent attached.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(downloadItem.uri, false, true, play);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", play);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio77624");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;
                // Download only: the same direct or intent route as above, with autoplay off.
                case 12: {	// download
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadDefault(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                } break;
                // Cancelling needs the bound cache service; without it the action does nothing.
                case 13: {	// cancel download
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem cancelItem = this.playlist.getItem(index);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                } break;
                // Groups 14 and 15 both play the row at once.
                case 14:
                case 15:
                {	// play now
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77624");
                } break;
                case 16: {	// pause
                    // Pause and stop act only when this playlist is the service's playlist and the
                    // index is its current track. setAutoPlay(false) is applied before the intent is
                    // sent.
                    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                } break;
                case 17: {	// stop
                    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                } break;
                case 18: {	// reset progress
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean reset = false;
                        // When the service plays this playlist its playback is stopped as well.
                        // Otherwise only the stored progress is cleared, which needs the cache
                        // service.
                        if ((this.playlist.matches(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = AudioManager.STREAM_MUSIC;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null)
                                this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                            reset = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                                reset = true;
                            }
                        }
                        // Rows are redrawn only when some progress was actually cleared.
                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                } break;
                // Removes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {	// delete
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(index);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                } break;
                // Unknown groups go to the base class; every known group returns true even when
                // its conditions kept it from acting.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        String parentName = "material";
        // The parent's name is fixed; the shared ParentChecker decides reachability.
        return parentChecker.isReachable(this, parentName);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of candidate parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is a different file from
     * getPreferences, which restoreScrollPosition and savePlaybackState use for this activity
     * alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row stored under listIndex, or row 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int id = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(id);
        }
    }

    /**
     * Called from onPause and before a refresh. Stores the first fully visible row, 0 when no row
     * is fully visible, and, with a playlist, its playback state name and current index.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) // no item is fully visible on the screen
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString("playerState", state);
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored choice wins; without one the activity's playlist, then the service, then
     * SEQUENTIAL supplies the mode. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null)
            mode = ShuffleMode.valueOf(savedMode);
        if(mode == null) {
            if(this.playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Unlike getShuffleMode, only the stored value counts; with none stored the mode is OFF.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? RepeatMode.valueOf(modeName) : RepeatMode.OFF;
    }

    /**
     * Active means the bound service holds this same playlist (matches), not merely that a service
     * exists.
     */
    private boolean isPlaylistActive() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * The intent carries only the file name; the playlist travels through the manager's static
     * holder, which is filled before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.action.SAVE", null, this, Radio77624_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77624_playlist.json");
        Radio77624_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists the request
     * is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        this.startProgressWhenReady = (this.refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressWhenReady = false;
    }

    /*
     * Invoked by the adapter when a row is clicked.
     */
    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77624");
    }

    /*
     * Asks the audio service to play the given track of the playlist.
     *
     * @param trackIndex of the track to play
     */
    private void playTrack(int trackIndex) {
        // Update the currently playing track
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        // The item comes from the adapter; without an adapter item or a bound service nothing is
        // sent, although the playlist's current index has already moved.
        AudioItem playItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playItem = playlistAdapter.getItem(trackIndex);
        }
        if ((playItem != null) && (this.audioService != null)) {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached view makes refreshPlaybackUi write the new track's title.
            this.trackTitleView = null;
            // When not bound yet, the play intent also serves to bind; the connection callback
            // then refreshes the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays, sent as resource
     * ids. The expander sets the folder, the stored shuffle mode, repeat OFF and the class name as
     * id without adding tracks here, and the manager receives the result through its static
     * holder. The manager saves after expanding, and the outcome arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77624_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Radio77624/radio_playlist_9";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Radio77624_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77624_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77624_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77624_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77624_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77624_playlist.json"); // override the default playlist filename
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation(); // starts now, or once the options menu is available
    }

    /**
     * Creates the adapter on first use, with this activity as row click and context menu listener
     * and the radio row layout; later calls only swap in the current playlist. The scroll position
     * is then restored and any pending auto-play is started.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77624));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        // Handle pending auto-play after loading playlist and adapter...
        if ((this.playlist != null) && (this.audioService != null)) {
            boolean isSamePlaylist;
            // A track index from the launching intent takes precedence over playing the first
            // track. Either is played only when isStopped() is true or the service is paused on
            // a different playlist.
            if (this.autoPlayTrackIndex >= 0) {
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays and the index is reset to -1, so a later refresh does not request it
                // again.
                isSamePlaylist = (this.playlist.matches(this.audioService.getPlaylist()));
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
                    playTrack(this.autoPlayTrackIndex);
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayOnStart) {
                isSamePlaylist = (this.playlist.matches(this.audioService.getPlaylist()));
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            // Auto-play is consumed once both playlist and service exist, whether or not a track
            // was started.
            this.autoPlayOnStart = false;
        }
    }

    // Brings the service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound. When the service already holds a playlist, its
        // current item and its playback state are carried over into newPlaylist before the service
        // is given it.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist isEqualTo the activity's playlist field, no index
                // mapping is done. Otherwise the service's playlist must match newPlaylist, or the
                // method returns without touching the service.
                if (!activePlaylist.isEqualTo(this.playlist)) {
                    if (!activePlaylist.matches(newPlaylist))
                        return;
                    int index = activePlaylist.getCurrentIndex();
                    // Example: the service's playlist has current index 4 but the service plays
                    // item X, and newPlaylist holds X at 6, so index becomes 6. If index 4 does
                    // hold X, 4 is kept. The search tries the item first, then its uri.
                    if ((index == -1) || !AudioItem.areSame(activePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that does not fit newPlaylist, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Builds the controls, the list and the playlist. The transport controls come from a ViewStub
     * that is inflated before the buttons are looked up, and saved state is read before the
     * playlist decision because it sets the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77624_activity_title);

        // Inflate the transport controls
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if(inflatedView == null)
                vs.setVisibility(View.GONE); // in case inflate failed
        }

        if(this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if(this.playButton != null)
            this.playButton.setOnClickListener(this);
        if(this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        if(this.stopButton == null)
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);

        // Set up the recycler view
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size means item changes do not resize the list view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appTitleId == -1)
            this.appTitleId = AppUtils.getAppNameResId(this);

        boolean restoreDownloads = false;

        // Restore saved state, e.g. after rotation
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch was under way when the state was saved.
            restoreDownloads = (this.trackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once rather than waiting for the service's next
            // broadcast.
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null)
                setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // The launching track is read only on first creation, so recreation does not request
            // it again.
            if (savedInstanceState == null)
                this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // No auto-play when restoring state or when opened from the notification
        this.autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // If the manager is already loading or expanding, no second request is made; its broadcast
        // will deliver the playlist, and the spinner is shown only while it expands.
        if(!Radio77624_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio77624_track_types, R.array.Radio77624_track_files);
            if(this.playlistIsExpandable) {
                this.refreshNeeded = true;
                // A maximum age of 0 instead of 86,400,000 ms (one day) is sent when the info
                // dialog or a fetch is being restored.
                long maxAge = this.showingTrackInfo | restoreDownloads ? 0L : 1000L * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built here from the resource arrays,
                // without a round trip through the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.folder = "Radio77624/radio_playlist_9";
                expander = expander.addTracks(this, R.array.Radio77624_track_files, R.array.Radio77624_track_titles, R.array.Radio77624_track_descriptions, R.array.Radio77624_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio77624_track_types, R.array.Radio77624_track_files);
                this.refreshNeeded = playlistIsExpandable;
            }
            // The playlist is still being built, so show the progress indicator
            if(Radio77624_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyTextColor for the toolbar theme's colors.
        applyTextColor(-1);
    }

    /**
     * Binds the playback service with a START intent and the cache service, registers the three
     * receivers, then refreshes the controls. The bindRequested, cacheBindRequested and receiver
     * checks keep repeated calls from binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        PlayerType prefsPlayerType = PodcastPreferences.getPlayerType(this);
        playerType = prefsPlayerType;
        if ((!this.serviceBound) && !this.bindRequested) {
            this.bindRequested = true;
            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(playIntent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // Only an accepted bind is remembered, so onStop does not unbind a bind that failed.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Make sure broadcast receivers are registered
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from being stopped, an expandable playlist is brought up to date from the
     * manager's last status: EXPANDED re-expands, SAVED loads the file with a one-day maximum age,
     * and other statuses start no playlist request.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77624_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    /**
     * Stores the dialog fields, fetch item and title so onCreate can rebuild them. The dialog's
     * scroll offset is read live only while it is showing; otherwise no offset is stored and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo) {
            if(this.trackInfoView != null) {
                View view = this.trackInfoView.findViewById(R.id.scrollview);
                if(view != null) {
                    this.trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The scroll position and playback pointers are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingForConfig = false;
    }

    /**
     * Releases what onStart set up. The playlist is saved unless the manager is saving or
     * expanding; the playback service is unbound even if its bind was still pending; the progress
     * updater is removed; the cache service is unbound and its reference dropped; the receivers
     * are unregistered; and cached views are cleared so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(this.playlistIsExpandable && !Radio77624_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }
        // Unregister broadcast receivers
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // Only shows the no_current_track message.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } break;
            case R.id.refresh: {
                handled = true;
                // The scroll position is saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77624");
            } break;
            // Repeat choices act only with a playlist; without one the item falls through to the
            // base class.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
            } break;
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
            } break;
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
            } break;
            // Shuffle choices do not set handled, so the base class also sees them and its result
            // is returned.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            } break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            } break;
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } break;
            // With a track in the service, the text is its now-playing text unless that is
            // no_track, plus the uri for a remote item; otherwise the playlist's current item is
            // described. The app name is the last fallback.
            case R.id.share: {
                handled = true;
                String titleText = "";
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (titleText.length() > 0)
                            titleText += " ";
                        titleText += currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    titleText = getNowPlayingText(currentItem);
                }
                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appTitleId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, titleText);
                startActivity(intent);
            } break;
        }
        return handled  || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears it.
        this.retainingForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch, stops the blinker and drops the service reference before the
     * base class destroys the activity.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        if (this.blinker != null)
            this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share is shown as an always-visible action when enabled. The refresh item is kept only when
     * refreshNeeded, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady)
                startRefreshAnimation(); // refreshMenuItem is necessary for this
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the outcome
     * arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which triggers an expansion, or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio77624.PlaylistManager.action.LOAD", null, this, Radio77624_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77624_playlist.json"); // override the default playlist filename
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop go to whatever the service holds. Previous and next drive the
     * service only when it holds this playlist; otherwise they move this playlist's pointer and
     * redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77624");
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                int resId = 0;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                switch((this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : RepeatMode.OFF) {
                    case OFF:
                        resId = R.string.repeating_current_song;
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(resId));
                        break;
                    case ONE_TRACK:
                        resId = R.string.repeating_all_songs;
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(resId));
                        break;
                    case ALL_TRACKS:
                        resId = R.string.repeat_is_off;
                        setRepeatMode(RepeatMode.OFF, getString(resId));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Refreshes the controls only while the service holds this playlist. The title is written only
     * when the view reference was cleared, a position of -1 shows 0:00, and during playback any
     * pending progressUpdater is removed before a new one is posted so the time view holds at most
     * one pending tick.
     */
    private void refreshPlaybackUi() {
        if((this.audioService != null) && isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1)
                    setTimeText(TimeFormatter.format(currentPosition));
                else
                    setTimeText("0:00");
                if (this.audioService.isPlaying()) {
                    // start the song timer
                    if (this.timeCurrentView != null)
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    if (this.timeCurrentView != null)
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, an item at index, not a live stream, and a
     * telephony device for TYPE_RINGTONE. The first failed check shows its message; otherwise
     * SetRingtoneService receives the item, the playlist folder and the tone type.
     */
    private void setRingtone(int index, int tone) {
        if (isExternalStorageMounted()) {

            if (this.playlist != null) {

                AudioItem currentItem = null;
                if (this.playlist.isValidIndex(index))
                    currentItem = this.playlist.getItem(index);

                if (currentItem != null) {

                    if (!currentItem.type.isLiveStream()) {

                        // Ringtones can only be set on phones
                        if ((isPhoneDevice()) || (tone != RingtoneManager.TYPE_RINGTONE)) {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", tone);
                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(tone)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(tone)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and then kept.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null)
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Looks up the seek bar on first use; this is where seekBar gets assigned.
     */
    private void resetSeekBar() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void startBlinkingTime() {
        if (this.blinker != null)
            this.blinker.start();
    }

    /**
     * The time is forced visible because the blinker may have left it hidden; nothing happens
     * before the time view has been looked up.
     */
    private void stopBlinkingTime() {
        if ((this.blinker != null) && (this.timeCurrentView != null)) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean isStarting) {
        // Show the pause button only while this playlist is playing
        boolean showPause = isStarting && isPlaylistActive();
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by which; cancelling the dialog,
     * for example with back, calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    // handlers
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each call flips the time view between visible and invisible; the Blinker decides
            // when it is called.
            TextView timeText = timeCurrentView;
            if (timeText != null) {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;	// toggle on/off each time called
            }
        }
    });

    /**
     * Ticks once a second while the service is playing and stops reposting once it is not. It
     * posts on the seek bar when that was found, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar playbackSeekBar = seekBar;
                if (playbackSeekBar != null) {
                    // A position of -1 shows 0:00.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        playbackSeekBar.setProgress(currentPosition);
                        Radio77624.this.setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        playbackSeekBar.setProgress(currentPosition);
                        Radio77624.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        playbackSeekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio77624.this.setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio77624.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio77624.this.timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /* Attaches the activity to the audio service it is bound to.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef yields the running AudioService instance.
            Radio77624.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio77624.this.serviceBound = true;
            refreshPlaybackUi();
            // Resume blinking the time display if playback is paused
            if ((audioService != null) && isPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startBlinkingTime();

            if ((Radio77624.this.playlist != null) && (Radio77624.this.audioService != null)) {
                Playlist activePlaylist = Radio77624.this.audioService.getPlaylist();
                // An empty service playlist is replaced with this one. A non-empty one that matches
                // is adopted, so the activity and service share one object, and a different
                // non-empty playlist is left alone.
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    // The service has no playlist yet, so hand it ours
                    Radio77624.this.audioService.setPlaylist(Radio77624.this.playlist);
                    Radio77624.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Radio77624.this.audioService.setAutoPlay(false);
                } else {
                    if (Radio77624.this.playlist.matches(activePlaylist)) {
                        // Use the service's copy of the same playlist
                        Radio77624.this.playlist = activePlaylist;
                        Radio77624.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        Radio77624.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio77624.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                // Play the track requested by the launching intent, if any...
                boolean mayPlay = Radio77624.this.audioService.isStopped() || (Radio77624.this.audioService.isPaused()
                        && !Radio77624.this.playlist.matches(Radio77624.this.audioService.getPlaylist()));
                if (Radio77624.this.autoPlayTrackIndex >= 0) {	// -1 is not set
                    // As in refreshAdapter, this plays only when the service is stopped, or
                    // paused on another playlist.
                    if (mayPlay)
                        playTrack(Radio77624.this.autoPlayTrackIndex);
                    Radio77624.this.autoPlayTrackIndex = -1;
                    Radio77624.this.autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay)
                        playTrack(0);
                    Radio77624.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            Radio77624.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio77624.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio77624.this.cacheBound = true;
            // The cache service is switched to audio_cache.dat first, then this screen's
            // Radio77624_cache.dat is loaded if present.
            Radio77624.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Radio77624.this.audioCacheService.loadFileIfAvailable("Radio77624_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio77624.this.cacheBound = false;
            // A disconnect leaves audioCacheService set; only onStop clears it.
            Radio77624.this.cacheSession = null;
        }
    };
}
