/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService for downloads and a playlist manager service that loads, expands and saves
 * the list as a file. onCreate either builds the playlist straight from resource arrays or asks
 * the manager for it, and onStart binds both services and registers three local broadcast
 * receivers that onStop unregisters again. Broadcasts from the audio service update the play and
 * pause buttons, the title and the time text, while manager broadcasts replace the playlist field,
 * hand it to the service and refresh the list. The context menu adds track info dialogs filled by
 * asynchronous tasks, cache actions, and setting a track as ringtone, notification or alarm sound
 * after a write-settings and storage-permission chain.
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

public class Radio188166 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog and onCreateDialog: 3 is the cancelable progress dialog shown
     * while track info is fetched, and 2 is the dialog that then shows the fetched fields.
     */
    static final int DIALOG_BACKSTAGE_PASS = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable is the only
     * caller here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The same file name goes to the manager for load, save and expand, and into the load intent
     * that "cache and play now" attaches for the audio service.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio188166_playlist.json";
    /**
     * The cache service switches to this file as soon as the connection comes up.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * Read from the launch intent only on a fresh start, so a recreated activity does not start
     * the same track again.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * These two keys go into the activity-private preferences that saveListPosition writes, next
     * to the "listIndex" key.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Stored in the shared settings file from getSettings as Enum.name() strings and read back
     * with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the value under
     * STATE_CACHED_BAD7 is lastCheckedUrl.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_AUDIO_ITEM = "GettingTrackInfo";
    private static final String STATE_CACHED_BAD7 = "LastBad7Html";

    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";

    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO = "ShowingTrackInfo";

    /**
     * The values 1 to 3 serve both as runtime permission request codes and as the value kept in
     * pendingPermissionRequest, so onRequestPermissionsResult and checkStoragePermission map them
     * to the same ringtone types.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Both fields are -1 when nothing is pending; otherwise they carry the request code and the
     * list position across the confirm dialogs, the settings screen and the permission prompt, and
     * every end of that chain resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True only on a fresh start that did not come from a notification; the service connection or
     * refreshList consumes it once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the list comes from the playlist manager; it is restored from the bundle and
     * decides whether onRestart reloads and onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Fields shown by dialog 2; they are package-private so the track info helper classes in this
     * package can fill them, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while dialog 2 should be on screen; its OK button and cancel both clear it, and
     * onCreate uses it to choose the stale period of the first load.
     */
    boolean showingTrackInfo;

    /**
     * Mirror of the title text, kept so it can be saved to the bundle and compared with the
     * no_track string.
     */
    private String statusText;
    /**
     * Compared by isUrlChanged to decide whether live stream info must be fetched again; volatile,
     * so a write from another thread is seen on the UI thread.
     */
    volatile String lastCheckedUrl;

    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The item whose info is being fetched; a non-null value means a fetch is under way, and it is
     * saved to the bundle so a recreated activity counts it as pending.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Stays -1 until onCreate stores the app name resource id, which the share actions use for
     * their fallback text.
     */
    int defaultArtId = -1;

    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private View trackInfoView;
    /**
     * serviceBinding marks a bind request that has not connected yet; onStop unbinds when either
     * flag is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested holds the boolean that bindService returned and alone decides whether
     * onStop unbinds the cache connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private CacheSession cacheHelper;
    private CacheSyncTask cacheSyncTask;

    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting colours, replaced by applyThemeColor from onCreate and onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * These flags decide both whether the context menu offers ringtone, notification, alarm and
     * share entries and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blinker tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread; results
     * from the info tasks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick shows or hides the time view from blinkVisible and then flips the flag; starting
     * from false, the first tick hides the view and the second shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: a position of -1 means no position and shows
     * as 0:00 with the bar set to -1, and the runnable reposts itself only while isPlaying is
     * true, so pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposted on the seek bar's own view; without a seek bar the time view
                    // carries the repost instead.
                    if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
                } else { // no seekbar
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * On connect the service instance is taken from the binder, the UI is brought up to date, the
     * playlist is reconciled with the service's list, and then any pending auto play is consumed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // serviceRef.get() can yield null, which is why the steps below check audioService
            // again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Stops the blinking time while this list sits paused in the service.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.stop();
            }

            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                // A service with no list, or an empty one, simply takes this activity's list.
                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a matching list, this activity adopts the
                    // service's instance so both share current index and state, and the adapter is
                    // pointed at it.
                    if (playlist.matches(existing)) {
                        playlist = existing;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existing);
                        }
                    }
                }

                // Auto play may only start while the service is stopped or paused on another list;
                // for example, a service paused on this same list gives false, so the user's
                // paused track is kept.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track index from the launch intent wins over the general pending
                // flag; both are consumed whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) Radio188166.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) Radio188166.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to AUDIO_CACHE_FILE_NAME before a second file is
     * loaded if it is available; a disconnect clears the bound flag and cacheHelper.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCurrentFile(AUDIO_CACHE_FILE_NAME);
            audioCacheService.loadFileIfAvailable("Radio188166_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Gets the activity title that will be reported to analytics.
     * @return The activity title that will be reported to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188166_activity_title);
    }

    /**
     * Gets the activity type that will be reported to analytics.
     * @return The activity type that will be reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gets whether this activity handles a custom window color.
     * @return Whether this activity handles a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This activity is not a detail activity.
     * @return Whether this is a detail activity that should be on top of a parent activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Determines whether the user should be able to navigate to the parent activity.
     * @return A flag indicating whether the parent activity is reachable from here.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Determines whether this activity has a working toolbar.
     * @return A value that indicates whether this activity has a working toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the content view of an activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int accentSwatchColor) {
        // A vibrant colour of -1 leaves toolbarColor and the controls background as they were.
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The accent colour may also be -1, which makes applyThemeColor fall back to the toolbar
        // theme's text colour.
        applyThemeColor(accentSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * For a manager-built list, an EXPANDED status expands the list again and a SAVED status
     * reloads it with a maximum age of 86400000 ms, i.e. 24 hours; any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio188166_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // With write access now granted and a request still pending, the chain moves on to the
            // storage permission step for the same list position; without access the pending
            // request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionItem != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        // Every result, including this one, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each known code maps to a ringtone type and uses the position saved in
        // pendingPermissionItem; an empty grant array, i.e. a cancelled request, sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reached for every request code, including those passed to super, so a stale pending
        // request never survives a permission answer.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Shows either the play or the pause button, depending on whether this playlist is playing.
     *
     * @param isPlaying Whether the audio service is playing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when the service plays and holds this activity's list; a
        // service playing another list leaves the play button visible.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)  playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTimeText(String time) {
        // The view is looked up once and cached; onStop does not clear this cache, unlike the
        // title and seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; one Toast is reused so a new message replaces the
        // text of the last one instead of queueing another toast.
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

    private void setTrackTitle(String text) {
        // The text is stored in statusText first so it survives recreation through the bundle even
        // when the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void applyThemeColor(int themeColor) {
        // -1 means no swatch colour: the text colour then comes from the toolbar theme when that
        // attribute resolves, and otherwise the previous textColor stays.
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            textColor = themeColor;
        }

        // The accent defaults to the text colour and is replaced by the toolbar theme's accent
        // when that theme resolves, with textColor passed along as its fallback.
        accentColor = textColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only the icon shape takes the text
        // colour; the title and time texts get the same colour.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }

        text  = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Called when the activity is first created. We implement this method to initialize our content view and
     * other controls.
     *
     * @param savedInstanceState A saved instance state.
     */
    @SuppressWarnings("Convert2Lambda")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio188166_activity_title);

        // Replaces the music_controls stub with the radio_controls layout; NO_ID lets the inflated
        // root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub inflation, so buttons that the inflated
        // controls contain are found, and each gets this activity as its click listener.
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

        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change;
        // the linear layout manager is kept in a field for saving and restoring the scroll
        // position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still -1, so a value set earlier is kept.
        if (defaultArtId == -1) defaultArtId = AppUtils.getAppNameResId(this);

        // Whether track info was showing or being fetched before the restart.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastCheckedUrl = savedInstanceState.getString(STATE_CACHED_BAD7);
            // A restored pendingItem means a fetch was running, so it also counts as pending track
            // info.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_AUDIO_ITEM);
            if (pendingItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the restored status text back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner flag, the refresh-action flag and the expandable flag are restored so
            // onCreateOptionsMenu can rebuild the menu in the same state.
            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The track index extra is read only on a fresh start; after recreation autoPlayTrack
            // keeps its default of -1.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation or a launch from the notification never starts auto play.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle the list kind is decided now; when it is busy loading or
        // expanding, its later broadcast delivers the list instead.
        if (!Radio188166_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio188166_track_types,
                    R.array.Radio188166_track_files);
            if (playlistExpandable) {
                // A manager-built list gets the refresh action and starts a load, with a maximum
                // age of 86400000 ms normally and 0 when track info was showing or pending.
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A plain list is built straight from the four resource arrays in the asset
                // folder, with the stored shuffle mode, repeat OFF and the class name as id, and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio188166/radio_playlist_128";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                            R.array.Radio188166_track_files,
                            R.array.Radio188166_track_titles,
                            R.array.Radio188166_track_descriptions,
                            R.array.Radio188166_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag and the refresh
            // action are still derived from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio188166_track_types,
                        R.array.Radio188166_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested; before the menu exists this
            // only sets progressWhenReady.
            if (Radio188166_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // The rotation is recorded only when a default display is available; otherwise it stays
        // -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with the toolbar theme colours until onToolbarSwatchReady supplies swatch
        // colours.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        switch (id) {

            // Indeterminate progress dialog; cancelling it cancels the running task, clears the
            // pending fields and removes the dialog so the next showDialog creates it anew.
            case DIALOG_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_BACKSTAGE_PASS:
                // The info view is inflated each time the dialog is created and kept in
                // trackInfoView for prepareTrackInfoDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both the OK button and cancel clear showingTrackInfo, so
                            // onSaveInstanceState stops asking for the dialog after it is closed.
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

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog and the track info pieces call it. */
    void prepareTrackInfoDialog() {
            // Nothing is filled unless the dialog should show and its view exists; an empty title
            // falls back to the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, line and text only when the value is
                // non-empty; otherwise all three are hidden, and the album, year, shoutcast and
                // description blocks below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the scroll view has laid out the new text; scrolling first would have no
                        // content to move over.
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
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is only filled; dialog 3 starts the fetch that will later lead to dialog 2.
        if (id == DIALOG_BACKSTAGE_PASS) {
            prepareTrackInfoDialog();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream a new StreamInfoTask runs only when the uri differs from
                // lastCheckedUrl; with the same uri the dialog is shown at once with
                // StreamInfo.unknown().
                if (item.type.isLiveStream()) {
                    boolean runTask = false;
                    if (isUrlChanged(item.uri)) {
                        runTask = true;
                    }

                    if (runTask) {
                        pendingItem = item;
                        Radio188166StreamInfoListener callback = new Radio188166StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.unknown());
                    }
                } else {
                    pendingItem = item;
                    Radio188166TrackInfoCallback callback = new Radio188166TrackInfoCallback(this, item);
                    // Asset tracks are read through an AssetFileDescriptor, other tracks through a
                    // RemoteInfoTask on their uri; both report to the same callback.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String assetPath = item.uri;
                            // Prefixes the folder, e.g. folder "Radio188166/radio_playlist_128"
                            // with uri "a.mp3" gives "Radio188166/radio_playlist_128/a.mp3"; a
                            // null or empty folder leaves the uri alone.
                            String folder = playlist != null ? playlist.folder : "Radio188166/radio_playlist_128";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFd = this.getAssets().openFd(assetPath);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio188166ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item the error runnable is posted instead of starting a task.
                if (handler != null) {
                    handler.post(new Radio188166TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The pending fields are cleared at once, while the dialog work is posted to the handler
        // so it runs on that handler's thread even when a task calls this from elsewhere.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // A null info, or the very object that StreamInfo.unknown() returns, yields
                    // only the item title and an empty shoutcast text.
                    if (info != null && info != StreamInfo.unknown()) {
                        String lineEnding = System.getProperty("line.separator");
                        // With song text the title becomes the item title, two line separators and
                        // the song, e.g. "Jazz" and "Tune" give "Jazz", a blank line, then "Tune";
                        // with empty song text only the item title is used.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineEnding + lineEnding + info.getSongTitle() : item.title;
                        // Any non-zero status counts as online; the listener, peak, maximum and
                        // bitrate lines follow, one per line separator.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineEnding + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineEnding + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineEnding + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineEnding + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked so their sections hide, and the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog, through
                    // prepareTrackInfoDialog, fills the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_BACKSTAGE_PASS);
                    isUrlChanged(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first; the track info pieces call it. */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareMenuVisible is set, share is pinned to the action bar with its icon; otherwise
        // the item is removed.
        if (shareMenuVisible) {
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

        // The refresh item is kept only for manager-built lists; a spinner requested before the
        // menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and true to the superclass overload, which produces the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Prepares the options menu to be displayed.
     * @param menu The options menu.
     * @return Whether to display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // Shuffle choices leave handled false, so the superclass also receives these items
            // after the mode is stored.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat choices count as handled only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";
                // The share text prefers the service's now-playing text, skipping an empty one or
                // the no_track string, and appends the uri of a remote current track.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                // With nothing to describe, the text names the app through defaultArtId.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list returns to the same place when
                // the expanded list arrives and refreshList restores it.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188166");
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio188166");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu group id carries the action and the item id carries the list position, which is
        // how onContextItemSelected finds both later.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device with a phone radio.
            if (ringtoneAllowed && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Perform an action after user selects a context menu item.
     *
     * @param item The MenuItem selected by the user.
     * @return True if we perform the action here; false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the list position given by onCreateContextMenu; -1 is left to the
        // superclass.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            AudioItem selectedItem;
            boolean playerStateChanged = false;
            switch (item.getGroupId()) {
                case 19: // delete cached copy
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            // Without a bound cache service the delete is sent as a start intent
                            // carrying the uri.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 11: // cache and play now
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            // Only downloadable tracks that are not live streams are cached and
                            // played; others are ignored but the item still counts as handled.
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(), so it is not merged with an earlier
                                // PendingIntent built from an equal intent.
                                int requestCode = RequestCodes.next();
                                Playlist expandable = playlist;
                                String itemName = selectedItem.title;

                                // The play intent carries track index, stream type, playlist id,
                                // manager prefix, optional title and a PendingIntent to reload the
                                // list file, so the service can play this track after the download
                                // even if the activity is gone.
                                Intent playNow = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playNow.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemIndex);
                                playNow.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                                if (expandable != null) {
                                    playNow.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", expandable.id);
                                }
                                playNow.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio188166_PlaylistManager.getActionPrefix());

                                if (itemName != null && !itemName.isEmpty()) {
                                    playNow.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", itemName);
                                }
                                Intent load = Radio188166_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                                playNow.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), load, 0));

                                PendingIntent resultIntent =
                                        PendingIntent.getService(this, requestCode, playNow, 0);
                                if (resultIntent != null) {

                                    // The play PendingIntent goes with the download, either to the
                                    // bound service or inside a DOWNLOAD start intent with
                                    // AUTOPLAY set.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(selectedItem.uri, false, true, resultIntent);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", resultIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio188166");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12: // cache a copy
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        // A plain cache copy has the same downloadable, not-live rule, with
                        // AUTOPLAY false in the fallback intent.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadDefault(track.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 6: // track info
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            // Setting pendingItem before showDialog is required: onPrepareDialog
                            // reads it to choose and start the info task.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case 14: // play track
                case 15: // restart track
                    playTrack(itemIndex);
                    handled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio188166");
                    break;

                case 16: // pause this track
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the service only when it holds this list
                        // and the chosen row is its current track.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17: // stop this track
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 18: // reset playback position of this track
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            // For the current track, playback stops and its saved progress is set
                            // to 0; for another track only the progress is reset, which needs the
                            // cache service.
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            playerStateChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                playerStateChanged = true;
                            }
                        }
                        // The list is redrawn only when something changed, so a reset without a
                        // cache service leaves it alone.
                        if (playerStateChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                case 13: // cancel caching
                    // Cancelling needs the bound cache service; without it the choice does nothing
                    // but is still handled.
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Setting a sound is a two-step chain: write-settings access, asked for only when
                // missing, then the storage permission in checkStoragePermission; the list
                // position travels in the pending fields.
                case 2: // notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION_SOUND, itemIndex);
                        else requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION_SOUND, itemIndex);
                    }
                    handled = true;
                    break;

                case 3: // alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_ALARM_SOUND, itemIndex);
                        else requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_ALARM_SOUND, itemIndex);
                    }
                    handled = true;
                    break;

                case 1: // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_RINGTONE, itemIndex);
                        else requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_RINGTONE, itemIndex);
                    }
                    handled = true;
                    break;

                case 4: // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                // An empty description falls back to the app name, just like the
                                // share action in the options menu.
                                String text = describeTrack(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    handled = true;
                    break;

                default:
                    // Group ids not listed, such as menus of the superclass, are passed on
                    // unhandled.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    private void startPlaylistLoad(long stalePeriod) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.action.LOAD", null,
                this, Radio188166_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The maximum age in milliseconds tells the manager how old a saved file may be; the
        // answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", stalePeriod);
        startService(intent);
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button id it receives.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.action.SAVE", null,
                this,  Radio188166_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The list is handed over through the manager's static setter before the start intent, so
        // the service finds it when it handles SAVE.
        Radio188166_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio188166_PlaylistManager.class);

        // An empty list shell with folder, source, modes and id is handed to the manager, which
        // fills it from the four resource arrays and saves it afterwards because
        // SAVE_AFTER_EXPANDING is true.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio188166/radio_playlist_128";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio188166_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188166_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188166_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188166_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188166_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local index changes even when the service is not available.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        // Playback starts only when the adapter has an item at that index and the service is
        // known; the service gets this list first so the index refers to it.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi set the title from the service
            // again, since it only does so when the view is null.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and the
            // connection callback updates the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only swap in the new list.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio188166);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) listAdapter.setPlaylist(playlist);
        }

        // The saved scroll position is applied every time the list is refreshed.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            // Auto play starts only while the service is stopped, or when it is paused on a
            // different list. It never interrupts a list that is already playing. The explicit
            // track request is consumed either way.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without any auto play request this returns early, before the flag is reset.
                if (!autoPlayPending) return;
                samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, 0 when none is, plus the playback state name and
            // current index; commit writes synchronously, before onPause returns.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) first = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top of the list, when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Get playlist mode
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSettings();
        String modeName = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        // A stored mode wins; a name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        if (modeName != null) playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        // Without a stored mode the local list's mode is used, then the service's, then
        // SEQUENTIAL.
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private SharedPreferences getSettings() {
        // One private settings file holds the shuffle and repeat modes.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {

        // The mode goes to both the local list and the service's list, then is stored so
        // getPlaylistMode returns it from now on.
        if (playlist != null) playlist.shuffleMode = playlistMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = playlistMode;

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        // Only a non-empty message raises a toast, so the menu path, which passes null, stays
        // silent.
        if (message != null && message.length() > 0) showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service gets the mode through its own setter, the local list directly, and the name
        // is stored for the next list that loads.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * E.g. title "Song", artist "A", year "1999" and url "u" give "Song (A, 1999) u", formatted
     * into listening_to. Without a title the url alone is used. With neither, the result is
     * empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String descripton = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Artist, album and year go in parentheses in that order, separated by commas,
                // e.g. title "Song" with only album "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    descripton = title + " (";
                    if (hasArtist) {
                        descripton += artist;
                        if (hasAlbum) descripton += ", " + album;
                        if (hasYear) descripton += ", " + year;
                    } else if (hasAlbum) {
                        descripton += album;
                        if (hasYear) descripton += ", " + year;
                    } else if (hasYear) {
                        descripton += year;
                    }
                    descripton += ")";
                } else {
                    descripton = title;
                }

                // Remote tracks add their uri after a space, e.g. "Song (B) u".
                if (audioItem.isRemote()) {
                    if (descripton.length() > 0) descripton += " ";
                    descripton += audioItem.uri;
                }
            } else {
                // Without a title, a non-empty uri becomes the whole description.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    descripton = audioItem.uri;
                }
            }
        }

        return descripton.length() > 0 ? getString(R.string.listening_to, descripton) : "";
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's list matches this one, whether or not it is playing.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service and a non-empty name; existence is checked on the path the
        // service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to the activity's list, the new list must
                // match the service's list or nothing changes, and the service's current track is
                // carried over.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) return;
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // The old current index is kept only while it still points at the item the
                    // service is on; otherwise that item is looked up in the new list, first as an
                    // item and then by uri, e.g. found at 5 by uri gives index 5.
                    if (newIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // The service's playback state is copied whenever the service already had a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private void checkStoragePermission(int requestCode, int position) {
        // The request is recorded first because the dialog and the permission answer both arrive
        // later and read these fields.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*. After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, so the result handler
                                // maps it to the same ringtone type.
                                ActivityCompat.requestPermissions(Radio188166.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already granted the sound is set at once and the pending fields are
            // cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    private void setRingtone(int trackNumber, int ringtoneType) {
        // Checked in order: storage mounted, playlist present, valid index, not a live stream, and
        // a phone radio when the type is a ringtone; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the list's asset folder and the ringtone
                            // type; its answer comes back as a local broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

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
                // Only the three RingtoneManager types have names; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void requestWriteSettings(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen for this package; the result comes back through
                        // onActivityResult with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android M no special write access exists, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE says no.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        // Without the menu item yet, the request is remembered in progressWhenReady and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a deferred spinner does not start after
        // this.
        progressWhenReady = false;
    }

    boolean isUrlChanged(String url) {
        // A null url never counts as changed.
        return url != null && ! url.equals(lastCheckedUrl);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list position
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is running; its presence alone marks the
        // fetch on restore.
        if (pendingItem != null) outState.putParcelable(STATE_AUDIO_ITEM, pendingItem);
        outState.putString(STATE_CACHED_BAD7, lastCheckedUrl);
        outState.putBoolean(STATE_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the previous value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on each start so preference changes take effect after
        // returning.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when neither bound nor already binding, so repeated starts do not
        // stack bind requests.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound once until onStop unbinds it.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so registrations never double.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
         }


        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the buttons and time up to date even before the service connects; without a
        // service nothing changes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-built list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio188166_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, and the cache service reference is
        // dropped so nothing uses it while unbound.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
            audioCacheService = null;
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

        // View references that the receivers and updater use are cleared, and the spinner state is
        // reset so it does not reappear on return.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so it cannot post into a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        if (blinker != null) blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {

                case R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and plays its current index, or 0
                        // without a list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio188166");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service holds this list, previous and next go to the service;
                    // otherwise only the local index moves and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, based on the stored or derived mode,
                    // and reports the new mode in a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Turn shuffle on
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        // Turn shuffle off
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // A missing list or repeat mode counts as OFF; the cycle is OFF, ONE_TRACK,
                    // ALL_TRACKS, back to OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {

                        case OFF:
                            // Set repeat current song.
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            // Set repeat all songs.
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            // Set repeat off.
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;

            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only while the service holds this list.
        if (audioService != null && isPlayingThisPlaylist()) {
            String status;
            boolean loaded = audioService.hasTrack();
            if (loaded) {
                // The title comes from the service only when the title view is not cached, e.g.
                // right after playTrack cleared it.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                status = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(status);
                // While playing, any queued updater is removed before a new one is posted, so only
                // one one-second loop runs.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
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

        if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
        }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored while the service holds another list.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                        intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; the rows are redrawn after
                // every state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, starts the blinking time and resets bar
                    // and time to zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing restarts the progress updater through updatePlaybackUi and keeps
                        // the time blinking.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.stop();
                        break;

                    case Stopped:
                        // On stop the seek bar is looked up if needed and reset, and a title other
                        // than no_track is cleared.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, new text blanks the
                // title unless it already shows no_track.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it.
                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // list with the list the activity had before.
                boolean playerOnThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettings().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio188166_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded list starts with the stored repeat mode (OFF when none is stored) and
                    // takes the shuffle mode from getPlaylistMode(), whatever was stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service reconciles its current track first, the rows are rebuilt, and
                    // the loaded list is saved back through the manager.
                    updateServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    // If the service was on the old list, or had none, it now takes the new
                    // instance.
                    if (playerOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updatePlaybackUi();
                    // A list loaded while paused stops the blinking time, as on service connect.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.stop();
                    }
                }

            } else if ("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is built again by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerOnThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettings().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio188166_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Handled like a load, except that nothing is saved here because the expand
                    // request already asked the manager to save.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (playerOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                hideRefreshSpinner();
            } else if ("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an ERROR_EXPANDING status acts, by ending the spinner.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * -1 means unknown rotation; autoPlayTrack -1 means no explicit track to play.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Walks the list in the background, matches each item's cache record with the file on disk and
     * with the service's playback state, and returns whether the rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio188166 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needNotifyDataSet = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isOnline = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlaylistOnService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentItem = isPlaylistOnService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned item whose file is gone loses its flag; a DOWNLOADED
                                // item is pinned when its file exists and reset to NONE when it
                                // does not.
                                if (cacheItem.cached) {
                                    // Reset the pinned flag if the file is no longer available.
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needNotifyDataSet = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needNotifyDataSet = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while online and only for
                                // downloadable tracks that are not live streams.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadDefault(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Items marked as playing that are not the service's current item are stopped.
                                    if (!isPlaylistOnService || ! isPlaying) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        needNotifyDataSet = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service state, each time marking the rows for a redraw.
                            if (isPlaylistOnService && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needNotifyDataSet = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needNotifyDataSet = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service only the file checks run; pinned items with their file and
                    // records not DOWNLOADED are skipped without a redraw.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // Reset the pinned flag if the file is no longer available.
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, false);
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needNotifyDataSet = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needNotifyDataSet);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needNotifyDataSetChanged = (Boolean) result;

            // A cancelled task, a false result or a missing list view leaves the rows as they are.
            if (!isCancelled() && needNotifyDataSetChanged &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
