/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with an AudioCacheService also bound while the activity is started. onCreate either builds the
 * playlist straight from resource arrays or asks Radio87726_PlaylistManager to load it from a JSON
 * file; the manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist and adapter. onStart binds both services and registers three local receivers, and
 * onStop undoes each of these, so the service fields and receivers are only live between those two
 * calls. When the audio service connects, the activity's playlist is reconciled with the service's
 * and a one-time autoplay may run. Buttons, the options menu and the per-track context menu send
 * intents to the services; the context menu also drives a track info dialog and a ringtone flow
 * that passes through permission prompts.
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
 * The adapter is constructed with this activity passed three times, so this class receives both
 * row clicks and context-menu creation for the list rows, as well as clicks on its own control
 * buttons.
 */
public class Radio87726 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle; it is saved under "StatusText" and compared against
     * the no_track string to decide whether a stopped player should blank the title row.
     */
    private String statusText;
    /**
     * Set only from a header swatch other than -1 in onToolbarSwatchReady, where it becomes the
     * background colour of the music controls.
     */
    private int swatchColor;

    private Playlist playlist;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false on every onPause.
     */
    private boolean retainInstance;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu calls enableRefresh again when it finds this flag set, and
     * disableRefresh clears it.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is carried across recreation in the bundle.
     */
    private boolean needRefresh;
    private boolean timeVisible = false;
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that did not come from a notification; setupAdapter and the
     * audio connection callback each clear it the first time they see both a playlist and a
     * service, so the autoplay runs at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Cancelled and cleared in onStop so a sync pass cannot outlive the started state.
     */
    private CacheSyncTask syncTask;

    private CacheSession mySession;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Together with requestId, this holds a ringtone request that waits on a permission step: type
     * 1 ringtone, 2 notification, 3 alarm. A value of -1 means nothing is pending, and every path
     * that ends a request resets both fields to -1.
     */
    private int requestType = -1;
    /**
     * Track index of the pending ringtone request; onRequestPermissionsResult reads this index,
     * because the permission callback itself only carries the type as its request code.
     */
    private int requestId = -1;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private AudioService audioService;
    /**
     * Set when the connection reports in and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still pending; onStop unbinds if either this flag or serviceBound is set.
     */
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Holds the return value of bindService, so a failed bind is retried on the next onStart, and
     * onStop only unbinds after a bind that succeeded.
     */
    private boolean cacheBindRequested;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * True while the track info dialog (id 2) is up; it is saved in the bundle, and when set it
     * makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is shown;
     * onPrepareDialog reads it, and showTrackInfo, dismissDialogs, a cancel or onDestroy clear it.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread; dialog
     * removal and display go through it rather than running inline.
     */
    private final Handler handler = new Handler();
    /**
     * Written by the stream info error callback, possibly off the main thread, hence volatile.
     * isDifferentHtml compares a track uri against it, and when they are equal the stream fetch is
     * skipped and unknown info is shown straight away.
     */
    volatile String lastBad7Html;
    /**
     * Vertical scroll of the track info dialog; it is saved in the bundle, restored by
     * refreshControls through a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoShoutcast;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item.
     */
    private boolean showShareAction = true;
    private LocalBroadcastManager localBroadcastManager;

    // Colors used for the player controls until the toolbar swatch is known.
    private int iconColor = 0xdfffffff;
    /**
     * Recomputed in applyToolbarColors as the toolbar theme's accent colour derived from
     * iconColor; it falls back to iconColor when the theme attribute does not resolve.
     */
    private int accentColor = 0xdfffffff;

    /**
     * A single Toast kept by showToast, which only swaps its text before each show() instead of
     * creating a new toast per message.
     */
    private Toast toast = null;

    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId; it is later passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int toolbarTheme = -1;
    private int displayRotation = -1;
    /**
     * The track index from the "AutoPlayTrack" extra, read only on a fresh creation; -1 means no
     * request. Whichever of setupAdapter and onServiceConnected first has both a playlist and a
     * service consumes it, resetting it to -1.
     */
    private int autoPlayTrack = -1;

    private static String getEventName() {
        // Lower-casing "Radio" and appending the suffix yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isSeekBarEnabled() {
        // A fixed switch for this activity: the seek bar is off, while the time text and
        // now-playing text switches below are on.
        return false;
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        // Fixed at false; this value is what the connection callback passes to
        // audioService.setAutoPlay.
        return false;
    }

    private Playlist.RepeatMode getDefaultRepeatMode() {
        // Reads the REPEAT_MODE value that setRepeatMode writes and falls back to OFF when nothing
        // is stored; Enum.valueOf throws IllegalArgumentException if the stored string is not a
        // constant name.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Receives the AudioService through the ServiceBinder; the whole playlist hand-off between
     * activity and service, and the start-up autoplay, happen in onServiceConnected.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Later code checks audioService for null before each use, so nothing here depends on
            // the reference yielding a live service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeTextEnabled();
            updateNowPlayingUi();
            // Restores the blinking time text when the service is already paused on this same
            // playlist, for example after the activity was recreated.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Three cases follow. If the service holds a non-empty playlist that matches ours,
                // we adopt the service's instance so both sides share one current index and state.
                // If the service's playlist is null or empty, ours is handed to the service. If it
                // holds a different playlist, neither side is changed.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // && binds tighter than ||, so autoplay is allowed when the service is stopped, or
                // when it is paused on some other playlist. A service paused on this playlist is
                // left for the user to resume.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track request wins over the plain start autoplay, and both flags are
                // cleared even when canAutoPlay was false. For example, with AutoPlayTrack 2 and
                // the service playing another playlist, nothing plays, and the request is dropped
                // for good.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the cache service is pointed at its working file and then given this
            // activity's own cache file to load, if that file is available.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio87726_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session belongs to the bound service, so it is dropped together with the
            // binding.
            mySession = null;
            isCachingEnabled();
        }
    };

    // Makes the time text blink while playback is paused.
    private Blinker progressRepeater = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run applies the current flag and then flips it; because timeVisible starts
            // false, the first tick hides the text and the next shows it. stopBlinking forces the
            // text visible again.
            if (timeView != null) {
                if (timeVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while isPlaying() is true,
     * so the chain ends on its own when playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has no position, and the text falls back
                    // to "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated, using the same -1 rule.
                isTimeTextEnabled();
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(formatTime(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The controls are inflated before the buttons are looked up, the
        // recycler's layout manager is set before any adapter, and saved state is restored before
        // the playlist decision, because that decision reads showingTrackInfo and
        // gettingTrackInfo.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio87726_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated layout keeps its own root id instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is still unknown, and gets this activity as its
        // click listener when present.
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

        // Keeps a theme id that was already set, and otherwise takes the app name resource id from
        // AppUtils.
        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // Getting state from bundle.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back into the title row, which also restores statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The extra is ignored when restoring from a bundle, so recreating the activity, for
            // example on rotation, does not start the requested track a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Opening from a notification, or recreating the activity, never triggers the start
        // autoplay.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, an expandable playlist is loaded from its JSON file
        // asynchronously; otherwise the playlist is built here from resource arrays and shown at
        // once. While the manager is busy, its broadcast will deliver the playlist later.
        if (!Radio87726_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87726_track_types,
                R.array.Radio87726_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It becomes 0 when
                // the track info dialog is shown or pending.
                long maxAge = showingTrackInfo || gettingTrackInfo != null ? 0L : 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
            } else {
                // The playlist is built from the files, titles, descriptions and types arrays
                // under a fixed asset folder. It uses the saved shuffle mode with repeat OFF, and
                // this class name as its id, the same id reloadPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio87726/radio_playlist_60";
                expander = expander.addTracks(this,
                    R.array.Radio87726_track_files,
                    R.array.Radio87726_track_titles,
                    R.array.Radio87726_track_descriptions,
                    R.array.Radio87726_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // On recreation, the expandable flag from the bundle is kept; only a fresh start
            // recomputes it. The refresh spinner is requested if the manager is expanding right
            // now.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87726_track_types,
                    R.array.Radio87726_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio87726_PlaylistManager.isExpanding(this)) {
                enableRefresh();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take colours from the toolbar theme; onToolbarSwatchReady
        // applies the real swatch later.
        applyToolbarColors(-1);
    }

    // Overridden methods

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start so a preference change made elsewhere takes effect.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with PLAYER_TYPE STREAM_MUSIC is the intent the audio service is
            // bound with.
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered through LocalBroadcastManager only while the activity is
        // started; onStop unregisters them and sets the fields to null, and the null checks keep
        // each receiver registered once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls from the service if it is already connected; otherwise
        // onServiceConnected does this later.
        updateNowPlayingUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists the list scroll position and the playlist's playback state each time the
        // activity leaves the foreground.
        saveListState();
        retainInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an expandable playlist follows the manager's status.
        // EXPANDED re-runs the expansion; SAVED reloads the file with a one-day max age
        // (86,400,000 ms). Any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio87726_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio87726_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        stopBlinking();
        // Teardown mirrors onStart: the services are unbound and the receivers unregistered, so no
        // callback reaches this activity while it is stopped.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            cacheService = null;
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
        // Clearing trackTitleView makes the next updateNowPlayingUi set the title again, since it
        // only writes the title when this view is unknown; the seek bar is likewise looked up
        // again later.
        trackTitleView = null;
        seekBar = null;
        disableRefresh();
    }

    @Override
    public void onDestroy() {
        // Cancels an info fetch that is still running so its callback does not come back after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here must match the ones onCreate reads back.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog is showing and its
        // view exists; otherwise the previous trackInfoScrollY is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried over a configuration change; onPause resets the
        // flag.
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Interface-implementing methods

    /*
     * Gets triggered when the user selects a track in the list.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87726");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the allowed flag and a device that has phone service; the
            // notification, alarm and share entries depend only on their own flags.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87726_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one showWriteSettingsDialog uses for the system write-settings
        // screen. On return, a pending request resumes only if writing settings is now allowed;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (requestType != -1 && requestId != -1) {
                    setRingtoneWithPermission(requestType, requestId);
                }
            } else {
                requestType = -1;
                requestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int headerSwatchColor, int toolbarSwatchColor) {
        // -1 means there is no header swatch, so the controls keep their current background; the
        // toolbar colours are applied either way.
        if (headerSwatchColor != -1) {
            swatchColor = headerSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarSwatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // When called, we have permission to write settings.
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // The pending request is recorded first, because the rationale dialog and the permission
        // callback only learn the type and must find the track index here.
        requestType = ringtoneType;
        requestId = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // If a rationale should be shown, OK requests the storage permission with the ringtone
            // type (1, 2 or 3) as request code, which onRequestPermissionsResult maps back.
            // Cancel, any other button, or dismissing the dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        switch (whichButton) {
                            // The default label sits on the negative case, so any button other
                            // than OK clears the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                requestType = -1;
                                requestId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87726.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestType);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestType = -1;
                        requestId = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    listener, onCancel);
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
        } else {
            // The menu codes 1, 2 and 3 are mapped to the RingtoneManager types that setRingtone
            // and getRingtoneTypeName expect; any other code does nothing.
            switch (ringtoneType) {
                case 1:     // ringtone
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:     // notification sound
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:     // alarm sound
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // With permission already held, the request completes right here, so the pending state
            // is cleared.
            requestType = -1;
            requestId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission, and
        // the track index comes from requestId. An empty grantResults array, as for an interrupted
        // request, counts as denied.
        switch (requestCode) {
            case 1:     // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:     // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:     // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes forwarded to the
        // superclass.
        requestType = -1;
        requestId = -1;
    }

    // Other methods

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the JSON file only if it is younger than maxAge; the answer
        // comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
        // reloadPlaylist.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.action.LOAD", null,
            this, Radio87726_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87726_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void reloadPlaylist() {
        // Sends the manager a seed playlist with no tracks, carrying only the folder, modes and
        // id, through the static setLoadedPlaylist. The manager expands it from the four resource
        // arrays, saves it after expanding, and broadcasts PLAYLIST_EXPANDED; the receiver then
        // stops the refresh spinner that this method starts.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio87726_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio87726/radio_playlist_60";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio87726_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio87726_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio87726_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio87726_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio87726_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87726_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        enableRefresh();
    }

    private void savePlaylist() {
        // Only the file name travels in the intent; the playlist itself is handed over through the
        // static setLoadedPlaylist before the service is started.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.action.SAVE",
            null, this, Radio87726_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87726_playlist.json");
        Radio87726_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row. NO_POSITION, for example an empty list or no
            // fully visible row, is stored as 0, which restoreScrollPosition then scrolls to.
            int lastVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleIndex == RecyclerView.NO_POSITION) {
                lastVisibleIndex = 0;
            }
            // The activity-private preferences hold listIndex, playerState and currentTrack;
            // commit() writes synchronously before onPause returns.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", lastVisibleIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A separate shared file holding REPEAT_MODE and PLAYLIST_MODE, distinct from the
        // activity-private preferences that hold the list state.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    private void disableRefresh() {
        // Collapsing the refresh item's action view ends the progress display, and clearing
        // startProgress stops onCreateOptionsMenu from starting it again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    private void enableRefresh() {
        // Expanding the action view shows progress. Before the menu exists there is no item, so
        // the request is parked in startProgress for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service is playing this playlist. The title is written only when
        // trackTitleView is unknown, which holds after onStop or playTrack.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int positionMs = audioService.getPosition();
                setTimeText(positionMs != -1 ? TimeFormatter.format(positionMs) : "0:00");
                // The pending poll is removed before a new one is posted, so repeated calls keep a
                // single one-second progress chain rather than stacking several.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Playback of another playlist counts as not playing here, so this screen then shows the
        // play button. Play and pause are shown alternately, one visible and one gone.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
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

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists and our playlist matches the service's; the playback
        // state is not checked, so a stopped service on this playlist also counts.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            return false;
        }
        return playlist != null && playlist.matches(servicePlaylist);
    }

    private void startBlinking() {
        if (progressRepeater != null) {
            progressRepeater.start();
        }
    }

    private void stopBlinking() {
        // Forces the time text visible after stopping, so a blink cycle cannot leave it hidden;
        // nothing happens while the time view is unknown.
        if (progressRepeater != null && timeView != null) {
            progressRepeater.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up on demand because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private static String formatTime(int positionMs) {
        return TimeFormatter.format(positionMs);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty file name counts as unavailable; otherwise the path comes from the cache
        // service and must exist on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedPath(fileName)).exists();
    }

    private void applyToolbarColors(int color) {
        // -1 takes the icon colour from the toolbar theme's text colour. If the theme attribute
        // does not resolve, the previous iconColor stays; any other value is used as the icon
        // colour directly.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        accentColor = iconColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }
        // Play, pause and stop are tinted with SRC_IN so only their shapes take the colour; the
        // title and time text get the same colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts it at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87726");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it is on this playlist.
                // Otherwise only the local current index moves and the rows are redrawn, and
                // without a playlist a toast is shown.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // mode getPlaylistMode resolves.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing
                // playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String noticeMessage;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        noticeMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, noticeMessage);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        noticeMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, noticeMessage);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        noticeMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, noticeMessage);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void setTimeText(String time) {
        // The view is looked up once and cached; while the layout lacks it, the text is dropped.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    private void setTrackTitle(String newTitle) {
        // statusText is updated even when the view is missing, so the saved state still carries
        // the latest title.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this layout row and afterwards only has its playlist
        // replaced, keeping the same adapter on the recycler.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio87726);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after the adapter is set, so the target row exists.
        restoreScrollPosition();

        // The same one-time autoplay rules as in onServiceConnected apply here, for when the
        // playlist arrives after the service connected. Example: a paused service on another
        // playlist with autoPlayOnStart set plays track 0.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                autoPlayOnStart = false;
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisibleIndex);
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set before the item is looked up, so even when no service is
            // bound the list reflects the choice.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(trackIndex);
        }
        // The item is taken from the adapter. Nothing is sent when the adapter has no item at that
        // index or when the service is not connected.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so that updateNowPlayingUi writes the new track's title.
            trackTitleView = null;
            // If the service is not bound yet, the play intent itself is used for binding; the
            // connection callback then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /*
     * Shows a dialog, asking for OK or Cancel
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener that tells them apart by the button code; closing the
        // dialog with back or an outside touch goes to onCancel instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /*
     * Shows a toast message if the message is not empty.
     */
    private void showToast(final String message) {
        // Null or empty messages show nothing.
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

    /*
     * Returns true if the device is able to make and receive calls.
     */
    private boolean hasPhoneService() {
        // Assumes phone service when no TelephonyManager is available; otherwise a device without
        // a phone radio reports PHONE_TYPE_NONE.
        boolean telephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            telephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }

    /*
     * Returns true if the shared external storage device is available.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Returns true if the device is able to set system ringtone etc or false otherwise.
     */
    private boolean canWriteSettings() {
        // From API 23 (M), changing system sounds needs the separate write-settings grant; earlier
        // versions count as always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /*
     * Asks the user to allow the app to modify the system settings.
     */
    private void showWriteSettingsDialog(int ringtoneType, int trackIndex) {
        // The request is recorded before the dialog opens, because the result comes back through
        // onActivityResult with code 50, and that callback reads requestType and requestId.
        requestType = ringtoneType;
        requestId = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int whichButton) {
                switch (whichButton) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE :
                        requestType = -1;
                        requestId = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE :
                        // OK opens the system write-settings screen scoped to this package; Cancel
                        // or dismissing the dialog drops the request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestType = -1;
                requestId = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, onCancel);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String noticeMessage) {
        // The mode goes to the service, the local playlist and REPEAT_MODE in the shared
        // preferences, so getDefaultRepeatMode returns it for playlists loaded later.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Write the new value to settings.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // The options-menu choices pass null and so change the mode silently; only the repeat
        // indicator shows a notice.
        if (noticeMessage != null && noticeMessage.length() > 0) {
            showToast(noticeMessage);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String noticeMessage) {
        // Both the local playlist and the service's playlist get the mode, which covers the case
        // where the service holds a different instance.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Write the new value to settings.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the enum name, which getPlaylistMode reads back with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (noticeMessage != null && noticeMessage.length() > 0) {
            showToast(noticeMessage);
        }
    }

    // Creating our menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to always show in the toolbar, with its icon set explicitly.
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
        // The refresh item is kept only for expandable playlists. A spinner request that was
        // parked before the menu existed is replayed now that refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                enableRefresh();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled = false;
        String noticeMessage;
        int id = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // The repeat choices act only when a playlist exists; otherwise actionHandled stays false
        // and the superclass gets the item.
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                actionHandled = true;
                repeatMode = Playlist.RepeatMode.OFF;
                noticeMessage = null;
                setRepeatMode(repeatMode, noticeMessage);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                actionHandled = true;
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                noticeMessage = null;
                setRepeatMode(repeatMode, noticeMessage);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                actionHandled = true;
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                noticeMessage = null;
                setRepeatMode(repeatMode, noticeMessage);
            }
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            noticeMessage = null;
            setPlaylistMode(shuffleMode, noticeMessage);
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            noticeMessage = null;
            setPlaylistMode(shuffleMode, noticeMessage);
        } else if (id == R.id.goto_current_track) {
            // This choice always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            actionHandled = true;
        } else if (id == R.id.share) {
            actionHandled = true;
            String fullText = "";
            String playerTitle = null;
            AudioItem currentTrack;

            // Share text while the service holds a track: listening_to around the now-playing
            // text, unless that text is the no_track string, then a space and the uri when the
            // item is remote. Example: "X" and a remote item with uri U give listening_to("X") + "
            // " + U.
            if (audioService != null && audioService.hasTrack()) {
                playerTitle = audioService.getNowPlayingText();
                if (playerTitle != null && playerTitle.length() > 0) {
                    if (!playerTitle.equals(getString(R.string.no_track))) {
                        fullText = getString(R.string.listening_to, playerTitle);
                    }
                }
                currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isRemote()) {
                    if (fullText.length() > 0) {
                        fullText += " ";
                    }
                    fullText += currentTrack.uri;
                }
            } else {
                // Without a service track, the text comes from the playlist's current item through
                // getTrackDescription, which already wraps it in listening_to.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = playlist.getCurrentItem();
                    fullText = getTrackDescription(currentTrack);
                }
            }
            // If nothing else produced text, the app name is shared in the listening_to phrase.
            if (fullText.length() == 0) {
                fullText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, fullText);
            startActivity(sharingIntent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            actionHandled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first, because the new playlist's setupAdapter restores
            // it from preferences.
            saveListState();
            reloadPlaylist();    // ends with enableRefresh
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio87726");
            actionHandled = true;
        }
        return actionHandled || super.onOptionsItemSelected(item);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Resolution order: the stored PLAYLIST_MODE, then the local playlist's mode, then the
        // service's, then SEQUENTIAL. An unknown stored name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index and goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: {    // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        gettingTrackInfo = selectedItem;
                        // Showing dialog 3 makes onPrepareDialog start the fetch for
                        // gettingTrackInfo.
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {    // ringtone
                if (ringtoneAllowed) {
                    // If system settings can be written, the flow moves on to the storage
                    // permission step; otherwise the write-settings dialog comes first and
                    // onActivityResult resumes it.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        showWriteSettingsDialog(1, itemId);
                    }
                }
                break;
            }
            case 2: {    // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        showWriteSettingsDialog(2, itemId);
                    }
                }
                break;
            }
            case 3: {    // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        showWriteSettingsDialog(3, itemId);
                    }
                }
                break;
            }
            case 4: {    // share
                if (shareAllowed) {
                    // A missing playlist or item gets an error toast; only a built intent is
                    // started.
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String fullText = getTrackDescription(selectedItem);
                            if (fullText.length() == 0) {
                                fullText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, fullText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            }
            case 11: {    // download and play from cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only remote items that are not live streams can be downloaded.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // A PLAY intent for the track is wrapped in a PendingIntent and handed to
                        // the cache service. It carries the playlist id, the manager prefix and a
                        // PendingIntent that reloads the playlist file. Fresh request codes from
                        // RequestCodes.next keep these PendingIntents from matching earlier ones,
                        // which with flag 0 would return the older extras.
                        int requestCode = RequestCodes.next();
                        Playlist curPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this,
                            AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (curPlaylist != null) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio87726_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio87726_PlaylistManager.createLoadIntent(this, "Radio87726_playlist.json");
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playerIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playerIntent != null) {
                            // A bound cache service takes the download call directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the player PendingIntent
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri, false, true, playerIntent);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playerIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio87726");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {    // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Plain download follows the same bound-or-intent split with AUTOPLAY
                        // false.
                        if (cacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadDefault(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {    // cancel download
                // Cancelling a download works only while the cache service is bound.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {    // play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87726");
                break;
            }
            case 16: {    // pause
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {    // stop
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {    // clear cached item
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Clearing an item stops playback first if it is the current track on the
                    // service, then resets its cached progress to 0. Rows are redrawn only if
                    // something was actually reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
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
            }
            case 19: {    // remove cache file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Deleting the cached file uses the bound service or, when unbound, a
                        // DELETE intent for the item's uri.
                        if (cacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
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

    /**
     * Builds the share text, wrapped in the listening_to string unless empty. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A space and the uri
     * follow when the item has a web URL. Without a title only the uri is used, and a null item
     * yields "".
     */
    private String getTrackDescription(AudioItem item) {
        String fullText = "";
        if (item != null) {
            String albumItemTitle = item.title;
            if (albumItemTitle != null && albumItemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    fullText = albumItemTitle + " (";
                    if (hasArtist) {
                        fullText += artist;
                        // Commas appear only between parts that are present. Example: no artist,
                        // album "B" and year "2001" give "Song (B, 2001)"; with only a year it is
                        // "Song (2001)".
                        if (hasAlbum) {
                            fullText += ", " + album;
                        }
                        if (hasYear) {
                            fullText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullText += album;
                        if (hasYear) {
                            fullText += ", " + year;
                        }
                    } else if (hasYear) {
                        fullText += year;
                    }
                    fullText += ")";
                } else {
                    fullText = albumItemTitle;
                }
                if (item.isRemote()) {
                    if (fullText.length() > 0) {
                        fullText += " ";
                    }
                    fullText += item.uri;
                }
            } else {
                // Without a title the uri is used alone, with no remote check, and a null or empty
                // uri leaves the text empty, so no listening_to wrapping is applied.
                String baseName = item.uri;
                if (baseName != null) {
                    if (baseName.length() > 0) {
                        fullText = item.uri;
                    }
                }
            }
        }
        if (fullText.length() > 0) {
            fullText = getString(R.string.listening_to, fullText);
        }
        return fullText;
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog calls it for dialog 2. */
    void refreshControls() {
            // Does nothing unless the dialog is meant to be showing and its view has been inflated
            // by onCreateDialog.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String trackTitle = trackInfoTitle;
                // A null or empty title shows the track_has_no_title text.
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = getString(R.string.track_has_no_title);
                }
                titleText.setText(trackTitle);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, shoutcast and description follow one pattern: heading, divider
            // line and text are shown only for a non-empty value and are set to GONE otherwise.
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
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                    // The scroll restore is posted so it runs after the new text has been laid
                    // out; run inline, the scroll range could still be too short.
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

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 3 is prepared on every show, so each show starts a fresh fetch for
        // gettingTrackInfo.
        if (dialogId == 2) {    // track info
            refreshControls();
        } else if (dialogId == 3) {    // getting track info
            final AudioItem trackItem = gettingTrackInfo;
            // With no item to fetch, removal is posted rather than run inline, because this runs
            // while the dialog is being shown.
            if (trackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // For live streams, a StreamInfoTask fetches stream details. If the uri equals
            // lastBad7Html, unknown info is shown at once instead of fetching again, and only the
            // no-page and bad-page errors are recorded into lastBad7Html.
            if (trackItem.type.isLiveStream()) {
                if (isDifferentHtml(trackItem.uri)) {
                    gettingTrackInfo = trackItem;
                    StreamInfoTask.ResultListener infoFetched = new StreamInfoTask.ResultListener() {
                        @Override
                        public void onStreamInfo(StreamInfo info) {
                            showTrackInfo(trackItem, info);
                        }

                        @Override
                        public void onError(String html, int code) {
                            if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                lastBad7Html = html;
                            }
                        }
                    };
                    StreamInfoTask streamInfoTask = new StreamInfoTask(infoFetched);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{trackItem.uri});
                    return;
                }
                showTrackInfo(trackItem, StreamInfo.unknown());
                return;
            }
            gettingTrackInfo = trackItem;
            TrackInfoCallback infoFetched = new Radio87726TrackInfoLoadedCallback(this, trackItem);
            // Assets are opened from the playlist folder, or from the fixed folder without a
            // playlist. Example: folder "Radio87726/radio_playlist_60" and uri "a.mp3" open
            // "Radio87726/radio_playlist_60/a.mp3"; an empty folder leaves the uri as is.
            if (trackItem.isAsset()) {
                AssetInfoTask infoTask = new AssetInfoTask(infoFetched);
                trackInfoTask = infoTask;
                try {
                    String filepath = trackItem.uri;
                    String prefix = playlist != null ? playlist.folder : "Radio87726/radio_playlist_60";
                    if (prefix != null && !"".equals(prefix)) {
                        filepath = prefix + "/" + filepath;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(filepath);
                    infoTask.execute(new AssetFileDescriptor[]{afd});
                } catch (IOException ex) {
                    ex.printStackTrace();
                    trackInfoTask = null;
                    gettingTrackInfo = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showTrackInfo(trackItem, StreamInfo.unknown());
                            }
                        });
                    }
                }
                return;
            }
            // Any other item is fetched from its uri by a RemoteInfoTask, reporting to the same
            // callback as assets.
            RemoteInfoTask infoTask = new RemoteInfoTask(infoFetched);
            trackInfoTask = infoTask;
            infoTask.execute(new String[]{trackItem.uri});
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2: {    // track info
                LayoutInflater inflator = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that refreshControls and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int id) {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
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
            case 3: {    // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it anew; nothing happens if no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Fetch state is cleared right away; the UI work is posted to the handler, which also
        // allows this to be called from a fetch callback.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");
                    String shoutcast = "";
                    // Without real info, the title is the item's title. Otherwise the song title
                    // follows after a blank line, for example "Station" and "Tune" give "Station"
                    // + newline + newline + "Tune". An empty song title leaves the item title
                    // alone.
                    if (info == null || info == StreamInfo.unknown()) {
                        trackInfoTitle = item.title;
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block has five lines: status (online when status is not 0),
                        // current and unique listeners, peak, max and bitrate.
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so refreshControls hides their sections
                    // for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which calls refreshControls to
                    // fill the view from the fields set just above.
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first. */
    void dismissDialogs() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private boolean isDifferentHtml(final String html) {
        // False for null; otherwise true unless the value equals lastBad7Html.
        return html != null && !html.equals(lastBad7Html);
    }

    // Copies the current track of the service playlist to the new playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to playlist first, so the index copy below runs only when the
        // service's playlist is not equal to it yet still matches it. A non-matching service
        // playlist returns early and keeps its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept unless it is -1 or its item there
                    // differs from the service's current item. In that case the current item is
                    // looked up in the new playlist, first as an item and then by uri, and an
                    // index not found leaves the new playlist's index unchanged.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Whenever the service holds a playlist, its playback state is copied; the service
                // then receives the new playlist, including when it had none before.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    // Receives the broadcasts of the AudioService

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist, so playback of
            // another playlist does not alter these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must carry an exact PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the progress and shows play. The title is blanked unless it
                    // is null or already the no_track text.
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the controls, which also restarts the one-second progress
                    // poll, and stops any blinking.
                    case Playing: {
                        isSeekBarEnabled();
                        isTimeTextEnabled();
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows, since they show which item is playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, that is "0:00".
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    isTimeTextEnabled();
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new text is replaced by "" when the
                // current title is something other than no_track; for example a stopped player
                // showing "Song" gets "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                // Errors are shown in the title row when a message is present.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Syncs the cache state of the playlist items with the AudioCacheService
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... voids) {
            // Runs off the main thread and reconciles each tracked item's cache state with the
            // files on disk and with the service's state. It returns whether anything changed, and
            // onPostExecute then redraws the rows unless the task was cancelled.
            boolean altered = false;
            if (playlist != null && cacheService != null) {
                boolean cacheUsable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled() each pass, so the cancel in onStop ends it
                    // between items.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String fileUri = item.uri;
                        boolean isSelectedItem = item.isSameAs(currentItem);
                        if (cacheService.isTracked(fileUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(fileUri);
                            // A cached item whose file is gone, or whose storage is unusable,
                            // loses its cached flag.
                            if (cacheItem.cached) {
                                if (!(cacheUsable && isCachedFileAvailable(cacheItem.fileName))) {
                                    cacheService.setItemFlag(fileUri, false);
                                    altered = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setItemFlag(fileUri, true);
                                } else {
                                    cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                                altered = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued items start downloading only when downloading is allowed, and
                            // only for remote items that are not live streams.
                            if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.downloadDefault(item.uri);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                || cacheItemState == CacheItem.CacheState.STREAMING)
                                && (!playingPlaylist || !isSelectedItem)) {
                                cacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                altered = true;
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (playingPlaylist && isSelectedItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
                                }
                                altered = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                                altered = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-flag and DOWNLOADED checks run; any item
                    // that needs no change is skipped.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String fileUri = item.uri;
                        if (cacheService.isTracked(fileUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(fileUri);
                            if (cacheItem.cached) {
                                if (cacheUsable && isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setItemFlag(fileUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheUsable && isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setItemFlag(fileUri, true);
                                } else {
                                    cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                            }
                            altered = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return altered;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The Boolean result is unboxed here, and rows are redrawn only when a change was
            // reported and the task was not cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service gets the new playlist is decided before the playlist is
            // replaced. It does when the service exists and either holds no playlist or holds one
            // matching the old playlist; && binds tighter than || in the test.
            if ("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The stored repeat and shuffle modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio87726_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // The freshly loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    updateNowPlayingUi();
                    // Restores blinking if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // A missing or outdated file leads to a rebuild from the resource arrays, which
                // starts the refresh spinner.
                reloadPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Handled like a load, except that the playlist is not saved from here; the expand
                // request already asked the manager to save, and the spinner is stopped whether or
                // not a playlist arrived.
                boolean updateService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio87726_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    isCachingEnabled();
                }
                disableRefresh();
            } else if ("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses leave it. An unknown
                    // status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            disableRefresh();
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
            String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
        // phone service for ringtones. Each failure shows its own toast and returns before the
        // service is started.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Only TYPE_RINGTONE needs a phone; notification and alarm sounds can be set on devices
        // without phone service.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type;
        // its result arrives as a RINGTONE_SET or ERROR broadcast, for which onStart registers a
        // receiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        // Every call in this class passes one of the three RingtoneManager types; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameResId);
    }
}
