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
 * Implements the click listener for the player buttons and the two PlaylistAdapter listener
 * interfaces, which is why refreshList passes this activity three times when it creates the
 * adapter.
 */
public class Radio91518 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set from Playlist.isExpandable in onCreate or restored from the bundle. When true, the
     * playlist comes from Radio91518_PlaylistManager, onRestart reloads or re-expands it, and
     * onStop saves it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * True when startRefreshSpinner ran before the refresh menu item existed; onCreateOptionsMenu
     * then starts the spinner. The flag is saved, so a recreated screen still shows the spinner.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes the item
     * and refreshItem stays null, so the spinner methods only change progressPending.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getAppNameResId. The share actions use
     * it for the "listening to" text when no track text is available.
     */
    int appId = -1;

    /**
     * Stores type and itemIndex in pendingType and pendingIndex first, because the permission
     * answer arrives later in onRequestPermissionsResult, which reads them back. The type also
     * serves as the request code: 1 ringtone, 2 notification, 3 alarm. If the permission is
     * already granted, the sound is set at once and the pending pair is cleared; a type outside 1
     * to 3 then only clears it.
     */
    private void ensureStoragePermission(final int type, final int itemIndex) {
        pendingType = type;
        pendingIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // accepts the explanation, request the permission.
                String message = getString(R.string.file_save_permission_request);
                // The rationale path waits for the user. OK requests the permission. Cancel, any
                // other button, or dismissing the dialog drops the pending choice, so a later
                // result cannot act on it.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingType when the button is
                                // pressed, so onRequestPermissionsResult receives 1, 2 or 3 and
                                // can map it back to the ringtone type.
                                ActivityCompat.requestPermissions(Radio91518.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the action type to a RingtoneManager type. For example, type 2 with itemIndex 5
            // makes row 5 the notification sound.
            switch (type) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission result will follow on this path.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio91518_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Sends the LOAD action for Radio91518_playlist.json to the playlist manager service, with
     * maxAgeMillis as the MAX_AGE_MILLISECS extra. Callers pass 86400000 (24 hours) or 0. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.action.LOAD",
                null, this, Radio91518_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91518_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener serves both buttons, so each caller tells them apart by the which
     * argument. The cancel listener covers closing the dialog without a button, such as with Back.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout again after the base class's delayed-load
        // step; onCreate also loads it once at start.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Registered with the local broadcast manager in onStart for the SetRingtoneService
     * RINGTONE_SET and ERROR actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog
     * fills it or starts its work.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult. The storage
     * permission uses codes 1 to 3, answered in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * -1 means nothing is pending. Together with pendingIndex, it carries a ringtone action and
     * its playlist row across the write-settings screen and the permission request. The dialog,
     * result and permission handlers reset both to -1 when the action completes or is refused.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart. The intents and fields this class hands to the
     * service use AudioManager.STREAM_MUSIC instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSession cacheSession;
    private Toast toast = null;
    /**
     * Default text colour until applyColor replaces it, which happens when a title colour is
     * passed in or the toolbar theme resolves.
     */
    private int textColor = -536870913;
    /**
     * Set by applyColor to the toolbar theme's accent colour, or to textColor when no theme
     * resolves.
     */
    private int tintColor = -536870913;
    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on load or
     * expansion, and by the service's own instance when that one matches on connect. matches()
     * against the service's playlist decides whether the screen controls live playback.
     */
    private Playlist currentPlaylist;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. serviceBinding marks a
     * bindService call in flight so onStart does not bind twice, and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * cacheBound is true while connected. cacheBindRequested holds bindService's result, so a
     * failed bind is retried on the next onStart and only an accepted one is unbound in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * These flags gate the context menu. With the values here, onCreateContextMenu adds no
     * ringtone, notification or alarm entries and onContextItemSelected ignores groups 1 to 3,
     * while sharing stays available.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action with its
     * icon; when false, it removes the item.
     */
    private boolean shareActionEnabled = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retained;
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation. The Stopped handling compares it with the no_track string to
     * decide whether to clear the title.
     */
    private String statusText;

    /**
     * Item whose info lookup is pending; it is non-null while the loading dialog works.
     * onPrepareDialog reads it to start the task. It is saved as a parcelable, so a recreated
     * screen knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the loading dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URL equal to this one gets no new stream lookup; onPrepareDialog shows unknown
     * stream info instead. Being volatile, a write on one thread is visible to reads on another.
     * It is kept in the saved state.
     */
    volatile String lastBadUrl;
    /**
     * True while the info dialog should show. showTrackInfo sets it and the dialog's OK and cancel
     * handlers clear it. prepareTrackInfoDialog and the scroll save in onSaveInstanceState act
     * only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * These five strings are the info dialog texts. showTrackInfo fills them and the instance
     * state saves them. In prepareTrackInfoDialog, an empty or null string hides its section,
     * except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is saved only while the dialog shows, and reapplied
     * after layout when a description is displayed.
     */
    int trackInfoScrollY;
    /**
     * Content view inflated by onCreateDialog, kept so prepareTrackInfoDialog and
     * onSaveInstanceState can reach its children.
     */
    private View trackInfoView;

    /**
     * Looked up lazily by setTimeText because the controls come from a ViewStub. onStop nulls
     * trackTitle and seekBar, so their next use looks them up again.
     */
    private TextView timeCurrent;
    private TextView trackTitle;
    private SeekBar seekBar;

    /**
     * Cached on the first lookup in onCreate or updatePlayButtons. updatePlayButtons swaps the
     * play and pause visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cancelled and dropped in onStop; doInBackground checks isCancelled between rows.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Phase of the pause blink: the next run shows the time when true and hides it when false.
     */
    private boolean blinkOn = false;

    // Blinks the elapsed time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setTimeText has found the time view. Callers that stop the
            // blinker set the view VISIBLE again, because it may stop in the hidden phase.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so its posts run there. It is
     * used to run dialog work from lookup results.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row to play once both the playlist and the service are ready; on a fresh start it comes from
     * the AutoPlayTrack extra. Whichever of onServiceConnected and refreshList has both playlist
     * and service first consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True on a fresh start not opened from the notification. It requests row 0 when there is no
     * explicit autoplay row, and is cleared once consumed.
     */
    private boolean autoPlayFirst;

    /**
     * Set on connect and kept until onDestroy, even after onStop unbinds. Code that runs between a
     * restart and the next connection still sees the earlier reference.
     */
    private AudioService audioService;
    /**
     * Nulled in onStop after unbinding. While it is null, the context menu actions fall back to
     * startService intents.
     */
    private AudioCacheService audioCacheService;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            // The binding is marked complete before the UI refresh. serviceBinding stays true
            // until onStop resets both flags.
            serviceBound = true;

            // Draws title, time and buttons from the service before the playlist hand-over. It
            // does nothing unless the service already plays a playlist matching currentPlaylist.
            refreshPlaybackUi();

            // If this activity is being resumed and music is paused restart
            // the animation for the pause button.
            if (audioService != null
                    && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has a non-empty playlist that matches, the screen adopts the
            // service's instance, so the current index and state shown come from the service. If
            // the service's playlist is empty or missing, the service gets currentPlaylist. A
            // non-empty playlist that does not match is left alone, so playback of another
            // playlist continues.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        // STREAM_MUSIC is the player type this screen always gives the service, as in the
                        // bind and play intents. Autoplay is switched off on every hand-over.
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // Hand the initial playlist to the service
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Autoplay may start only when the service is stopped, or paused on a playlist
                // that does not match. A playing service is not interrupted here by opening the
                // screen.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist());
                // An explicit row takes precedence over row 0. Both requests are cleared even when
                // autoplay was refused, so refreshList does not retry them. For example,
                // AutoPlayTrack 3 with a stopped service plays row 3.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // On each connection the cache service is first switched to audio_cache.dat and then
            // told to load Radio91518_cache.dat if it is present.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio91518_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache session is cleared together with the connection state.
            cacheSession = null;
        }
    };

    /**
     * Runs when the stopped activity comes back, and refreshes only expandable playlists. Status
     * EXPANDED re-runs the expansion with the spinner, SAVED reloads the file with an 86400000 ms
     * (24 hour) limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio91518_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once here; onStart registers the receivers with it and onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int titleId = R.string.Radio91518_activity_title;
        boolean infoVisible = false;

        setToolbarTitle(titleId);

        // Inflate the player controls and attach the click handlers
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by radio_controls. NO_ID lets the inflated root keep the id from
        // its own layout. A null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button may already be cached. Each one is optional, so a layout without it simply
        // gets no listener.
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

        // The lookup is used without a check, so the layout must contain R.id.recycler. Fixed size
        // lets the RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppUtils.getAppNameResId(this);
        }
        // Restores the lookup and dialog state written by onSaveInstanceState. infoVisible becomes
        // true when the info dialog was open or a lookup was pending, which later makes the
        // playlist load pass 0 as its age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            infoVisible = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status back into the freshly inflated title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the spinner and menu flags. playlistExpandable may be recomputed below when
            // no load is in progress.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Arguments
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay row is honoured only on a fresh start, so a rotation does not replay
            // it. Without the extra it is -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = savedInstanceState == null && !fromNotification;  // True unless restored or opened from the notification

        // Load or build the playlist unless a load is already in progress
        if (! Radio91518_PlaylistManager.isLoading(this)) {
            // Expandable playlists load asynchronously through the manager and appear when
            // PLAYLIST_LOADED arrives. Otherwise the playlist is built right here from the four
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91518_track_types, R.array.Radio91518_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Uses a zero age limit instead of 86400000 (24 hours) while the info dialog is
                // open or a lookup was pending.
                if (showingTrackInfo || infoVisible) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            }
            else {
                // Builds the playlist from the file, title, description and type arrays under the
                // fixed asset folder. It uses getShuffleMode, repeat OFF, and the class name as
                // playlist id. refreshList then creates the adapter and may start autoplay.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio91518/radio_playlist_66";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio91518_track_files, R.array.Radio91518_track_titles, R.array.Radio91518_track_descriptions, R.array.Radio91518_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                currentPlaylist = filled.build();
                refreshList();
            }
        }
        else {
            // A load is already running, so only the flags are set: on a fresh start they are
            // computed here, and after recreation they came from the bundle. During an expansion
            // the spinner is requested; because refreshItem is still null at this point,
            // startRefreshSpinner only sets progressPending for onCreateOptionsMenu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91518_track_types, R.array.Radio91518_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio91518_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Needed to make the volume buttons effect the correct stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Remember the display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Manage the color
        applyColor(-1);
    }

    /**
     * Builds each managed dialog once. Later showDialog calls reuse it and only call
     * onPrepareDialog again, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView for filling and for the
                // scroll save.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, which stops
                                // prepareTrackInfoDialog and the scroll save from acting on a
                                // closed dialog.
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

            case DIALOG_TRACK_INFO_LOADING:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and clears its state, and
                // removeDialog discards the dialog so the next lookup gets a fresh one. Nothing
                // happens if no task has been set yet.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Fills the track info dialog (dialog 2) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void prepareTrackInfoDialog() {
                // Filled only while showingTrackInfo is set and the view exists. Artist, album,
                // year, shoutcast and description each show their heading, line view and text when
                // the string is non-empty, and hide all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier would be limited by the old content height. The
                            // saved offset is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Preparing the loading dialog starts a lookup each time it is shown, chosen by item kind. A
     * live stream gets a StreamInfoTask unless its URL equals lastBadUrl, an asset gets an
     * AssetInfoTask on its file descriptor, and anything else gets a RemoteInfoTask on the URI.
     * The callbacks receive this activity and the item; a missing item posts the error runnable
     * instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                prepareTrackInfoDialog();
                break;

            case DIALOG_TRACK_INFO_LOADING:
                AudioItem info = trackInfoItem;
                if (info != null) {
                    if (info.type.isLiveStream()) {
                        if (isNewUrl(info.uri)) {
                            trackInfoItem = info;

                            Radio91518StreamInfoListener callback = new Radio91518StreamInfoListener(this, info);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{info.uri});
                        }
                        else {
                            // A URL equal to lastBadUrl skips the lookup and goes straight to the
                            // info dialog with unknown stream details.
                            showTrackInfo(info, StreamInfo.unknown());
                        }
                    }
                    else {
                        trackInfoItem = info;

                        Radio91518TrackInfoCallback callback = new Radio91518TrackInfoCallback(this, info);

                        if (info.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = info.uri;

                                // The asset path is the playlist folder plus the item's uri. For
                                // example, folder "Radio91518/radio_playlist_66" and uri "a.mp3"
                                // give "Radio91518/radio_playlist_66/a.mp3". A null or empty
                                // folder leaves the uri unchanged.
                                String path = currentPlaylist != null ? currentPlaylist.folder : "Radio91518/radio_playlist_66";
                                if (path != null && ! "".equals(path)) {
                                    filename = path + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the fallback runnable is posted rather than run inline, so it
                                // runs after this preparation returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio91518ShowTrackInfoRunnable(this, info));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{info.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Radio91518TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Handles playback broadcasts from the service only while the service's playlist matches
     * currentPlaylist, so events from another playlist leave this screen unchanged. STATE_CHANGED
     * drives buttons, time and blinking; the other actions update the position, title or error
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state has changed
                String playerStateStr = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the state extra is missing or is not a PlaybackState
                // name.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playerStateStr);
                switch (playState) {
                    // Stopped resets the seek bar and time to zero, shows the play button and ends
                    // any blink with the time visible. The title is cleared unless no status was
                    // set or it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button and
                    // resets the time. The seek bar is reset only if an earlier lookup found it.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing redraws from the service, which also schedules the one-second
                    // progress updates.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused swaps back to the play button and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Update the dataset in case the current item has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, default 0, goes to the seek bar when one was found, and to
                // the time text in either case.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the text for the current track
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // While stopped, clear the text if a status other than "no track" is already shown
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the service moves to the next track
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Error message
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                // Without a message the current title stays.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist row with the files on disk and with
     * the service's playback, and returns whether any record changed; onPostExecute then refreshes
     * the list. The radio field must be set before execute, because doInBackground dereferences it
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio91518 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if (radio.currentPlaylist != null && radio.audioCacheService != null) {
                // With storage unavailable, every cached file counts as missing: a cached flag is
                // cleared and a DOWNLOADED item goes back to NONE.
                boolean enabled = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is compared instead of
                    // the service's item. The status updates further down also require
                    // playingQueue.
                    boolean playingQueue = radio.currentPlaylist.matches(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingQueue ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.currentPlaylist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean isCurrent = item.isSameAs(currentItem);

                            if (radio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                // A cached flag whose file is missing is cleared. A DOWNLOADED
                                // item becomes NONE when its file is missing and gets the cached
                                // flag when the file exists; both count as a change.
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = enabled
                                            && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (! cachedFileExists) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = enabled
                                            && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (! cachedFileExists) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    }
                                    updated = true;
                                }
                                // The state comes from the record fetched above. With auto
                                // download allowed, a QUEUED item that is downloadable and not
                                // live is handed to downloadDefault. Otherwise, a PLAYING or
                                // STREAMING record whose row is not the service's current item in
                                // this playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!playingQueue || !isCurrent)) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped service leaves its record
                            // unchanged.
                            if (playingQueue && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else {
                                    if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run; play states are not
                    // touched.
                    int count = radio.currentPlaylist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (radio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = enabled
                                            && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!cachedFileExists) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = enabled
                                            && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (! cachedFileExists) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.currentPlaylist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list is refreshed only when
            // something changed and the task was not cancelled.
            boolean updated = (Boolean)result;
            if (! isCancelled() && updated && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist with the stored repeat and shuffle modes, sync it with the service and rebuild the
     * list. NOT_LOADED falls back to an expansion, and an ERROR with status ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced. The service gets the new playlist
                // when it has none, or when its playlist matches the old one, so playback of
                // another playlist is not taken over.
                boolean startPlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                // Read before the swap because getShuffleMode falls back to currentPlaylist's mode
                // when no PLAYLIST_MODE preference is stored; reading it afterwards would return
                // the loaded playlist's own mode.
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode m = getShuffleMode();

                Playlist playlist = Radio91518_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // A loaded playlist gets the repeat mode from getRepeatMode and the shuffle
                    // mode from getShuffleMode, whatever was stored with it.
                    currentPlaylist.repeatMode = r;
                    currentPlaylist.shuffleMode = m;

                    // Runs before refreshList, so the adapter receives the playlist with the
                    // service's current index already set.
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    // A loaded playlist is written back at once. An expansion instead asks the
                    // manager to save through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (startPlayback) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    // Refreshes the controls, and restarts the blink when the service has this
                    // playlist paused.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean startPlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode m = getShuffleMode();

                Playlist playlist = Radio91518_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = r;
                    currentPlaylist.shuffleMode = m;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    if (startPlayback) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored, and an unknown name makes valueOf throw. Only
                // ERROR_EXPANDING stops the spinner; other errors leave it running.
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the service's current track in the new playlist and hands the playlist to the service
    private void syncServicePlaylist(Playlist playlist) {
        // Without a service or a playlist nothing happens. If the service holds no playlist, the
        // new one is handed over directly. If the service's playlist fails
        // isEqualTo(currentPlaylist) and also does not match the new one, the method returns
        // without handing anything over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own index is kept only when the item at that index is the one
                    // playing. Otherwise the playing item is searched for in the new playlist,
                    // first as an item and then by uri. For example, if the service has index -1
                    // while playing an item whose uri is at row 6 and indexOf finds nothing, row 6
                    // becomes current. An index outside the new playlist is ignored.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. saveListPosition uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Radio91518.this);

        // Binds only when the service is neither bound nor binding. The bind intent carries
        // STREAM_MUSIC as the player type.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent bindIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBindRequested) {
            // Stores whether bindService accepted the request. A false result leaves the flag
            // clear, so the next onStart tries again.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio91518.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so one registration exists per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService survives onStop, so on a restart this can redraw from the earlier reference
        // before the new connection arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skips the save while the manager reports a save already in progress.
        if (playlistExpandable && ! Radio91518_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinker != null) {
            blinker.stop();
            if (timeCurrent != null) {
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }

        // serviceBinding alone also counts, because bindService was called and its connection must
        // be released even if it has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Only an accepted bind is unbound, and the cache service reference is dropped with it.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling trackTitle makes the next refreshPlaybackUi set the title from the service
        // again, since it sets the title only when trackTitle is null. The seek bar is looked up
        // again in the Stopped handling.
        trackTitle = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending, so a new menu does not restart it
        // unless startRefreshSpinner is called again.
        stopRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending; otherwise onCreate reads null.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row and the play state, so refreshList can scroll back to
        // that row.
        saveListPosition();
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels a lookup that is still running and forgets its item. The service binding was
        // already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share action on, the item is pinned to the toolbar with its icon; otherwise it
        // is removed.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when needed. If a spinner was requested before the menu
        // existed, it starts now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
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
     * The group id picks the action and the item id carries the playlist row, as added in
     * onCreateContextMenu. For example, track info for row 5 arrives as group 6 with id 5. An id of
     * -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int itemId = item.getGroupId();

        switch (itemId) {
            // Groups 1 to 3 set the ringtone, notification or alarm sound. The write-settings
            // permission is checked first, then the storage permission in ensureStoragePermission,
            // which finally starts SetRingtoneService.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, menuId);
                    } else {
                        requestWriteSettings(1, menuId);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, menuId);
                    } else {
                        requestWriteSettings(2, menuId);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, menuId);
                    } else {
                        requestWriteSettings(3, menuId);
                    }
                }
                break;
            }

            // Shares the row's text. getNowPlayingText returns "" for an item with neither title
            // nor uri, which falls back to the app name. A missing row or playlist shows an error
            // toast instead.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuId);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            }

            // Stores the item and shows the loading dialog. Its onPrepareDialog starts the lookup,
            // and the result later opens the info dialog.
            case 6: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                break;
            }

            // Downloads the row and plays it when the download is done. The PLAY intent, carrying
            // the row, playlist id and manager prefix, is wrapped in a PendingIntent for the cache
            // service to fire, and a second PendingIntent with the playlist LOAD intent rides
            // along in it. Live streams and items that are not downloadable are skipped.
            case 11: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntent.getService with an equal intent and the same code
                        // returns the existing one.
                        int requestId = RequestCodes.next();
                        Playlist pl = currentPlaylist;
                        String title = audioItem.title;

                        Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", menuId);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (pl != null) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio91518_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);  // For display before playback actually starts
                        }

                        // Add intent to load the playlist if not already loaded
                        Intent loadPlaylistIntent = Radio91518_PlaylistManager.createLoadIntent(this, "Radio91518_playlist.json");
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                            // pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio91518");
                        } else {
                            // Shown when the PendingIntent could not be created.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Group 12 downloads without playing, either through the bound service or with a
            // DOWNLOAD intent carrying AUTOPLAY false. Group 13 cancels a download only when the
            // cache service is bound.
            case 12: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(menuId);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91518");
                break;
            }

            case 16: {
                if (audioService != null && currentPlaylist != null) {
                    boolean playingQueue = currentPlaylist.matches(audioService.getPlaylist());
                    // A row counts as current only when the service plays this playlist and the
                    // row is its current index. For example, row 2 pauses playback only if the
                    // service's matching playlist is at index 2.
                    boolean isCurrent = playingQueue && currentPlaylist.isCurrentIndex(menuId);
                    if (isCurrent) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        Intent resume = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(resume);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && currentPlaylist != null) {
                    boolean playingQueue = currentPlaylist.matches(audioService.getPlaylist());
                    boolean isCurrent = playingQueue && currentPlaylist.isCurrentIndex(menuId);
                    if (isCurrent) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        Intent resume = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(resume);
                    }
                }
                break;
            }

            // Group 18 stops the current row's playback and then zeroes its saved progress. Any
            // other row only has its progress zeroed, which needs the cache service. The list is
            // refreshed when either happened.
            case 18: {
                boolean doNotify = false;
                if (audioService != null && currentPlaylist != null) {
                    boolean playingQueue = currentPlaylist.matches(audioService.getPlaylist());
                    boolean isCurrent = playingQueue && currentPlaylist.isCurrentIndex(menuId);
                    if (isCurrent) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String fileURI = currentPlaylist.getUri(menuId);
                            audioCacheService.setItemProgress(fileURI, 0);
                        }
                        doNotify = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            String fileURI = currentPlaylist.getUri(menuId);
                            audioCacheService.setItemProgress(fileURI, 0);
                            doNotify = true;
                        }
                    }
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Group 19 deletes the row's cached file, either directly or with a DELETE intent when
            // the cache service is unbound.
            case 19: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuId);
                    if (audioItem != null) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Handled groups return true even when a guard skipped the action.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false are also passed to super, including the two shuffle items
        // after their mode is applied.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat items count as handled only when a playlist exists.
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

            case R.id.refresh: {
                // The list position is saved before expansion, because refreshList restores it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91518");

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                // Always reports that there is no current track.
                Toast.makeText(Radio91518.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopPlayback = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopPlayback);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                // Share the current track
                String nowPlaying = "";

                // Prefers the service's now-playing text, wrapped in listening_to unless it is
                // empty or the no_track text, and appends the uri of a remote item. Without a
                // service track, the selected row of currentPlaylist is used. An empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * A stored PLAYLIST_MODE wins, and valueOf throws if it is not a ShuffleMode name. Without a
     * stored mode, the current playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode m = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            m = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (m == null) {
            if (currentPlaylist != null) {
                m = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Only the stored REPEAT_MODE is consulted, defaulting to OFF; the playlist's own mode is not
     * read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist object, then stores it;
     * commit writes the file before returning. The toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Toast
        if (toastMsg != null && !toastMsg.isEmpty()) {
            showToast(toastMsg);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the local playlist directly, and the
     * preference stores it for later loads through getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Toast
        if (toastMsg != null && !toastMsg.isEmpty()) {
            showToast(toastMsg);
        }
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so writing counts as
     * allowed.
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

    /**
     * Keeps the action in the pending fields and asks the user to open the system write-settings
     * screen for this package. Returning from that screen arrives in onActivityResult with request
     * code 50. Declining or dismissing drops the pending action.
     */
    private void requestWriteSettings(final int ringtoneType, final int itemIndex) {
        pendingType = ringtoneType;
        pendingIndex = itemIndex;

        // Android M Settings.System.canWrite()
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }

                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                // The screen's result code is not used; the permission is checked again instead.
                // When granted, the pending action continues with the storage permission;
                // otherwise it is dropped.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        ensureStoragePermission(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps request codes 1 to 3 back to ringtone types for the row in pendingIndex. An empty
     * grantResults, as after an interrupted request, sets nothing. The pending pair is cleared
     * after every code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /** Ends a finished lookup: as showTrackInfo does first, so a saved state does not restart it. */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state on the calling thread, then posts the dialog work to the main thread
     * handler. With stream details, the title becomes the item title, two line breaks and the song
     * title when there is one, and the shoutcast section lists status, listeners, peak, maximum
     * and bitrate. Otherwise only the title is set. Artist, album and year are always blanked, so
     * those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    String shoutcast = "";
                    if (info != null && info != StreamInfo.unknown()) {
                        String endl = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + endl + endl + info.getSongTitle() : item.title;
                        // A non-zero status reads as online; zero reads as offline.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + endl;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + endl;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Selects the row in the local playlist. Playback starts through the service only if the
     * adapter has an item at that index and the service reference exists. trackTitle is cleared so
     * the next refresh takes the title from the service. If unbound, the play intent is also used
     * to bind, so onServiceConnected redraws.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // Set the playlist - will only work if the playlist has been expanded
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitle = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The play button hands currentPlaylist to the service and plays its current
                // index, or index 0 when there is no playlist.
                audioService.setPlaylist(currentPlaylist);

                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91518");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {

            // When the service plays this playlist, prev and next go to the service. Otherwise
            // they only move the selection in currentPlaylist and redraw the rows.
            // isCurrentPlaylistPlaying checks audioService for null first.
            if (isCurrentPlaylistPlaying()) {

                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {

                if (currentPlaylist != null) {

                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored or effective mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the playlist's mode, or
            // OFF when there is none. For example, ONE_TRACK becomes ALL_TRACKS with the
            // repeating_all_songs toast.
            Playlist.RepeatMode repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text shown instead of queuing
     * another toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio91518.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91518");
    }

    /**
     * statusText is updated even when the title view is not there yet, so the text can be restored
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Builds "title (album, artist, year)" and leaves out empty parts, then appends the uri for a
     * shareable item. For example, title "T", artist "A" and year "Y" give "T (A, Y)". With no
     * title the uri alone is used, or nothing at all. A non-empty result is wrapped in
     * listening_to; otherwise "" is returned.
     */
    private String getNowPlayingText(AudioItem item) {
        String NowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // A remote item gets its uri appended after a space; title is non-empty at this
                // point, so the space is always added.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

            } else {
                // If a title is not present use the URL as a fallback
                String url = item.uri;
                title = url != null && url.length() > 0 ? item.uri : "";
            }
            NowPlaying = title;
        }
        return NowPlaying.length() == 0 ? "" : getString(R.string.listening_to, NowPlaying);
    }

    /**
     * Only a valid row gets a menu. The row goes in as item id and the action as group id: 6 track
     * info, 1 ringtone (phones only), 2 notification, 3 alarm, 4 share. The info entry is added
     * only when the row's item exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listPosition) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(listPosition)) {
            AudioItem audioItem = currentPlaylist.getItem(listPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Hands the selected track to SetRingtoneService as ringtone, notification or alarm sound
    private void startSetRingtone(final int position, final int ringtoneType) {
        // Checks in order that external storage is mounted, a playlist exists, the row is valid,
        // the item is not a live stream, and the device is a phone for ringtones. Each failure
        // shows a toast with the reason and returns.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(position)) {
                item = currentPlaylist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.action.SAVE",
                null, this, Radio91518_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91518_playlist.json");
        // The playlist is handed over through a static setter before the SAVE intent, since the
        // intent carries only the file name. A null currentPlaylist is passed as is.
        Radio91518_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is, together with the playlist's
            // playback state name and current index, in this activity's own preferences.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) first = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the stored first row, default 0.
            int first = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Starts a fresh expansion from the resource arrays. The manager is given a playlist built
     * without added tracks but with the same folder, id and modes as in onCreate. The EXPAND
     * intent names the four arrays and the file, and SAVE_AFTER_EXPANDING requests a save
     * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, which stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio91518_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio91518/radio_playlist_66";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio91518_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91518_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91518_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91518_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91518_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91518_playlist.json");

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, later only swaps
     * its playlist, and restores the scroll position. Once a service is available, it applies the
     * same autoplay rule as onServiceConnected: an explicit row first, else row 0 when
     * autoPlayFirst is set, each only when the service is stopped or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            currentPlaylist,
                            R.layout.audio_list_row_radio91518));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingQueue = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingQueue)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request there is nothing to play; autoPlayFirst is already
                // false, so skipping the reset below changes nothing.
                if (!autoPlayFirst) {
                    return;
                }
                boolean playingQueue = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingQueue)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Counts as playing only when the service plays this playlist. For example, while the
        // service plays another playlist, the play button still shows here.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        ImageButton button = playButton;
        if (button == null) {
            button = playButton = (ImageButton)findViewById(R.id.play);
        }
        if (button != null) {
            if (isPlaying) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }

        button = pauseButton;
        if (button == null) {
            button = pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (button != null) {
            if (isPlaying) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The title colour goes to
     * applyColor, where -1 means the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int title) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout python = (LinearLayout)findViewById(R.id.music_controls);
            if (python != null) {
                python.setBackgroundColor(swatchColor);
            }
        }

        applyColor(title);
    }

    /**
     * Colours the play, pause and stop icons and the title and time texts with textColor.
     * tintColor is derived from the theme's accent colour and defaults to textColor.
     */
    private void applyColor(int title) {
        if (title == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = title;
        }

        tintColor = textColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        {
            TextView text = (TextView)findViewById(R.id.track_title);
            if (text != null) {
                text.setTextColor(textColor);
            }
        }
        {
            TextView text = (TextView)findViewById(R.id.time_current);
            if (text != null) {
                text.setTextColor(textColor);
            }
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Compares playlists only, not playback state: a paused or stopped service still counts when
     * its playlist matches.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && (currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }

        progressPending = pending;
    }

    /**
     * Collapses the action view when the item exists and always clears the pending request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Acts only when the service plays this playlist. A position of -1 shows 0:00. While playing,
     * the first progress update is scheduled one second later on the time view and then
     * reschedules itself. The title is set only when trackTitle is null, so views cleared in
     * onStop or playTrack get the service's text.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeStr = position != -1
                        ? TimeFormatter.format(position)
                        : "0:00";

                setTimeText(timeStr);

                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        timeCurrent.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * A null URL is never new. Any other URL is new when it differs from lastBadUrl, so every URL
     * is new while lastBadUrl is null.
     */
    private boolean isNewUrl(String url) {
        if (url == null) {
            return false;
        }
        else {
            return ! url.equals(lastBadUrl);
        }
    }

    /**
     * Updates the seek bar and time from the service every second and reposts itself only while
     * playing, so it stops on its own after a pause or stop; a position of -1 shows 0:00. It posts
     * on the seek bar when one was found and on the time view otherwise.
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
                        timeCurrent.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
