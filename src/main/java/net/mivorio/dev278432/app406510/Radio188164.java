/*
 * Shows a list of radio tracks and drives a bound audio playback service and an audio cache
 * service, keeping the on-screen controls in step with what those services report. On create the
 * playlist is either built at once from resource arrays or requested from a playlist manager
 * service, whose local broadcasts later install it and reconcile it with the playlist the playback
 * service already holds. Playback commands go out as service intents; state, position and
 * now-playing text come back as broadcasts and through a one-second position poll. Context menu
 * actions set ringtones after a write-settings then storage permission chain, share tracks, manage
 * cached downloads or fetch track info into managed dialogs. Shared state lives in fields (the
 * playlist, the service, pending permission data and track info text), and the track info text is
 * saved across recreation.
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
 * Serves as its own click listener for the transport buttons and as the row click and context menu
 * listener for the playlist adapter. Every callback reads the same currentPlaylist and
 * audioService fields, so most actions silently do nothing until the playback service has
 * connected.
 */
public class Radio188164 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it through
     * AppUtils, and both share paths use it for their fallback text when no track text is
     * available.
     */
    int appLabelId = -1;

    /**
     * These request codes double as the kind of sound being set: 1, 2 and 3 are mapped to
     * RingtoneManager ringtone, notification and alarm types in setRingtoneWithPermission and
     * again in onRequestPermissionsResult, so the three values must stay distinct.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it before
     * continuing to the storage permission step.
     */
    private static final int RC_WRITE_SETTINGS = 50;
    /**
     * -1 means nothing pending. While a permission dialog or the settings screen is out, this
     * holds one of request codes 1 to 3 and pendingTrackIndex holds the playlist position, so the
     * asynchronous result handlers can finish the action.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    // Persisted preference keys
    private static final String LIST_INDEX = "listIndex";
    /**
     * These keys are written by saveListState into the activity's own preferences
     * (getPreferences), not into the named file returned by getPrefs.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK_INDEX = "currentTrack";
    /**
     * Shuffle and repeat modes are stored as enum names in the getPrefs file and read back with
     * valueOf, so a stored string must be a valid constant name.
     */
    private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    // Menu ids
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Context menu group ids. onCreateContextMenu uses the group to pick the action and the item
     * id to carry the track position, and onContextItemSelected switches on the group, so each id
     * must be unique among the groups used.
     */
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int CACHE_DOWNLOAD_DEFAULT = 11;
    private static final int CACHE_DOWNLOAD_AFTER_PLAYING = 12;
    private static final int CACHE_STREAM = 13;
    private static final int CACHE_DELETE = 19;
    private static final int CONTEXT_SELECT = 14;
    private static final int CONTEXT_AUTOPLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    /**
     * Action label passed to Analytics.logEvent each time playback of a track is requested.
     */
    private static final String EVENT_ACTION = "Play";

    private static boolean firstLaunch = true;
    /**
     * Shared helper consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * The list on screen. It can be replaced by the service's own instance when the two match
     * (onServiceConnected) or by the manager's static playlist when a load or expansion broadcast
     * arrives.
     */
    private Playlist currentPlaylist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; it can stay set after the service
     * disconnects.
     */
    private AudioService audioService;
    /**
     * Managed dialog ids handed to showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * True on a fresh start that did not come from a notification; it is consumed at most once, by
     * onServiceConnected or refreshPlaylistView, whichever finds both a playlist and a service
     * first.
     */
    private boolean autoPlayPending;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate for the track info
     * state.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle keys for the refresh action state, the expandable flag and the status text.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Created in onCreate. refreshPlaylistView gives it its adapter, and playTrack reads tracks
     * back through that adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached views looked up on demand. trackTitle is set back to null by playTrack and onStop,
     * and updateNowPlaying only rewrites the title while it is null, which is how a new track's
     * text gets pulled from the service.
     */
    private TextView trackTitle;
    private TextView position;

    private SeekBar seekBar;

    private ImageButton playBtn;
    private ImageButton pauseBtn;
    private ImageButton stopBtn;

    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is created. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the last title passed to setTrackTitle, even when the view is missing, and is saved
     * in the bundle so the title survives recreation.
     */
    private String statusText;

    /**
     * Named preferences file holding shuffle and repeat modes; it is separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    boolean showingTrackInfo;
    private Toast toast = null;

    /**
     * Returns true when no TelephonyManager is available and false only when the phone type is
     * NONE. The ringtone menu entry and setRingtone both use it to refuse ringtones on devices
     * without phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tman == null) {
            return true;
        }
        if (tman.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only media also returns false.
     */
    private static boolean isExternalStorageMounted() {
        String extStorage = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorage);
    }

    /**
     * The lookup currently running; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. Non-null makes onPrepareDialog start a lookup, and it
     * is saved in the bundle as a parcelable.
     */
    AudioItem gettingTrackInfo;
    /**
     * URI of the last live stream for which no info could be found. isNewUrl compares against it
     * so repeat requests for the same stream skip the network. It is volatile, so writes are
     * visible across threads.
     */
    volatile String lastBadHtml;

    // Track info dialog fields
    View trackInfoView;
    /**
     * Dialog view inflated in onCreateDialog plus the text that prepareTrackInfoDialog copies into
     * it; all of these are saved and restored through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Background color for the music controls, set by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls with -1.
     */
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBinding marks a bind request in flight and serviceBound marks a live connection;
     * onStart binds only when both are false, and onStop unbinds when either is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected,
     * so an entry can only act when its flag was set while the menu was built and is still set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept in the toolbar or removed.
     */
    private boolean showShare = true;

    /**
     * Registered in onStart on the local broadcast manager and unregistered and set to null in
     * onStop; the null checks stop a receiver being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the cache connection comes up and set to null in onStop.
     */
    private AudioCacheService audioCacheService;

    /**
     * Flipped on each blink tick to alternate the elapsed time view between visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Bound to the thread that creates the activity, so runnables posted here touch dialogs and
     * views on the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh start; -1 means none. It takes
     * precedence over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    // Toggles the elapsed time view on each tick while blinking
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Before the time view has been looked up there is nothing to toggle, and blinkVisible
            // stays unchanged.
            if (position == null) {
                return;
            }
            // The view is shown when blinkVisible is true and the flag is then inverted, so
            // consecutive ticks give visible, invisible, visible and so on.
            if (blinkVisible) {
                position.setVisibility(View.VISIBLE);
            } else {
                position.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Polls the service once per run and reposts itself after 1000 ms only while the service is
     * playing, so the chain ends by itself on pause or stop. A position of -1 means the service
     * has none and is shown as 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // With a seek bar the next run is queued on the seek bar, otherwise on the time view,
            // so each branch uses its own view's message queue.
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    position.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Connection to the playback service. On connect it installs or adopts a playlist, refreshes
     * the controls and makes one autoplay attempt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef, whose get can return null, which
            // is why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs first so the title, time and buttons reflect the service before any playlist
            // change or autoplay.
            updateNowPlaying();
            // Paused on our playlist means the elapsed time should blink, as the Paused broadcast
            // would do.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given ours. If it already holds
                // an equivalent list, the service's instance is adopted here so both sides share
                // one current index and state, and the adapter is repointed to it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    // This value matches the PLAYER_TYPE extra sent in onStart and onClick; keep
                    // them equal.
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.matches(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Evaluated after the hand-over above, so in the empty case the service now holds
                // our list and being paused on it yields false. Example: service paused on another
                // list gives true; service playing anything gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !currentPlaylist.matches(audioService.getPlaylist()));
                // autoPlayTrack wins over autoPlayPending. Both are cleared whether or not
                // playback started, so autoplay is tried at most once per start.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps pointing at the old service
            // object.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each connect first switches it to audio_cache.dat and then
     * loads Radio188164_cache.dat if that file is available, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio188164_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the bound flag and the task field are both cleared.
            audioCacheBound = false;
            task = null;
        }
    };
    /**
     * audioCacheBound tracks a live connection; cacheBindRequested holds bindService's return
     * value, so onStop unbinds only after a bind that succeeded.
     */
    private boolean audioCacheBound;
    private boolean cacheBindRequested;
    private TrackInfoTask task;

    /**
     * Builds the share text for one item: the title followed by artist, album and year in
     * parentheses, skipping empty parts. Example: title "Jazz", no artist, album "Live", year
     * "1999" gives "Jazz (Live, 1999)". Remote items also get their URI appended, a missing title
     * falls back to the URI alone, and the result is wrapped in the listening_to string.
     */
    private String getListeningTo(AudioItem item) {
        String name = "";
        if (item != null) {
            String itemName = item.title;
            if (itemName != null && itemName.length() > 0) {
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                String ringtoneName = itemName;
                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    ringtoneName += " (";
                    if (haveArtist) {
                        ringtoneName += artist;
                        if (haveAlbum) {
                            ringtoneName += ", " + album;
                        }
                        if (haveYear) {
                            ringtoneName += ", " + year;
                        }
                    } else if (haveAlbum) {
                        ringtoneName += album;
                        if (haveYear) {
                            ringtoneName += ", " + year;
                        }
                    } else if (haveYear) {
                        ringtoneName += year;
                    }
                    ringtoneName += ")";
                }
                name = ringtoneName;
                // Only on the titled path: remote items get their URI after a space, giving for
                // example "Jazz (Live, 1999) " followed by the URI.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                // No title: the URI alone is used, and with no URI either the name stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }
        // An empty name returns "" rather than a formatted string, so callers can test the length
        // and pick their own fallback.
        return name.length() == 0 ? "" : getString(R.string.listening_to, name);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // The analytics event is logged after the play request even when playTrack had no service
        // or track and started nothing.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", EVENT_ACTION, "Radio188164");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Without a playlist no menu entries are added.
        if (currentPlaylist == null) {
            return;
        }
        // The track position becomes each entry's item id, so onContextItemSelected knows which
        // row was pressed; an invalid index leaves the menu empty.
        if (currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // is shown.
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry also needs phone service, while notification and alarm
                // entries need only their flags.
                if (hasPhoneService()) {
                    menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The pending type and index are recorded first so the asynchronous paths can finish the
     * action. Granted permission runs the action now; when a rationale is due a dialog asks first
     * and its OK button makes the request; otherwise the request goes out directly with the type
     * as its request code.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionStatus = ContextCompat.checkSelfPermission(this, permission);
        // ContextCompat and ActivityCompat keep these checks usable on API levels before runtime
        // permissions.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionRequest when OK
                                // is pressed, which equals ringtoneType unless another request
                                // replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio188164.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative and any other button clear the pending data, so a later
                                // result has nothing left to finish.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(prompt, onClickListener, onCancelListener);
            } else {
                // onRequestPermissionsResult maps this request code back to a ringtone type and
                // uses the recorded pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // ringtoneType here is one of request codes 1 to 3, not a RingtoneManager type, and is
            // translated below; any other value sets nothing but still clears the pending data.
            switch (ringtoneType) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending action and asks the user to allow writing system settings. OK opens the
     * system screen for this package, whose result comes back to onActivityResult with
     * RC_WRITE_SETTINGS and continues into setRingtoneWithPermission for the storage step.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = position;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        // startActivityForResult is used so onActivityResult is called when the
                        // user returns from the settings screen.
                        startActivityForResult(intent, RC_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(prompt, onClickListener, onCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_WRITE_SETTINGS:
                // On return the write access is checked again rather than trusting the result
                // code, since that screen reports no grant.
                if (canWriteSettings()) {
                    // Both pending values must still be set; a cleared request, for example after
                    // a newer prompt was dismissed, is not resumed.
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // Settings still not writable: the whole ringtone action is dropped.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // super receives every result, including RC_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant;
     * dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder   .setMessage (prompt)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Looks the view up on first use; a layout without time_current makes the call a no-op.
     */
    private void setTimeText(String text) {
        if (position == null) {
            position = (TextView) findViewById(R.id.time_current);
        }
        if (position != null) {
            position.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Acts only when the service is on our playlist. The title is pulled from the service only
     * while trackTitle is null (after playTrack or onStop), the time is set from the current
     * position, the poll is restarted while playing, and the buttons are updated last.
     */
    private void updateNowPlaying() {
        if (audioService == null) {
            return;
        }
        if (isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // While a title view is cached the title is left to the broadcasts, so this call
                // does not overwrite a message they set.
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && position != null) {
                    // Removing before posting keeps a single polling chain when updateNowPlaying
                    // runs several times.
                    position.removeCallbacks(positionUpdater);
                    position.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the index on our playlist first, then fetches the track through the adapter; without
     * both a track and a connected service only the index changes. Otherwise it hands our playlist
     * to the service, sends a play intent carrying the index, and either binds or refreshes the
     * controls.
     */
    private void playTrack(int i)
    {
        if (currentPlaylist != null)
        {
            // The index is stored even when playback cannot start, so a later Play press starts
            // from this row.
            currentPlaylist.setCurrentIndex(i);
        }
        // recyclerView is assumed set here; onCreate assigns it before any playback path runs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView .getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(i) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            // The play action and class come from the connected service, so the intent targets
            // whichever service implementation is bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", i);
            startService(playIntent);
            // Clearing the cached title view makes updateNowPlaying read the new track's text from
            // the service.
            trackTitle = null;
            // If not yet bound, the same intent is used to bind; onServiceConnected then refreshes
            // the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each case dispatches on the view id.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Play, pause and stop do nothing until the service has connected.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays our playlist's current index, or index 0 when there is no playlist.
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", currentPlaylist != null ?
                            currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", EVENT_ACTION, "Radio188164");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service is on our playlist the command goes to the service; otherwise
                // only the local index moves and the list is redrawn, without playing anything.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null
                        ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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
                break;
            case R.id.indicator_shuffle:
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
        }
    }

    /**
     * Resolution order is the stored preference, then our playlist's mode, then the service's
     * mode, then SEQUENTIAL. A stored name must match a ShuffleMode constant, as valueOf throws
     * otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString(PLAYLIST_SHUFFLE_MODE, null) : null;
        if (saved != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        // The playlist branch returns its field as is, so a playlist with no mode set yields null
        // here.
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the mode to our playlist and to the service's playlist, which may be the same object,
     * then persists it and shows the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        // The service's playlist is updated separately because it can be a different instance from
        // ours.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the value is on disk before the next read
                // through getShuffleMode.
                editor.commit();
            }
        }
        // Options menu calls pass null text and change the mode silently.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            // Repeat mode reaches the service through setRepeatMode rather than by writing its
            // playlist field.
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        // One Toast is reused, so rapid taps replace the text on screen instead of queueing
        // several toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void stopBlinking() {
        if (blinkController != null && position != null) {
            blinkController.stop();
            // Forcing the view visible keeps the time from being left hidden when blinking stops
            // mid-cycle; without a time view nothing is stopped.
            position.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Looks up the seek bar on first use and puts both the bar and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        final String timeText = "0:00";
        setTimeText(timeText);
    }

    private void savePlaylistState() {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.action.SAVE", null,
                this, Radio188164_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188164_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent is sent,
        // along with the file name to save to.
        Radio188164_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    private void restoreListIndex() {
        // Activity-private preferences; a missing entry scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int listIndex = prefs.getInt(LIST_INDEX, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // Stores the first fully visible row; -1, meaning none is fully visible, is stored as 0.
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt(LIST_INDEX, firstVisiblePosition);
        // The playback state name and current index are stored only when a playlist exists.
        if (currentPlaylist != null) {
            editor.putString(PLAYER_STATE, currentPlaylist.playbackState.name());

            editor.putInt(CURRENT_TRACK_INDEX, currentPlaylist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * "Current" means the service's playlist matches ours according to matches, not that both are
     * the same object.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.matches(audioService.getPlaylist());
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int strId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted; callers pass only those.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strId);
    }

    private boolean canWriteSettings() {
        boolean result;
        // On API 23 and later the system decides; on older versions settings are always treated as
        // writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, not a live stream and, for
     * ringtones, phone service; each failure shows its own toast and returns. It then hands item,
     * folder and type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (currentPlaylist != null) {
            // An invalid index leaves item null, which leads to the could-not-get-item toast
            // below.
            if (currentPlaylist.isValidIndex(trackIndex)) {
                item = currentPlaylist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds may be set without phone service; only the ringtone type
        // is refused.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
                currentPlaylist.folder);
        setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    void showTrackInfo(AudioItem currentItem, StreamInfo trackInfo) {
        // The task fields are cleared at once on the calling thread, while the dialog work below
        // is posted to the main thread.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is rebuilt and
                    // prepared again on the next lookup.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(currentItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A failed or unknown result remembers the URL, so the next request for the
                    // same stream skips the lookup in onPrepareDialog and shows unknown info
                    // directly.
                    if ((trackInfo == null || trackInfo == StreamInfo.unknown()) && isNewUrl(currentItem.uri)) {
                        lastBadHtml = currentItem.uri;
                    }
                }
            });
        }
    }

    /** Ends a finished lookup, as showTrackInfo does first; the track info pieces call it. */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * StreamInfo.unknown() is compared by reference. Any other non-null info adds the name under
     * the title and a listener summary. For example, title "Station" with name "Song" gives
     * "Station", two line breaks, then "Song"; an empty name leaves the title alone.
     */
    private void fillTrackInfo(AudioItem currentItem, StreamInfo trackInfo) {
        String shoutcast;
        // StreamInfo.unknown() is treated as no info: only the item's title is kept and the
        // listener summary stays empty.
        if (trackInfo != null && trackInfo != StreamInfo.unknown()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? currentItem.title + newLine + newLine + trackInfo.getSongTitle()
                    : currentItem.title;
            // Any non-zero status counts as online.
            String statusStr = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            shoutcast = statusStr + newLine +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = currentItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set to empty on every call, so prepareTrackInfoDialog hides
        // those rows; the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = currentItem.description;
    }

    /**
     * Posted when the progress dialog is prepared without an item to look up; it only shows a
     * toast and leaves that dialog in place.
     */
    private class TrackInfoRunnable implements Runnable {
        @Override
        public void run() {
            String message = getString(R.string.unable_to_get_track_info);
            Toast.makeText(Radio188164.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when an asset could not be opened: it removes the progress dialog, warns, and still
     * shows the dialog with the title and description through the unknown sentinel.
     */
    private class TrackInfoFailureRunnable implements Runnable {
        AudioItem currentItem;

        public TrackInfoFailureRunnable(AudioItem currentItem) {
            this.currentItem = currentItem;
        }

        @Override
        public void run() {
            removeDialog(GETTING_TRACK_INFO_DIALOG);
            String message = getString(R.string.unable_to_get_track_info);
            Toast.makeText(Radio188164.this, message, Toast.LENGTH_LONG).show();
            fillTrackInfo(currentItem, StreamInfo.unknown());
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as all three listeners; later calls only
        // swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_radio188164));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // The list position is restored every time the view is refreshed.
        restoreListIndex();

        // Autoplay waits until both a playlist and a service exist; until then the flags are kept
        // for onServiceConnected.
        if (currentPlaylist == null || audioService == null) {
            return;
        }
        // Autoplay only starts when the service is stopped, or is paused on a different
        // playlist. In every other case, including playing, it is dropped rather than
        // retried. autoPlayTrack takes precedence over autoPlayPending.
        if (autoPlayTrack >= 0) {
            boolean playlistEquivalent = currentPlaylist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistEquivalent)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else
        {
            if (!autoPlayPending) {
                return;
            }
            boolean playlistEquivalent = currentPlaylist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistEquivalent)) {
                playTrack(0);
            }
        }
        // Also reached after the autoPlayTrack branch, so both flags end cleared.
        autoPlayPending = false;
    }

    /**
     * -1 means derive the color: the toolbar theme's text color is used when the theme attribute
     * resolves; otherwise the previous themeColor is kept. The accent color, with themeColor as
     * its fallback, becomes toolbarTextColor, and themeColor tints play, pause, stop, the title
     * and the time.
     */
    private void applyThemeColor(int themeColor) {
        int curColor = themeColor;
        if (curColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                curColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.themeColor = curColor;
            }
        } else {
            this.themeColor = curColor;
        }
        // Starts as themeColor and is replaced by the accent color only when the toolbar theme
        // resolves.
        toolbarTextColor = this.themeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);
        }
        // Each view is tinted only if the layout has it.
        ImageView cBtn = (ImageView) findViewById(R.id.play);
        if (cBtn != null) {
            cBtn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        cBtn = (ImageView) findViewById(R.id.pause);
        if (cBtn != null) {
            cBtn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        cBtn = (ImageView) findViewById(R.id.stop);
        if (cBtn != null) {
            cBtn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only while playing our playlist; in every other case play is
        // shown, including when the service is playing another list.
        boolean setPlaying = playing && isPlayingCurrentPlaylist();
        if (playBtn == null) {
            playBtn = (ImageButton) findViewById(R.id.play);
        }
        if (playBtn != null) {
            if (setPlaying) {
                playBtn.setVisibility(View.GONE);
            } else {
                playBtn.setVisibility(View.VISIBLE);
            }
        }
        if (pauseBtn == null) {
            pauseBtn = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseBtn != null) {
            if (setPlaying) {
                pauseBtn.setVisibility(View.VISIBLE);
            } else {
                pauseBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL never counts as new, and anything different from lastBadHtml does.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCached(String filepath) {
        if (audioCacheService == null || filepath == null || filepath.length() == 0) {
            return false;
        } 
        // The cache service turns the stored name into a path; the item counts as cached only if
        // that file exists now.
        File f = new File(audioCacheService.getCachedPath(filepath));
        return f.exists();
    }

    /**
     * Runs in the background to reconcile cache records with the files on disk and with playback
     * state, returning whether any record changed. The activity field must be assigned before
     * execute, since doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio188164 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Set whenever a record's flag or status is changed, so onPostExecute knows to redraw
            // the list.
            boolean dirty = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // On Wi-Fi, queued downloads are started during the loop.
                boolean onWifi = NetworkState.isWifi();

                if (activity.audioService != null) {
                    boolean playlistEquivalent = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // With another playlist in the service an empty item is used, so no row counts
                    // as the current track.
                    AudioItem currentItem = playlistEquivalent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String original = item.uri;
                        // Only tracked URIs have cache records to reconcile; untracked rows can
                        // still get a playback status below.
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(original)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(original);
                            // An entry with its permanent flag set loses the flag when the cached
                            // file is missing.
                            if (ci.cached) {
                                // A flagged entry whose file has gone loses its flag.
                                if (!activity.isCached(ci.fileName)) {
                                    activity.audioCacheService.setItemFlag(original, false);
                                    dirty = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unflagged DOWNLOADED entry gets the flag when its file
                                // exists, or drops back to NONE when it does not; either way the
                                // record changed.
                                if (activity.isCached(ci.fileName)) {
                                    activity.audioCacheService.setItemFlag(original, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(original, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            // Read from the record fetched before the changes above, so a status
                            // just set is not seen here.
                            CacheItem.CacheState cacheState =  ci.state;
                            // Queued items start downloading only on Wi-Fi, and only when they are
                            // downloadable and not live streams.
                            if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING status left on a row that is not the
                                // current track becomes STOPPED.
                                if (!playlistEquivalent || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(original, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // The current track takes its status from the service: STREAMING or
                        // PLAYING while playing, PAUSED when paused; a stopped service leaves it
                        // as is.
                        if (playlistEquivalent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(original, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(original, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(original, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a service only files and flags are reconciled, and no playback
                    // status is written.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String original = item.uri;
                        if (activity.audioCacheService.isTracked(original)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(original);
                            // Flagged with the file present, or unflagged and not DOWNLOADED,
                            // means nothing to change, so those rows skip the dirty mark.
                            if (ci.cached) {
                                if (activity.isCached(ci.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(original, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCached(ci.fileName)) {
                                    activity.audioCacheService.setItemFlag(original, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(original, CacheItem.CacheState.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned as a Boolean object, which onPostExecute unboxes.
            return dirty;
        }

        @Override
        protected void onPostExecute(Object objects) {
            Boolean dirty = (Boolean) objects;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a changed preference applies after the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag stops a second bind while a first is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // bindService returns false when the bind cannot be made; that value is kept so onStop
            // unbinds only a successful bind.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // broadcastManager was set in onCreate, which always runs before onStart.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until a service is connected; after that it refreshes title, time and
        // buttons.
        updateNowPlaying();
    }

    /**
     * Ignores every broadcast unless the service is on our playlist. STATE_CHANGED updates
     * buttons, blinking, title and time and redraws the list; POSITION_CHANGED moves the seek bar
     * and time; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateValue = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws on an unknown name
                // and on a missing extra.
                AudioService.PlaybackState pbs = AudioService.PlaybackState.valueOf(playbackStateValue);
                switch (pbs) {
                    // Preparing shows the pause button at once and resets the time, before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setTimeText(timeText);
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets progress and stops blinking so the time view is left visible.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is cleared after a stop unless it already shows the no-track
                        // text, so that text stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row states match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as "0:00".
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; when the service is stopped and the
                // title is not already that string, the new text is blanked so the title stays
                // cleared after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message leaves it unchanged.
                String msg = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * LOADED and EXPANDED both adopt the manager's static playlist, apply the stored repeat mode
     * (OFF when none is stored) and the shuffle mode, sync with the service and redraw. Only LOADED saves again. EXPANDED stops the
     * refresh spinner, including when no playlist was produced. NOT_LOADED falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service with the
                // old list, and it is also true when the service holds no list; in those cases the
                // service gets the new list below.
                boolean playlistEquivalent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                // Falls back to OFF when nothing is stored; a stored value must be a RepeatMode
                // name.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through its static slot rather than the
                // intent.
                Playlist playlist = Radio188164_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Syncing before the redraw lets the list show the index and state carried
                    // over from the service.
                    syncPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    // Only the load path writes the list back through the manager.
                    savePlaylistState();
                    if (playlistEquivalent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list: the list is expanded from resource arrays, and the manager saves
                // it once expanded.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistEquivalent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio188164_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    if (playlistEquivalent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by stopping the spinner; other statuses and a missing
                // extra are ignored, and a present status must be a PlaylistStatus name.
                String ps = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (ps != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(ps);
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

    /**
     * The parameter is the newly installed list, which callers have already stored in
     * currentPlaylist. The service's index and playback state are carried onto it before the
     * service receives it; if the service's list matches neither, it returns early and the service
     * keeps its own.
     */
    private void syncPlaylist(Playlist servicePlaylist) {
        if (audioService != null && servicePlaylist != null) {
            // A service without a list skips the carry-over and simply receives the new one.
            Playlist svc = audioService.getPlaylist();
            if (svc != null) {
                Playlist.prepare();
                // Because currentPlaylist is already the new list, an equal list needs no index
                // change and only copies the playback state.
                if (!svc.isEqualTo(currentPlaylist)) {
                    if (!svc.matches(servicePlaylist)) {
                        return;
                    }
                    // Example: the service's index 3 holds item X, but the service is playing Y; Y
                    // is then searched for in the new list, first as an item and then by URI, and
                    // its index there is used.
                    int activeIndex = svc.getCurrentIndex();
                    if (activeIndex == -1 || !AudioItem.areSame
                                (svc.getItem(activeIndex), audioService.getCurrentItem())) {
                        // Stays -1 when the service has no current item or it is not found, and -1
                        // is then rejected by the validity check below.
                        int newIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = servicePlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = servicePlaylist.indexOfUri(item.uri);
                            }
                        }
                        activeIndex = newIndex;
                    }
                    // An invalid index leaves the new list's own current index as it was.
                    boolean indexValid = servicePlaylist.isValidIndex(activeIndex);
                    if (indexValid) {
                        servicePlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // The state is copied whenever the service held a list, including when the lists
                // were equal.
                servicePlaylist.playbackState = audioService.getPlaybackState();
            }
            // Runs unless the early return above fired.
            audioService.setPlaylist(servicePlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio188164_PlaylistManager.class);
        // The expander only sets up an empty skeleton: folder, source, modes and the id taken from
        // this class name; the manager fills in the tracks.
        Playlist.PlaylistExpander booster = new Playlist.PlaylistExpander(this);
        booster.folder = "Radio188164/radio_playlist_127";
        booster.source = Playlist.PlaylistSource.AUTOMATIC;
        booster.shuffleMode = getShuffleMode();
        // Repeat starts as OFF; the EXPANDED handler then applies the stored repeat mode.
        booster.repeatMode = Playlist.RepeatMode.OFF;
        booster.id = getClass().getName();
        Playlist skeleton = booster.build();
        // Placed in the manager's static slot before the EXPAND intent is sent, as
        // savePlaylistState does.
        Radio188164_PlaylistManager.setCurrentPlaylist(skeleton);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio188164_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio188164_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio188164_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio188164_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio188164_playlist.json");
        // Asks the manager to save the list to the given file once it is expanded, so a later load
        // can find it.
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is started now and stopped by the EXPANDED or ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.action.LOAD", null,
                this, Radio188164_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio188164_playlist.json");
        // The manager decides from this age whether the saved file is recent enough and answers
        // with a LOADED or NOT_LOADED broadcast.
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);
    }

    private void startRefreshAnimation() {
        boolean failedAnimate = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            failedAnimate = true;
        }
        // Without a refresh item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner later.
        startProgressWhenReady = failedAnimate;
    }

    /**
     * Collapses the action view if it exists and always clears the remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it comes from expandable resources and the manager is
        // not already saving or expanding.
        if (playlistIsExpandable && !Radio188164_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        // The cache sync task is cancelled so it does not finish against released services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinkController != null) {
            blinkController.stop();
        }
        if (position != null) {
            position.setVisibility(View.VISIBLE);
            position.removeCallbacks(positionUpdater);
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service reference is dropped along with the binding, so later menu actions
        // fall back to intents.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            audioCacheBound = false;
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
        // Cached views are dropped so the next lookup finds fresh ones; a null trackTitle also
        // lets updateNowPlaying set the title again.
        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "radio_event" from the activity type.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188164_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item always shows in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (showShare) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu items and returns true for handled ones; everything else goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188164");
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items leave handled false, so super also sees them after the mode
                // changes.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String msg = "";
                // Share text comes from the service's now-playing text, unless it is empty or the
                // no-track string, plus the URI of a remote current item.
                if (audioService != null && audioService.hasTrack()) {
                    String itemName = audioService.getNowPlayingText();
                    if (itemName != null && itemName.length() > 0 &&
                            !itemName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, itemName);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += item.uri;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is formatted through
                    // getListeningTo.
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    msg = getListeningTo(currentItem);
                }
                // With no track text at all the app name is shared instead.
                String packaged = msg.length() != 0 ? msg :
                        getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, packaged);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int item = aItem.getItemId();
        // The item id carries the track position set in onCreateContextMenu, while the group picks
        // the action; -1 falls through to super. Each group handled below returns true, even when
        // its checks stopped it from acting.
        if (item != -1) {
            Intent intent = null;
            switch (aItem.getGroupId()) {
                case MENU_SET_RINGTONE:
                    // Write-settings access is checked first; only with it does the storage
                    // permission step run.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE, item);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE, item);
                        }
                    }
                    break;
                case MENU_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, item);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, item);
                        }
                    }
                    break;
                case MENU_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_ALARM, item);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_ALARM, item);
                        }
                    }
                    break;
                // Shares text built by getListeningTo, or the app name when that text is empty.
                case MENU_SHARE:
                    if (shareAllowed) {
                        if (currentPlaylist != null) {
                            AudioItem trackItem = currentPlaylist.getItem(item);
                            if (trackItem != null) {
                                String msg = getListeningTo(trackItem);
                                String packaged = msg.length() != 0 ? msg :
                                        getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, packaged);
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
                case CACHE_DOWNLOAD_DEFAULT:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(item);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from replacing another
                            // with an equal intent.
                            int requestCode = RequestCodes.next();
                            // This local copy of the field is what the play intent reads below.
                            Playlist currentPlaylist = this.currentPlaylist;
                            String prompt = trackItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", item);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio188164_PlaylistManager.getActionPrefix());
                            if (prompt != null && !prompt.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", prompt);
                            }
                            // A second PendingIntent reloads the saved playlist and travels inside
                            // the play intent as an extra.
                            Intent loadIntent = Radio188164_PlaylistManager.createLoadIntent(this,
                                    "Radio188164_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            // The play intent is wrapped so the cache service can start playback
                            // once the download ends.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is started directly;
                                // otherwise a DOWNLOAD intent with the autoplay flag starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent
                                            ("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra
                                            ("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", EVENT_ACTION, "Radio188164");
                            } else {
                                Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CACHE_DOWNLOAD_AFTER_PLAYING:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(item);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Downloads without autoplay, directly or through an intent when the
                            // service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(trackItem.uri);
                            } else {
                                Intent downloadIntent = new Intent
                                        ("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra
                                        ("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CACHE_STREAM:
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem trackItem = currentPlaylist.getItem(item);
                        if (trackItem != null) {
                            // Cancels the track's download; this needs a bound cache service and
                            // does nothing otherwise.
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file directly when bound, otherwise through a DELETE intent.
                case CACHE_DELETE:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(item);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(item);
                        if (trackItem != null) {
                            // Setting the item before showDialog lets onPrepareDialog start the
                            // lookup for it.
                            gettingTrackInfo = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Both entries simply play the pressed row.
                case CONTEXT_SELECT:
                case CONTEXT_AUTOPLAY:
                    playTrack(item);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", EVENT_ACTION, "Radio188164");
                    break;
                case CONTEXT_PAUSE:
                    // Pause and stop act only when the pressed row is the current track of our
                    // playlist in the service.
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(item)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case CONTEXT_STOP:
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(item)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case CONTEXT_RESET:
                    if (audioService != null && currentPlaylist != null) {
                        boolean useCache = false;
                        // On the current track playback is stopped first; in both branches the
                        // cache progress for the URI is reset to 0 through the cache service.
                        if (currentPlaylist.matches(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(item)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(currentPlaylist.getUri(item), 0);
                            }
                            useCache = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getUri(item), 0);
                            useCache = true;
                        }
                        // The list is redrawn only when something changed.
                        if (useCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(aItem);
            }
            return true;
        }
        return super.onContextItemSelected(aItem);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarTextColor, int swatchColor) {
        // -1 leaves the controls' background untouched.
        if (toolbarTextColor != -1) {
            this.toolbarColor = toolbarTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // A swatch color of -1 makes applyThemeColor derive the color from the theme.
        applyThemeColor(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * Asks the shared helper with the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else because onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio188164_activity_title);

        // The stub is filled with the radio controls layout; if inflation returns null the stub is
        // hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are found and wired once here, since the activity handles their clicks
        // itself.
        if (playBtn == null) {
            playBtn = (ImageButton) findViewById(R.id.play);
        }
        if (playBtn != null) {
            playBtn.setOnClickListener(this);
        }
        if (pauseBtn == null) {
            pauseBtn = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseBtn != null) {
            pauseBtn.setOnClickListener(this);
        }
        if (stopBtn == null) {
            stopBtn = (ImageButton) findViewById(R.id.stop);
        }
        if (stopBtn != null) {
            stopBtn.setOnClickListener(this);
        }

        // Later code uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set the hasFixedSize flag to true if changes in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        // A vertical linear layout; saveListState and restoreListIndex use it for the scroll
        // position.
        layoutManager = new LinearLayoutManager(Radio188164.this);
        recyclerView.setLayoutManager(layoutManager);

        final Intent intent;
        // Resolved once and kept for the share fallback text.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppNameResId(this);
        }
        boolean fromNotification = false;
        // This local starts false and becomes true only when restoring with the track info dialog
        // open or a lookup in progress; it is separate from the static field of the same name.
        boolean firstLaunch = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            firstLaunch = showingTrackInfo;
            // Restores the remembered bad stream URL so a recreated screen does not look the same
            // stream up again.
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A lookup that was running when the screen was torn down is restarted once the
            // progress dialog is prepared again.
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                firstLaunch = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restored through setTrackTitle so the view shows the old text as soon as it exists.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh flags come back from the bundle; the branches below may overwrite them.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }
        intent = getIntent();
        if (intent != null) {
            // The autoplay extra is read only on a fresh start, so recreation does not replay the
            // track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is wanted on a fresh start unless the launch came from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is made; only the
        // flags and the spinner are restored.
        if (!Radio188164_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(Radio188164.this,
                    R.array.Radio188164_track_types,
                    R.array.Radio188164_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A restore with the dialog open or a lookup pending asks for a fresh list with
                // age 0; otherwise a saved list up to one day old is accepted.
                long maxAgeInMillis = 0;
                if (showingTrackInfo || firstLaunch) {
                    maxAgeInMillis = 0;
                } else {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                    maxAgeInMillis = 24*60*60*1000; // 1 day
                }
                loadPlaylist(maxAgeInMillis);
            } else {
                // Non-expandable lists are built at once from the resource arrays and shown, with
                // no manager round trip.
                Playlist.PlaylistExpander booster = new Playlist.PlaylistExpander(Radio188164.this);
                booster.folder = "Radio188164/radio_playlist_127";
                Playlist.PlaylistExpander skeleton = booster.addTracks(Radio188164.this,
                        R.array.Radio188164_track_files,
                        R.array.Radio188164_track_titles,
                        R.array.Radio188164_track_descriptions,
                        R.array.Radio188164_track_types);
                skeleton.source = Playlist.PlaylistSource.AUTOMATIC;
                skeleton.shuffleMode = getShuffleMode();
                skeleton.repeatMode = Playlist.RepeatMode.OFF;
                skeleton.id = getClass().getName();

                // Shown straight away; autoplay waits in refreshPlaylistView until the service
                // connects.
                currentPlaylist = skeleton.build();
                refreshPlaylistView();
            }
        } else {
            // On a restore the bundle already supplied these flags, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(Radio188164.this,
                        R.array.Radio188164_track_types,
                        R.array.Radio188164_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expansion shows the spinner, which EXPANDED or ERROR_EXPANDING stops.
            if (Radio188164_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Current display rotation, stored in lastRotation.
        Display screen = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (screen != null) {
            lastRotation = screen.getRotation();
        }

        // -1 makes applyThemeColor take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // An in-progress lookup item is saved so onCreate can restart it.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is shown; otherwise
        // the key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistIsExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // Reset here and set again in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        // The service reference is cleared before super so nothing uses it after destruction.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh: the manager's last status picks re-expanding after
        // EXPANDED or a one-day load after SAVED, and any other status does nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio188164_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L); // 1 day
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so prepareTrackInfoDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                pd.setMessage(message);
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog
                // so it is rebuilt next time.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancelling leaves gettingTrackInfo set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /** Fills the track info dialog; onPrepareDialog and the track info pieces call it. */
    void prepareTrackInfoDialog() {
            // Each section shows its heading, divider and text only when its text is non-empty;
            // fillTrackInfo always empties artist, album and year, so those three stay hidden
            // after a fresh lookup.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    tv.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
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
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription .length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after layout; it is queued only when
                            // a description is shown.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The track info dialog is refilled on every showing.
        if (id == TRACK_INFO_DIALOG) {
            prepareTrackInfoDialog();
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Preparing the progress dialog starts a lookup for gettingTrackInfo; with no item
            // there is only a toast.
            if (gettingTrackInfo != null) {
                // Live streams use StreamInfoTask, unless the URL is the remembered bad one, in
                // which case unknown info is shown at once.
                if (gettingTrackInfo.type.isLiveStream()) {
                    if (isNewUrl(gettingTrackInfo.uri)) {
                        final AudioItem currentItem = gettingTrackInfo;
                        gettingTrackInfo = currentItem;
                        StreamInfoTask.ResultListener callback =
                                new TrackLoadCallback(this, currentItem);

                        StreamInfoTask tit = new StreamInfoTask(callback);
                        trackInfoTask = tit;
                        tit.execute(currentItem.uri);
                    } else {
                        showTrackInfo(gettingTrackInfo, StreamInfo.unknown());
                    }
                } else {
                    final AudioItem currentItem = gettingTrackInfo;
                    gettingTrackInfo = currentItem;
                    TrackInfoCallback callback =
                            new Radio188164TrackInfoCallback(this, currentItem);
                    // Assets are opened locally and read by AssetInfoTask; other items go to
                    // RemoteInfoTask with their URI.
                    if (currentItem.isAsset()) {
                        AssetInfoTask tit = new AssetInfoTask(callback);
                        trackInfoTask = tit;
                        try {
                            String base = currentItem.uri;
                            // Example: URI "a.mp3" in folder "Radio188164/radio_playlist_127"
                            // opens "Radio188164/radio_playlist_127/a.mp3"; a null or empty folder
                            // uses the URI as is.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : "Radio188164/radio_playlist_127";
                            if (folder != null && !"".equals(folder)) {
                                base = folder + "/" + base;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(base);
                            tit.execute(afd);
                        } catch (IOException io) {
                            io.printStackTrace();
                            // A failed open clears the lookup state and posts the failure
                            // runnable, which still shows what is known.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoFailureRunnable(currentItem));
                            }
                        }
                    } else {
                        RemoteInfoTask tit = new RemoteInfoTask(callback);
                        trackInfoTask = tit;
                        tit.execute(currentItem.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoRunnable());
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
            case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
            case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
                // An empty result array, as when the request is interrupted, or a denial does
                // nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request codes are mapped back to RingtoneManager types, with ringtone as the
                    // default for code 1.
                    int rt = RingtoneManager.TYPE_RINGTONE;
                    switch (requestCode) {
                        case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                            rt = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
                            rt = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    // Uses the index recorded when the request was made.
                    setRingtone(pendingTrackIndex, rt);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending data is cleared after every result, including codes passed to super.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
}
