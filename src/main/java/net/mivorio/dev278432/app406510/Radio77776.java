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
 * Acts as the click listener for its own control buttons and as the PlaylistAdapter's row click
 * and context menu listener, which is why refreshPlaylistView passes this three times to the
 * adapter.
 */
public class Radio77776 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These three values serve as the tag carried through setRingtoneWithPermission, as the
     * runtime permission request code, and as the switch keys in onRequestPermissionsResult; they
     * equal the context menu groups 1 to 3 that start the same actions.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; its result comes back through
     * onActivityResult, which resumes the pending ringtone request.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism; they share no
     * namespace with the request codes above, even though TRACK_INFO_DIALOG_ID has the same value
     * as NOTIFICATION_SOUND_REQUEST_CODE.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean startPlayback;             // True to start the first track once the playlist and service are ready.
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and put back in onCreate; the stop handling compares it with the
     * no_track string.
     */
    private String statusText;
    /**
     * -1 means no request is pending. Together with pendingTrackIndex it carries a ringtone
     * request across the permission dialog, the system settings screen and the permission result,
     * and each exit path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true whenever the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a playlist the PlaylistManager service must load or
     * expand; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the current one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColor, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with a given color; the initializer remains when applyToolbarColor gets -1 and no toolbar
     * theme attribute resolves.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call whose connection may not have arrived yet. onStart checks both so a second start does
     * not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    private int swatchColor;
    private boolean shareMenuVisible = true;
    /**
     * Null when the menu has not been created or the refresh item was removed, in which case
     * startRefreshProgress only records progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Replaced as a whole when the PlaylistManager broadcasts a loaded or expanded list. After
     * onServiceConnected it may be the very object the audio service holds, so mode changes made
     * through one are seen by the other.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Root of the track info dialog content, set in onCreateDialog and read by preparingForDialog
     * and onSaveInstanceState to reach its views and scroll position.
     */
    private View trackInfoView;

    /**
     * -1 marks it as not yet filled; onCreate fills it from AppUtils.getAppNameResId, and the
     * share paths pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Contents of the track info dialog. They are set by fillTrackInfo and the fetch callbacks,
     * saved in onSaveInstanceState and restored in onCreate, so a recreated dialog shows the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The fetch currently running for the track info dialog, cancelled in onDestroy or when the
     * progress dialog is cancelled, and set to null as soon as a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream URL by isNewHtmlUrl and saved under the key "LastBad7Html";
     * volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastRequestedUrl;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onCreate passes a load age of 0 while it is set.
     */
    boolean showingTrackInfo;

    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so fetch callbacks that
     * may arrive on another thread post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * cacheBindRequested holds the return value of bindService, so a refused bind is retried by
     * the next onStart; cacheBound follows the connection callbacks.
     */
    private boolean cacheBindRequested;
    private int pendingTrackIndex = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingTask;
    private AudioService audioService;
    /**
     * Each time the Blinker runs this, the time view flips between visible and invisible, so
     * repeated runs make it blink. The state handlers start it on Preparing, Stopped and Playing
     * and stop it on Paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setTimeText, so it can still be null on the
            // first run.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position from the service, shows it on the seek bar when there is one and in the
     * time text, then reposts itself 1000 ms later only while the service reports playing, so
     * polling ends by itself once playback stops. syncPlayerState starts it and onStop removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // Without a seek bar the same update runs on the time text alone, and the
                    // repost is scheduled on the time view.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio77776");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, matching setRingtone, which refuses
                // TYPE_RINGTONE on a device without telephony.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. Artist, album and
     * year are added in parentheses, comma separated, skipping empty ones: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)".
     */
    private String formatItemTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String shareText;
                String titleText = title;
                String artist = item.artist;
                String album = item.album;
                String yearText = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum) {
                            titleText += ", " + album;
                        }
                        if (hasYear) {
                            titleText += ", " + yearText;
                        }
                    }
                    else if (hasAlbum){
                        titleText += album;
                        if (hasYear) {
                            titleText += ", " + yearText;
                        }
                    }
                    else if (hasYear) {
                        titleText += yearText;
                    }
                    titleText += ")";
                }
                shareText = titleText;
                // Only items for which isRemote() is true get their uri appended, after a
                // separating space.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
                text = shareText;
            } else {
                // An item without a title is described by its uri alone. With neither, the
                // result is an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned as "" rather than formatted, so callers can test its length
        // and fall back to the app name.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow, after the write-settings check. With storage permission
     * granted it acts at once and clears the pending pair; otherwise it requests the permission,
     * first through an explanation dialog when the platform asks for one, and
     * onRequestPermissionsResult finishes the job with the stored track index.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // requestCode here is one of 1 to 3, not a RingtoneManager type. The
        // same value is reused as the permission request code so onRequestPermissionsResult can
        // tell the three cases apart.
        pendingRequestCode = requestCode;
        // Kept in a field because the permission result callback receives only the request code,
        // not the track.
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again, so an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is read from the field when the button is
                                    // pressed, and that field holds the requestCode stored above.
                                    ActivityCompat.requestPermissions(Radio77776.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                }
                                // Declining, or any other button, drops the pending request so a
                                // later permission result or settings return cannot act on a stale
                                // track.
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog by back or an outside touch also drops the
                            // pending request.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation is needed, so the system prompt is shown directly and its outcome
                // arrives in onRequestPermissionsResult with this same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type; a code outside 1 to 3 matches no
            // case and does nothing before the pending pair is cleared.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SOUND_REQUEST_CODE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_SOUND_REQUEST_CODE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77776_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the event name from "Radio" lowercased, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Empty and without a super call, so the inherited version of this hook is not run for this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77776_activity_title);

        // The controls stub is replaced by the radio_controls layout; if the layout has no such
        // stub nothing is inflated and the buttons below may stay null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after inflation and guarded, since the inflated controls may
        // not contain each of them; updatePlayPauseButtons repeats the lookup when they are still
        // null.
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

        // The recycler view is required: it is used here and in several handlers without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not change the RecyclerView's own size, which lets it skip a full
        // layout pass on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }
        // Restores the keys written by onSaveInstanceState. A non-null pendingItem means a track
        // info fetch was running, which sets showTrackInfo and so changes the playlist load age
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastRequestedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = pendingItem != null;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a recreation after rotation does not start the track
            // again; -1 means none.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch starts the first track once both playlist and service are ready, but a
        // launch from the notification or a recreation does not.
        startPlayback = savedInstanceState == null && !fromNotification;

        // When a load is already running, for example started by an earlier instance, no second
        // load is started; its broadcast will deliver the list.
        if (!Radio77776_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio77776_track_types,
                    R.array.Radio77776_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when track
                // info is pending or shown.
                long maxAge = showTrackInfo || showingTrackInfo ? 0 : (24L * 60 * 60 * 1000);  // One day (millisecs).
                startPlaylistLoad(maxAge);
            }
            else {
                // A list that needs no expansion is built synchronously from the resource arrays.
                // Its id is the class name, net.mivorio.dev278432.app406510.Radio77776, the same
                // id expandPlaylist gives, and its folder is the fallback onPrepareDialog uses for
                // asset paths.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77776/radio_playlist_37";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Radio77776_track_files,
                        R.array.Radio77776_track_titles,
                        R.array.Radio77776_track_descriptions,
                        R.array.Radio77776_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start during a running load the flags are recomputed here; after
            // recreation they come from the bundle instead.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio77776_track_types,
                        R.array.Radio77776_track_files);
            }
            // startRefreshProgress at this point only sets progressWhenReady, since the menu does
            // not exist yet.
            if (Radio77776_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * True only for a non-null URL that differs from lastRequestedUrl; onPrepareDialog uses it to
     * choose between a new stream fetch and an immediate dialog with StreamInfo.unknown().
     */
    private boolean isNewHtmlUrl(String url) {
        return url != null && !url.equals(lastRequestedUrl);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * The same click listener serves both buttons, so the listeners passed here switch on which to
     * tell OK from Cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * WRITE_SETTINGS is checked through Settings.System.canWrite from API 23 (M); before that
     * there is no such runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of the ringtone flow when settings cannot be written. It stores the pending pair
     * and, on OK, opens the system screen for this package; onActivityResult with
     * SETTINGS_REQUEST_CODE then continues with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * After the settings screen closes, the permission is checked again because the result code
     * does not report it. Granted continues the stored request through the storage permission
     * step; not granted drops it. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    // Both parts must still be set, since a cancel path may have cleared them
                    // meanwhile.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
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
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no primary color; the controls bar background changes only for a given one, while
     * the toolbar color is applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    /**
     * With -1 the color comes from the text color of the toolbar theme, and when no toolbar theme
     * attribute resolves (0) the previous field value is kept. The tint is the theme's accent for
     * that color, or the color itself without a theme. Icons get the color with SRC_IN, which
     * keeps each icon's shape and alpha but replaces its color.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarColor = textColor;
                toolbarColor = textColor;
            }
        }
        else {
            this.toolbarColor = toolbarColor;
        }
        toolbarTint = this.toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int tint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
            toolbarTint = tint;
        }

        // Local lookups here shadow the button fields of the same names.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.toolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The share item is pinned to the action bar. Refresh survives only when refreshNeeded is set,
     * and a spinner requested before the menu existed is started now that refreshMenuItem is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Play hands the current playlist to the service and sends its play action. Previous and next
     * go through the service only while it plays this list; otherwise they move the selection
     * inside the local playlist and redraw the rows. Pause and stop need a bound service and
     * otherwise do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is the playlist's current index, or 0 without a playlist, so play
                    // starts whatever row previous or next last selected.
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77776");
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
                // isPlayingCurrentPlaylist also proves audioService is non-null before it is used.
                if (isPlayingCurrentPlaylist()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Reads the persisted mode, so the toggle flips what was last saved rather than
                // what the service happens to hold.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, so the cycle OFF, ONE_TRACK,
                // ALL_TRACKS, OFF first moves to ONE_TRACK.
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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to the activity's playlist and to the service's playlist, which may be
        // the same object, then persists the enum name under PLAYLIST_MODE so getPlaylistMode
        // returns it later. commit writes synchronously before the toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Goes to the service through its setter, to the local playlist, and to preferences under
        // REPEAT_MODE, which getRepeatMode reads back when a new list arrives.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Item whose track info is being fetched. It is saved as "GettingTrackInfo"; while set, the
     * progress dialog's prepare step starts a fetch for it, and the fetch callbacks clear it.
     */
    AudioItem pendingItem;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is reached through the binder's serviceRef; the UI is then
            // synced to its state before the playlists are reconciled.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlayerState();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            // If the service already holds a non-empty list that matches ours, its object is
            // adopted here and in the adapter so both share one list; a service with no list or an
            // empty one is given ours; a service on a different list keeps it.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // Automatic start is allowed only when the service is stopped, or paused on
                // another list, so a track paused here is not restarted. An explicit AutoPlayTrack
                // index wins over startPlayback, and both are cleared either way;
                // refreshPlaylistView runs the same rules when the playlist arrives after the
                // service.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    startPlayback = false;
                }
                else if (startPlayback) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On each connection the cache service gets switchCurrentFile and then
            // loadFileIfAvailable with the two cache file names, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio77776_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingTask is cleared together with the connection.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Cancels a running track info fetch and drops pendingItem, stops the blinker and releases the
     * service reference; the bindings themselves were already undone in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Persists the list scroll position and playback state through saveListState.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Set just before a configuration change hands out a retained object, and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists react. A status of EXPANDED starts a new expansion; SAVED reloads
     * the file with a one day (86,400,000 ms) age limit; any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77776_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60 * 60 * 1000;  // One day (millisecs).
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Continues the ringtone request stored by setRingtoneWithPermission. An empty grantResults
     * array, which the platform delivers when the request is interrupted, or a denial does
     * nothing. Unknown codes go to super, and the pending pair is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the base class still sees the item: the repeat entries count as
     * handled only when a playlist exists, and the shuffle entries act but report false, so the
     * base handling also runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77776");
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text plus the uri of a remote current item,
                // then the playlist's current item through formatItemTitle, then the app name. For
                // example now-playing "Tune" on a remote item gives the listening_to text for
                // "Tune", a space and the item's uri.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track is skipped so the share does not claim
                    // the user is listening to it.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = formatItemTitle(currentItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read from the dialog only while it
     * is showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastRequestedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void savePlaylist() {
        // The list goes through the manager's static setCurrentPlaylist before the SAVE intent is
        // sent, so the service finds it when it runs; the file name matches the one used for
        // loading and expanding.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.action.SAVE", null, this, Radio77776_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77776_playlist.json");
        Radio77776_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the audio service with its START action and the music stream type, then the cache
     * service, and registers the three local receivers; each step is skipped when already done,
     * and onStop undoes all of them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // Storing bindService's result means a refused bind leaves the flag false, so the next
            // onStart tries again.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77776.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so they only see broadcasts sent
        // through it inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Set play/pause button state and current position of seek bar and current time view.
        syncPlayerState();
    }

    private void syncPlayerState() {
        // Acts only while the service plays this activity's list. The title is set only when
        // trackTitleView is null, which happens after onStop or playTrack reset it.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(text);
                if (audioService.isPlaying()) {
                    // Any pending progress update is removed before a new one is posted on the
                    // time view, so repeated calls do not stack polling loops.
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the cache sync and
     * position polling, unbinds both services, unregisters the receivers and resets the cached
     * title view and seek bar so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio77776_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Unbinding happens for a completed or a requested connection. bindRequested is cleared
        // with it so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheBound = false;
            // The cache reference is dropped with the binding, unlike audioService, which stays
            // until onDestroy.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    private boolean isPlayingCurrentPlaylist() {
        // Does not look at the playback state: it is true when a service reference exists and the
        // local playlist matches the one the service holds.
        boolean playing = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
        return playing;
    }

    /**
     * The track info content view is kept in trackInfoView for later filling. The progress
     * dialog's cancel aborts the fetch and removes the dialog, so the next showDialog builds it
     * again and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch(id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            case PROGRESS_DIALOG_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
     * TRACK_INFO_DIALOG_ID.
     */
    void preparingForDialog() {
                // Does nothing unless showingTrackInfo is set and the dialog view exists; an empty
                // title falls back to track_has_no_title.
                if (showingTrackInfo) {
                    final View view = trackInfoView;
                    if (view != null) {
                        TextView titleText = (TextView) view.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                            titleText.setText(title);
                        }
                        View artistHeading = view.findViewById(R.id.artist_heading);
                        View artistLine = view.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) view.findViewById(R.id.artist_text);
                        // Each section, artist, album, year, shoutcast and description, shows its
                        // heading, divider line and text only when the text is non-empty and hides
                        // all three otherwise, so no empty heading remains.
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
                        View albumHeading = view.findViewById(R.id.album_heading);
                        View albumLine = view.findViewById(R.id.album_line);
                        TextView albumText = (TextView) view.findViewById(R.id.album_text);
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
                        View yearHeading = view.findViewById(R.id.year_heading);
                        View yearLine = view.findViewById(R.id.year_line);
                        TextView yearText = (TextView) view.findViewById(R.id.year_text);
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
                        View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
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
                        View descriptionHeading = view.findViewById(R.id.description_heading);
                        View descriptionLine = view.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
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
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the dialog has laid out its content. It is only
                                // restored when a description is present.
                                final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
    }

    /**
     * Each time the progress dialog is shown, a fetch starts for pendingItem. Live streams fetch
     * stream info for a URL not fetched last time and otherwise show the dialog at once with
     * StreamInfo.unknown(); other items read tags from the asset file or from the remote uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG_ID: {
                preparingForDialog();
                break;
            }
            case PROGRESS_DIALOG_ID: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String urlToPlay = item.uri;
                        if (isNewHtmlUrl(urlToPlay)) {
                            pendingItem = item;
                            StreamInfoTask.ResultListener callback = new Radio77776StreamInfoResultListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(urlToPlay);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.unknown());
                        }
                    }
                    else {
                        pendingItem = item;
                        // The callback clears infoTask and pendingItem at once, so a state save
                        // after completion does not restart the fetch, and posts the dialog work
                        // through handler since it may run on another thread.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                            // fillTrackInfo first resets the fields from the item,
                                            // then the fetched tags override them. A missing title
                                            // keeps the item's title, while artist, album and year
                                            // are taken as given, even when null.
                                            fillTrackInfo(item, null);
                                            if (trackInfo != null) {
                                                String title = trackInfo.title;
                                                if (title != null && title.length() > 0) {
                                                    trackInfoTitle = title;
                                                }
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoYear = trackInfo.year;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Example: folder "Radio77776/radio_playlist_37" and uri "a.mp3"
                                // give "Radio77776/radio_playlist_37/a.mp3"; a null or empty
                                // folder leaves the uri alone.
                                String folder = playlist != null ? playlist.folder : "Radio77776/radio_playlist_37";
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws for a missing asset and for one stored compressed,
                                // which lands in the catch below.
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                assetTask.execute(descriptor);
                            } catch (IOException ex) {
                                // On failure the dialog still opens, filled only from the item's
                                // own fields.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Everything that is neither a live stream nor an asset is fetched
                            // from its uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    // There is no item to fetch for, so the progress dialog is removed right away
                    // instead of waiting.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * With real stream info the title becomes the item title, a blank line and the song title:
     * item "Radio One" and song "Tune" give "Radio One", an empty line, then "Tune". A five-line
     * block lists status, current and unique listeners, peak, maximum and bitrate; status 0 reads
     * as offline, anything else as online. Without info, or with the value StreamInfo.unknown()
     * returns (compared by reference), only the item title is used and the block is empty.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.unknown()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line + line + info.getSongTitle() : item.title;
            int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = getString(statusId) + line;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + line;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + line;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared on each call, and the description comes from the
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the fetch state first, like dismissLoadingTrackInfo, then shows the dialog on the
        // handler's thread with the scroll offset reset to the top.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtmlUrl(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first, so a saved state does not restart it. */
    void dismissLoadingTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** New trackInfo fields are shown from the top, as the fetch results set them. */
    void convertTrackInfoException() {
        trackInfoScrollY = 0;
    }

    /**
     * Reconciles the cache service's per-item state with the files on disk and with what the audio
     * service is doing, off the main thread, and redraws the list if anything changed. activity
     * must be assigned before execute, since doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77776 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever an item's flag or state is changed, so onPostExecute knows whether to
            // redraw.
            Boolean changedResult = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean hasWifi = NetworkState.isStorageAvailable();
                boolean downloadOnWifi = NetworkState.isDownloadAllowed();
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared against
                    // AudioItem.empty() rather than the service's current item.
                    currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on each iteration, so the cancel in onStop ends the
                    // loop between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is dropped when the file name is empty, when
                                    // the file no longer exists, or when
                                    // NetworkState.isStorageAvailable() is false.
                                    boolean iscached = hasWifi && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!iscached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changedResult = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged is flagged when its file
                                    // exists and reset to NONE otherwise; either way the row
                                    // changes.
                                    boolean iscached = hasWifi && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (iscached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedResult = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when NetworkState allows
                                // downloads and the item is downloadable and not a live stream.
                                if (downloadOnWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // not on becomes STOPPED.
                                    if (!isCurrentList || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changedResult = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedResult = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedResult = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean iscached = hasWifi && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!iscached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changedResult = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean iscached = hasWifi && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (iscached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedResult = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changedResult;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does not redraw; otherwise the adapter is refreshed only when some
            // item changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The item id is the row index set by onCreateContextMenu and the group picks the action; -1
     * and unknown groups go to super. Known groups return true even when their conditions stop
     * them from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        else {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm sounds first need WRITE_SETTINGS, then storage
                // permission; each step stores the pending pair for the next.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_SOUND_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        // An error becomes a long toast. An intent is only built for a found item,
                        // falling back to the app name when the item text is empty.
                        int errorId = 0;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(index);
                            if (audio != null) {
                                String text = formatItemTitle(audio);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorId = R.string.error_no_playlist;
                        }
                        if (errorId != 0) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // fetch from pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                // Downloads a track and plays it afterwards. A PLAY intent for AudioService
                // carrying index, list id, manager action prefix, title and a pending intent that
                // reloads the playlist file is wrapped in a PendingIntent and handed to the cache
                // download.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes.next,
                            // because the system treats intents that differ only in extras as
                            // equal and would otherwise hand back an existing PendingIntent with
                            // its old extras.
                            int afterDownloadRequestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (list != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77776_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            Intent playlistIntent = Radio77776_PlaylistManager.createLoadIntent(this, "Radio77776_playlist.json");
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, afterDownloadRequestCode, playIntent, 0);
                            if (intent != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // action carries the same uri, autoplay flag and pending intent to
                                // a started service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, intent);
                                } else {
                                    Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", intent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio77776");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download only, with autoplay false; live streams and non-downloadable items
                    // are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent serviceIntent;
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77776");
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the list the service is playing, and only for
                        // its current index.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    // For the current track of the list the service plays, playback is stopped and
                    // the saved progress reset to 0; for any other row only the progress is reset,
                    // which needs the cache service. The rows are redrawn when something changed.
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(index);
                                audioCacheService.setItemProgress(uri, 0);
                            }
                            needUpdate = true;
                        }
                        else if (audioCacheService != null) {
                            String uri = playlist.getUri(index);
                            audioCacheService.setItemProgress(uri, 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
    }

    /**
     * Hands a freshly loaded list to the service, carrying over the service's current track and
     * playback state. A service without a list simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Both callers assign the new list to playlist before calling, so this compares
                // the service's list with the new list itself. An unequal list that does not match
                // the new one is left in place and the method returns.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list with indexOf and then
                    // indexOfUri. For example index 3 in the old list, with the current item now
                    // at 5 in the new one, sets index 5; an item not found leaves the new list's
                    // index as it was.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Handles the PlaylistManager broadcasts; PLAYLIST_SAVED is registered but has no branch.
     * playCurrent is computed before playlist is replaced, so it tells whether the service had no
     * list or was on the old one, and then the new list is given to the service again. Saved
     * repeat and shuffle modes are applied to each new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio77776_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again right away; the expanded branch has no save, as
                    // its EXPAND intent already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    syncPlayerState();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio77776_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The spinner stops even when no list was delivered.
                stopRefreshProgress();
            }
            else if ("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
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
            // Neither a set ringtone nor an error gets any feedback here.
            intent.getAction();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling in this activity.
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's list. State changes drive
     * the buttons, blinker, seek bar and title and then redraw the rows; position and now-playing
     * broadcasts update the text; an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name: NullPointerException for
                    // null, IllegalArgumentException otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);    // Update until AudioService is playing new item.
                            if (blinker != null && timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            // The seek bar is only looked up here, and onStop resets it to null.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows no_track or is unset,
                            // so a stopped player does not keep showing the last track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            syncPlayerState();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Redrawn after any state change so the rows can show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra reads as 0 and is shown as such.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped a real text is
                    // blanked instead, unless statusText is null or already no_track; for example
                    // a late "Tune" after Stopped leaves the title empty.
                    String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                    // Only a non-null message replaces the title.
                    String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the text survives into the
        // saved state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean testPlaying) {
        // The pause button is shown only when testPlaying is true and the service plays this list,
        // otherwise the play button is; when both exist exactly one is visible.
        boolean isPlaying = testPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int position) {
        // The playlist's current index changes even without a service. The item comes from the
        // adapter; with a service, the list is handed over, the play action is sent with this
        // index, and trackTitleView is reset so syncPlayerState rewrites the title.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // An unbound activity binds with the same play intent, and bindRequested keeps
                // onStart from binding a second time.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlayerState();
            }
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone radio for the ringtone type; each failure shows a toast. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type.
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem audio = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        String typeName = getRingtoneTypeLabel(ringtoneType);
                        String messageText = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audio);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeLabel(ringtoneType);
            String messageText = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeLabel(int type) {
        // Only the three RingtoneManager types have labels and any other value throws; setRingtone
        // receives only those three from its callers.
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void expandPlaylist() {
        // Publishes a base list with no tracks added, carrying the folder, id and modes, through
        // setCurrentPlaylist, then sends EXPAND with the resource array ids and file name and asks
        // for saving after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR, which
        // stop the spinner started here.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77776_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77776/radio_playlist_37";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio77776_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77776_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77776_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77776_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77776_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77776_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        // Creates the adapter once and afterwards only swaps its list, then restores the scroll
        // position. With a service present it applies the same autoplay rules as
        // onServiceConnected; without one nothing starts, and the connection handles it later.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77776);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean isSelected = playlist.matches(audioService.getPlaylist());
                    // A track starts only when the service is stopped, or when it is paused on a
                    // different list. A paused track from this same list is left paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSelected)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                }
                else if (startPlayback) {
                    boolean isSelected = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSelected)) {
                        playTrack(0);
                    }
                }
                else {
                    // Neither autoplay source is set, so startPlayback is left untouched.
                    return;
                }
                startPlayback = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Repeat and shuffle modes live in this named file, separate from the activity's own
        // preferences used for the list position.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A missing value means OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw.
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: saved preference, then the playlist's mode, then the service's, then
        // SEQUENTIAL. The playlist or service value may itself be null, which is returned as is.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void startPlaylistLoad(long maxAge) {
        // The manager loads the named file and receives maxAge in milliseconds; its answer arrives
        // as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.action.LOAD", null, this, Radio77776_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77776_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity; without a stored value the list scrolls to
        // row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Stores the first fully visible row together with the playlist's playback state name and
        // current index; playbackState must be non-null since name() is called on it.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, so the top position is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshProgress() {
        // With the refresh item present its action view is expanded now; otherwise
        // progressWhenReady makes onCreateOptionsMenu do it later.
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        progressWhenReady = needProgress;
    }

    private void stopRefreshProgress() {
        // Collapses the action view if there is one and cancels any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
}
