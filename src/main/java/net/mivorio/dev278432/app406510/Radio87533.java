/*
 * Runs a radio playlist screen: it builds or loads a playlist from resource arrays, shows it in a
 * list, and drives play, pause, stop, previous and next through a bound playback service and a
 * bound cache service. When the playlist has to be expanded or loaded, a separate playlist-manager
 * service does the work and reports back through local broadcasts, and each report replaces
 * currentPlaylist and hands it on to the playback service. onStart binds both services and
 * registers three local receivers, and onStop unbinds and unregisters them, so UI updates from the
 * playback service only arrive while the activity is started. Context-menu selections on a track
 * lead to a track-info dialog, a ringtone flow that asks for write-settings access and then
 * storage access, sharing, and cache download or delete actions. Track-info dialog state lives in
 * fields that are written to the instance bundle and read back in onCreate, so a fetch or an open
 * dialog survives recreation.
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
 * Acts as its own click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu listener, which is why refreshList passes this three times when it creates the
 * adapter.
 */
public class Radio87533 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId, and the value is
     * later passed to AppUtils.getAppName when the share text falls back to the app name.
     */
    int appColor = -1;
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Sentinel for pendingRequestCode meaning no ringtone or permission flow is in progress.
     */
    private static final int NO_REQUEST = -1;
    /**
     * Holds MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM while a permission flow runs, because
     * the dialog callbacks, onActivityResult and onRequestPermissionsResult need to know which
     * sound type to set once access is granted.
     */
    private int pendingRequestCode = NO_REQUEST;
    /**
     * Playlist position of the track waiting for a ringtone flow; it is reset to -1 together with
     * pendingRequestCode whenever the flow ends, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;

    // Dialog ids and activity request codes
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Indeterminate progress dialog shown while track info is fetched; onPrepareDialog starts the
     * fetch each time this dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO_WAIT = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the ringtone flow if access was granted.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Group ids of the context menu; the item id of every entry is the playlist position, so
     * onContextItemSelected uses the group to pick the action and the item id to pick the track.
     * Groups 1 to 3 also serve as permission request codes.
     */
    private static final int MENU_TRACK_INFO = 6;

    // Saved state keys
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for lastInfoUrl, restored in onCreate so isNewUrl keeps its comparison across
     * recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Bundle key for infoItem; finding a parcelable here in onCreate marks a track-info fetch as
     * pending.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Inflated in onCreateDialog for the track-info dialog and read by prepareTrackInfoDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; onSaveInstanceState reads it from
     * the live view, prepareTrackInfoDialog reapplies it, and showTrackInfo resets it to 0 for new
     * content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Mirror of the text last passed to setTrackTitle; it is saved in the bundle and compared
     * against the no_track string to decide whether a stopped state blanks the title.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Item whose info is being fetched; it is set when track info is chosen and cleared by
     * showTrackInfo, clearTrackInfo, a cancelled wait dialog, a failed asset open and onDestroy.
     */
    AudioItem infoItem;
    /**
     * The running info fetch, kept so a cancelled wait dialog or onDestroy can cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on another thread is seen on the main thread; it is saved and
     * restored with the bundle and read by isNewUrl.
     */
    volatile String lastInfoUrl;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * clears it; prepareTrackInfoDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; it
     * selects the load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    // UI references
    private TextView trackTitle;
    private TextView timeCurrent;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Playlist currentPlaylist;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so repeated mode changes replace the visible text instead of
     * queueing more toasts.
     */
    private Toast toast = null;

    /**
     * Default toolbar text and icon colours in ARGB, white at alpha 0xDF; applyToolbarColor
     * overwrites both.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;

    /**
     * Set when the playback service connects and cleared only in onDestroy, so it can outlive an
     * unbind; most methods null-check it before use.
     */
    private AudioService audioService;
    private boolean autoPlay;
    /**
     * serviceBound becomes true in the connection callback, serviceBinding from bindService until
     * onStop; together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * With these initial values the context menu offers ringtone, notification and alarm entries
     * only if the flags are turned on; share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Refresh action from the options menu; null before the menu exists and when the menu removed
     * the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it later; it is also saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; onCreate sets
     * it when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate before onStart registers receivers with it; receivers registered here
     * only get broadcasts sent through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Non-null only while the cache service is bound; code that touches the cache falls back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private boolean cacheBound;
    /**
     * Holds the result of bindService, so onStop unbinds only a bind that the system accepted and
     * onStart retries one that it refused.
     */
    private boolean cacheBindRequested;
    private CacheSyncTask syncTask;

    /**
     * Flipped on each blinker tick so the elapsed time alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible;
    private static final String TIME_NONE = "0:00";

    /**
     * Created with no looper argument while the activity is constructed on the main thread, so
     * runnables posted by showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected or refreshList first has both a playlist and the service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service; on connect it syncs the UI, shares the playlist in one
     * direction or the other, and consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the rest of this callback uses
            // the resulting audioService directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Sync UI with whatever we're currently playing, if anything
            syncPlaybackUi();

            // Blink elapsed time if paused
            if (audioService != null && isPlaybackActive()) {
                // syncPlaybackUi never starts the blinker, so a connection made while the service
                // is paused on this playlist has to start it here.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }
            }

            // If our playlist is the current media service playlist
            if (currentPlaylist != null && audioService != null) {
                // A non-empty service playlist that matches ours is adopted as is, keeping the
                // service's position and state; a null or empty one is replaced with this
                // activity's playlist.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Make sure the playlists match
                    if (currentPlaylist.matches(serviceList)) {
                        // Set the Activity's playlist to be that of the service
                        currentPlaylist = serviceList;
                        // Every place that hands a playlist to the service also sets playerType to
                        // STREAM_MUSIC and, in most places, turns service-side auto-play off.
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // No playlist, give the service our playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when the service is stopped, or paused on another
                // playlist; if it is playing anything, or paused on this playlist, playback is
                // left alone. For example, AutoPlayTrack 3 with the service paused on another list
                // plays track 3.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()));
                // A specific track wins over general auto-play; both requests are cleared whether
                // or not playback started, so a later reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // As soon as the binding arrives, switchCurrentFile is called with the shared cache
            // name and then loadFileIfAvailable with this activity's own cache name, in that
            // order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio87533_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The session belongs to the old binding, so it is dropped with it.
            cacheSession = null;
        }
    };

    /**
     * Each tick flips timeCurrent's visibility; because a stop can land on the invisible phase,
     * every caller that stops the blinker sets timeCurrent back to VISIBLE.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position on every run and reposts itself after 1000 ms only while the
     * service is playing, so a pause or stop ends the loop after one more read. A position of -1
     * shows 0:00; the repost goes through the seek bar if present, otherwise through timeCurrent.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                // Do we have a seekBar?
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText(TIME_NONE);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText(TIME_NONE);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A remote item then gets a space and its url. An item without a title
     * uses its url alone, whether remote or not. A non-empty description is wrapped in
     * listening_to; with nothing to describe the result is empty.
     */
    private String describeItem(AudioItem item) {
        // Starts empty, so a null item or an item with neither title nor uri reaches the final
        // check with nothing to describe.
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                description = item.title;
                // Parts keep the order artist, album, year with ", " between them. Example: no
                // artist, album "B", year "2001" gives "Song (B, 2001)"; artist and album only
                // gives "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // getString substitutes the description into the listening_to format; callers treat the
        // empty result as a cue to fall back to the app name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Records the pending type and track first, because the rationale dialog and
     * onRequestPermissionsResult read them later. Without storage access it shows a rationale or
     * requests access directly; with access it sets the sound at once and clears the pending
     * state.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final int rationaleMessageId =
                        R.string.file_save_permission_request;
                showPermissionDialog(getString(rationaleMessageId),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the pending menu group (1, 2 or 3),
                                        // which onRequestPermissionsResult switches on to choose
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Radio87533.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining ends the flow here; no permission request is
                                        // made, so onRequestPermissionsResult will not run for it.
                                        pendingRequestCode = NO_REQUEST;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = NO_REQUEST;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Passing the ringtone type as request code lets onRequestPermissionsResult map
                // the answer straight back to the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Menu groups map to RingtoneManager types; any other value sets nothing, but the
            // pending state is cleared either way.
            switch (ringtoneType) {
                case MENU_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_NOTIFICATION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_ALARM: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = NO_REQUEST;
            pendingTrackIndex = -1;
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
     * Receives playback-service broadcasts while the activity is started and updates title, time,
     * seek bar, buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service's playlist matches this activity's, so
            // playback started from another screen never changes this UI.
            if (!isPlaybackActive()) {
                return;
            } else if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra(
                        "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other string and for null.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing shows the new title, switches to the pause button, ends any
                    // blinking with the time visible, and resets progress and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(TIME_NONE);
                        break;
                    }
                    case Stopped: {
                        // onStop nulls seekBar, so it is looked up again here before the progress
                        // is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(TIME_NONE);
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no_track text; a null statusText leaves it as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // syncPlaybackUi restarts the one-second progress loop; the blinker is stopped
                    // because playback resumed.
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // The elapsed time keeps its last value and starts blinking to mark the pause.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                    }
                }
                // Rows are redrawn after every state change so the list can reflect the current
                // track and its state.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches read SEEK_POSITION with a default of 0; the seek bar is moved only
                // when one has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text shows the no_track string instead.
                String displayName = intent.getStringExtra(
                        "net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (displayName == null || displayName.length() == 0) {
                    displayName = getString(R.string.no_track);
                } else {
                    // If we're stopped but there's still a track displayed,
                    // don't change its name
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Example: stopped, with statusText "Song A", an incoming "Song B" sets
                        // the title to an empty string; if statusText is null or the no_track
                        // text, "Song B" is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            displayName = "";
                        }
                    }
                }
                setTrackTitle(displayName);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra(
                        "net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results: loaded, not loaded, expanded, saved or error, and
     * swaps currentPlaylist whenever a playlist arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it tests the service's list
                // against the old playlist: true when the service has none or the same one by
                // matches.
                boolean playerBusyWithThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist)));
                // Every load takes repeat from REPEAT_MODE (OFF when none is stored) and shuffle
                // from currentShuffleMode, whatever the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                // The stored REPEAT_MODE string must name a RepeatMode constant, or valueOf
                // throws.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager keeps the loaded playlist in static state; a null result leaves the
                // current playlist untouched.
                Playlist loadedPlaylist = Radio87533_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Update existing service to new playlist but
                    // save playback state
                    updateServicePlaylist(currentPlaylist);
                    // Modes are applied before the service gets the list, so the service sees
                    // them; refreshList then redraws rows and may consume a pending auto-play.
                    refreshList();
                    // Writes the freshly moded list back through the manager so the saved file
                    // carries the same content.
                    savePlaylistToFile();
                    // Hands the list to the service again whenever the pre-load check found it
                    // absent or matching, whatever path updateServicePlaylist took.
                    if (playerBusyWithThisPlaylist) {
                        if (audioService != null) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                        }
                    }
                    // Same UI catch-up as onServiceConnected, including restarting the blinker
                    // when the service is paused on this list.
                    syncPlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so one is expanded from the resource arrays,
                // which also shows the refresh spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load except that the result is not saved here and the UI is not
                // synced; the spinner stops even when no playlist arrived.
                boolean playerBusyWithThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio87533_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Update existing service to new playlist
                    // but save playback state
                    updateServicePlaylist(currentPlaylist);
                    refreshList();
                    if (playerBusyWithThisPlaylist) {
                        if (audioService != null) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                        }
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A local that hides the statusText field; the displayed title is not touched by
                // an error here.
                String statusText = intent.getStringExtra(
                        "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                        }
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void updateServicePlaylist(Playlist playlist) {
        // The service's playlist is replaced only when it is absent, when it isEqualTo
        // currentPlaylist, or when it is the same playlist by matches. A different playlist
        // makes this return early, and the service keeps playing it. Callers assign the new list
        // to currentPlaylist before calling, so the isEqualTo() test compares against the new list.
        if (audioService != null && playlist != null) {
            // When the service has no playlist, the new one is handed over without copying any
            // position or state.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Finds where the service's current track sits in the new list: the service's
                    // own index if that slot holds the item it plays, else the item's position in
                    // the new list, else its uri's position. Example: service index 4 but its
                    // playing item sits at 2 in the new list gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list keeps the new list's own current
                    // index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list whenever the service had a
                // playlist, so the list shows play state correctly after the swap.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, or when the early return was not taken.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Sends a LOAD request for the shared JSON file with a maximum age in milliseconds; onCreate
     * and onRestart pass one day (86,400,000), and onCreate passes 0 while a track-info dialog is
     * shown or pending. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.action.LOAD",
                null, Radio87533.this, Radio87533_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio87533_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        // OK and Cancel share one listener that tells them apart by the which argument; back or
        // outside touches go to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }


    /**
     * Called with the fetched info; it clears the fetch state at once and posts the UI work to the
     * handler, so the dialog changes happen on the UI thread.
     */
    void showTrackInfo(final AudioItem item,
                       final StreamInfo streamInfo) {
        trackInfoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    // A null StreamInfo, or the very instance returned by StreamInfo.unknown(),
                    // shows only the title. Otherwise the stream name goes under the title after a
                    // blank line. The stream text is five lines: status, current listeners with
                    // capacity, peak, max and bitrate.
                    if (streamInfo == null || streamInfo == StreamInfo.unknown()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Radio X" and song title "Tune" give "Radio X", two
                        // line separators, then "Tune"; an empty song title leaves only "Radio X".
                        String nl = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of zero reads as offline, any other value as online.
                        String status = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + nl +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    }
                    // Artist, album and year are emptied so prepareTrackInfoDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which calls prepareTrackInfoDialog to fill
                    // the views from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first. */
    void clearTrackInfo() {
        trackInfoTask = null;
        infoItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen, canWriteSettings is checked again instead of
        // trusting resultCode.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            // With access granted, the flow moves on to the storage-permission step, but only if
            // both pending values survived.
            if (canWriteSettings()) {
                if (pendingRequestCode != NO_REQUEST && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = NO_REQUEST;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, then persists it
     * under PLAYLIST_MODE, so currentShuffleMode and later loads pick it up.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist player = audioService != null ?
                audioService.getPlaylist() : null;
        if (player != null) {
            player.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so the next currentShuffleMode call already reads
                // the new value.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service gets repeat through setRepeatMode; the stored REPEAT_MODE is
     * what each playlist load applies.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing;
        // A request to show playing is turned down when the service's playlist is not this one, so
        // another screen's playback leaves the play button here.
        if (isPlaying && !isPlaybackActive()) {
            isPlaying = false;
        }

        // If playing, show pause and hide play
        if (playButton == null) {
            // Views are looked up lazily, since the controls may not have been found yet; at most
            // one of play and pause ends up visible.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url; true for any other url that differs from lastInfoUrl, including every
     * url while lastInfoUrl is null.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastInfoUrl));
    }

    /**
     * statusText is updated even when no title view exists, so the saved state still holds the
     * text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        // onStop and playTrack null trackTitle, so the view is looked up again on first use.
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            int rid = v.getId();

            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (rid == R.id.play) {
                if (audioService != null) {
                    // Set current playlist into media service
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    // The intent is addressed to the service's own class, with its play action,
                    // and carries the index and STREAM_MUSIC as player type.
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, Radio87533.this,
                            audioService.getClass());
                    int index = 0;
                    if (currentPlaylist != null) {
                        index = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87533");
                }
            } else if (rid == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getPauseAction(), null, Radio87533.this, audioService.getClass()));
                }
            } else if (rid == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, Radio87533.this, audioService.getClass()));
                }
            } else if (rid == R.id.prev) {
                // When the service owns this playlist, the service moves to the previous track;
                // otherwise only the playlist's cursor moves and rows are redrawn, with nothing
                // played.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Radio87533.this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        // Next below mirrors this with Playlist.AdvanceMode.MANUAL.
                        currentPlaylist.previous();
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (rid == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Radio87533.this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (rid == R.id.indicator_shuffle) {
                // The toggle reads the stored mode through currentShuffleMode, so it flips what
                // was last persisted, not only what the playlist holds.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (rid == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist or
                // null mode counts as OFF.
                switch (currentPlaylist != null && currentPlaylist.repeatMode != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot be a playlist position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows the wait dialog; onPrepareDialog starts the
        // fetch. It returns true even without a playlist.
        if (groupId == MENU_TRACK_INFO) {
            if (currentPlaylist != null) {
                AudioItem selected = currentPlaylist.getItem(itemId);
                if (selected != null) {
                    infoItem = selected;
                    showDialog(DIALOG_TRACK_INFO_WAIT);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone setting takes two permission steps: write-settings first, through the
            // system screen, then storage access in setRingtoneWithPermission; a disabled entry
            // does nothing.
            case MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(MENU_RINGTONE, itemId);
                    }
                }
                break;
            }
            case MENU_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(MENU_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case MENU_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_ALARM, itemId);
                    } else {
                        requestWriteSettings(MENU_ALARM, itemId);
                    }
                }
                break;
            }
            // A share with no describable text falls back to listening_to with the app name; the
            // chooser starts only when an intent was built.
            case MENU_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem selected = currentPlaylist.getItem(itemId);
                        if (selected != null) {
                            String text = describeItem(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // The play intent is wrapped in a PendingIntent and handed to the download, so
            // playback of this track starts once the download finishes; live streams and items
            // that are not downloadable are skipped.
            case 11: {
                // Download the selected track and play it when done
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Two separate RequestCodes.next() values keep the play and load
                        // PendingIntents from sharing a request code.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = selected.title;
                        // Carries the track index, the playlist id and the manager's action prefix
                        // so the service can find this playlist again when the intent fires.
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio87533_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        // A LOAD intent for the same JSON file travels inside the play intent as a
                        // PendingIntent of its own.
                        Intent loadIntent = Radio87533_PlaylistManager.createLoadIntent(this,
                                "Radio87533_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service takes the download directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same uri and play PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadFile(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio87533");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same checks as above, with AUTOPLAY false when the service has to
            // be started.
            case 12: {
                // Download the selected track
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadDefault(selected.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            // Both groups start playback of the chosen track, as a row click does.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87533");
                break;
            }
            // Pause is sent only when the chosen track is the current track of the service's
            // playlist and that playlist matches ours.
            case 16: {
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resets the stored progress of the track to 0; if it is the track now playing from
            // this playlist, playback is stopped first. Rows are redrawn only when something
            // changed.
            case 18: {
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file of the selected track
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null) {
                        // Delete goes straight to a bound cache service, or through a DELETE
                        // intent to AudioCacheService when unbound.
                        if (cacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            }
            // Groups not handled here go to the superclass, which decides the return value.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * phone capability for the ringtone type; each failure shows its own toast. On success
     * SetRingtoneService gets the item, playlist folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Devices without telephony refuse only TYPE_RINGTONE; notification and
                        // alarm sounds are still allowed.
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending type and track, then explains the need; OK opens the system
     * write-settings page for this package and onActivityResult continues the flow.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        final int rationaleMessageId = R.string.write_settings_permission_request;
        showPermissionDialog(getString(rationaleMessageId),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent,
                                        REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = NO_REQUEST;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = NO_REQUEST;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * onStop does not clear timeCurrent, so after the first lookup the view is reused.
     */
    private void setTimeText(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file, so the shuffle and repeat settings are stored under one fixed
     * name; list position goes to getPreferences instead.
     */
    private static final String AUDIO_PREFERENCES =
            "net.mivorio.dev278432.app406510.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key for the saved scroll row in this activity's own preferences.
     */
    private static final String LIST_INDEX = "listIndex";

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES,
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * The persisted mode wins; without one, the playlist's mode is used, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        SharedPreferences settings = getAudioPreferences();
        String savedMode = settings != null ? settings.getString(PLAYLIST_MODE, null) : null;
        // A stored string that names no ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Moves the playlist cursor, takes the item from the adapter, and when both item and service
     * exist, hands the playlist over and sends a play intent for that index.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter rather than the playlist, so nothing plays until
        // refreshList has set an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Set current playlist into media service
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, Radio87533.this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the cached title view lets the next syncPlaybackUi set the title from the
            // service again.
            trackTitle = null;
            // If the service is not bound yet, it is bound with the same play intent and
            // onServiceConnected syncs the UI; otherwise the UI is synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                // Only the three RingtoneManager types are accepted; callers pass one of them.
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event": the lower-cased "Radio" followed by "_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a list from the expander's settings without calling addTracks, stores it as the
     * manager's current playlist, then asks the manager to expand the four resource arrays and
     * save the result. The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Expand all tracks into a playlist
        Intent intent = new Intent(
                "net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio87533_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.folder = "Radio87533/radio_playlist_57";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        // OFF is only the initial value; PlaylistManagerReceiver overwrites repeat with the stored
        // REPEAT_MODE when the expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Set before the EXPAND intent is sent.
        Radio87533_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87533_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87533_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87533_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87533_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio87533_playlist.json");
        // Asks the manager to save after expanding, so a later load can use the file.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown right away or queued until the options menu exists.
        showRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the row layout; later calls only swap in the new
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_radio87533));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Scrolls back to the stored row before any auto-play.
        restoreListPosition();
        if (currentPlaylist != null) {
            // Same auto-play rule as onServiceConnected: only when the service is stopped or
            // paused on another playlist. Without a service the request stays pending for the
            // connection callback.
            if (autoPlayTrack >= 0 && audioService != null) {
                boolean isDifferentPlaylist = !currentPlaylist.matches(audioService.getPlaylist());
                boolean serviceStopped = audioService.isStopped();
                boolean servicePausedElsewhere = audioService.isPaused()
                        && isDifferentPlaylist;
                // Either way the request is consumed once the service is known.
                if (serviceStopped || servicePausedElsewhere) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            } else if (autoPlay && audioService != null) {
                boolean isDifferentPlaylist = !currentPlaylist.matches(audioService.getPlaylist());
                boolean serviceStopped = audioService.isStopped();
                boolean servicePausedElsewhere = audioService.isPaused()
                        && isDifferentPlaylist;
                if (serviceStopped || servicePausedElsewhere) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), the playlist's playback state name and
     * its current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, which is stored as 0.
            int lastVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisiblePosition == RecyclerView.NO_POSITION) {
                lastVisiblePosition = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, lastVisiblePosition);
                    // Playback state and current track are written only when a playlist exists;
                    // commit writes synchronously.
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True only when the service's playlist matches this activity's; receivers, buttons and UI
     * sync all depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission comes with installation, so no runtime check
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Capable unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and every other state return false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        // If can't show spinner yet, queue it
        progressWhenReady = refreshItem == null;
        // Expanding the refresh action's view shows the spinner; the queued case is picked up by
        // onCreateOptionsMenu.
        if (!progressWhenReady) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the action view and drops any queued request, so a later menu creation does not
     * show it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service owns this playlist; it sets title, elapsed time, the
     * progress loop and the play and pause buttons.
     */
    private void syncPlaybackUi() {
        if (audioService == null || !isPlaybackActive()) {
            return;
        }
        // A service without a track only resets the time; the buttons are still updated at the
        // end.
        if (audioService.hasTrack()) {
            // Update UI for our current track and state
            if (trackTitle == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // A position of -1 shows 0:00, the same text as TIME_NONE.
            int position = audioService.getPosition();
            setTimeText(position != -1 ?
                    TimeFormatter.format(position) : "0:00");

            // If playing, make the progress updater go
            boolean playing = audioService.isPlaying();
            // Removing pending callbacks before posting keeps a single progress loop running.
            if (playing && timeCurrent != null) {
                timeCurrent.removeCallbacks(progressUpdater);
                timeCurrent.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Ready to play
            setTimeText("0:00");
        }
        // Update the controls to a consistent state
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Sends a SAVE request for the shared JSON file; the manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.action.SAVE",
                null, Radio87533.this, Radio87533_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio87533_playlist.json");
        // The static current playlist is set before the SAVE intent is sent.
        Radio87533_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Background check of each playlist item's cache record: fixes records whose files are present
     * or absent, and while the service is known, marks the playing track's state and stops others.
     * It returns true when any record changed so onPostExecute can redraw rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; every step reads the playlist and services through it.
         */
        Radio87533 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.currentPlaylist;
            boolean someThingsStateChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // QUEUED downloads are started only when NetworkState.isConnected() is true.
                boolean onMobile = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When the service plays another list, every item skips the branch that
                    // records PLAYING, STREAMING or PAUSED.
                    boolean isCurrentPlaylist =
                            activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.currentPlaylist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache service tracks are reconciled; untracked items
                            // can still be marked as the current track below.
                            if (activity.cacheService.isTracked(url)) {
                                // Item is cached
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(url);
                                // A record flagged as cached loses the flag when its file is gone;
                                // a DOWNLOADED record without the flag gains it if the file
                                // exists, or falls back to NONE if not.
                                if (cacheItem.cached) {
                                    // Make sure a cache file actually exists
                                    if (!doesCacheItemExist(cacheItem)) {
                                        activity.cacheService.setItemFlag(
                                                url, false);
                                        someThingsStateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doesCacheItemExist(cacheItem)) {
                                        // File exists, mark it cached
                                        activity.cacheService.setItemFlag(
                                                url, true);
                                    } else {
                                        // No file, mark it NONE
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    someThingsStateChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is downloaded when the connectivity check passes
                                // and the item is downloadable and not live; a PLAYING or
                                // STREAMING item that is not the current track becomes STOPPED.
                                if (onMobile &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(
                                                item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Items that are no longer playing are marked stopped
                                    activity.cacheService.setItemStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    someThingsStateChanged = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, PAUSED while paused, and left alone in any other state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Keep track of what's playing
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    service = activity.cacheService;
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    // Neither playing nor paused skips to the next item without
                                    // counting a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                someThingsStateChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only file presence is reconciled; playing states
                    // are left as they are.
                    int numItems = activity.currentPlaylist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(url);
                                // A cached record with its file present needs no change; otherwise
                                // it loses the flag.
                                if (cacheItem.cached) {
                                    if (doesCacheItemExist(cacheItem)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    // Unflagged records other than DOWNLOADED are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (doesCacheItemExist(cacheItem)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                }
                                someThingsStateChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return someThingsStateChanged;
        }

        /**
         * Whether the cached file is on disk; false for a null or empty path.
         */
        private boolean doesCacheItemExist(CacheItem cacheItem) {
            boolean exists = activity.cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
            return exists;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so the cast holds; rows are redrawn only
            // for an uncancelled run that changed something.
            boolean someThingsStateChanged = (Boolean) result;
            if (!isCancelled() && someThingsStateChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio87533");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    int contextPosition) {
        // An invalid position yields an empty menu; each entry's item id is the position, which
        // onContextItemSelected reads back.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(contextPosition)) {
            AudioItem item = currentPlaylist.getItem(contextPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (item != null) {
                // Add track info
                menu.add(MENU_TRACK_INFO, contextPosition, 0, R.string.audio_context_menu_track_info);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(MENU_RINGTONE, contextPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, contextPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, contextPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, contextPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Radio87533.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 means no swatch, so the controls keep their layout background.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // Set distinct color for the audio controls background
            LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int textColor) {
        // Without a swatch colour the text colour comes from the toolbar theme, and stays at the
        // default when the theme attribute resolves to 0.
        if (textColor == -1) { // No swatch
            int toolbarTheme = ThemeUtils.resolveAttr(Radio87533.this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(Radio87533.this, toolbarTheme));
            }
        } else {
            toolbarTextColor = textColor;
        }
        // The icon colour starts as the text colour and becomes the theme's accent colour, with
        // the text colour passed in as default, when a toolbar theme exists.
        toolbarIconColor = toolbarTextColor;
        // The same controls are tinted every call, so swatch and theme changes both reach play,
        // pause, stop, title and time.
        int toolbarTheme = ThemeUtils.resolveAttr(Radio87533.this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(Radio87533.this, toolbarTheme), toolbarTextColor);
        }
        // Set color for the controls
        ImageView playView =
                (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView =
                (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView track =
                (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(toolbarTextColor);
        }
        TextView currentTime =
                (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }
        ImageView stopView =
                (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87533_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The service is bound with the START action and player type STREAM_MUSIC. Each receiver is registered
     * only when its field is null, so a repeated onStart does not register it twice. onStop
     * unregisters all three.
     */
    @Override
    public void onStart() {
        // The superclass starts first; binding and registration below then run on every start.
        super.onStart();

        // Read on every start, so preference changes take effect the next time the activity
        // starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // Only bind to the service if not already bound or binding
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so another onStart before the connection arrives does not
            // bind a second time.
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START",
                    null, Radio87533.this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // bindService returns false when binding fails; the flag then stays false and the next
            // onStart tries again.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so broadcasts must carry that category to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses whatever audioService reference is held; onStop does not clear it, so after a
        // restart the UI syncs before the new connection arrives.
        syncPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, so refreshList can restore it after any later
     * rebuild.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared here, after onRetainCustomNonConfigurationInstance may have set it.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is neither saving nor
        // expanding.
        if (playlistExpandable) {
            if (!Radio87533_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        // Cancels with interruption; the task's loop also checks isCancelled before each item.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds whether the connection arrived or is still pending, then clears both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service reference is dropped with the binding; code that needs the cache falls
        // back to starting the service with an intent.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later updates look them up again.
        trackTitle = null;
        seekBar = null;
        // The time is left visible so a stop during the invisible phase does not hide it.
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }

        // Also clears any queued spinner request.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch so it cannot call back into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        infoItem = null;
        // Dropped last; the binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87533_activity_title);

        // Controls come from a ViewStub filled with the radio_controls layout; the stub is hidden
        // if inflate returns null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, which
            // the lookups below rely on.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Set up button click listeners
        if (playButton == null) {
            // The buttons are wired once here; updatePlayButtons later changes only their
            // visibility.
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

        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager kept in
        // layoutManager for saving and restoring the scroll row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (appColor == -1) {
            appColor = AppUtils.getAppNameResId(this);
        }

        // Did we get bundle state from a prior configuration?
        boolean trackInfoPending;
        // Restores the track-info fields, status text, spinner and refresh flags, and
        // expandability from a previous configuration.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastInfoUrl = bundle.getString(LAST_BAD7_HTML);
            // A saved infoItem means a fetch was running; the flag makes the playlist load below
            // use a max age of 0.
            infoItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            if (infoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The saved title is shown at once, before any service broadcast arrives.
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner queued before recreation is shown when the new options menu is created.
            progressWhenReady =
                    bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        // Are we responding to an intent?
        boolean fromNotification = false;
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            // AutoPlayTrack is read only on a fresh start, so a recreated activity never plays it
            // again.
            if (bundle == null) {
                autoPlayTrack = callingIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            }
            // An intent with fromNotification true suppresses auto-play.
            fromNotification = callingIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Example: launched from the launcher, with no bundle and no flag, autoPlay is true;
        // recreated after rotation, it is false.
        autoPlay = (bundle == null) && !fromNotification;

        // Do we need to load or create a playlist?
        if (!Radio87533_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable playlist is loaded from the saved file;
            // otherwise it is built directly from the resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(Radio87533.this,
                    R.array.Radio87533_track_types, R.array.Radio87533_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 while track info is showing or pending, otherwise one day
                // (86,400,000 ms); the result arrives at PlaylistManagerReceiver.
                loadPlaylist(showingTrackInfo || trackInfoPending ?
                        0 : 1000 * 60 * 60 * 24);
            } else {
                // The direct path gives the playlist the same folder, source, id and modes that
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.folder = "Radio87533/radio_playlist_57";
                Playlist.PlaylistExpander tracks =
                        expander.addTracks(this, R.array.Radio87533_track_files,
                                R.array.Radio87533_track_titles,
                                R.array.Radio87533_track_descriptions,
                                R.array.Radio87533_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                // refreshList here may find the service not yet bound; auto-play then waits for
                // onServiceConnected.
                currentPlaylist = tracks.build();
                refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start works out expandability again; a
            // recreated activity keeps the bundle's values.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(Radio87533.this,
                        R.array.Radio87533_track_types, R.array.Radio87533_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the spinner; its result arrives through the receiver
            // registered in onStart.
            if (Radio87533_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume control always goes to our audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The WindowManager default display gives the rotation stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 applies the theme colours until a swatch arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart; ads are refreshed in the same case.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio87533_PlaylistManager.readStatus(this);
            // An EXPANDED status expands again; SAVED loads the file with a one-day max age; any
            // other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // infoItem is saved only while a fetch is pending, which is how onCreate tells a pending
        // fetch from a finished one.
        if (infoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, infoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastInfoUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Restored in onCreate and shown at once through setTrackTitle.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks the instance as retained before deferring to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so prepareTrackInfoDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(
                        this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen a dismissed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_TRACK_INFO_WAIT: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the fetch and removes the dialog, so the next
                // show creates it anew and onPrepareDialog starts a fresh fetch.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // With no running task, cancelling only dismisses the dialog and
                                // leaves infoItem as it is.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    infoItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                                }
                            }
                        });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is forced to always show with its icon, or removed from the menu.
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
        // The refresh action stays only when needRefresh is set; a queued spinner request can be
        // shown now that refreshItem exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass overload that also takes the inflater, with true as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Respond to the selected item from the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices leave handled false, so the superclass also gets the item.
        boolean handled = false;
        switch (item.getItemId()) {
            // The position is saved before expanding, so refreshList can restore it when the
            // expanded list arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87533");
                handled = true;
                break;
            }
            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track: {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Unlike the indicator toggle in onClick, menu choices pass a null message, so no
            // toast appears.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Share text prefers the service's now-playing text, adding the uri for a remote
            // current item; without a service track it describes the playlist's current item; the
            // fallback is the app name.
            case R.id.share: {
                String text = "";
                // Unlike the receivers, this branch does not check that the service plays this
                // playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String displayName = audioService.getNowPlayingText();
                    if (displayName != null && displayName.length() > 0 &&
                            !displayName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, displayName);
                    }
                    // The uri is appended even when the now-playing text was empty or matched
                    // no_track.
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // describeItem returns an empty string for a null item, which the fallback
                    // below then covers.
                    text = describeItem(currentPlaylist.getCurrentItem());
                }
                // If there wasn't information that could be added to the text, add default
                if (text.length() == 0) {
                    // appColor is the value resolved in onCreate.
                    String appName = AppUtils.getAppName(this, appColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Sends the stop action to the service; the item counts as handled even when no
            // service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, Radio87533.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                // Unhandled
                break;
            }
        }
        // Unhandled items, and the shuffle items, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog calls it for dialog 2. */
    void prepareTrackInfoDialog() {
            // Nothing is filled unless the dialog is meant to be showing and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackLabel = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (trackLabel != null) {
                    // A null or empty title shows the track_has_no_title string.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    trackLabel.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, depending
                // on whether its field has text; the same pattern repeats for album, year, stream
                // and description.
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
                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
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
                        // Keep the scroller at its stored position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll restore runs only when a description is shown.
                        if (scrollView != null) {
                            // Posted, so it runs after the dialog lays out; scrolling before
                            // layout would have no content height to scroll within.
                            scrollView.post(new Runnable() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from fields on every show; the wait dialog instead starts a fetch
        // suited to the item.
        if (id == DIALOG_TRACK_INFO) {
            prepareTrackInfoDialog();
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            // infoItem is copied to a local, so the branches below work on one item even if the
            // field changes.
            final AudioItem ai = infoItem;
            if (ai != null) {
                // A live stream is fetched with StreamInfoTask only when its url is new; a repeat
                // url shows the dialog at once with StreamInfo.unknown(), which gives a title-only
                // dialog.
                if (ai.type.isLiveStream()) {
                    final StreamInfo streamInfo = StreamInfo.unknown();
                    // Example: lastInfoUrl is null after a fresh start, so the first live stream
                    // always counts as new.
                    if (isNewUrl(ai.uri)) {
                        infoItem = ai;

                        Radio87533StreamInfoListener listener =
                                new Radio87533StreamInfoListener(this, ai);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { ai.uri });
                    } else {
                        // Runs showTrackInfo, which clears the fetch state and posts the dialog
                        // switch.
                        showTrackInfo(ai, streamInfo);
                    }
                } else {
                    infoItem = ai;
                    TrackInfoCallback listener =
                            new Radio87533TrackInfoCallback(this, ai);
                    // Non-live items use a TrackInfoCallback; asset items are read through an
                    // AssetFileDescriptor, other items through RemoteInfoTask with the uri.
                    boolean isAsset = ai.isAsset();
                    if (isAsset) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = ai.uri;
                            // Example: folder "Radio87533/radio_playlist_57" and uri "a.mp3" give
                            // "Radio87533/radio_playlist_57/a.mp3"; a null or empty folder leaves
                            // the uri as is.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : "Radio87533/radio_playlist_57";
                            if (folder != null &&
                                    !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException for a missing asset, and also for one that
                            // cannot be opened as a descriptor.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the wait dialog's removal
                            // is posted, since this runs while that dialog is being prepared.
                            e.printStackTrace();
                            trackInfoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items are fetched by url.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { ai.uri });
                    }
                }
            } else {
                // With no item to fetch, the wait dialog removes itself on the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission; a granted first result sets that
     * sound type for pendingTrackIndex, while a denial or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Other request codes go to the superclass.
        switch (requestCode) {
            case MENU_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }
        // Pending state is cleared after every result, including codes passed to the superclass.
        pendingRequestCode = NO_REQUEST;
        pendingTrackIndex = -1;
    }
}
