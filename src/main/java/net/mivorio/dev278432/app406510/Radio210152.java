/*
 * Radio playlist screen. It lists tracks in a RecyclerView and drives the bound AudioService
 * through play, pause, stop, previous and next. It shows title, time and seek progress from that
 * service's local broadcasts. The playlist either comes from Radio210152_PlaylistManager, which
 * loads, expands and saves it and answers through broadcasts, or is built in place from resource
 * arrays; each new playlist is merged with the service's state and bound to the list. onStart
 * binds AudioService and AudioCacheService and registers three local receivers, and onStop
 * releases each of them, so the two must stay paired. The playlist and audioService fields are
 * shared by every callback and may be null, so nearly every path checks them first; long-press
 * menus start track info lookups shown in managed dialogs 2 and 3, set sounds after a settings and
 * storage permission chain, share, and act on cached downloads.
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

public class Radio210152
extends MivorioActivity
implements
View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background color given to the music_controls layout when onToolbarSwatchReady receives a
     * vibrant color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", put back on the title in onCreate, and compared with the no_track string to
     * decide whether a stop or a late now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Bound playback service, taken from the binder in playbackConnection. It stays null until the
     * first connection, is cleared only in onDestroy, and almost every use below checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop; a null
     * value is what tells onStart to register again.
     */
    private AudioServiceReceiver broadcastReceiverAudio;
    /**
     * True only between the cache service's onServiceConnected and its disconnect or onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Holds bindService's return for the cache service. onStop unbinds only when it is true and
     * onStart binds only when it is false, so at most one cache binding is held.
     */
    private boolean cacheBindRequested;
    /**
     * Bound cache service or null. When it is null, the cache actions in onContextItemSelected
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog(2); resetTrackInfoState fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved only while that dialog is showing and replayed
     * by resetTrackInfoState; new info always starts at 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what dialog 2 shows. setTrackInfo or the file info callback
     * writes them, and the bundle saves and restores them. A null or empty value hides that
     * section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog (3) is up. A non-null value is
     * saved as "GettingTrackInfo", and onCreate then treats the lookup as in progress and loads
     * the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Lookup task for pendingItem. It is canceled when the progress dialog is canceled or the
     * activity is destroyed, and cleared as soon as a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Set by the stream info error callback to the value it reports for a missing or bad page.
     * isNewBadHtml treats a uri equal to it as already failed, so the stream lookup is skipped and
     * unknown stream info is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True when tracks come through Radio210152_PlaylistManager (load, expand, save) rather than
     * being built in place in onCreate; it also gates onRestart's reload and onStop's save.
     */
    private boolean playlistExpandable;
    /**
     * One-shot flag for a fresh launch that did not come from a notification. Whichever of
     * refreshAdapter or onServiceConnected first has both a playlist and a service consumes it. It
     * starts track 0 only if the service is stopped, or paused on a different playlist.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress display; null until
     * onCreateOptionsMenu finds it, or when the menu drops it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is found.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried
     * across recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up. OK or cancel on that dialog clears it,
     * and resetTrackInfoState does nothing while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingLoader;
    /**
     * The seek bar and title view are looked up lazily and set back to null in onStop, so the next
     * use finds them again. progressRunnable and the POSITION_CHANGED handler each have a second
     * path for a layout without a seek bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate loads it from AppUtils.
     */
    int appNameResId;
    /**
     * Ringtone flow state carried across permission prompts: type 1 is ringtone, 2 notification, 3
     * alarm, and the position is the playlist index. Both are -1 when idle. Every way out of the
     * flow, whether success, denial or cancel, puts both back to -1.
     */
    private int pendingPermissionType;
    private int pendingTrackPosition;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode;
    /**
     * Single reused Toast, created on the first showToast call.
     */
    private Toast toast;
    /**
     * Starts at a fixed value and is replaced by applyToolbarColor; it tints the play, pause and
     * stop icons and the title and time text.
     */
    private int toolbarSwatch;
    private int toolbarTextColor;
    /**
     * Set when playbackConnection connects and cleared on disconnect or onStop.
     */
    private boolean serviceBound;
    /**
     * Set before each bindService call for the playback service, so onStart does not bind a second
     * time while a connection is still pending; only onStop clears it.
     */
    private boolean serviceBinding;
    /**
     * These four flags gate both the context menu entries and their handlers in
     * onContextItemSelected. Sharing starts enabled; ringtone, notification and alarm start
     * disabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When true the share item is pinned to the toolbar as an action with its icon; when false it
     * is removed from the menu.
     */
    private boolean shareAsAction;
    /**
     * Next visibility the blink tick applies to the time label; it flips on every tick.
     */
    private boolean labelBlinkVisible;
    /**
     * Created with the activity; the callbacks of the lookup tasks post their dialog work through
     * it.
     */
    private final Handler uiHandler;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * read only when there is no saved bundle, so a rotation does not replay it. It takes priority
     * over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Started when playback is paused, stopped when it plays or stops and when the activity stops;
     * the tick itself is defined in the constructor.
     */
    private Blinker blinkTask;
    /**
     * Polls the service position once a second while playing; the loop is defined in the
     * constructor.
     */
    private Runnable progressRunnable;

    public Radio210152() {
        super();
        this.appNameResId = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.toolbarSwatch = -536870913;
        this.toolbarTextColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareAsAction = true;
        this.labelBlinkVisible = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Playback binding. Each connection re-syncs the controls, then reconciles the activity's
        // playlist with the service's and carries out any pending auto play.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service instance is read from the binder's serviceRef; every use after this
                // re-checks audioService for null.
                Radio210152.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio210152.this.serviceBound = true;
                // Shows the title, time and play or pause state of whatever the service is already
                // doing for this playlist.
                Radio210152.this.syncPlaybackState();
                if (Radio210152.this.audioService != null && Radio210152.this.isCurrentPlaylistPlaying() && Radio210152.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio210152.this.startBlinking();
                }
                if (Radio210152.this.playlist != null && Radio210152.this.audioService != null) {
                    Playlist servicePlaylist = Radio210152.this.audioService.getPlaylist();
                    // A non-empty service playlist that matches ours replaces ours, so the
                    // activity and service share one object and the list shows the service's
                    // current index and state. A non-matching one is left alone and ours is not
                    // pushed. When the service has no playlist, or an empty one, it receives ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio210152.this.playlist.matches(servicePlaylist)) {
                            Radio210152.this.playlist = servicePlaylist;
                            // Every hand-over of a playlist also sets the player type to
                            // STREAM_MUSIC and turns the service's own auto play off.
                            Radio210152.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                            Radio210152.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio210152.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio210152.this.audioService.setPlaylist(Radio210152.this.playlist);
                        Radio210152.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        Radio210152.this.audioService.setAutoPlay(false);
                    }
                    // An explicit auto play track wins over autoPlayPending and clears both flags,
                    // so refreshAdapter will not start playback again. For example, with
                    // AutoPlayTrack 3 a stopped service plays track 3 and a service paused on
                    // another playlist switches to track 3. A service that is playing is left
                    // alone, and the request is still dropped.
                    if (Radio210152.this.autoPlayTrack >= 0) {
                        final boolean samePlaylist = Radio210152.this.playlist.matches(Radio210152.this.audioService.getPlaylist());
                        if (Radio210152.this.audioService.isStopped() || (Radio210152.this.audioService.isPaused() && !samePlaylist)) {
                            Radio210152.this.playTrack(Radio210152.this.autoPlayTrack);
                        }
                        Radio210152.this.autoPlayTrack = -1;
                        Radio210152.this.autoPlayPending = false;
                        return;
                    }
                    // Plain auto play on a fresh launch starts track 0 under the same stopped or
                    // paused-elsewhere rule, and is dropped either way.
                    if (Radio210152.this.autoPlayPending) {
                        final boolean samePlaylist = Radio210152.this.playlist.matches(Radio210152.this.audioService.getPlaylist());
                        if (Radio210152.this.audioService.isStopped() || (Radio210152.this.audioService.isPaused() && !samePlaylist)) {
                            Radio210152.this.playTrack(0);
                        }
                        Radio210152.this.autoPlayPending = false;
                    }
                }
            }

            // Only the bound flag is cleared; audioService keeps its value until onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio210152.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Cache binding: switches the service to the shared cache file, then asks it to load
            // this activity's own cache file if one exists.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio210152.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio210152.this.cacheServiceBound = true;
                Radio210152.this.audioCacheService.switchCurrentFile("audio_cache.dat");
                Radio210152.this.audioCacheService.loadFileIfAvailable("Radio210152_cache.dat");
            }

            // Clears the bound flag and the pending loader; the service reference itself is
            // dropped only in onStop.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio210152.this.cacheServiceBound = false;
                Radio210152.this.pendingLoader = null;
            }
        };
        // Toggles the current time label on each tick so it blinks while paused.
        this.blinkTask = new Blinker(new Runnable() {
            // Does nothing until the time label has been looked up. Starting from
            // labelBlinkVisible false, the first tick hides the label, the next shows it, and so
            // on.
            @Override
            public final void run() {
                if (Radio210152.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (Radio210152.this.labelBlinkVisible) {
                        textView = Radio210152.this.currentTimeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        textView = Radio210152.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Radio210152.this.labelBlinkVisible = !Radio210152.this.labelBlinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            // One poll shows the service position, or 0:00 when it reports -1. The next poll is
            // scheduled one second later only while the service says it is playing, so pausing or
            // stopping ends the loop by itself. With a seek bar the position also moves the bar
            // and the poll is posted on the bar; without one only the label changes.
            @Override
            public final void run() {
                if (Radio210152.this.audioService != null) {
                    if (Radio210152.this.seekBar != null) {
                        final int position = Radio210152.this.audioService.getPosition();
                        if (position != -1) {
                            Radio210152.this.seekBar.setProgress(position);
                            Radio210152.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Radio210152.this.seekBar.setProgress(position);
                            Radio210152.this.setCurrentTime("0:00");
                        }
                        if (Radio210152.this.audioService.isPlaying()) {
                            Radio210152.this.seekBar.postDelayed(Radio210152.this.progressRunnable, 1000L);
                        }
                        return;
                    }
                    final int position = Radio210152.this.audioService.getPosition();
                    if (position != -1) {
                        Radio210152.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Radio210152.this.setCurrentTime("0:00");
                    }
                    if (Radio210152.this.audioService.isPlaying()) {
                        Radio210152.this.currentTimeView.postDelayed(Radio210152.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)"; album "B" alone gives "Song (B)". A non-empty result is wrapped in the listening_to
     * string; otherwise "" is returned.
     */
    private String describeTrack(final AudioItem audioItem) {
        // Stays empty when there is nothing to describe, which makes the method return an empty
        // string.
        String description = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in the order artist, album, year, and only the
                // present ones appear. For example, artist A with album B and no year gives "Song
                // (A, B)", and a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = text + " (";
                    if (hasArtist) {
                        final String withArtist = withDetails + artist;
                        withDetails = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            withDetails = withDetails + year;
                        }
                    }
                    else {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    text = withDetails + ")";
                }
                // A remote item's uri is appended after a space, so title "Song" with uri U gives
                // "Song U"; a local item keeps the text alone.
                if (audioItem.isRemote()) {
                    String prefix = text;
                    if (prefix.length() > 0) {
                        prefix += " ";
                    }
                    description = prefix + audioItem.uri;
                }
                else {
                    description = text;
                }
            }
            else {
                // An item without a title is described by its uri alone, remote or not; with
                // neither, the description stays empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // Callers treat the empty result as a signal to share the app name instead.
        return description.length() == 0 ? "" : this.getString(R.string.listening_to, description);
    }

    /**
     * Setting a sound needs external storage write permission. When it is already granted the
     * sound is set at once. Otherwise the request, or a rationale dialog first, is made with the
     * pending type as request code, and onRequestPermissionsResult finishes the job.
     */
    private void startRingtonePermissionFlow(final int pendingPermissionType, final int pendingTrackPosition) {
        // Stored first because the dialog and the permission request both finish later, in
        // callbacks that read these fields.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackPosition = pendingTrackPosition;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The negative button, any other button and cancel all discard the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio210152.this.pendingPermissionType = -1;
                                Radio210152.this.pendingTrackPosition = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored type 1, 2 or 3 as request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Radio210152.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio210152.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Radio210152.this.pendingPermissionType = -1;
                                Radio210152.this.pendingTrackPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio210152.this.pendingPermissionType = -1;
                        Radio210152.this.pendingTrackPosition = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the request goes out directly and the pending state stays
            // for the result callback.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            return;
        }
        // With permission already granted, the type maps to the RingtoneManager constant, e.g. 3
        // becomes TYPE_ALARM, and the pending state is cleared right after.
        switch (pendingPermissionType) {
            case 1: {
                this.setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Asks Radio210152_PlaylistManager to load the saved playlist file, passing maxAgeMillis on as
     * given. onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000 ms, one day.
     * onCreate passes 0 while track info is showing or being fetched. The answer is taken by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.action.LOAD", null, this, Radio210152_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio210152_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Both buttons share one click listener, so that listener must switch on the button id; the
     * cancel listener covers the dialog being canceled.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Finishes a live stream lookup. The pending fields are cleared at once so a save during the
     * hop does not store a finished lookup, and the dialog work is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog instead of only dismissing it, so onCreateDialog
                    // builds a fresh one the next time it is shown.
                    Radio210152.this.removeDialog(3);
                    Radio210152.this.setTrackInfo(audioItem, streamInfo);
                    Radio210152.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the dialog through resetTrackInfoState, which returns early while it
                    // is false.
                    Radio210152.this.showingTrackInfo = true;
                    Radio210152.this.showDialog(2);
                    Radio210152.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends a finished lookup, as showTrackInfo does first; the track info pieces call it. */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void refreshTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, then stores it
     * under "PLAYLIST_MODE", where getPlaylistMode looks first. commit writes synchronously. A
     * null or empty message skips the toast, as the options menu calls do.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Follows the same pattern for repeat. The service gets the mode through setRepeatMode and the
     * activity's playlist gets it directly. "REPEAT_MODE" in prefs is what getRepeatMode applies
     * to every newly loaded or expanded playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are always cleared so
     * those sections are hidden; the stream block is filled only for real stream info.
     */
    private void setTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        String streamText;
        // StreamInfo.unknown() is compared by reference, so only that instance counts as unknown
        // and takes the plain-title branch.
        if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
            final String property = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // A current song is shown under the station title after one blank line: title,
                // separator, separator, song.
                this.trackInfoTitle = audioItem.title + property + property + streamInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            // Five lines, joined by the system line separator: online or offline status from
            // status != 0, current and unique listeners, peak, maximum, and bitrate.
            streamText = this.getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + property + this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + property + this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + property + this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            streamText = "";
        }
        this.trackInfoShoutcast = streamText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the service
     * holds our playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null uri that differs from the last bad page value; a null uri therefore
     * never starts a stream lookup.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Resolves the cache file name through the bound cache service; false when the service is not
     * bound or the name is null or empty.
     */
    private boolean cachedFileExists(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Runs before the storage step when the app may not write system settings. After confirmation
     * it opens the system screen for this app's package with request code 50. onActivityResult
     * then resumes with the stored type and position if the right was granted.
     */
    private void startWriteSettingsFlow(final int pendingPermissionType, final int pendingTrackPosition) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackPosition = pendingTrackPosition;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio210152.this.pendingPermissionType = -1;
                        Radio210152.this.pendingTrackPosition = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent data = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        data.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        Radio210152.this.startActivityForResult(data, 50);
                        return;
                    }
                    default: {
                        Radio210152.this.pendingPermissionType = -1;
                        Radio210152.this.pendingTrackPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio210152.this.pendingPermissionType = -1;
                Radio210152.this.pendingTrackPosition = -1;
            }
        });
    }

    /**
     * One Toast is reused, so rapid messages replace the shown text instead of queueing. Null or
     * empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // Carries the service's current track position and playback state over to a newly loaded playlist.
    private void mergeServiceState(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's current playlist object, the index
                // is left to the new playlist and only the playback state is copied. Otherwise a
                // service playlist that does not match the new one ends the method, leaving the
                // service untouched.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is searched for in the new playlist, first as an
                    // item and then by uri. For example, if the service's index is -1 but its
                    // current item sits at index 2 of the new list, indexOf gives 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not valid in the new playlist, such as -1 from a failed search,
                    // leaves the new playlist's own current index alone.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied whenever the service had a playlist, whether or
                // not an index was mapped.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or after a merge; the service then takes
            // the new playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * With loadSwatch -1 the swatch is taken from the toolbar theme's text color; if that theme
     * attribute does not resolve, the previous swatch is kept. toolbarTextColor starts as the
     * swatch and, when the theme resolves, becomes ThemeUtils.getAccentColor of the themed context
     * with the swatch passed along.
     */
    private void applyToolbarColor(int loadSwatch) {
        if (loadSwatch == -1) {
            final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                loadSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.toolbarSwatch = loadSwatch;
            }
        }
        else {
            this.toolbarSwatch = loadSwatch;
        }
        this.toolbarTextColor = this.toolbarSwatch;
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarSwatch);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and replaces its colors with the swatch.
            playImage.setColorFilter(this.toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarSwatch);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarSwatch);
        }
        final ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ringtoneType is 1, 2 or 4. Checks run in order: storage
     * mounted, playlist present, item found, not live, phone radio for ringtones; each failure
     * shows a long toast.
     */
    private void setRingtoneFromTrack(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set as sounds; the toast names the requested sound
                    // type through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed on devices without one.
                    if (!this.hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work with the item, the playlist folder and the
                    // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts go to
                    // SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the index on the activity's playlist before handing it to the service, so the service
     * receives the new current track. Nothing is sent when the adapter has no item at that index
     * or there is no service.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Forgetting the title view makes the next syncPlaybackState look it up again and fill
            // in the new now-playing text, since that method sets the title only when the view
            // reference is null.
            this.trackTitleView = null;
            // If not bound yet, the service is bound with the same play intent and
            // onServiceConnected syncs the controls; when it is bound, syncing happens right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            this.syncPlaybackState();
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and put
     * back after recreation.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers pass only the three sound constants.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }

    /**
     * OFF when nothing is stored or prefs are missing; a stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Gives "radio_event"; it is computed next to each Analytics.logEvent call.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist with folder, source, shuffle mode and id becomes the manager's current playlist
     * before the EXPAND intent is sent. The intent carries the resource ids and a request to save
     * after expanding. Repeat is set OFF here; PlaylistManagerReceiver puts the stored modes back
     * when the expanded playlist arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio210152_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio210152/radio_playlist_50";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio210152_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio210152_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio210152_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio210152_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio210152_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio210152_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows progress on the refresh item; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        this.showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time with this
     * activity as click and context menu listener, and restores the saved scroll. It then runs
     * pending auto play by the same rules as onServiceConnected. Without a service the pending
     * flags are left for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio210152));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // Both paths clear autoPlayPending at the end, and the explicit track path also resets
            // autoPlayTrack. With neither flag set the method returns before touching anything.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The file name is not specific to this activity, so the modes stored there are shared with
     * anything opening the same name.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored "PLAYLIST_MODE", then the activity's playlist, then the
     * service, then SEQUENTIAL. For example, with nothing stored, no playlist yet and a service in
     * SHUFFLE, the result is SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final String storedMode = prefs.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the "listIndex" saved by savePosition in this activity's own preferences, or to 0
     * when nothing is saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row as the scroll position, with 0 when none is fully
     * visible, plus the playlist's playback state name and current index.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Does nothing before the time label exists. Otherwise it stops the ticks and leaves the label
     * visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds a playlist matching the activity's, in any playback state;
     * it gates the broadcast receiver, the prev and next buttons and control syncing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; before that, true is returned without a check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar back to 0 and the time label to 0:00, looking the bar up if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager counts as true; PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the "mounted" state string from Environment.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view now, or records the request in startProgressPending
     * when the menu has not been built yet.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        }
        else {
            this.startProgressPending = true;
        }
    }

    /**
     * Always clears the pending request, even when there is no item to collapse.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressPending = false;
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Acts only when the service holds our playlist. With a track, it sets the title if the view
     * has not been looked up yet, shows the position, and starts the one-second progress loop
     * while playing. Without a track the time shows 0:00. The buttons follow isPlaying in both
     * cases.
     */
    private void syncPlaybackState() {
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the activity's playlist to the manager as its current playlist, then asks the manager
     * to save it to the JSON file named in the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.action.SAVE", null, this, Radio210152_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio210152_playlist.json");
        Radio210152_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; any other position plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio210152");
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the track position, which
     * onContextItemSelected reads back. The info entry needs a real item, the ringtone entry also
     * needs a phone radio, and nothing is added for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneRadio()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio210152_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Request code 50 returns from the write settings screen. If writing is now allowed and a type
     * and position are still pending, the storage permission step runs next; if writing is still
     * not allowed, the pending request is dropped. super is called in every case.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackPosition != -1) {
                    this.startRingtonePermissionFlow(this.pendingPermissionType, this.pendingTrackPosition);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands our playlist to the service and sends PLAY with the playlist's current index,
        // or 0 without a playlist. With no bound service the tap does nothing.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = AudioManager.STREAM_MUSIC;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                this.startService(intent);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio210152");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // If the service holds our playlist, previous goes to the service. Otherwise only the
            // activity's playlist index moves and the list is redrawn, with no playback started.
            // Without a playlist a long toast reports it. Next, below, follows the same pattern.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            // getPlaylistMode, and toasts the new state.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there is
            // no playlist or mode.
            final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Handles the row menu. Item id -1 means no position and goes to super; otherwise the item id
     * is the track position and the group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // For track info, the item is stored and the progress dialog shown; onPrepareDialog(3)
        // then starts the matching lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound types 1 to 3 first need the right to write system settings, then storage
            // permission. Each step records the type and position so the next can resume. Entries
            // whose flag is off are ignored here too.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.startRingtonePermissionFlow(1, itemId);
                    }
                    else {
                        this.startWriteSettingsFlow(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.startRingtonePermissionFlow(2, itemId);
                    }
                    else {
                        this.startWriteSettingsFlow(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.startRingtonePermissionFlow(3, itemId);
                    }
                    else {
                        this.startWriteSettingsFlow(3, itemId);
                    }
                }
                break;
            }
            // Share starts an ACTION_SEND activity with plain text. The text is the item's
            // description, or listening_to with the app name when the description is empty.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeTrack(item);
                            final String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download and play. A PLAY intent for AudioService carries the index, player type,
            // playlist id, the manager's action prefix, the title when present, and a pending
            // intent that reloads the saved playlist. It is wrapped in a PendingIntent and handed
            // to the cache download with autoplay set.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep each PendingIntent
                        // distinct. With flags 0, a matching earlier one with the same code and an
                        // intent equal apart from extras would be returned with its old extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio210152_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio210152_PlaylistManager.createLoadIntent(this, "Radio210152_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio210152");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, for remote non-live items: directly through the bound cache service,
            // or by intent with autoplay off when it is not bound.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        else {
                            this.audioCacheService.downloadDefault(item.uri);
                        }
                    }
                }
                break;
            }
            // Cancel download needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track and log a Play event.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio210152");
                break;
            }
            // Pause and stop act only when the service holds our playlist and the chosen row is
            // its current track.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restart from the beginning. If the row is the service's current track, playback
            // stops and its saved cache progress is set to 0. Any other row only gets the progress
            // reset, which needs the cache service. The list is redrawn when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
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
            }
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                        else {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group reports true, even when its action was skipped.
        return true;
    }

    /**
     * Wires the controls and list, restores saved state and works out auto play. It then gets the
     * playlist, either through the playlist manager or built in place from resource arrays.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio210152_activity_title);
        // Inflates radio_controls into the music_controls stub; if inflation yields nothing the
        // stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the inflated layout's own root id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list and layout manager must exist before refreshAdapter or restoreScrollPosition
        // run below.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // Restores the track info dialog, lookup and progress state saved in onSaveInstanceState.
        // gettingTrackInfo becomes true when the dialog was showing or a lookup was in flight.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Puts the title text back only when one was saved.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        boolean fromNotification;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Auto play values come only from a fresh launch. On recreation autoPlayTrack is -1
            // and autoPlayPending false, so a rotation never restarts playback.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        this.autoPlayPending = (bundle == null && !fromNotification);
        // If the manager is not already loading, an expandable playlist is requested from the
        // manager, with max age 0 instead of one day while track info is showing or being fetched.
        // A non-expandable one is built from the four resource arrays and bound at once. If the
        // manager is loading, no new request is made; a fresh launch only works out whether the
        // refresh item is needed, and an expansion in progress shows the refresh progress.
        if (!Radio210152_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio210152_track_types, R.array.Radio210152_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio210152/radio_playlist_50";
                final Playlist.PlaylistExpander withResources = playlistExpander.addTracks(this, R.array.Radio210152_track_files, R.array.Radio210152_track_titles, R.array.Radio210152_track_descriptions, R.array.Radio210152_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshAdapter();
            }
        }
        else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio210152_track_types, R.array.Radio210152_track_files);
            }
            if (Radio210152_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor for the toolbar theme's color until onToolbarSwatchReady
        // supplies one.
        this.applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info in trackInfoView, and 3 is an
     * indeterminate progress dialog while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so resetTrackInfoState and onSaveInstanceState can
                // reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so the saved state no longer
                        // marks the dialog as showing.
                        Radio210152.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio210152.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Canceling stops the running lookup and removes the dialog, so a later
                        // showDialog(3) builds a new one; with no task running the cancel changes
                        // no fields.
                        if (Radio210152.this.pendingTask != null) {
                            Radio210152.this.pendingTask.cancel(true);
                            Radio210152.this.pendingTask = null;
                            Radio210152.this.pendingItem = null;
                            Radio210152.this.removeDialog(3);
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

    /**
     * Share is pinned as an action with its icon, or removed. The refresh item is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed is applied
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; the binding itself is released
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no_current_track toast. Refresh saves the scroll position
     * before expanding the playlist again. The repeat items need a playlist and otherwise fall
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio210152");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // With a current service track, the share text is listening_to with the now-playing
            // text unless it equals no_track, plus the uri for a remote item. Otherwise it is the
            // description of the playlist's current item. Empty text falls back to listening_to
            // with the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report false, so super.onOptionsItemSelected also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list scroll and playback index each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields; the track info pieces call it before
     * showDialog(2), and onPrepareDialog does it for that dialog.
     */
    void resetTrackInfoState() {
            // Does nothing unless the dialog is marked showing and its view was inflated. Each
            // section (artist, album, year, stream, description) hides its heading, line and text
            // together when the value is null or empty. Otherwise it shows all three with the
            // text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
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
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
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
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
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
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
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
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the pending layout of the new
                        // text. It is restored only when there is a description.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio210152.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Runs on every showDialog. For 2 it fills the fields. For 3 it starts the lookup for
     * pendingItem, choosing a stream, asset or remote lookup, and removes the progress dialog at
     * once when there is no item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            this.resetTrackInfoState();
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams go to StreamInfoTask unless this uri already gave a bad page. In
                // that case info is shown at once with StreamInfo.unknown(), giving the title and
                // description only.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        final StreamInfoTask.ResultListener streamInfoListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onStreamInfo(final StreamInfo streamInfo) {
                                Radio210152.this.showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public final void onError(final String html, final int code) {
                                // Only missing or bad page errors are remembered; other error
                                // codes leave lastBadHtml unchanged.
                                if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                    Radio210152.this.lastBadHtml = html;
                                }
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.unknown());
                    return;
                }
                this.pendingItem = item;
                // Shared result handler for asset and remote lookups. It clears the pending state,
                // then on the UI handler drops the progress dialog and fills the fields from the
                // file info, with the title falling back to the item's. A null info gives the item
                // title and empty fields. Dialog 2 is then shown from the top.
                final TrackInfoCallback audioFileInfoListener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo audioFileInfo) {
                        Radio210152.this.pendingTask = null;
                        Radio210152.this.pendingItem = null;
                        if (Radio210152.this.uiHandler != null) {
                            Radio210152.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio210152.this.removeDialog(3);
                                    if (audioFileInfo != null) {
                                        Radio210152.this.trackInfoTitle = audioFileInfo.title != null && audioFileInfo.title.length() > 0 ? audioFileInfo.title : item.title;
                                        Radio210152.this.trackInfoAlbum = audioFileInfo.album;
                                        Radio210152.this.trackInfoArtist = audioFileInfo.artist;
                                        Radio210152.this.trackInfoYear = audioFileInfo.year;
                                    }
                                    else {
                                        Radio210152.this.trackInfoTitle = item.title;
                                        Radio210152.this.trackInfoAlbum = "";
                                        Radio210152.this.trackInfoArtist = "";
                                        Radio210152.this.trackInfoYear = "";
                                    }
                                    Radio210152.this.trackInfoShoutcast = "";
                                    Radio210152.this.trackInfoDescription = item.description;
                                    Radio210152.this.trackInfoScrollY = 0;
                                    Radio210152.this.showingTrackInfo = true;
                                    Radio210152.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened under the playlist folder, or under the default folder without
                // a playlist. For example folder "Radio210152/radio_playlist_50" and uri "x.mp3"
                // give "Radio210152/radio_playlist_50/x.mp3"; an empty folder gives the uri alone.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(audioFileInfoListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String audioFolder = this.playlist != null ? this.playlist.folder : "Radio210152/radio_playlist_50";
                        final String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetInfoTask.execute(this.getAssets().openFd(path));
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio210152.this.removeDialog(3);
                                    Toast.makeText(Radio210152.this, Radio210152.this.getString(R.string.getting_track_info_failed_for, item.title), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is looked up remotely by uri.
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(audioFileInfoListener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio210152.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the pending types 1 to 3, mapped to ringtone types 1, 2 and 4. A grant
     * result of PERMISSION_GRANTED sets the sound and an empty array sets nothing; the pending
     * state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Acts only for expandable playlists: refreshes ads and reads the manager's status. EXPANDED
     * expands again from resources, SAVED reloads the file with a one-day max age, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio210152_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the live dialog and
     * written only while track info is showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Each start binds the playback service (START action, music player type) unless it is bound
     * or binding, and binds the cache service once. It registers the three local receivers only
     * when their fields are null. Finally it syncs the controls with any service still referenced
     * from before.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBindRequested) {
            // bindService's return is stored so onStop knows whether to unbind.
            this.cacheBindRequested = this.bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio210152.this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.broadcastReceiverAudio == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.broadcastReceiverAudio = new AudioServiceReceiver();
            if (this.broadcastReceiverAudio != null) {
                this.broadcastManager.registerReceiver(this.broadcastReceiverAudio, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.syncPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * and releases both bindings and all three receivers. It also forgets the lazily found views
     * so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio210152_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds when bound or still binding, and resets both flags so onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        if (this.broadcastReceiverAudio != null) {
            this.broadcastManager.unregisterReceiver(this.broadcastReceiverAudio);
            this.broadcastReceiverAudio = null;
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
        this.hideRefreshAction();
        // Blinking starts again from onServiceConnected after the next start binds.
        this.stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, final int fallbackColor) {
        // -1 means no background color; fallbackColor goes on to applyToolbarColor, where -1
        // takes the theme color.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the activity's playlist with
     * the manager's current one, and NOT_LOADED falls back to expanding from resources. An ERROR
     * carrying ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService is decided before the playlist is replaced. It is true when the
                // service exists and either has no playlist or holds one matching the old
                // playlist. With a service holding some other list it is false, and the new
                // playlist is not pushed to it.
                boolean attachToService = true;
                if (Radio210152.this.audioService == null || Radio210152.this.audioService.getPlaylist() != null && !Radio210152.this.audioService.getPlaylist().matches(Radio210152.this.playlist)) {
                    attachToService = false;
                }
                // Stored repeat and shuffle modes override whatever the loaded file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Radio210152.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio210152_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio210152.this.playlist = loadedPlaylist;
                    Radio210152.this.playlist.repeatMode = repeatMode;
                    Radio210152.this.playlist.shuffleMode = playlistMode;
                    // The new playlist is merged and bound, then saved back with the applied
                    // modes. It is then handed to the service when allowed, the controls are
                    // synced, and blinking resumes if the service is paused.
                    Radio210152.this.mergeServiceState(Radio210152.this.playlist);
                    Radio210152.this.refreshAdapter();
                    Radio210152.this.savePlaylist();
                    if (attachToService) {
                        Radio210152.this.audioService.setPlaylist(Radio210152.this.playlist);
                        Radio210152.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    Radio210152.this.syncPlaybackState();
                    if (Radio210152.this.audioService != null && Radio210152.this.isCurrentPlaylistPlaying() && Radio210152.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio210152.this.startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio210152.this.expandPlaylist();
                return;
            }
            // Same as LOADED but without saving or syncing; the refresh progress is hidden even
            // when no playlist arrived.
            if ("net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (Radio210152.this.audioService == null || Radio210152.this.audioService.getPlaylist() != null && !Radio210152.this.audioService.getPlaylist().matches(Radio210152.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Radio210152.this.getPlaylistMode();
                final Playlist expandedPlaylist = Radio210152_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio210152.this.playlist = expandedPlaylist;
                    Radio210152.this.playlist.repeatMode = repeatMode;
                    Radio210152.this.playlist.shuffleMode = playlistMode;
                    Radio210152.this.mergeServiceState(Radio210152.this.playlist);
                    Radio210152.this.refreshAdapter();
                    if (attachToService) {
                        Radio210152.this.audioService.setPlaylist(Radio210152.this.playlist);
                        Radio210152.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                Radio210152.this.hideRefreshAction();
                return;
            }
            // The status name must be a PlaylistStatus constant, or valueOf throws.
            if (!"net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev278432.app406510.Radio210152.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Radio210152.this.hideRefreshAction();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to playback service broadcasts, ignoring all of them unless the service holds the
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio210152.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // string, and on null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing title and the pause button, stops blinking,
                    // and resets progress to 0:00.
                    case Preparing: {
                        if (Radio210152.this.audioService != null) {
                            Radio210152.this.setTrackTitle(Radio210152.this.audioService.getNowPlayingText());
                        }
                        Radio210152.this.updatePlayPauseButtons(true);
                        Radio210152.this.stopBlinking();
                        if (Radio210152.this.seekBar != null) {
                            Radio210152.this.seekBar.setProgress(0);
                        }
                        Radio210152.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play, stops blinking, and blanks the title
                    // unless it already reads no_track.
                    case Stopped: {
                        Radio210152.this.resetProgress();
                        Radio210152.this.updatePlayPauseButtons(false);
                        Radio210152.this.stopBlinking();
                        if (Radio210152.this.statusText != null && !Radio210152.this.statusText.equals(Radio210152.this.getString(R.string.no_track))) {
                            Radio210152.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing syncs the controls, which restarts the one-second progress loop.
                    case Playing: {
                        Radio210152.this.syncPlaybackState();
                        Radio210152.this.updatePlayPauseButtons(true);
                        Radio210152.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the time label.
                    case Paused: {
                        Radio210152.this.updatePlayPauseButtons(false);
                        Radio210152.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list.
                final RecyclerView.Adapter adapter = Radio210152.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the seek bar, when there is one, and the time label to the position in the
            // SEEK_POSITION extra, or 0 if it is absent.
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio210152.this.seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio210152.this.seekBar.setProgress(position);
                    Radio210152.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                Radio210152.this.setCurrentTime(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text shows no_track. A non-empty text is blanked while the
            // service is stopped and the title is not already no_track, so a stopped player's
            // title stays empty.
            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio210152.this.audioService != null && Radio210152.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio210152.this.statusText != null && !Radio210152.this.statusText.equals(Radio210152.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = Radio210152.this.getString(R.string.no_track);
                }
                Radio210152.this.setTrackTitle(nowPlaying);
                return;
            }
            // ERROR shows its message in the title when one is given.
            if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio210152.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with the service's playback,
     * in the background. The activity field must be set before execute, because doInBackground
     * dereferences it without a check. The result is a Boolean saying whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio210152 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise the result is false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                final boolean cacheAllowed = NetworkState.isStorageAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a playback service, the current item is the service's only when it holds
                // the activity's playlist; otherwise AudioItem.empty() is compared instead.
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    final AudioItem audioItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matches = item.isSameAs(audioItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record flagged cached whose file is gone, or whose storage is
                                // unavailable, loses the flag.
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading when downloads
                                // are allowed. Otherwise a record marked PLAYING or STREAMING that
                                // is not the service's current item on our playlist becomes
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !matches)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. It is left as it is when stopped.
                            if (samePlaylist && matches) {
                                CacheItem.CacheState status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run; records whose file
                    // state already agrees are skipped and do not count as changes.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the run finished without being cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
