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
 * The PlaylistAdapter reports row taps through onItemClick and long presses through
 * onCreateContextMenu(menu, position). View clicks on the control bar arrive at onClick. Every
 * context menu entry stores the track position as its item id, and onContextItemSelected reads
 * that id back as the index.
 */
public class Shoutcastradio_1584006631_2ab9858c42 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The three sound request codes serve two purposes. They are the requestCode for runtime
     * permission requests, and they are also the value kept in pendingRequestCode while a
     * permission prompt is open. onRequestPermissionsResult maps each one back to a
     * RingtoneManager type.
     */
    private static final int RequestRingtoneCode = 1;
    private static final int RequestNotificationCode = 2;
    private static final int RequestAlarmCode = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen. onActivityResult
     * recognises the return by this code and resumes the pending sound request.
     */
    private static final int RequestWriteSettingsCode = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are separate from the
     * request codes above, so the value 2 here does not collide with RequestNotificationCode.
     */
    private static final int TrackInfoDialog = 2;
    /**
     * Id of the indeterminate progress dialog. It is shown while a track's info is being fetched,
     * and cancelling it stops the fetch.
     */
    private static final int CancelGetMetadataDialog = 3;

    // Context menu group ids.
    private static final class MenuGroups {
        /**
         * Group ids for context menu entries. onContextItemSelected switches on the group id to
         * pick the action, and the item id carries the track position.
         */
        static final int Ringtone = 1;
        static final int NotificationSound = 2;
        static final int AlarmSound = 3;
        static final int Share = 4;
        static final int TrackInfo = 6;
        static final int PlayTrackCached = 11;
        static final int CacheTrack = 12;
        static final int RemoveCache = 13;
        static final int PlayTrack = 14;
        static final int PlayNext = 15;
        static final int PausePlayback = 16;
        static final int StopPlayback = 17;
        static final int UnmarkCache = 18;
        static final int DeleteCache = 19;
    }

    /**
     * Set in audioConnection.onServiceConnected from the binder and cleared in onDestroy. Every
     * control path checks it for null, because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart or playTrack does not bind twice.
     * onStop unbinds when either this flag or serviceBound is set, and it resets both.
     */
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * A disabled kind is neither offered nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by blinkHelper on every run. It holds the visibility the time view takes on the next
     * run.
     */
    private boolean titleVisible = false;
    private int toolbarColor;
    /**
     * Default tint for the control bar text and icons. applyThemeColor replaces it when a toolbar
     * theme attribute resolves or when a muted swatch colour arrives.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    /**
     * Track index to start on launch, taken from the "AutoPlayTrack" extra only on a fresh start.
     * -1 means none. refreshAdapter or onServiceConnected consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Hold the sound request across the permission dialogs and the settings screen, so the
     * callbacks know which track and which kind to set. -1 means nothing is pending, and every
     * exit path resets both values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True only for a fresh launch that did not come from a notification. It asks refreshAdapter
     * or onServiceConnected to start track 0 once, when the service is free.
     */
    private boolean autoPlayPending;
    /**
     * The last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation. The Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The no-argument constructor ties the handler to the creating thread's looper, which is the
     * main thread for an activity field. Posting through it moves dialog and UI work out of the
     * current callback.
     */
    private final Handler handler = new Handler();
    /**
     * -1 marks the value as not yet set. onCreate fills it from AppUtils.getAppNameResId, and the
     * share paths pass it to AppUtils.getAppName.
     */
    int accentColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Restored from saved state and recomputed from the track types when no load is running. When
     * true, the playlist comes from PlaylistManager and is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh spinner request made before the menu item existed. onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation.
     */
    private boolean progressRunning;
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;

    /**
     * Static, so all instances share one checker. isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;
    /**
     * Created lazily and reused by showToast, so a new message replaces the text of the visible
     * toast instead of queuing another one.
     */
    private Toast toast = null;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Must be ready before onStart, which registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1584006631_2ab9858c42_activity_title);

        // The stub is present only in some layouts. setInflatedId(View.NO_ID) lets the inflated
        // root keep the id from radio_controls, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons exist only after the stub above is inflated, so they are looked up here.
        // Each one routes its clicks to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // A fixed-size RecyclerView does not relayout itself when the adapter contents change,
        // which matters because the list is redrawn on every playback state broadcast.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor ==  -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        // True when a track info fetch was in progress before recreation. Together with
        // showingTrackInfo it forces a fresh playlist load further down.
        boolean showingTrack = false;
        if (savedInstance != null) {
            // These keys mirror onSaveInstanceState exactly, including "LastBad7Html". Renaming a
            // key on one side only would silently lose that value.
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstance.getString("LastBad7Html");
            pendingTrack = savedInstance.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrack = true;
            }

            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects and
            // updatePlaybackUi can supply one.
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay applies only to a fresh launch: on recreation autoPlayTrack keeps its -1
        // default, and a launch from the notification never autoplays track 0.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstance == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstance == null && !fromNotification;

        // When no load is running, the playlist is either loaded through PlaylistManager or built
        // here. For the load, maxAge is 0 (forcing a reload) while track info is shown or being
        // fetched, and otherwise 60 * 60 * 24 * 1000 = 86,400,000 ms, one day.
        if (!Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584006631_2ab9858c42_track_types, R.array.Shoutcastradio_1584006631_2ab9858c42_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || showingTrack ? 0 : (long) (60 * 60) * 24 * 1000;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once. It takes the saved shuffle mode with repeat off, and the
                // class name as its id, which is used when matching it against the service's
                // playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1584006631_2ab9858c42/radio_playlist_143";
                expander = expander.addTracks(this,
                        R.array.Shoutcastradio_1584006631_2ab9858c42_track_files,
                        R.array.Shoutcastradio_1584006631_2ab9858c42_track_titles,
                        R.array.Shoutcastradio_1584006631_2ab9858c42_track_descriptions,
                        R.array.Shoutcastradio_1584006631_2ab9858c42_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // A load already runs. On a fresh start the flags are derived from the track types; on
            // recreation the restored values are kept. PlaylistManagerReceiver installs the
            // playlist when the load finishes.
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584006631_2ab9858c42_track_types, R.array.Shoutcastradio_1584006631_2ab9858c42_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Playlist is being loaded.  We'll update our list as soon as it is loaded.
            if (Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream, which is the stream every play intent from this
        // activity asks for.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * toolbarTextColor -1 means derive it from the toolbar_theme attribute. If that attribute does
     * not resolve, textColor keeps its current value. Any other value is used as given. iconColor
     * is then computed from the themed context with textColor passed in, and the play, pause,
     * stop, title and time views are tinted with textColor.
     */
    private void applyThemeColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            final int iconTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (iconTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, iconTheme);
                toolbarTextColor = ThemeUtils.getTextColor(themedContext);
                textColor = toolbarTextColor;
            }
        }
        else {
            textColor = toolbarTextColor;
        }
        iconColor = textColor;
        final int iconTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, iconTheme);
            iconColor = ThemeUtils.getAccentColor(themedContext, textColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView trackTime = findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(textColor);
        }

        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist, passing maxAge in milliseconds.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and
     * the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584006631_2ab9858c42_playlist.json");
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * First step when the app cannot write system settings. The positive button opens this
     * package's write-settings screen, and onActivityResult picks the request up again from the
     * pending fields. The negative button and cancelling both drop the request.
     */
    private void requestSettingsPermission(int code, int pendingIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = pendingIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, RequestWriteSettingsCode);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step, once settings may be written. With storage already granted, the sound is set at
     * once. Otherwise the permission is requested, after a rationale dialog if Android asks for
     * one, and onRequestPermissionsResult finishes the work with pendingTrackIndex.
     */
    private void requestStoragePermission(int code, int pendingIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = pendingIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode equals the code argument here, because it
                                    // was set just before the dialog opened. The request result
                                    // therefore maps to the same sound type.
                                    ActivityCompat.requestPermissions(Shoutcastradio_1584006631_2ab9858c42.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(Shoutcastradio_1584006631_2ab9858c42.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
        else {
            // Already granted: the request completes synchronously, so the pending fields are
            // cleared right after it.
            switch (code) {
                case RequestRingtoneCode:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RequestNotificationCode:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RequestAlarmCode:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RequestRingtoneCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RequestNotificationCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RequestAlarmCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons, so each caller tells them apart by the which argument.
     * Back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int mutedRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(mutedRgb);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsCategory();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584006631_2ab9858c42");
    }

    /**
     * Routes each control bar tap by view id. Play, pause and stop need a bound service. Previous
     * and next go through the service when it plays this playlist, otherwise they only move the
     * local selection and redraw the list. Shuffle toggles its mode, and repeat cycles through its
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    // Starts the service on the playlist's current index, or 0 with no playlist.
                    // playerType STREAM_MUSIC is set the same way everywhere this activity drives the
                    // service.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(startIntent);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584006631_2ab9858c42");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is not on this playlist, only the local current index moves, so
                // a later play starts from the new selection.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. The current value comes from
                // getPlaylistMode, so a saved preference wins over the playlist's field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A null repeat mode counts as OFF, so the first tap always goes to ONE_TRACK. The
                // cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

    /**
     * The activity's playlist and the service's playlist may be different objects, so both are
     * updated. The mode is stored as its enum name under PLAYLIST_MODE, where getPlaylistMode
     * reads it back with valueOf. commit writes synchronously. A null or empty message skips the
     * toast, as the options menu path does.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service applies the repeat mode through its own setter, and the local playlist is
     * updated too. The mode is persisted under REPEAT_MODE for getSavedRepeatMode. An empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true from a configuration-change retain until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the same keys that onCreate restores. The track info scroll offset is read from the
     * live dialog view only while that dialog is showing; otherwise the last stored
     * trackInfoScrollY is kept in the field and not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrack != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the audio service with the START action and the music stream. bindRequested is set
        // first, so a repeated onStart or a playTrack before connection does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBindRequested holds bindService's own result. If the bind fails, the flag stays
        // false and the next onStart tries again.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Shoutcastradio_1584006631_2ab9858c42.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has an effect only when the service is already connected and on this playlist. On a
        // first start, onServiceConnected makes the same call later.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are written back on every stop, unless a save is already running in
        // PlaylistManager.
        if (playlistExpandable && !Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling stops PlaylistCacheTask at its next per-item isCancelled check, and the
        // task's onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // Leaves the time view visible after any blink and stops the one-second ticker before the
        // service link goes away.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Unbinds even when only a bind request is outstanding, because a bindService call with
        // BIND_AUTO_CREATE must be paired with unbindService.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache service reference and flags are cleared, so cache menu actions fall back to
        // sending intents until the next bind completes.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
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

        // Both views are looked up again on next use. updatePlaybackUi sets the title only while
        // trackTitleView is null, so clearing it also refreshes the title on return.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((60 * 60) * 24 * 1000);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track whenever the activity leaves the foreground.
        // refreshAdapter restores the position later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1584006631_2ab9858c42_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event": "Radio" lowercased to "radio", followed by "_event".
     */
    private static String getAnalyticsCategory() {
        return "Radio".toLowerCase() + "_event";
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the long-press menu for a valid position only. The header is the track title, or the
     * generic title when the item is null. Every entry stores the position as its item id. The
     * ringtone entry is added only when PhoneCapable reports telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MenuGroups.TrackInfo, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (PhoneCapable()) {
                    menu.add(MenuGroups.Ringtone, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MenuGroups.NotificationSound, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MenuGroups.AlarmSound, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MenuGroups.Share, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track position. An item id of -1, or
     * an unknown group, goes to super. Every handled group returns true, even when its guard skips
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean changed = false;
        String prompt;
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound requests go through two gates. When settings cannot be written,
            // requestSettingsPermission runs first and onActivityResult later calls
            // requestStoragePermission. Otherwise storage permission is checked at once, and
            // setRingtone runs when it is granted.
            case MenuGroups.Ringtone:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RequestRingtoneCode, itemId);
                    }
                    else {
                        requestSettingsPermission(RequestRingtoneCode, itemId);
                    }
                }
                break;
            case MenuGroups.NotificationSound:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RequestNotificationCode, itemId);
                    }
                    else {
                        requestSettingsPermission(RequestNotificationCode, itemId);
                    }
                }
                break;
            case MenuGroups.AlarmSound:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RequestAlarmCode, itemId);
                    }
                    else {
                        requestSettingsPermission(RequestAlarmCode, itemId);
                    }
                }
                break;
            // Shares plain text built by buildTrackDescription. An item with no title and no uri
            // gives "", which falls back to the listening_to string with the app name.
            case MenuGroups.Share:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String title = buildTrackDescription(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            prompt = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        prompt = getString(R.string.error_no_playlist);
                        Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the track and opens the progress dialog. onPrepareDialog reads pendingTrack
            // and starts the matching info task.
            case MenuGroups.TrackInfo:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(CancelGetMetadataDialog);
                    }
                }
                break;
            // Both entries play the chosen position at once through playTrack.
            case MenuGroups.PlayTrack:
            case MenuGroups.PlayNext: {
                playTrack(itemId);
                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584006631_2ab9858c42");
                }
                break;
            // Acts only when the service plays this playlist and the chosen row is its current
            // index, so pausing another row does nothing. Autoplay is switched off first.
            case MenuGroups.PausePlayback:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying =
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isPlaylistPlaying) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MenuGroups.StopPlayback:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying =
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isPlaylistPlaying) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Only downloadable tracks that are not live streams are cached. When the cache
            // service is not bound, a DOWNLOAD intent with AUTOPLAY false starts it; otherwise the
            // download is requested directly.
            case MenuGroups.CacheTrack: {
                if (playlist != null) {
                    intent = null;
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                }
                break;
            }
            // Starts a download and hands over a PendingIntent that wraps the PLAY intent. That
            // PLAY intent carries the track index, playlist id, manager prefix, title and a nested
            // load PendingIntent. Each PendingIntent gets its own RequestCodes.next() code, so the
            // two are not merged into one.
            case MenuGroups.PlayTrackCached: {
                if (playlist != null) {
                    intent = null;
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            String toastText;
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String currentTitle = audioItem.title;
                            Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);
                            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.getActionPrefix());
                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                startIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", currentTitle);
                            }
                            Intent loadIntent = Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1584006631_2ab9858c42_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0);
                            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    startIntent, 0);

                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                            audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsCategory();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584006631_2ab9858c42");
                            } else {
                                toastText = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it, the entry does nothing.
            case MenuGroups.RemoveCache:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes through the bound service when there is one, otherwise through a DELETE
            // intent that starts the cache service.
            case MenuGroups.DeleteCache: {
                if (playlist != null) {
                    intent = null;
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                }
                break;
            }
            // Resets the cached progress of the chosen track to 0. When that track is the one the
            // service is playing from this playlist, playback is stopped first. The list is
            // redrawn only when something changed.
            case MenuGroups.UnmarkCache:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying =
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isPlaylistPlaying) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Counts a missing TelephonyManager as capable. Only a reported PHONE_TYPE_NONE makes it
     * false.
     */
    private boolean PhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Resolves the shuffle mode in priority order: the saved preference first, then the local
     * playlist's mode, then the service's mode, then SEQUENTIAL. The saved string must be a
     * ShuffleMode name, as setShuffleMode writes it, because valueOf throws
     * IllegalArgumentException for any other text.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns the REPEAT_MODE preference parsed with valueOf, or OFF when nothing is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }


    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Checks in order before anything is sent to SetRingtoneService: external storage must be
     * mounted, a playlist must exist, the position must be valid, the item must not be a live
     * stream, and a device without telephony may not set a ringtone. Each failure shows a toast
     * and stops. For example, a live stream chosen as an alarm gets unable_to_set_live_stream with
     * the alarm_sound label.
     */
    private void setRingtone(int position, int ringtoneType) {
        String prompt;

        if (!isExternalStorageMounted()) {
            final String typeName = ringtoneTypeLabel(ringtoneType);
            prompt = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
        } else {
            prompt = getString(R.string.error_no_playlist);
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                final String typeName = ringtoneTypeLabel(ringtoneType);
                prompt = getString(R.string.unable_to_set_live_stream, typeName);
                Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                return;
            }
            if (!PhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                prompt = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                return;
            }
            // The service receives the item, the playlist's asset folder and the RingtoneManager
            // type. Its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
            ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
        }
        else {
            prompt = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int textId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * Before API 23 no runtime grant exists for system settings, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case RequestWriteSettingsCode: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TrackInfoDialog: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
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
            }
            case CancelGetMetadataDialog: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            Shoutcastradio_1584006631_2ab9858c42.this.removeDialog(CancelGetMetadataDialog);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TrackInfoDialog: {
                startNowPlayingScreenUpdates();
                break;
            }
            case CancelGetMetadataDialog: {
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream is fetched again only when its uri differs from
                        // lastBadHtml. For the stream that last returned no info, the dialog shows
                        // StreamInfo.unknown() at once instead.
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamInfoTask.ResultListener infoListener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(final StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.unknown());
                        }
                    }
                    else {
                        pendingTrack = audioItem;
                        // Asset and remote fetches report through this callback instead of
                        // showTrackInfo.
                        TrackInfoCallback infoListener = new Shoutcastradio_1584006631_2ab9858c42TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Asset paths are relative to the playlist folder. For example,
                                // uri "a.mp3" in folder
                                // "Shoutcastradio_1584006631_2ab9858c42/radio_playlist_143" opens
                                // "Shoutcastradio_1584006631_2ab9858c42/radio_playlist_143/a.mp3".
                                // An empty or null folder uses the uri as given.
                                String assetFilename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : "Shoutcastradio_1584006631_2ab9858c42/radio_playlist_143";
                                if (folder != null && ! "".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(CancelGetMetadataDialog);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask audioInfoTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = audioInfoTask;
                            audioInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(CancelGetMetadataDialog);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it
     * for dialog 2.
     */
    void startNowPlayingScreenUpdates() {
                // Does nothing unless the dialog is marked as showing and its view exists. The
                // title falls back to track_has_no_title when empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View heading = trackInfoView.findViewById(R.id.artist_heading);
                    final View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows or hides its heading, divider line and text
                    // together, so an empty value leaves no empty section in the dialog.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, which runs
                            // after layout when the content height is known. A scrollTo made
                            // before layout would be clamped against an unmeasured child.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Null or empty prompts are ignored. Otherwise the single shared toast gets the new text and
     * is shown again.
     */
    private void showToast(String prompt) {
        if (prompt != null && prompt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
    void clearKeepScreenOn() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does once it sets them. */
    void stopTrackInfoUpdates() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows stream statistics when a real StreamInfo came back. The comparison with
     * StreamInfo.unknown() is by reference.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        // Clears the fetch state on the caller's thread, then builds the fields and shows the
        // dialog in a runnable posted to the main-thread handler.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(CancelGetMetadataDialog);
                    String shoutcastInfo;
                    // Example: a title "Radio X" with song title "Tune" gives "Radio X", two line
                    // separators, then "Tune". An empty song title leaves only "Radio X".
                    String ln = System.getProperty("line.separator");
                    if (info != null && info != StreamInfo.unknown()) {
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + ln + ln + info.getSongTitle() : audioItem.title;

                        // Five lines: offline when status is 0 and online otherwise, then current
                        // and unique listeners, peak, maximum and bitrate, each from its format
                        // string.
                        shoutcastInfo = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + ln +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ln +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + ln +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + ln +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        shoutcastInfo = "";
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are blanked, so startNowPlayingScreenUpdates hides
                    // those sections for this dialog. The description comes from the playlist
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TrackInfoDialog);
                    // A live stream that returned no info has its uri recorded in lastBadHtml, so
                    // onPrepareDialog skips the network fetch for that stream next time.
                    if (audioItem.type.isLiveStream() && (info == null || info == StreamInfo.unknown()) && hasNewBadHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from the last stream that gave no info. With
     * lastBadHtml still null, every non-null uri counts as new.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, so the service has something to write. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584006631_2ab9858c42_playlist.json");
        Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean changed = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;
            case R.id.goto_current_track: {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            }
            case R.id.share: {
                String title = "";

                // When the service has a track, the text is built from it. For example, now
                // playing "Tune" on a remote item gives the listening_to string for "Tune", a
                // space, then the item's uri. Otherwise the playlist's current item is used, and
                // an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && ! nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackDescription(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                changed = true;
                break;
            }
            // Saves the scroll position before the list is replaced, then asks PlaylistManager to
            // expand again. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
            // arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584006631_2ab9858c42");
                changed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                changed = true;
                break;
        }
        return changed || super.onOptionsItemSelected(item);
    }

    /**
     * For example, title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". A web uri
     * is appended after a space. A track without a title uses its uri alone. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String result = "";
        if (item != null) {
            final String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                // With only an album "B", the title "Song" gives "Song (B)". With album "B" and
                // year "1999", it gives "Song (B, 1999)".
                result = trackTitle;
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE. List position and player state go to
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), and
     * also the playlist's playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist matching this one. It says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Installs the playlist in the list, creating the adapter on first use, then restores the
     * scroll. Autoplay waits for a bound service: an explicit autoPlayTrack wins over the launch
     * default of track 0. Either one plays only when the service is stopped, or paused on some
     * other playlist. Once handled, both autoplay requests are cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1584006631_2ab9858c42));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (! autoPlayPending) {
                return;
            }
            else {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The current index is set before the item is fetched. Playback starts only when the adapter
     * has an item at that position and the service is bound.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing the view makes updatePlaybackUi, or the next setTrackTitle, look the title
            // view up again and show the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * On connection, the playlists are reconciled. An empty service gets this playlist. A matching
     * service playlist replaces the local object, so both sides share state. A different playlist
     * is left playing. Pending autoplay requests then run under the same
     * stopped-or-paused-elsewhere rule as refreshAdapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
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
     * Runs only while the service is on this playlist. Without a track it shows "0:00". With a
     * track it sets the title once, shows the position (or "0:00" for -1), and restarts the
     * one-second ticker while playing. The buttons follow the play state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String timeText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                final String timeText = "0:00";
                setTimeText(timeText);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause are mutually exclusive. Pause shows only while the service plays this
     * playlist, and play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showAsPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showAsPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showAsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the menu item is not inflated yet, progressRunning stores the request so
     * onCreateOptionsMenu can start the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Builds a playlist carrying only the folder, modes and id, with no tracks added here, and
     * hands it to PlaylistManager. The track arrays travel as resource ids in the intent, with
     * SAVE_AFTER_EXPANDING set. The local variable does not replace the field; PLAYLIST_EXPANDED
     * does that.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1584006631_2ab9858c42/radio_playlist_143";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist playlist = expander.build();

        Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1584006631_2ab9858c42_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1584006631_2ab9858c42_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1584006631_2ab9858c42_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1584006631_2ab9858c42_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584006631_2ab9858c42_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's playlist object, the current
                // index is left alone. A service playlist that does not match the new one is not
                // replaced at all.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the
                    // service's current item. Otherwise the item is looked up in the new playlist,
                    // first by identity and then by uri, and -1 means not found.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the playback state lets the new list show whether the service is
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded list takes the saved repeat and
     * shuffle modes, goes to the service through updateServicePlaylist, and is shown. A failed
     * load triggers an expand. Errors only stop the spinner, and only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because matches must compare against the
                // playlist the service was given earlier. A service with no playlist counts as a
                // match.
                boolean isPlaylistPlaying =
                        (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded list is saved back right away. Expanded lists rely on
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying =
                        (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is parsed with valueOf, so it must be a PlaylistStatus
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Every service broadcast is ignored while the service is unbound or on another playlist, so
     * another screen's playback never changes this control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The state extra must be an AudioService.PlaybackState name for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar and time, shows play, ends any blink with the
                    // time visible, and clears the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and the service's now-playing text,
                    // before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // updatePlaybackUi restarts the one-second position ticker. The play and pause
                    // buttons are then set for playing explicitly.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused makes the time display blink through blinkHelper until another state
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so list rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing. The time text is updated
                // even when no seek bar exists.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. When the service is stopped and the title is not
                // no_track, the title is blanked instead, which matches the Stopped handler.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {

                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * The view is looked up lazily, because onStop does not keep it and the layout may lack it.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Each run flips the time view between visible and invisible, using titleVisible to remember
     * the next state.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = View.INVISIBLE;
                if (titleVisible) {
                    visibility = View.VISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reads the service position once per run and reposts itself after 1000 ms while the service
     * plays. It posts on the seek bar when one exists and on the time view otherwise. A position
     * of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int pos = 0;
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    String timeText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                        setTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    pos = audioService.getPosition();
                    String timeText;
                    if (pos != -1) {
                        timeText = TimeFormatter.format(pos);
                        setTimeText(timeText);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, so the title survives through
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the
     * service's cached path for that name.
     */
    private boolean isCacheFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * On connect, the cache service switches to "audio_cache.dat" and then loads this screen's
     * cache file when it exists. Disconnection clears the bound flag and pendingCache but keeps
     * the service reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Shoutcastradio_1584006631_2ab9858c42_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private PlaylistCacheTask cacheTask;
    private CacheSession pendingCache;
    private View trackInfoView;
    /**
     * Track info dialog contents. showTrackInfo fills them, startNowPlayingScreenUpdates displays
     * them, and they are saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched, and the running fetch. Both are cleared when the
     * result is shown, cancelled or fails, and onDestroy also cancels the task.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream that returned no info. It is volatile, so a write from one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    private int displayRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache records with the files on disk and with the
     * service's current track. It returns true when any record changed, so onPostExecute redraws
     * the list. Cancellation is checked before each item.
     */
    final class PlaylistCacheTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] items) {
            boolean result = false;

            if (playlist != null && audioCacheService != null) {
                boolean wifiConnected = NetworkState.isWifi();

                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // service track, so isSameAs fails for every row.
                    AudioItem svcTrack = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSvcTrack = audioItem.isSameAs(svcTrack);

                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                boolean fileExists;
                                if (cacheItem.cached) {
                                    // A cached file counts as present only while the file exists
                                    // locally. Otherwise the cached flag is cleared.
                                    fileExists = isCacheFileValid(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // A record marked DOWNLOADED but not flagged as cached gets
                                    // the flag when its file exists, and is reset to NONE when the
                                    // file is gone.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = isCacheFileValid(cacheItem.fileName);
                                        if (fileExists) {
                                            audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                // QUEUED downloads start only on Wi-Fi and only for downloadable
                                // tracks that are not live streams. A PLAYING or STREAMING record
                                // is set to STOPPED unless it is the track the service is playing
                                // from this playlist.
                                CacheItem.CacheState state = cacheItem.state;
                                if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isSvcTrack) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track has its record mirrored from the live
                            // state: STREAMING or PLAYING while audio plays, PAUSED while paused.
                            if (isPlaylistPlaying && isSvcTrack) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    audioCacheService.setItemStatus(uri, cacheState);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only files are reconciled. The continue statements skip
                    // records that need no change, so result is set only when a flag or state was
                    // written.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                boolean fileExists;
                                if (cacheItem.cached) {
                                    fileExists = isCacheFileValid(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = isCacheFileValid(cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updated) {
            if (!isCancelled() && (Boolean) updated) {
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
