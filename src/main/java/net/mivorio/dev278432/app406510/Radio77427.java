/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it start-service intents, while AudioCacheService keeps download and cached-file state.
 * onCreate either builds the Playlist straight from array resources or asks
 * Radio77427_PlaylistManager to load or expand it, and the manager's local broadcasts later
 * install the result through PlaylistManagerReceiver. onStart binds both services and registers
 * the local receivers, and onStop saves, unbinds and unregisters them again. The playlist field is
 * shared with the service: controls and service broadcasts act only while isPlaybackActive finds
 * the service's playlist matching it.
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
 * This class handles the UI for the Radio playlist.
 * It binds to AudioService to perform playback and updates
 * the UI from the broadcasts of AudioService and the playlist manager.
 */
public class Radio77427 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Written to the title view when playback stops, or when now-playing text arrives while
     * stopped, so the title area empties instead of keeping an old track name.
     */
    private static final String EMPTY_TITLE = "";

    /**
     * Context menu group ids. onCreateContextMenu here adds the ringtone, notification, alarm,
     * share and track info groups with the row position as item id, and onContextItemSelected
     * switches on the group id to pick the action, so each value must stay distinct from the
     * others.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_CACHE_ALL = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_SHOW_CACHED_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_UNCACHE = 19;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Runtime permission request codes. The same value is kept in pendingRequestCode and later
     * mapped to a RingtoneManager type by onRequestPermissionsResult and
     * setRingtoneWithPermission: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    private static final int SET_RINGTONE_WRITE_PERMISSIONS_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_WRITE_PERMISSIONS_CODE = 2;
    private static final int SET_ALARM_SOUND_WRITE_PERMISSIONS_CODE = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * DIALOG_GETTING_TRACK_INFO is shown first and swapped for DIALOG_TRACK_INFO by showTrackInfo
     * when the lookup ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the activity's private preferences written by saveListState; only KEY_LISTINDEX is
     * read back here, by restoreListScroll.
     */
    private static final String KEY_LISTINDEX = "listIndex";
    private static final String KEY_PLAYERSTATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, with the 24L literal keeping the
     * product in long arithmetic; passed to loadPlaylist as the maximum age of a saved playlist.
     */
    private static final long MILLI_PER_DAY = (24L * 60 * 60 * 1000);

    /**
     * Names handed to the cache service when cacheConnection connects: the folder name goes to
     * switchCurrentFile first, then the file name to loadFileIfAvailable.
     */
    private static final String CACHE_FILE_NAME = "Radio77427_cache.dat";
    private static final String CACHE_FOLDER_NAME = "audio_cache.dat";

    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils.getAppNameResId, and the
     * share actions use the resulting app name when a track gives no text.
     */
    private int appLabelId = -1;

    /**
     * Playback buttons, looked up after the control stub is inflated and again lazily by
     * updatePlaybackButtons; each use is null-checked so a layout without one of them still works.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose action view serves as a progress indicator; null before the menu is
     * created or after the item was removed because no refresh is needed.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;

    /**
     * Set by playbackConnection and cleared in onDestroy. serviceBinding is true from bindService
     * until onServiceConnected sets serviceBound, so onStart never binds twice; onStop resets both
     * flags after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. cacheBindRequested keeps the result of bindService so onStop unbinds
     * only a connection that was actually requested.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSession cacheStatusHelper;
    private CacheSyncTask cacheTask;

    /**
     * True when the playlist comes from Radio77427_PlaylistManager, which loads and saves it as
     * JSON; it gates the refresh item, the reload in onRestart and the save in onStop. It is kept
     * in instance state because a recreated activity skips recomputing it while the manager is
     * busy.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not opened from a notification; whichever of setupPlaylistView
     * or onServiceConnected first has both a playlist and a service may then start track 0, and
     * clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;

    /**
     * Enable the matching context menu entries, and onContextItemSelected checks the flag again
     * before acting; shareOptionEnabled separately keeps or removes the share item of the options
     * menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, which only changes its text and shows it again.
     */
    private Toast toast = null;

    /**
     * activeColor tints the play, pause and stop buttons and the title and time texts,
     * secondaryColor is derived from it, and accentColor paints the control bar; applyThemeColors
     * and onToolbarSwatchReady replace the initial values.
     */
    private int activeColor = -536870913;
    private int accentColor;
    private int secondaryColor = -536870913;

    /**
     * Time text, seek bar and title view are looked up lazily; onStop drops progressBar and
     * trackTitleView so they are found again after the next start.
     */
    private TextView currentTimeView;
    private SeekBar progressBar;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, saved in instance state and reapplied in onCreate so the
     * title survives recreation.
     */
    private String statusText;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
     * refresh item later; needRefresh decides whether that item is kept at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    /**
     * Contents of the track info dialog, written by setTrackInfo, read by prepareTrackInfoDialog
     * and carried through instance state so the dialog can be rebuilt after recreation;
     * trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and
     * onSaveInstanceState records it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched and the task fetching it; onPrepareDialog starts the task,
     * and showTrackInfo, clearPendingTrackInfo, the progress dialog's cancel handler and onDestroy
     * clear both.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Last live stream uri whose metadata lookup gave no info; isNewHtml returns false for it, so
     * asking again about the same stream opens the dialog at once without a new StreamInfoTask.
     */
    volatile String lastBadHtml;

    /**
     * Ringtone request carried across the rationale dialog, the runtime permission prompt and the
     * write-settings screen; -1 in both means nothing is pending, and they are reset when a
     * request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77427_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only without saved state
     * so a rotation cannot start it again; -1 means none. It outranks autoPlayPending and is reset
     * to -1 once considered, whether or not it played.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77427_activity_title);

        // The control bar is a ViewStub replaced by radio_controls; it must be inflated before the
        // play, pause and stop lookups below, which search the inflated views.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Rows use a vertical LinearLayoutManager kept in a field, since saveListState and
        // restoreListScroll read and set its position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 check keeps an already resolved id.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppNameResId(this);
        }

        // True when an info dialog was showing or a lookup was under way before recreation; it
        // makes loadPlaylist below pass 0 instead of MILLI_PER_DAY as the maximum age.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplying the saved text puts the title back before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only without saved state, and fromNotification blocks the default
        // auto play. Example: a first launch with no extras gives autoPlayTrack -1 and
        // autoPlayPending true; a rotation gives autoPlayPending false.
        Intent data = getIntent();
        boolean fromNotification = false;
        if (data != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = data.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = !fromNotification && savedInstanceState == null;

        // Three cases: the manager is idle and the playlist is expandable, so it is loaded from
        // JSON and the refresh item kept; the manager is idle and the playlist is not expandable,
        // so it is built here from the resource arrays and shown at once; or the manager is busy,
        // so this waits for its broadcast, recomputing the flags only on a fresh start and showing
        // the spinner while it expands.
        if (!Radio77427_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77427_track_types, R.array.Radio77427_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? MILLI_PER_DAY : 0L);
            } else {
                // The direct build uses the same folder, source, repeat mode and class-name id as
                // refreshPlaylist, so both paths give playlists with the same settings.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77427/radio_playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio77427_track_files,
                        R.array.Radio77427_track_titles,
                        R.array.Radio77427_track_descriptions,
                        R.array.Radio77427_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // In a new instance playlist and audioService are still null, so without a stored
                // PLAYLIST_MODE this falls back to SEQUENTIAL.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77427_track_types, R.array.Radio77427_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio77427_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream, the stream named in every
        // PLAYER_TYPE extra sent to the service.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);

    }

    /**
     * Share is pinned as an always-shown action with its icon or removed; refresh is kept only
     * when needRefresh is set, and a refresh that began before the menu existed
     * (startProgressWhenReady) expands its spinner now. The inflater goes to the base class along
     * with the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item as a progress indicator. Without a menu item yet, e.g. during
     * onCreate, done stays true and startProgressWhenReady is set so onCreateOptionsMenu expands
     * it later; after a real expand the flag is cleared.
     */
    private void showRefreshAction() {
        boolean done = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            done = false;
        }
        startProgressWhenReady = done;
    }

    /**
     * Collapses the spinner and clears the pending flag so a later menu creation does not expand
     * it again; called when expanding ends or fails and when the activity stops.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Share text: with a loaded track, the service's now-playing text wrapped in listening_to
     * (skipped when empty or equal to no_track), plus a space and the uri for a remote item;
     * without one, describeTrack of the playlist's current item; with still nothing, listening_to
     * with the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeat = null;
        Playlist.ShuffleMode shuffle = null;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is stored first so the rebuilt list scrolls back to it when
                // setupPlaylistView runs after expanding.
                saveListState();
                refreshPlaylist();

                Analytics.logEvent("Radio", "Refresh", "Radio77427");

                handled = true;
                break;
            // Repeat items count as handled only with a playlist loaded; the chosen mode is
            // applied after the switch.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                }
                break;
            // Shuffle items leave handled false, so after the mode is applied below the item is
            // also offered to the base class.
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Modes chosen from the menu are applied without a toast, since the message is null.
        if (shuffle != null) {
            setPlaylistMode(shuffle, null);
        }

        if (repeat != null) {
            setRepeatMode(repeat, null);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The info dialog's view is kept in trackInfoView so prepareTrackInfoDialog can fill it on
     * every show, and its OK and cancel handlers clear showingTrackInfo so saved state does not
     * reopen it. Cancelling the progress dialog cancels the running lookup and removes the dialog,
     * so the next showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /** Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for DIALOG_TRACK_INFO. */
    void prepareTrackInfoDialog() {
                // Returns early when the dialog is not marked as showing or its view was never
                // inflated. Artist, album, year, stream status and description each hide their
                // heading, divider and text when null or empty and show them with the text
                // otherwise; an empty title shows track_has_no_title instead.
                if (!showingTrackInfo || trackInfoView == null) return;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View captionArtist = trackInfoView.findViewById(R.id.artist_heading);
                View lineArtist = trackInfoView.findViewById(R.id.artist_line);
                TextView textArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (captionArtist != null) captionArtist.setVisibility(View.GONE);
                    if (lineArtist != null) lineArtist.setVisibility(View.GONE);
                    if (textArtist != null) textArtist.setVisibility(View.GONE);
                } else {
                    if (captionArtist != null) captionArtist.setVisibility(View.VISIBLE);
                    if (lineArtist != null) lineArtist.setVisibility(View.VISIBLE);
                    if (textArtist != null) {
                        textArtist.setText(trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                }
                View captionAlbum = trackInfoView.findViewById(R.id.album_heading);
                View lineAlbum = trackInfoView.findViewById(R.id.album_line);
                TextView textAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (captionAlbum != null) captionAlbum.setVisibility(View.GONE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.GONE);
                    if (textAlbum != null) textAlbum.setVisibility(View.GONE);
                } else {
                    if (captionAlbum != null) captionAlbum.setVisibility(View.VISIBLE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.VISIBLE);
                    if (textAlbum != null) {
                        textAlbum.setText(trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                }
                View captionYear = trackInfoView.findViewById(R.id.year_heading);
                View lineYear = trackInfoView.findViewById(R.id.year_line);
                TextView textYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (captionYear != null) captionYear.setVisibility(View.GONE);
                    if (lineYear != null) lineYear.setVisibility(View.GONE);
                    if (textYear != null) textYear.setVisibility(View.GONE);
                } else {
                    if (captionYear != null) captionYear.setVisibility(View.VISIBLE);
                    if (lineYear != null) lineYear.setVisibility(View.VISIBLE);
                    if (textYear != null) {
                        textYear.setText(trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                }
                View captionShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (captionShoutcast != null) captionShoutcast.setVisibility(View.GONE);
                    if (lineShoutcast != null) lineShoutcast.setVisibility(View.GONE);
                    if (textShoutcast != null) textShoutcast.setVisibility(View.GONE);
                } else {
                    if (captionShoutcast != null) captionShoutcast.setVisibility(View.VISIBLE);
                    if (lineShoutcast != null) lineShoutcast.setVisibility(View.VISIBLE);
                    if (textShoutcast != null) {
                        textShoutcast.setText(trackInfoShoutcast);
                        textShoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View captionDescription = trackInfoView.findViewById(R.id.description_heading);
                View lineDescription = trackInfoView.findViewById(R.id.description_line);
                TextView textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (captionDescription != null) captionDescription.setVisibility(View.GONE);
                    if (lineDescription != null) lineDescription.setVisibility(View.GONE);
                    if (textDescription != null) textDescription.setVisibility(View.GONE);
                } else {
                    if (captionDescription != null)
                        captionDescription.setVisibility(View.VISIBLE);
                    if (lineDescription != null)
                        lineDescription.setVisibility(View.VISIBLE);
                    if (textDescription != null) {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);
                        // The stored offset is applied in a posted runnable, which runs on a later
                        // turn of the main loop after the new text has been set; it is 0 for a new
                        // dialog and the saved value after recreation.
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
                }
    }

    /**
     * For the progress dialog each show starts a lookup for pendingTrackItem. Live streams use
     * StreamInfoTask unless the uri equals lastBadHtml, in which case unknown info is shown at
     * once; other items use AssetInfoTask on an asset descriptor for bundled files or
     * RemoteInfoTask on the uri. With no pending item the dialog is removed on the next loop turn.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                prepareTrackInfoDialog();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local so the callbacks keep this item after pendingTrackItem
                // is cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.unknown());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new Radio77427TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String filename = item.uri;
                                // Asset paths are folder plus uri, e.g. uri a.mp3 in the default
                                // folder opens Radio77427/radio_playlist_2/a.mp3; a null or empty
                                // folder leaves the uri as the path.
                                String folder = playlist != null ? playlist.folder : "Radio77427/radio_playlist_2";
                                if (folder != null && !"".equals(folder)){
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor assetData = getAssets().openFd(filename);
                                assetTask.execute(assetData);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            setTrackInfo(item, StreamInfo.unknown());
                                            trackScrollReset();
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Receives a lookup result: pending state is cleared first, then the handler swaps the
     * progress dialog for the info dialog with a reset scroll offset. A live stream that returned
     * null or unknown info and was not yet recorded gets its uri stored in lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (item.type.isLiveStream() && (info == null || info == StreamInfo.unknown())
                            && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Null or unknown info keeps only the item title and empties the stream block. Otherwise the
     * song title follows the item title after a blank line, e.g. Station, separator, separator,
     * Tune, and the stream block lists online or offline status (nonzero status means online),
     * current and unique listeners, peak, maximum and bitrate on five lines. Artist, album and
     * year are always cleared and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        if (info == null || info == StreamInfo.unknown()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + nl + nl + info.getSongTitle()
                    : item.title;
            trackInfoShoutcast = getString((info.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A grant for one of the three codes sets the sound of the matching type for
     * pendingTrackIndex, e.g. code 2 gives TYPE_NOTIFICATION; a denial or an empty result sets
     * nothing. Either way the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_WRITE_PERMISSIONS_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_WRITE_PERMISSIONS_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_WRITE_PERMISSIONS_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Back from the write-settings screen, access is checked again with canWriteSettings instead
     * of reading resultCode; if granted with a request pending, the storage permission step
     * follows, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CHANGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * swatch -1 takes the text color of the toolbar theme, keeping the previous value when that
     * theme attribute is unset; any other value is used as is. secondaryColor starts as
     * activeColor and becomes the theme's accent color. The views are looked up fresh on each call
     * and tinted with SRC_IN, which keeps each icon's shape and replaces its color.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            activeColor = swatch;
        }

        secondaryColor = activeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A real swatch also paints the control bar background; themeColor is passed on and may itself
     * be -1, which falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        if (swatch != -1) {
            accentColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(accentColor);
        }

        applyThemeColors(themeColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE names written by
     * setPlaylistMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Lookup order: the stored PLAYLIST_MODE name, then the loaded playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw, which is caught and treated as absent. Example: stored SHUFFLE gives SHUFFLE even
     * when the playlist holds SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            try {
                mode = Playlist.ShuffleMode.valueOf(storedMode);
            } catch (IllegalArgumentException e) {
                mode = null;
            }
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
     * Stored REPEAT_MODE name, or OFF when none was saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be a different
     * object, stores the name with commit, which writes synchronously, and shows the message when
     * one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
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

    /**
     * The service is updated through setRepeatMode and the local playlist directly; the stored
     * name is what the expand and load handlers reapply to each playlist they install.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
     * Lowercases the type name and appends a suffix, so this returns radio_event.
     */
    private static String trackingEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the JSON file, passing how old a saved copy may be; the answer
     * arrives as PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which falls
     * back to refreshPlaylist.
     */
    private void loadPlaylist(long freshness) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.action.LOAD", null, this, Radio77427_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77427_playlist.json");
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        startService(loadIntent);
    }

    /**
     * Scrolls to the position stored by saveListState, 0 when nothing was stored.
     */
    private void restoreListScroll() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(KEY_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (e.g. an empty list) stored as 0, plus
     * the playlist's playback state name and current index; commit writes before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LISTINDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        // The playlist object goes to the manager through the static setCurrentPlaylist before the
        // SAVE intent starts the service, so it is in place when the request is handled.
        Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.action.SAVE", null, this, Radio77427_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77427_playlist.json");
        Radio77427_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * False for a null uri and for the last uri that gave no stream info.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Refresh the playlist by asking the playlist manager to expand it
     * from the track resources.
     */
    private void refreshPlaylist() {
        // Create an expand playlist intent that grabs the playlist from the track resources
        Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77427_PlaylistManager.class);
        // Seeds the manager with a playlist built from the expander's settings without adding
        // tracks, then passes the four resource array ids to expand from, the JSON file name and a
        // request to save when done. The spinner stays up until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77427/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio77427_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77427_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77427_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77427_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77427_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77427_playlist.json");
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context menu
     * listener, and later only swaps in the new playlist; then the scroll position is restored.
     * Auto play needs both a playlist and a service, otherwise it waits for onServiceConnected.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77427));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A requested track outranks the default track 0. Playback starts only when the
            // service is stopped, or paused on another playlist, so a service paused on this same
            // playlist keeps its position. With neither request the method returns; otherwise
            // autoPlayPending is cleared after this one attempt.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Radio", "Play", "Radio77427");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry stores the row position as its item id and the action as its group id for
        // onContextItemSelected. An invalid index yields an empty menu, a null item gets the
        // generic header and no info entry, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes back as the item id; NO_POSITION and unknown groups go to the
        // base class.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one flow: with write-settings access the
                // storage permission step follows; without it the user is first sent to the system
                // settings screen, and onActivityResult resumes.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_RINGTONE_WRITE_PERMISSIONS_CODE, position);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_WRITE_PERMISSIONS_CODE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_NOTIFICATION_SOUND_WRITE_PERMISSIONS_CODE, position);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_WRITE_PERMISSIONS_CODE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_ALARM_SOUND_WRITE_PERMISSIONS_CODE, position);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_WRITE_PERMISSIONS_CODE, position);
                        }
                    }
                    break;

                // Shares describeTrack of the chosen row, or listening_to with the app name when
                // that is empty; a missing playlist or item shows an error toast instead.
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = describeTrack(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Downloads one non-live item and plays it when done. The PLAY intent for
                // AudioService is wrapped in a PendingIntent with the track index, music stream,
                // playlist id, manager prefix, title and a second PendingIntent that reloads the
                // playlist JSON; each PendingIntent gets its own code from RequestCodes.next(). A
                // bound cache service receives it directly, otherwise a DOWNLOAD intent with
                // AUTOPLAY true carries it.
                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String playlistTitle = audioItem.title;
                            Intent resultIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class)
                                    .putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position)
                                    .putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                resultIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            resultIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77427_PlaylistManager.getActionPrefix());
                            if (playlistTitle != null && !playlistTitle.isEmpty()) {
                                resultIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", playlistTitle);
                            }
                            Intent loadIntent = Radio77427_PlaylistManager.createLoadIntent(this, "Radio77427_playlist.json");
                            resultIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingResultIntent = PendingIntent.getService(this, requestCode, resultIntent, 0);
                            if (pendingResultIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingResultIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingResultIntent);
                                    startService(cacheIntent);
                                }
                                Analytics.logEvent("Radio", "Play", "Radio77427");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Downloads without playing: downloadDefault when the cache service is bound, else
                // a DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_MENU_CACHE_ALL:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY_TRACK:
                case CONTEXT_MENU_SHOW_CACHED_TRACK:
                    playTrack(position);
                    Analytics.logEvent("Radio", "Play", "Radio77427");
                    break;

                case CONTEXT_MENU_PAUSE_TRACK:
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist, turning auto play off before sending the action.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case CONTEXT_MENU_STOP_TRACK:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case CONTEXT_MENU_RESET_TRACK:
                    // For the row now playing, playback is stopped and its saved progress set to
                    // 0; for any other row only the progress is reset, which needs the bound cache
                    // service. The list is redrawn when something changed.
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case CONTEXT_MENU_UNCACHE:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_TRACK_INFO:
                    // Only records the item and shows the progress dialog; onPrepareDialog starts
                    // the lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mirrors the keys read in onCreate. The description's scroll offset is read from the live
        // view only while the info dialog shows, and otherwise not written at all.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and starts at its current index, 0 without a
        // playlist. Previous and next go to the service while it plays this playlist and otherwise
        // only move the playlist cursor and redraw. The shuffle indicator toggles SEQUENTIAL and
        // SHUFFLE; the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back, starting from
        // OFF when the playlist has no mode.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass())
                            .putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                            .putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    Analytics.logEvent("Radio", "Play", "Radio77427");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    repeat = playlist.repeatMode;
                }
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Pause shows only while playing from this activity's playlist; in every other case play
     * shows.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        boolean showingPause = isPlaying && isPlaybackActive();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showingPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showingPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Flipped by progressTicker on each run, which makes the time text blink.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread; dialog changes from lookup results are posted
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the time view's visibility. It is started by Stopped, Playing and Preparing
     * broadcasts and stopped on Paused, in onDestroy, and when a load or a service connection
     * finds the service paused on this playlist.
     */
    private Blinker progressTicker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Ignores null or empty messages; the shared Toast is created on first use.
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
     * Polls the service position: sets the bar and the time text, 0:00 when the position is -1,
     * and reposts itself after 1000 ms only while the service plays, so the loop ends by itself on
     * pause or stop. Without a seek bar it reposts through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onStart() {
        // Connect to AudioService and register broadcast receivers
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; serviceBinding stays true until
        // onServiceConnected, which blocks a second bind from playTrack or a later start.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                    this, AudioService.class);
            // This intent carries the START action and the music stream type and is used here only
            // to bind.
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The bind result is kept so a failed bind is tried again on the next start and onStop
        // unbinds only what was requested.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77427.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only while its field is
        // null; onStop unregisters and nulls it, so the next start registers it again.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings buttons, title and time in line with a service that may already be connected from
        // an earlier start.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // For a manager-backed playlist a restart acts on the manager's stored status: EXPANDED
        // starts a new expansion, SAVED reloads the JSON with a one-day age limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77427_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLI_PER_DAY);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListScroll return to the same row later.
        saveListState();
        retainedInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Manager-backed playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio77427_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in progress is unbound too, since serviceBinding alone is enough to enter.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // Cached views are dropped so they are looked up again after the next start, and the
        // spinner is collapsed.
        trackTitleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished lookup, stops the blinking time and drops the service reference
        // before the base class tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        if (progressTicker != null) {
            progressTicker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * For example, title "Song", artist "A", year "1999" and playable uri "u" give "Song (A, 1999)
     * u", wrapped in the listening_to text. A missing title falls back to the bare uri, and with
     * nothing to describe the result is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Extras go in parentheses after the title in the order artist, album, year,
                    // joined by a comma and space, e.g. album B and year 1999 without an artist
                    // give T (B, 1999).
                    String alt = title + " (";
                    if (hasArtist) {
                        alt += artist;
                        if (hasAlbum) {
                            alt += ", " + album;
                        }
                        if (hasYear) {
                            alt += ", " + year;
                        }
                    } else if (hasAlbum) {
                        alt += album;
                        if (hasYear) {
                            alt += ", " + year;
                        }
                    } else if (hasYear) {
                        alt += year;
                    }
                    title = alt + ")";
                }
                // Remote items get their uri after a space; local items show the title alone.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    text = title + audioItem.uri;
                } else {
                    text = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Start playing the track at the given position.
     *
     * @param position
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist cursor moves even without a service, but with no adapter item or no
            // service nothing is sent. trackTitleView is set to null because updatePlaybackUi
            // writes the service's now-playing text only while that view is null.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            // Ask the service to play now
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(intent);

            // Mark the title view as stale so it is looked up again.
            trackTitleView = null;

            // Bind to the service if not already bound. The
            // service connection will handle UI updates.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Receive messages from an AudioService.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED maps the state name with valueOf, resets or keeps the progress display
            // per state and redraws the list so row states follow. POSITION_CHANGED shows the seek
            // position. NOW_PLAYING_TEXT_CHANGED shows no_track for empty text and blanks the
            // title while stopped. ERROR puts the message in the title.
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                // This is the wrong audio service
                return;
            } else if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (progressTicker != null && currentTimeView != null) {
                            progressTicker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the status text unless it is the "no track" message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(EMPTY_TITLE);
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlaybackButtons(true);
                        if (progressTicker != null && currentTimeView != null) {
                            progressTicker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlaybackButtons(false);
                        if (progressTicker != null) {
                            progressTicker.stop();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlaybackButtons(true);
                        if (progressTicker != null && currentTimeView != null) {
                            progressTicker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String latestStatus = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (latestStatus == null || latestStatus.length() == 0) {
                    latestStatus = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        latestStatus = EMPTY_TITLE;
                    }
                }
                setTrackTitle(latestStatus);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still has it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hand the given playlist to the service, keeping the current track
     * when the service already plays a matching playlist.
     */
    private void syncServicePlaylist(Playlist newList) {
        // With no service playlist, newList is simply handed over. When the service's list is not
        // equal to the playlist field, a non-matching list stays in the service and the method
        // returns; a matching one keeps the service's current track, using the old index if it
        // still points at that item, otherwise finding the item in newList by item, then by uri.
        // Playback state is copied before handing over.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.isEqualTo(playlist)) {
                    if (!oldList.matches(newList)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // Resolves the cache file name to a path through the cache service and checks the file on
        // disk; false without a bound service or a name. CacheSyncTask calls it from its
        // background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the ERROR_EXPANDING status is acted on, by hiding the spinner.
            if ("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // matches is computed before playlist is replaced, so it compares the service's
                // list with the old playlist, and a service without a playlist counts as matching.
                // The manager's playlist then takes the stored repeat and shuffle modes, is synced
                // to the service and shown.
                boolean matches = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    matches = true;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist saved = Radio77427_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Copy the playlist to the service
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Same as the expanded case, plus the loaded list is saved back, the controls
                // refreshed, and the blinking time stopped when the service is paused on this
                // playlist.
                boolean matches = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    matches = true;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist saved = Radio77427_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Copy the playlist to the service
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressTicker != null) {
                            progressTicker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is expanded from the resources instead.
                refreshPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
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

    private boolean isPlaybackActive() {
        // Check if the service is for this activity
        boolean active = (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
        return active;
    }

    private void updatePlaybackUi() {
        // Does nothing unless playback is active. The title is written only when trackTitleView is
        // null, as after onStop or playTrack. While playing, any queued updater is removed and
        // reposted 1000 ms later, so only one update loop runs.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M write-settings access needs no user grant, so this is
        // always true there.
        boolean restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        return !restricted || Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(final int code, final int position) {
        // Records the request and explains it; OK opens the system write-settings screen for this
        // package with REQUEST_CHANGE_WRITE_SETTINGS, and Cancel or dismissing clears the pending
        // request.
        pendingRequestCode = code;
        pendingTrackIndex = position;
        String requestText = getString(R.string.write_settings_permission_request);
        showPermissionRationale(requestText,
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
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

    private void setRingtoneWithPermission(int code, int position) {
        // Without storage permission it shows a rationale first when the system advises one, then
        // requests with the code, and onRequestPermissionsResult finishes the work. With the
        // permission, the code picks the sound type at once and the request is cleared.
        pendingRequestCode = code;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestText = getString(R.string.file_save_permission_request);
                showPermissionRationale(requestText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio77427.this, permissions, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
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
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            switch (pendingRequestCode) {
                case SET_RINGTONE_WRITE_PERMISSIONS_CODE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_ALARM_SOUND_WRITE_PERMISSIONS_CODE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case SET_NOTIFICATION_SOUND_WRITE_PERMISSIONS_CODE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        // Any type other than ringtone, alarm or notification throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private boolean hasTelephony() {
        // Phone type NONE means no telephony; a missing TelephonyManager counts as having
        // telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount is a different state and fails.
        String mediaState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mediaState);
    }

    /**
     * Queue a request to set the ringtone. The work is done by SetRingtoneService.
     *
     * @param position
     * @param ringtoneType
     */
    private void setRingtone(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and telephony for TYPE_RINGTONE only; each failure shows its own toast. Example: without
        // a phone radio TYPE_RINGTONE fails while TYPE_ALARM proceeds. SetRingtoneService receives
        // the item, the playlist folder and the type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class)
                                    .putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem)
                                    .putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                                    .putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionRationale(String text, DialogInterface.OnClickListener action,
                                         DialogInterface.OnCancelListener cancelAction) {
        // One listener serves both buttons, so callers tell them apart by which; dismissing
        // without a button runs cancelAction.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    void trackScrollReset() {
        // Called before each new info dialog so it opens at the top.
        trackInfoScrollY = 0;
    }

    /** Ends a finished lookup: as showTrackInfo does first, so a rotation does not restart it. */
    void clearPendingTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Manage connecting to the AudioService.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's reference, and later code null-checks it. If the
            // service already holds a non-empty playlist matching this one, the activity adopts
            // that object so both share one current index and state; a non-matching one is left
            // playing; an empty or missing one is replaced with this playlist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null) {
                    progressTicker.stop();
                }
            }

            if (playlist != null && audioService != null) {

                // Sync with the playlist that the service is currently using
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Example: a stopped service gives true; a service paused on this playlist gives
                // false, so its paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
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
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is pointed at its folder name before the data file is loaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCurrentFile(CACHE_FOLDER_NAME);
            audioCacheService.loadFileIfAvailable(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusHelper = null;
        }
    };

    /**
     * Brings the cache states of the playlist items in line with the
     * cached files and the playback state of the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background pass reads the activity's playlist and
         * services through it.
         */
        Radio77427 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            // needUpdate turns true on any state change, and onPostExecute then redraws the list
            // on the main thread; without a bound cache service or a playlist nothing is checked
            // and false is returned.
            if (radio.playlist != null && radio.audioCacheService != null) {

                boolean online = NetworkState.isConnected();

                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // On another playlist currentItem is AudioItem.empty(); every later use of
                    // currentTrack is also gated by samePlaylist.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (radio.audioCacheService.isTracked(uri)) {
                            // Check for changes in the file system state
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            // A flagged item keeps its flag only with the file present. A
                            // downloaded item becomes flagged in that case, and is reset to NONE
                            // otherwise.
                            if (cacheItem.cached) {
                                boolean validFile = radio.isCachedFileAvailable(cacheItem.fileName);
                                if (!validFile) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validFile = radio.isCachedFileAvailable(cacheItem.fileName);
                                if (validFile) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Downloads start only while NetworkState reports a connection, and
                            // only for downloadable non-live items; PLAYING or STREAMING rows
                            // other than the service's current track become STOPPED.
                            if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                // Start the download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !currentTrack)) {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }
                        // Mirror the service state on the current item
                        if (samePlaylist && currentTrack) {
                            CacheItem.CacheState cacheState;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (radio.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            radio.audioCacheService.setItemStatus(uri, cacheState);
                            needUpdate = true;
                        }
                    }
                } else {
                    // Without a service only the cached-flag check against the file runs; rows
                    // needing no change continue before needUpdate is set.
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cache = radio.audioCacheService;
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean isChanged = (Boolean) result;
            if (!isCancelled() && isChanged && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
