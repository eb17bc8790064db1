/*
 * Runs the playlist screen for a fixed set of radio tracks. It lists the tracks in a RecyclerView,
 * drives playback through a bound AudioService and tracks downloads through a bound
 * AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Radio77700_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs the result
 * when the manager broadcasts back. onStart binds both services and registers three local
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters them, so every service
 * call checks for a null reference first. Context-menu actions, permission flows and the
 * track-info dialogs hand work to each other through shared fields such as pendingType,
 * pendingItemId, pendingItem and pendingTask.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback. Playlist indices from the adapter are the item ids used everywhere else
 * in this class.
 */
public class Radio77700 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Checks whether a parent activity can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * A value of -1 means not yet set. onCreate fills it from AppUtils.getAppNameResId, and the
     * share paths pass it to AppUtils.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * A default that applyThemeColor replaces with the toolbar theme's text color. It is then
     * applied as the tint of the play, pause and stop icons and as the color of the title and time
     * text.
     */
    private int textColor = 0xdfffffff;
    private int controlTint = 0xdfffffff;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * clears only serviceBound, so this reference can outlive the binding, and every use first
     * checks it for null.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop. While it is null, the download and delete
     * actions fall back to sending intents to AudioCacheService with startService, and cancelling
     * a download is skipped.
     */
    private AudioCacheService cacheService;
    /**
     * Local (in-process) broadcast manager used to register and unregister the three receivers in
     * onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * A running cache reconciliation task, if any. onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set to true when a configuration-change instance is being retained and reset to false in
     * every onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound becomes true only when the connection callback arrives. bindRequested is set
     * before bindService so that a second onStart, or playTrack, does not bind again while a
     * connection is pending.
     */
    private boolean serviceBound = false;
    /**
     * cacheBindRequested stores the return value of bindService, so a failed bind is retried on
     * the next onStart. cacheBound mirrors the connection callbacks.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private boolean bindRequested = false;
    /**
     * These feature switches decide which context-menu entries onCreateContextMenu adds and which
     * actions onContextItemSelected performs. With the values shown, the share entry is offered
     * and the ringtone, notification and alarm entries are not.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false, the item
     * is removed from the menu.
     */
    private boolean allowShareAction = true;
    /**
     * True when the track arrays must be expanded by the playlist manager service rather than
     * built in place. It is saved in instance state and read in onRestart and onStop to decide
     * whether to reload or save.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once
     * setupPlaylistView or the service connection has decided whether to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh-spinner request made before the options menu existed, so
     * onCreateOptionsMenu can start the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * True while dialog 2 (track info) is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it is saved so that a recreated screen can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on every blinker tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * The track-info dialog content. showTrackInfo fills these fields, prepareTrackInfoDialog
     * renders them, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last text passed to setTrackTitle. It is saved in instance state so onCreate can restore
     * the title line before the service reconnects.
     */
    private String statusText;
    /**
     * These two fields hold a sound-setting request across the permission screens. The type is 1,
     * 2 or 3, matching context-menu groups 1 to 3 and the permission request codes, and the item
     * is a playlist index. A value of -1 means no request is pending.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured on save and reapplied by
     * prepareTrackInfoDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * A track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state. -1 means none, and it is reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    private Playlist playlist;
    private CacheSession downloadHelper;
    /**
     * The item whose information is being fetched for dialog 3. It is saved as a Parcelable, and
     * onCreate treats a restored value as a sign that track info was being shown.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup task. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view acts as the progress spinner. It is null until
     * onCreateOptionsMenu runs, or when the item was removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * A handler bound to the thread that constructs the activity. It is used to defer removeDialog
     * and the dialog work in showTrackInfo.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The player type preference read in every onStart.
     */
    private PlayerType displayMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Drives the blinking of the elapsed-time text through the Runnable built in the constructor.
     * The service state broadcasts start and stop it, and onDestroy stops it.
     */
    private Blinker blinkHelper;
    /**
     * A stream uri that hasNewHtml compares against. A live-stream info fetch starts only when the
     * item's uri differs from it. It is saved under "LastBad7Html" and is volatile because other
     * threads may read it.
     */
    volatile String lastBadHtml;


    /**
     * The blinker needs a reference to this activity's views, so it is created here with an inner
     * Runnable rather than as a field initializer.
     */
    public Radio77700() {
        // Blinks the elapsed time while playback is paused
        blinkHelper = new Blinker(
                new Runnable() {
                    @Override
                    public void run() {
                        // The time view is looked up lazily and is null before the first update,
                        // so a tick that arrives early does nothing.
                        if (timeCurrentView != null) {
                            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            blinkVisible = !blinkVisible;
                        }
                    }
                }
        );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title and type hooks for the base activity; logPlaySelected and
        // logPlaylistRefreshed use the same "Radio" category.
        return getString(R.string.Radio77700_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false tells the base activity not to apply its custom window coloring to this
        // screen.
        return false;
    }


    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing the "material" key.
        return Radio77700.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses to open the system
        // write-settings screen. The result code is ignored and the permission is checked again
        // instead. If the user granted it and a sound request is still pending, the flow moves on
        // to the storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        // The superclass still receives every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set the ringtone, notification or alarm sound. Each needs two
                // grants in turn: system-settings write access, requested through
                // requestWriteSettingsPermission when missing, and then storage access, handled
                // inside setSoundWithPermission.
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        // intent stays null if the playlist or the item is missing, so only an
                        // error toast appears and no chooser is started.
                        intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(itemId);
                            if (ai != null) {
                                // Construct string to describe now playing track
                                String nowPlayingText = getNowPlayingText(ai);
                                // getNowPlayingText returns "" for an item with neither title nor
                                // uri, and the app name is then used inside the listening_to
                                // string instead.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                // Group 6 starts the track-info flow. It records the item and shows the progress
                // dialog 3, and onPrepareDialog then starts the matching lookup task.
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            pendingItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads the track and plays it afterwards. The PLAY intent for
                // AudioService is wrapped in a PendingIntent that the cache service fires when the
                // download finishes.
                case 11:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        // Items that are not downloadable, and live streams, are ignored for both
                        // download actions.
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes.next.
                            // PendingIntents whose intents differ only in extras and share a
                            // request code are treated as the same one, so a fixed code could
                            // carry an earlier track's index.
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = ai.title;
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (pl != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77700_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that loads the playlist
                            // file, along with the manager's action prefix and playlist id, so the
                            // service has what it needs to restore this playlist when it handles
                            // the PLAY.
                            Intent loadIntent = Radio77700_PlaylistManager.createLoadIntent(this, "Radio77700_playlist.json");
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pending != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // an equivalent DOWNLOAD intent with FROM_URI, AUTOPLAY=true and
                                // AUTOPLAY_INTENT starts the service.
                                if (cacheService != null) {
                                    cacheService.downloadFile(ai.uri, false, true, pending);
                                } else {
                                    intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", ai.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                logPlaySelected();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing; the fallback intent sets AUTOPLAY to false
                // and carries no pending intent.
                case 12:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadDefault(ai.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", ai.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, but only through a bound cache service; there is no
                // intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected index.
                case 14:
                case 15:
                    playTrack(itemId);
                    logPlaySelected();
                    break;
                // Groups 16 and 17 pause or stop. They act only when the service holds this same
                // playlist and the chosen index is its current track; autoplay is switched off
                // before the intent is sent.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Group 18 resets a track's saved progress to 0. For the service's current track
                // it stops playback first; for other tracks it needs a bound cache service. The
                // list is refreshed only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rebind = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            rebind = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            rebind = true;
                        }
                        if (rebind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, through the bound service or a DELETE intent
                // when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(ai.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77700_activity_title);
        // The ViewStub inflates radio_controls in place. setInflatedId with NO_ID keeps the
        // inflated layout's own id, so findViewById(R.id.music_controls) later finds the controls'
        // root layout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // The buttons are found only after the stub is inflated, because they live inside
        // radio_controls.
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks themeColor as unset, so it is computed only on the first onCreate of this
        // instance.
        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }
        // This local copy starts from the saved flag and also becomes true when a track-info
        // lookup was in progress. It is used only to choose the load max age below, while the
        // field keeps the saved value.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play track is read only on a fresh start, so a rotation or other recreation
            // does not start the track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch with no fromNotification extra gives true; any recreation, or a
        // launch from the notification, gives false.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);
        // When the manager is not already loading, expandable lists are requested from it, and
        // other lists are built here from the resource arrays and shown at once. The max age is
        // 86400000 ms, which is 24 hours, or 0 while track info is shown.
        if (!Radio77700_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77700_track_types, R.array.Radio77700_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000;
                if (showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The non-expandable path builds the playlist synchronously: automatic source,
                // saved shuffle mode, repeat off, and the class name as the playlist id.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Radio77700/radio_playlist_96";
                Playlist.PlaylistExpander expander = pe.addTracks(this, R.array.Radio77700_track_files, R.array.Radio77700_track_titles, R.array.Radio77700_track_descriptions, R.array.Radio77700_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                setupPlaylistView();
            }
        } else {
            // A load is already running, so none is started here. Its result will arrive through
            // PlaylistManagerReceiver. The expandable flags are recomputed only on a fresh start,
            // because saved state already restored them otherwise.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77700_track_types, R.array.Radio77700_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested now; startRefreshAnimation
            // defers it until the menu exists.
            if (Radio77700_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream, which matches the STREAM_MUSIC
        // player type sent to the service.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor derive the text color from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(actionBarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, the text color comes from the themed context of the toolbar_theme attribute, and
     * stays unchanged if that attribute resolves to 0. Any other value is used directly as the
     * text color. The color is then applied to the play, pause and stop icons with SRC_IN and to
     * the title and time text.
     */
    private void applyThemeColor(int actionBarColor) {
        if (actionBarColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                textColor = actionBarColor;
            }
        } else {
            textColor = actionBarColor;
        }
        controlTint = textColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
                        }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling dialog 3 cancels the lookup, clears the pending state and removes the
                // dialog, so the next showDialog(3) builds it afresh and runs onPrepareDialog
                // again. When no task is running, the cancel leaves the state as it is.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (allowShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
        super.onDestroy();
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                refreshPlaylist();
                logPlaylistRefreshed();
                break;
            case R.id.goto_current_track:
                // Jumping to the current track only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share:
                // Sharing prefers the service's now-playing text, ignoring the no_track
                // placeholder, then appends the current item's uri for remote items. Example:
                // title "Song" and remote uri U give listening_to("Song") + " " + U. Without a
                // loaded service track, the text comes from the playlist's current item, and the
                // app-name sentence is the last fallback.
                Intent shareIntent = null;
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                // Stop works only through a bound service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77700_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        displayMode = PodcastPreferences.getPlayerType(this);
        // bind to service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and the music stream as player type;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77700.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering it, so a receiver is never registered twice.
        if (audioReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio77700.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio77700_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbind audio service
        if (serviceBound || bindRequested) {
            // Unbinding when only bindRequested is set still balances the bindService call,
            // because the connection was registered when the bind was requested.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            // Clearing cacheService makes the download and delete actions use their startService
            // fallbacks until the next binding.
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
        // Dropping these view references makes updatePlaybackUi and the Stopped handler look them
        // up again. A null trackTitleView also makes updatePlaybackUi refresh the title on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            // This screen uses the same player type in every request to the audio service.
            final int playerType = AudioManager.STREAM_MUSIC;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = playerType;
                    intent = new Intent(audioService.getPlayAction(), null, Radio77700.this, audioService.getClass());
                    // The play button starts the playlist's current index, or index 0 when there
                    // is no playlist, after handing this playlist to the service.
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", playerType);
                    startService(intent);
                    logPlaySelected();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Radio77700.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Radio77700.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise they just move the local current index and redraw the list, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Radio77700.this, audioService.getClass());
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
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Radio77700.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle starts from the mode that getPlaylistMode reports, so a stored
                // preference takes priority over the playlist's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A null repeat mode counts as OFF. Each press advances OFF to ONE_TRACK,
                // ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast for the new
                // mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode newMode;
                switch (repeatMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the text for sharing one item, wrapped in the listening_to string unless empty. For
     * example, title "Song", artist "A" and year "1999" become "Song (A, 1999)" followed by a
     * space and the uri. Without a title only the uri is used, and with a null item the text is
     * empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            result = item.title;
            // Extra fields are joined with ", " inside one pair of parentheses. Example: album "B"
            // only gives "Song (B)", and album "B" with year "1999" gives "Song (B, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
                result = result + " (";
                if (hasArtist) {
                    result = result + artist;
                    if (hasAlbum) {
                        result = result + ", " + album;
                    }
                    if (hasYear) {
                        result = result + ", " + year;
                    }
                } else if (hasAlbum) {
                    result = result + album;
                    if (hasYear) {
                        result = result + ", " + year;
                    }
                } else if (hasYear) {
                    result = result + year;
                }
                result = result + ")";
            }
            // The uri is appended only for remote items, so local assets share just their title
            // text.
            if (item.isRemote()) {
                if (result.length() > 0) {
                    result = result + " ";
                }
                result = result + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            result = item.uri;
        }
        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }
        return result;
    }

    /**
     * Records the request first so that the permission callbacks can finish it. When storage
     * access is already granted, the service starts at once and the pending request is cleared.
     * Otherwise a rationale dialog may come first, and the type is used as the permission request
     * code so onRequestPermissionsResult can map it back.
     */
    private void setSoundWithPermission(final int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        // see if we already have the runtime write store permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the type passed in, so this request code also
                                // falls in the 1 to 3 range that onRequestPermissionsResult
                                // handles.
                                ActivityCompat.requestPermissions(Radio77700.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(message, action, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * One listener serves both buttons; the callers tell OK from Cancel by the which argument.
     * Back-button dismissal goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio77700.this).setMessage(message)
                .setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when the service is bound and holds a playlist matching this one, whether or not it is
     * currently playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Asks the manager service to load the JSON playlist file no older than maxAge milliseconds.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent ringtoneIntent;
        ringtoneIntent = new Intent("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.action.LOAD", null, this, Radio77700_PlaylistManager.class);
        ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77700_playlist.json");
        ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(ringtoneIntent);
    }

    private void logPlaySelected() {
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77700");
    }

    /**
     * Records the pending request, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there. Cancel, any other button, or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(message, action, cancelListener);
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and has its
     * text replaced afterwards.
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
     * Checks run in order: external storage mounted, index valid, item not a live stream, and for
     * the ringtone type a phone present. Each failure shows a toast and starts nothing. The type
     * must be one of the three RingtoneManager types, because getRingtoneTypeName throws for any
     * other value.
     */
    private void startSetRingtoneService(int itemId, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem ai = null;
            if (playlist.isValidIndex(itemId)) {
                ai = playlist.getItem(itemId);
            }
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist's asset folder and the sound
                // type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", ai);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name. It maps the name through getCachedPath and
     * checks whether that file exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * The time view is looked up lazily, so this works both before the first lookup and after a
     * layout change.
     */
    private void setCurrentTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    /**
     * Acts only when the service is bound and holds this playlist. The title is refreshed only
     * when trackTitleView is null, which is the case after onStop or playTrack cleared it. A
     * position of -1 shows "0:00". While playing, progressUpdater is removed and posted again one
     * second later, so repeated calls keep a single pending update.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent, so the service finds it when it handles the request.
     */
    private void savePlaylist() {
        Intent ringtoneIntent;
        ringtoneIntent = new Intent("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.action.SAVE", null, this, Radio77700_PlaylistManager.class);
        ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77700_playlist.json");
        Radio77700_PlaylistManager.setCurrentPlaylist(playlist);
        startService(ringtoneIntent);
    }

    /**
     * The current index is set even when nothing can play. Playback needs both an adapter item at
     * that index and a bound service. Clearing trackTitleView forces updatePlaybackUi to fetch the
     * new title. If the service is not bound yet, the same PLAY intent is used to bind, and the
     * connection callback updates the UI later.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = adapter.getItem(index);
        }
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            final int playerType = AudioManager.STREAM_MUSIC;
            audioService.playerType = playerType;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio77700.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sends EXPAND with the resource array ids, the file name and SAVE_AFTER_EXPANDING, after
     * registering an empty base playlist with folder, shuffle, repeat and id set. The application
     * context keeps the request independent of this activity. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
     */
    private void refreshPlaylist() {
        Intent radioIntent;
        radioIntent = new Intent("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77700_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Radio77700/radio_playlist_96";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = this.getClass().getName();
        Radio77700_PlaylistManager.setCurrentPlaylist(pe.build());
        radioIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77700_track_files);
        radioIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77700_track_titles);
        radioIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77700_track_descriptions);
        radioIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77700_track_types);
        radioIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77700_playlist.json");
        radioIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(radioIntent);
        startRefreshAnimation();
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        logPlaySelected();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. Auto-play is decided only when the service is bound. An explicit
     * autoPlayTrack takes priority over starting track 0 for autoPlayPending. When neither
     * applies, the method returns early.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77700));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service reports stopped, or when it is paused on
                // another playlist. A track paused from this same playlist is not restarted.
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
            // Cleared here only after a bound service was consulted; if the service was null, the
            // connection callback makes the decision instead.
            autoPlayPending = false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem ai = playlist.getItem(index);
        if (ai != null) {
            contextMenu.setHeaderTitle(ai.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is only offered on devices with a phone
        if ((allowRingtone) && hasPhone()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarm) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Defaults to true when there is no TelephonyManager; false only when the reported phone type
     * is PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }
        return result;
    }

    /**
     * A private preference file holding PLAYLIST_MODE and REPEAT_MODE as enum names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and valueOf requires it to be an exact ShuffleMode constant name.
     * Without a stored value the fallbacks are, in order, this playlist's mode, the service's
     * mode, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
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
     * Returns the stored repeat mode, or OFF when none has been stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }



    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object, then stores its name with a synchronous commit. A toast appears only for a non-empty
     * message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through its setter and the local playlist through its field, then the
     * name is stored with commit and the optional toast shown.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads "listIndex" from the activity's private preferences, as written by saveListState,
     * defaulting to 0, and scrolls the list there.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, along with the
     * playlist's playback state and current index.
     */
    private void saveListState() {
        // Save recyclerView state
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu does not exist yet,
     * the flag is set instead so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if it exists and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Hands the playlist to the audio service, keeping the current track if the service already plays it
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.prepare();
                // When the service already holds this screen's playlist, the index matching is
                // skipped. A service playlist that does not match the target is left untouched,
                // and the method returns before handing anything over.
                if (!existing.isEqualTo(playlist)) {
                    if (!existing.matches(target)) {
                        return;
                    }
                    int index = existing.getCurrentIndex();
                    // The service's current index is trusted only if its item is the service's
                    // current item. Otherwise the item is looked up in the target, first by item
                    // and then by uri. Example: if the current item sits at target index 5, the
                    // target's current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(existing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = target.indexOf(current);
                            if (index == -1) {
                                index = target.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the target's current index as it was.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // The target takes over the service's playback state before it replaces the
                // service's playlist. When the service had no playlist, the target is handed over
                // without any state.
                target.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /** Fills dialog 2's view from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void prepareTrackInfoDialog() {
            // Does nothing unless the dialog is meant to be shown and its view exists. Each
            // section (artist, album, year, shoutcast, description) shows its heading, divider and
            // text only for a non-empty value and hides all three otherwise; an empty title shows
            // the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied in a posted Runnable, after layout,
                        // and only when a description is present.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            prepareTrackInfoDialog();
        } else if (id == 3) {
            final AudioItem ai = pendingItem;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    if (hasNewHtml(ai.uri)) {
                        pendingItem = ai;
                        final StreamInfoTask.ResultListener streamListener = new Radio77700StreamInfoListener(this, ai);
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        pendingTask = task;
                        task.execute(ai.uri);
                    } else {
                        showTrackInfo(ai, StreamInfo.unknown());
                    }
                } else {
                    pendingItem = ai;
                    final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // Each result is handed to a new Radio77700TrackInfoCallback bound to
                            // the item captured when the lookup started.
                            new Radio77700TrackInfoCallback(Radio77700.this, ai).onTrackInfo(trackInfo);
                        }
                    };
                    if (ai.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        pendingTask = task;
                        try {
                            String assetName = ai.uri;
                            String assetFolder = playlist != null ? playlist.folder : "Radio77700/radio_playlist_96";
                            // Example: folder "Radio77700/radio_playlist_96" and uri "a.mp3" give
                            // "Radio77700/radio_playlist_96/a.mp3". A null or empty folder uses
                            // the uri alone.
                            String assetPath = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + assetName : assetName;
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                        pendingTask = task;
                        task.execute(ai.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a later handler turn.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /** Clears the pending lookup: as showTrackInfo does first. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup at once, then does the dialog work through uiHandler. For real
     * stream info, the title gains two line separators and the song title, and the shoutcast text
     * lists online or offline (status 0 means offline), listeners, peak, maximum and bitrate.
     * Artist, album and year are blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo stationInfo) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clear the "Getting track info" dialog
                    removeDialog(3);
                    String title;
                    String shoutcast = "";
                    // The unknown sentinel is compared by identity, so only the exact object from
                    // StreamInfo.unknown() counts as having no station info.
                    if (stationInfo != null && stationInfo != StreamInfo.unknown()) {
                        final String newLine = System.getProperty("line.separator");
                        title = (stationInfo.getSongTitle().length() > 0) ? item.title + newLine + newLine + stationInfo.getSongTitle() : item.title;
                        shoutcast = getString((stationInfo.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine + getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist; play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPause = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state still restores the
     * title.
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
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, meaning mounted with read and
     * write access.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the result defaults
     * to true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the five playback actions registered in onStart. Any broadcast arriving while the
     * service does not hold this playlist is ignored, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context aContext, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                final int type = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; valueOf
                // throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // Playing, Preparing and Stopped start the blinker and make the time visible;
                    // Paused stops it.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the seek bar update depends on the bar existing; the time text is updated
                // in both branches.
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                } else {
                    int newPos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text is blanked when the
                // service is stopped and the title is not the placeholder, which matches the
                // Stopped handling above.
                String ts = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (ts != null && ts.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        ts = "";
                    }
                } else {
                    ts = getString(R.string.no_track);
                }
                setTrackTitle(ts);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // not implemented
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a missing message leaves it unchanged.
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service is
                // bound and either has no playlist or holds one matching the old playlist, so the
                // service follows only a list it was already playing.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                // A loaded list takes the stored repeat mode and the current shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the loaded playlist through its static holder, not through
                // the broadcast extras.
                Playlist newPlaylist = Radio77700_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    // The loaded list is saved straight back through savePlaylist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updatePlaybackUi();
                    // Restores the paused look by stopping the blinker that other paths may have
                    // started.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If loading fails, the screen falls back to expanding the playlist from the
                // resource arrays.
                refreshPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled the same way as a load but without an explicit save, and the spinner is
                // stopped even when no playlist came back.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio77700_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING
                // stops the spinner.
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    // Updates the playback position once a second while playing
    final Runnable progressUpdater = new Runnable() {
        // The next run is posted only while the service reports playing, so the loop ends by
        // itself on pause or stop. It is posted on whichever of the seek bar and the time view
        // exists.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void logPlaylistRefreshed() {
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio77700");
    }

    /**
     * The binder is expected to be a ServiceBinder whose serviceRef yields the AudioService. After
     * storing it, the callback updates the UI, reconciles the playlists and makes the auto-play
     * decision that setupPlaylistView could not make while the service was unbound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPl = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's list.
                if (svcPl == null || svcPl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else {
                    // Prefer the service's copy when it holds the same playlist
                    boolean samePlaylist = playlist.matches(svcPl);
                    // When the service already holds a matching list, this screen switches to the
                    // service's instance, so the adapter shows the service's current index and
                    // state.
                    if (samePlaylist) {
                        playlist = svcPl;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPl);
                        }
                    }
                }
                // Example: a stopped service, or one paused on another playlist, may start; a
                // service paused on this playlist keeps its position.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared, and audioService keeps its reference.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is switched before the screen's own cache file is loaded;
            // AudioCacheService defines how the two files relate.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio77700_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            downloadHelper = null;
        }

    };

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the current playback state. It reads everything through activity, which must refer to
     * the screen before execute runs. The result says whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77700 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean needRefresh = false;
            if (currentPlaylist != null && activity.cacheService != null) {

                // Queued items are downloaded only when NetworkState reports Wi-Fi.
                boolean unmetered = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // If the service holds another playlist, the empty item is used, so no row
                    // counts as the current track.
                    AudioItem current = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String uri = ai.uri;
                        boolean sameTrack = ai.isSameAs(current);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            // A cached flag whose file has vanished is cleared. A DOWNLOADED entry
                            // without the flag gets the flag back if the file exists, and is reset
                            // to NONE otherwise.
                            if (item.cached) {
                                // does file exist in cache?
                                boolean clear = !activity.isCachedFileAvailable(item.fileName);
                                if (clear) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    needRefresh = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // does file still exist?
                                    boolean flag = activity.isCachedFileAvailable(item.fileName);
                                    if (flag) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                            final CacheItem.CacheState oldState = item.state;
                            if (unmetered && oldState == CacheItem.CacheState.QUEUED) {
                                // Attempt download
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    activity.cacheService.downloadDefault(ai.uri);
                                }
                            } else if ((oldState == CacheItem.CacheState.PLAYING
                                    || oldState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                // Update the entry to indicate that player is no longer playing this track
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED from the service; in
                        // any other service state the row is left as it is.
                        if (samePlaylist && sameTrack) {
                            final CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            // Update the cache entry for this item if track is being played or paused
                            activity.cacheService.setItemStatus(uri, newState);
                            needRefresh = true;
                        }
                    }
                } else {
                    // Without a service, only the file checks run, and the continue statements
                    // skip needRefresh for entries that did not change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String uri = ai.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            if (item.cached) {
                                // does file exist in cache?
                                boolean clear = !activity.isCachedFileAvailable(item.fileName);
                                if (clear) {
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // does file still exist?
                                    boolean flag = activity.isCachedFileAvailable(item.fileName);
                                    if (flag) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            needRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object flag) {
            // A cancelled task never touches the list, even if its background work finished.
            if (!isCancelled() && (Boolean) flag) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
