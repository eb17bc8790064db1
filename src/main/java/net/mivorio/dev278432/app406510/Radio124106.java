/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second bound AudioCacheService for downloads and cache state. The playlist is either built at
 * once from resource arrays or requested from Radio124106_PlaylistManager through LOAD, EXPAND and
 * SAVE service intents, whose results return as local broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers and onStop undoes this, so broadcasts
 * are only handled between those calls. Playback state flows back through AudioServiceReceiver,
 * updateFromService and progressRunnable into the title, time text, seek bar and play/pause
 * buttons. Context menu actions use the group id as the action and the item id as the track
 * position; ringtone actions keep pendingType and pendingPosition across permission dialogs and
 * callbacks.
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
 * Registers itself as the button click listener and passes itself as both the item-click and the
 * context-menu listener when refreshList creates the PlaylistAdapter, so list taps arrive at
 * onItemClick, onCreateContextMenu and onContextItemSelected below.
 */
public class Radio124106 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
	/**
	 * Used as the folder of every playlist this activity builds, and as the asset folder prefix
	 * for track info when no playlist exists yet.
	 */
	private static final String DEFAULT_STORAGE_KEY = "Radio124106/radio_playlist_87";
	/**
	 * The same name goes into every LOAD, SAVE and EXPAND intent and into createLoadIntent, so all
	 * of them read and write one stored playlist.
	 */
	private static final String DEFAULT_PLAYLIST_FILENAME = "Radio124106_playlist.json";

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean sEnabled = true;

    /*package*/ int appNameRes = -1; // name of the application
    private int toolbarColor;

    /*package*/ Playlist playlist;
	/**
	 * Pending ringtone action: 1 ringtone, 2 notification, 3 alarm, -1 none. It survives the
	 * permission dialogs and is also the request code given to requestPermissions, so
	 * onRequestPermissionsResult can map the code back to a ringtone type.
	 */
	private int pendingType = -1;
    /**
     * Track position paired with pendingType; both are reset to -1 whenever a request completes,
     * is refused or is cancelled.
     */
    private int pendingPosition = -1;
    private TextView trackTitleView;
    private TextView timeView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    /**
     * The last text given to setTrackTitle; it is saved across restarts and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation and the flag is cleared once it runs or stops.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
     * the manager can expand.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
	/**
	 * Track info dialog state is held in fields rather than views so onSaveInstanceState can store
	 * it and prepareTrackInfoDialog can refill a recreated dialog.
	 */
	boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text, saved across restarts and reset to 0 whenever new
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is up, and it is
     * cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info AsyncTask, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it skips the stream info fetch and
     * shows unknown info; its value survives restarts through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager can expand; onRestart and
     * onStop act only when it is set.
     */
    private boolean playlistIsExpandable;
    /**
     * True on a fresh start not opened from a notification; cleared once a first-track decision
     * has been made with both the playlist and the service present.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder on connection and cleared in onDestroy; every use below is guarded
     * because it stays null until the service connects.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showMessage, so a quick series of mode changes replaces the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Start value only; applyToolbarColor, called at the end of onCreate, replaces it when the
     * toolbar theme resolves or a colour is passed in.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These flags gate the context menu entries; as initialised and never reassigned here, only
     * the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;

    /**
     * Created during activity construction on the main thread, so runnables posted from background
     * task callbacks run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    // Playback service variables

    private boolean serviceBound = false;
    /**
     * Set before bindService in onStart and playTrack so a second onStart does not issue a second
     * bind while the first is pending.
     */
    private boolean serviceBinding = false;

    // Audio service binder

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; if get() yields null, the null checks
            // below skip playlist reconciliation.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons first, so the UI reflects the service's own state
            // before playlists are reconciled.
            updateFromService();

            // A service left paused on this activity's playlist makes the time text blink again
            // after reconnection.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one adopts this activity's playlist
                // without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
                }

                // Play only if the service is stopped, or paused on a different list; for example
                // a service paused on this same list keeps its paused track and autoplay is
                // skipped.
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
                // An explicit track from the launching intent wins over playing the first track;
                // both requests are cleared after this decision even when nothing was played.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. onStop still unbinds while the binding flag is true.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;

    /**
     * Links the activity to AudioCacheService; cacheBound tracks the live connection, while
     * cacheBindRequested tracks whether onStop must unbind.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService =  (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current cache file is switched first and the per-activity file is then loaded on
            // top of it, when available.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio124106_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The session belongs to the lost connection, so it is dropped with it.
            cacheSession = null;
        }
    };

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared ParentChecker under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Main Activity onCreate method
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in a fixed order: views and list first, then saved state, then the launching
        // intent, then the playlist source, since the playlist branch reads flags restored from
        // the bundle.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio124106_activity_title);

        // The stub is filled with the radio controls; the buttons are looked up afterwards because
        // they live in the inflated layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Assign layout resource
            stub.setLayoutResource(R.layout.radio_controls);
            // Set inflated ID to null to avoid having the same ID
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // A failed inflation hides the stub so no empty placeholder stays on screen.
            if (view == null) stub.setVisibility(View.GONE);
        }

        // Each button may already have been found by setPlayButtons; it is looked up only when
        // missing and always routed to onClick.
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

        // Init the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the adapter's content changes.
        recyclerView.setHasFixedSize(true);

        // Set up the recycler view's layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // NOTE: do not create an adapter here. We'll create an adapter
        // based on a playlist later.

        if (appNameRes == -1) {
            // Resolved once; an instance that already holds a value keeps it.
            appNameRes = AppUtils.getAppNameResId(this);
        }

        // True when track info was showing or being fetched before a restart
        boolean changed = false;

        if (savedInstanceState != null) {
            // Keys here must match those written in onSaveInstanceState, including the exact
            // spelling "LastBad7Html".
            changed = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = changed;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch in progress at restart is not resumed here; the restored item makes the
            // progress dialog's prepare step start a new fetch if that dialog is shown again.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfo != null) {
				changed = true;
			}

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once instead of waiting for the next service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean cancelAutoPlay = false;

        // The intent's track is honoured only on a fresh start, so a rotation does not replay it;
        // a launch from the notification suppresses playing the first track.
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            cancelAutoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch with no extras gives autoPlayTrack -1 and autoPlayFirst true; a
        // relaunch from the notification gives autoPlayFirst false.
        autoPlayFirst = savedInstanceState == null && !cancelAutoPlay;

        // No load or expand is in progress in the manager, so the playlist must be obtained here.
        if (!Radio124106_PlaylistManager.isLoading(this)) {
            // Not loading a saved playlist. But is there an embedded playlist?

            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio124106_track_types, R.array.Radio124106_track_files);
            if (playlistIsExpandable) {
                // This is an expandable playlist. See if it's time to refresh from the server.

                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as the LOAD intent's maximum
                // age; it becomes 0 when track info was showing or being fetched before the
                // restart.
                long cachePeriod = 24 * 60 * 60 * 1000;

                if (showingTrackInfo || changed) {
                    cachePeriod = 0;
                }
                setPlaylistIntentTo(cachePeriod);
            }
            else {
                // Built synchronously from four resource arrays, so the list is ready without a
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = DEFAULT_STORAGE_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
						this,
						R.array.Radio124106_track_files,
						R.array.Radio124106_track_titles,
						R.array.Radio124106_track_descriptions,
						R.array.Radio124106_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeValue();
                // Repeat starts OFF here, while playlists delivered by the manager take the stored
                // repeat mode.
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id; expandPlaylist uses the same id, so
                // both paths produce lists with one identity.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // Creates the adapter and applies autoplay if the service is already connected;
                // otherwise onServiceConnected applies it.
                refreshList();
            }
        }
        else {
            // Saved playlist exists. Do we expect to be able to expand it?
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio124106_track_types, R.array.Radio124106_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // An expansion already running restarts the progress animation, or defers it until the
            // menu exists.
            if (Radio124106_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // If we're reheating a stale playlist, it is reloaded by onRestart.
        }

        // Volume changes here manipulate the normal music volume, even when no music is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The current rotation is recorded when the display can be read.
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor derive the accent colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Content ad loading is repeated when the base activity signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    @Override
    protected void onRestart() {
        // On return to the activity, an expandable playlist is reinstated from the manager's last
        // status: EXPANDED runs the expansion again, SAVED reloads the stored file with a one-day
        // age limit, other statuses do nothing.
        super.onRestart();
        // Reload playlist after we return to reinstate any changes.
        if (playlistIsExpandable) {
	        AdManager.refresh();
	        PlaylistStatus status = Radio124106_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long cachePeriod = 24 * 60 * 60 * 1000;
                setPlaylistIntentTo(cachePeriod);
            }
        }
    }
    
    private int lastRotation = -1;

    // SetRingtoneReceiver listens for broadcasts sent by
    // SetRingtoneService.

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action
            }
            else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
                // No action
            }
        }
    }

    /**
     * Notifies this activity that the playlist manager has loaded or
     * expanded a playlist.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Operator precedence groups this as: no service, or (a service playlist exists
                // and differs). Example: service holding the same tracks keeps the flag true;
                // service holding other tracks makes it false.
                boolean replaceAfterRefresh = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    replaceAfterRefresh = false;
                }

                // Lists from the playlist manager take the stored repeat mode and the shuffle
                // mode this activity uses, whatever was stored with them.
                Playlist.RepeatMode repeatMode = getRepeatModeValue();

                Playlist.ShuffleMode shuffleMode = getShuffleModeValue();

                // The manager hands its result over through a static holder rather than the
                // intent.
                Playlist loaded = Radio124106_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before refreshList, so autoplay in refreshList sees
                    // the service already holding the new list.
                    applyPlaylistToService(playlist);

                    // If PlaylistAdapter has already been created, it will accept the new
                    // playlist into its array of holders.

                    refreshList();

                    // Only a loaded list is saved here; an expanded list was requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // The flag can only be true when audioService is non-null, by the condition
                    // that set it.
                    if (replaceAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updateFromService();

					// A service paused on this playlist resumes the blinking time text, as after a
					// reconnection.
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so an expansion from the resource arrays is
                // started instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceAfterRefresh = true;

                // Same replacement rule as for a loaded playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    replaceAfterRefresh = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeValue();

                Playlist.ShuffleMode shuffleMode = getShuffleModeValue();

                Playlist loaded = Radio124106_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    // If PlaylistAdapter has already been created, it will accept the new
                    // playlist into its array of holders.

                    refreshList();

                    if (replaceAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The animation stops even when the manager delivered no playlist, so it cannot
                // keep spinning.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
					// Only a failed expansion needs handling: the refresh animation is stopped.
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
     * Applies a newly loaded playlist to the audio service. If the service holds
     * another playlist with the same tracks, its current track and playback state
     * are carried over; if it holds a different track list, nothing is applied.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Callers assign the field before calling, so playlist and newPlaylist are the same object
        // at both call sites shown.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // A service list with different tracks makes this return early, leaving the
                // service untouched; with the same tracks the current item is located in the new
                // list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched by identity, then by uri.
                    // Example: index 2 but item moved to 4 gives indexOf result 4.
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(i),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = newPlaylist.indexOf(item);

                            if (i == -1) {
                                i = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            i = -1;
                        }
                    }

                    // A missing item leaves index -1, and the new list's own current index stays.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // Playback state is copied from the service whenever it held a playlist, so the
                // adapter shows the right play state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Copy the current playlist to the playlist manager class,
     * and launch it with the "save" action.
     */

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.action.SAVE", null, Radio124106.this, Radio124106_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        Radio124106_PlaylistManager.setCurrentPlaylist(playlist);
        Radio124106.this.startService(intent);
    }
    
    /**
     * Builds an empty playlist shell with the same folder and id as onCreate, hands it to the
     * manager, and asks it to fill and save it from the resource arrays; the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio124106_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = DEFAULT_STORAGE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeValue();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio124106_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124106_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124106_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124106_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124106_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the stored playlist if it is not older than cachePeriod
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void setPlaylistIntentTo(long cachePeriod) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.action.LOAD", null, Radio124106.this, Radio124106_PlaylistManager.class);
    	intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", cachePeriod);
        startService(intent);
    }

    /**
     * Puts the current playlist into the list and then applies any pending autoplay; safe to call
     * before onCreate has found the list, where it does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // If the recycler view doesn't already have an adapter it just needs to be initialized for
        // the first time.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio124106);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            // The recycler view already has an adapter, we just need to assign a new playlist to
            // it.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is restored after each adapter change, so a reloaded list
        // opens where the user left it.
        restoreScroll();

        // Without a service nothing is cleared, leaving the autoplay request for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // The requested track is played only while the service is stopped, or paused on a
            // different list. A service paused on this same list keeps its paused track.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            else {
                // Neither request is pending, so autoPlayFirst keeps its false value.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preference file, separate from the per-activity
     * preferences used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Source order: stored preference, then this playlist's mode, then the service's, then
     * SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleModeValue() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPrefs();
        String savedMode = pref != null ? pref.getString(PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored repeat mode wins; with nothing stored the mode is OFF, not the playlist's own.
     */
    private Playlist.RepeatMode getRepeatModeValue() {
        SharedPreferences pref = getPrefs();
        String savedMode = pref != null ? pref.getString(REPEAT_MODE, null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads the first fully visible row saved by saveState; with nothing saved the list scrolls to
     * row 0.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // State is saved on every pause, so the scroll row and current track survive even if the
        // activity is later killed.
        saveState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
     protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back under the same name in onCreate.
        super.onSaveInstanceState(outState);

		// The item is written only while a fetch is in progress, so a restart with no fetch
		// restores null.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only when it is showing; otherwise the key is
        // omitted and onCreate falls back to 0.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);

    }

	/**
	 * Preference keys in the shared file returned by getPrefs.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Records the first completely visible row, plus the playback state and current index of the
     * playlist.
     */
    private void saveState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (for example an empty list), so row 0 is stored
            // instead.
            if (i == -1) {
                i = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * isPlaylistActive
     * @return  true if our playlist is the audio service's current playlist
     */
    private boolean isPlaylistActive() {
        // Tracks-based matching, so a different instance holding the same tracks still counts as
        // active.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the share text for one track. Example: title "Song", album "A", artist "B", year
     * "1999" gives "Song (A, B, 1999)"; with only artist and year, "Song (B, 1999)"; with only
     * year, "Song (1999)".
     */
    private String getListeningText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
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
                    }
                    else {
                        if (!hasArtist) {
                            if (hasYear) {
                                title += year;
                            }
                        }
                        else {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    }
                    title += ")";
                }
                // Remote tracks append their uri after a space, so the shared text carries the
                // address.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                shareText = title;
            }
            else {
                // A track without a title shares its uri alone; with neither, the result stays
                // empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        // Only non-empty text is wrapped in the listening_to string, so callers can detect the
        // empty case and substitute their own fallback.
        if (shareText.length() > 0) {
            shareText = getString(R.string.listening_to, shareText);
        }
        return shareText;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124106_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Menu items are then trimmed to what this playlist supports.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        boolean result = true;

        // The share item is forced into the toolbar with its icon; when sharing is off it is
        // removed.
        if (showShare) {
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

        // The refresh item is remembered for the progress animation; a request made before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu with the inflater already used here.
        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions, including the "refresh" action
     * that launches the process of refreshing the list of tracks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Mode and refresh cases only set handled when they act; unhandled items fall through to
        // the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This screen always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
			}
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
			}
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh : {
				// The scroll row is saved before the list is rebuilt by the expansion.
				saveState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124106");
                handled = true;
            } break;
            case R.id.share : {
                // Text comes from the service's now-playing text plus the remote uri, else from
                // the playlist's current item, else the app name, in that order.
                String statusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a track title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        statusText += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (statusText.length() > 0) {
                                statusText += " ";
                            }
                            statusText += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText += getListeningText(playlist.getCurrentItem());
                }

                if (statusText.length() == 0) {
                    statusText =
                        getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                // Shuffle changes leave handled false, so the base class also sees these items.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
        }

        // Short-circuit: the base class is consulted only when no case above handled the item.
        handled = handled || super.onOptionsItemSelected(item);

        return handled;
     }

    /**
     * Starts the progress animation on the refresh item, or flags it to be
     * started once the item is available.
     */
    private void startRefreshAnimation() {
        // The action view is expanded as the progress indicator; the flag is cleared because the
        // animation is now running.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The refresh item isn't there yet; start the progress when it is ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the progress animation on the refresh item.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without an item, so a deferred start is cancelled too.
        startProgressWhenReady = false;
    }

    /**
     * AudioServiceReceiver receives broadcast updates from AudioService
     * about the status of track playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist are dropped, so another screen's playback
            // never changes these controls.
            boolean proceed = isPlaylistActive();
            if (!proceed) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                // The player type extra is read but its value is not used.
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared: title from the service, pause button shown,
                    // time reset to 0:00 and the blink stopped with the time visible.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        setPlayButtons(true);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateFromService();

                        setPlayButtons(true);

                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and blinks the time text.
                    case Paused:
                        setPlayButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // when needed.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayButtons(false);

                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it holds a real track title; null or the
                        // no_track text stays as it is.
                        boolean clearText = false;

                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            clearText = true;
                        }
                        if (!clearText) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Any state change redraws the list so row play indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when present and always update the time text.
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
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track; a stopped service with a real title shows
                // an empty title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
			else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Empty receiver; any broadcast delivered to it is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which the adapter may report for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124106");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the group id as the action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 info) and the item id as the track position, which onContextItemSelected
        // decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony hardware, as reported by hasCellular.
            if (ringtoneAllowed && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This event is triggered soon after onCreateContextMenu
     * if the contextual action menu item was selected. This
     * gives us an opportunity to perform the defined action.
     */

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // The item id carries the track position set in onCreateContextMenu, not a resource id.
        int position = menuItem.getItemId();

        // -1 cannot be a track position, so such items go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        int groupId = menuItem.getGroupId();

        // The group id picks the action and the item id holds the track position, as set by
        // onCreateContextMenu.
        switch (groupId) {
            case 1 /*ringtone*/: {
                if (ringtoneAllowed) {
                    // Writing system settings comes first; without it the user is sent to the
                    // system screen and setAudioAs runs on return through onActivityResult.
                    if (canWriteSettings()) {
                        setAudioAs(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2 /*notification*/: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3 /*alarm*/: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            case 4 /*share*/: {
                if (shareAllowed) {
                    // A missing playlist or item shows a toast and no share sheet opens.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String statusText = getListeningText(audioItem);
                            if (statusText.length() == 0) {
                                statusText =
                                    getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        }
                        else {
                            Toast.makeText(
                                Radio124106.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else {
                        Toast.makeText(
                            Radio124106.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6 /*info*/: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The progress dialog's prepare step reads this item and starts the fetch.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11 /*play next*/: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams can be queued for playing
                    // after download.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two separate request codes are used so the PLAY and LOAD pending intents
                        // do not replace each other.
                        int reqCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String trackTitle = item.title;

                        Intent audioIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (playlist != null) {
                            audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio124106_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
                        }

                        // The pending LOAD intent is handed along so the playlist can be reloaded
                        // from the stored file when the download triggers playback.
                        Intent loadIntent = Radio124106_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
                        audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent audioPendingIntent = PendingIntent.getService(this, reqCode, audioIntent, 0);
                        if (audioPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the autoplay
                            // intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri, false, true, audioPendingIntent);
                            }
                            else {
                                Intent intentSvc = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentSvc.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                intentSvc.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intentSvc.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                startService(intentSvc);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio124106");
                        }
                        else {
                            Toast.makeText(Radio124106.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12 /*download full*/: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Without a bound cache service the DOWNLOAD intent is started after the
                        // switch; with one the download is requested directly.
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                        }
                        else {
                            audioCacheService.downloadDefault(item.uri);
                        }
                    }
                }
                break;
            }
            case 13 /*cancel*/: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14 /*play in list*/:
            case 15 /*play in details*/: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124106");
                break;
            }
            case 16 /*pause*/: {
                // Pause applies only when the service plays this playlist and this row is its
                // current track.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            }
            case 17 /*stop*/: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            }
            case 18 /*reset*/: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    // The current track on this playlist is stopped before its progress is reset
                    // to 0; any other row only has its progress reset, which needs the cache
                    // service.
                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }
                    // The list is redrawn only if a reset actually happened.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19 /*delete*/: {
                if (playlist != null) {
                    AudioItem item =  playlist.getItem(position);
                    if (item != null) {
                        // Same pattern as the download case: an intent when the cache service is
                        // unbound, a direct call otherwise.
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                        }
                        else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Cases that built an intent (download, pause, stop, delete) have it started here, after
        // the switch.
        if (intent != null) {
            startService(intent);
        }

        // Every group reaching this point counts as handled, even when its guards did nothing.
        handled = true;

        return handled;
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        // The fetch is cancelled and its item dropped so no dialog is shown for a destroyed
        // activity.
        if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        // Dropped so later callbacks see no service; unbinding itself happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    // Dialogs for the track information and its progress

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: id 2 shows the track info, id 3 the indeterminate progress while it is
		// fetched.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				{
                    // The inflated view is kept in trackInfoView so prepareTrackInfoDialog and
                    // onSaveInstanceState can reach its fields and scroll view.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView);

					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
						                    int which) {
                            // Closing by OK or cancel clears the flag, so a restart does not
                            // reopen the dialog.
                            showingTrackInfo = false;
						}
					});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
						}
					});

					dialog = builder.create();
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog cancels the fetch and removes the
								// dialog so a later request recreates it from scratch.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
                                    gettingTrackInfo = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				}
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

    /**
     * Fills the track info dialog from the trackInfo fields; the track info pieces call it before
     * showDialog(2), and onPrepareDialog does it for that dialog.
     */
    void prepareTrackInfoDialog() {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTextView != null) {
                // An empty title shows the track_has_no_title text instead of a blank line.
                trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
            }
            View trackInfoHeading;
            View trackInfoUnderlineView;
            trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
            trackInfoUnderlineView = trackInfoView.findViewById(R.id.artist_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream status, description) shows its heading,
            // underline and text only when its value is non-empty, and hides all three otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (trackInfoHeading != null) {
                    trackInfoHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoUnderlineView != null) {
                    trackInfoUnderlineView.setVisibility(View.VISIBLE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoArtist);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackInfoHeading != null) {
                    trackInfoHeading.setVisibility(View.GONE);
                }
                if (trackInfoUnderlineView != null) {
                    trackInfoUnderlineView.setVisibility(View.GONE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setVisibility(View.GONE);
                }
            }
            trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
            trackInfoUnderlineView = trackInfoView.findViewById(R.id.album_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (trackInfoHeading != null) {
                    trackInfoHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoUnderlineView != null) {
                    trackInfoUnderlineView.setVisibility(View.VISIBLE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoAlbum);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackInfoHeading != null) {
                    trackInfoHeading.setVisibility(View.GONE);
                }
                if (trackInfoUnderlineView != null) {
                    trackInfoUnderlineView.setVisibility(View.GONE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setVisibility(View.GONE);
                }
            }
            trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
            trackInfoUnderlineView = trackInfoView.findViewById(R.id.year_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (trackInfoHeading != null) {
                    trackInfoHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoUnderlineView != null) {
                    trackInfoUnderlineView.setVisibility(View.VISIBLE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoYear);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackInfoHeading != null) {
                    trackInfoHeading.setVisibility(View.GONE);
                }
                if (trackInfoUnderlineView != null) {
                    trackInfoUnderlineView.setVisibility(View.GONE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setVisibility(View.GONE);
                }
            }
            trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            trackInfoUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (trackInfoHeading != null) {
                    trackInfoHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoUnderlineView != null) {
                    trackInfoUnderlineView.setVisibility(View.VISIBLE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoShoutcast);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackInfoHeading != null) {
                    trackInfoHeading.setVisibility(View.GONE);
                }
                if (trackInfoUnderlineView != null) {
                    trackInfoUnderlineView.setVisibility(View.GONE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setVisibility(View.GONE);
                }
            }
            trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
            trackInfoUnderlineView = trackInfoView.findViewById(R.id.description_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (trackInfoHeading != null) {
                    trackInfoHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoUnderlineView != null) {
                    trackInfoUnderlineView.setVisibility(View.VISIBLE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoDescription);
                    trackInfoTextView.setVisibility(View.VISIBLE);
	                {
		                // The scroll is posted so it runs after the dialog lays out the new text;
		                // scrolling immediately would have no content height to scroll within.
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
            }
            else {
                if (trackInfoHeading != null) {
                    trackInfoHeading.setVisibility(View.GONE);
                }
                if (trackInfoUnderlineView != null) {
                    trackInfoUnderlineView.setVisibility(View.GONE);
                }
                if (trackInfoTextView != null) {
                    trackInfoTextView.setVisibility(View.GONE);
                }
            }
    }

    /**
     * onPrepareDialog
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		// The fetch starts each time the progress dialog is prepared, which is every showDialog of
		// id 3.
		super.onPrepareDialog(id, dialog);

		switch (id) {
        case DIALOG_TRACK_INFO: {
            prepareTrackInfoDialog();
        } break;
        case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem audioItem = gettingTrackInfo;
            // With no item there is nothing to fetch; removal is posted so it runs after this
            // prepare call has returned.
            if (audioItem == null) {
                // Shouldn't happen
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Live streams query the stream status page, unless its uri is the one stored in
            // lastBadHtml, which shows unknown info at once.
            if (audioItem.type.isLiveStream()) {
                if (isNewHtml(audioItem.uri)) {
                    gettingTrackInfo = audioItem;
                    StreamInfoTask.ResultListener listener = new Radio124106StreamInfoListener(this, audioItem);

                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(audioItem.uri);
                }
                else {
                    showTrackInfo(audioItem, StreamInfo.unknown());
                }
            }
            else {
                gettingTrackInfo = audioItem;

                // Non-stream tracks read their metadata through an asset or remote task; this
                // callback posts the result to the UI thread, fills the fields and swaps the
                // progress dialog for the info dialog.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo asyncInfo) {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty or missing fetched title falls back to the playlist
                                    // item's title; album, artist and year become empty when
                                    // nothing was fetched.
                                    trackInfoTitle = asyncInfo != null && asyncInfo.title != null && asyncInfo.title.length() > 0
                                        ? asyncInfo.title
                                        : audioItem.title;
                                    trackInfoAlbum = asyncInfo != null ? asyncInfo.album : "";
                                    trackInfoArtist = asyncInfo != null ? asyncInfo.artist : "";
                                    trackInfoYear = asyncInfo != null ? asyncInfo.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;

                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                String fromUri = audioItem.uri;
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;

                    try {
                        String asset = fromUri;
                        // Asset paths are prefixed with the playlist folder. Example: folder
                        // "Radio124106/radio_playlist_87" and uri "a.mp3" give
                        // "Radio124106/radio_playlist_87/a.mp3"; an empty folder leaves the uri
                        // alone.
                        String folder = playlist != null ? playlist.folder : DEFAULT_STORAGE_KEY;
                        if (folder != null && ! "".equals(folder)) {
                            asset = folder + "/" + fromUri;
                        }

                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(asset);
                        assetInfoTask.execute(assetFileDescriptor);
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened ends the fetch and removes the progress
                        // dialog without showing any info.
                        e.printStackTrace();

                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(fromUri);
                }
            }
        } break;
		}
	}

	/**
     * isNewHtml
     * @param url
     * @return true if url is not the one whose stream status page last failed
     */
    private boolean isNewHtml(String url) {
        // A null url gives false, so a live stream without a uri shows unknown info.
        boolean report = false;
        if (url != null) {
            report = !url.equals(lastBadHtml);
        }

        return report;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        // Called with the result of a stream fetch or directly with unknown info; the fields are
        // filled on the UI thread and the info dialog replaces the progress dialog.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (info != null && info != StreamInfo.unknown()) {
                        String lineEnding = System.getProperty("line.separator");
                        // Example: title "Station" with song "Tune" gives "Station", two line
                        // breaks, then "Tune"; without a song title only "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0
                            ? audioItem.title + lineEnding + lineEnding + info.getSongTitle()
                            : audioItem.title;
                        // Stream details become one block: online or offline by a non-zero status,
                        // then current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast =
                            getString(
                                info.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                                + lineEnding +
                                getString(
                                    R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners)
                                + lineEnding +
                                getString(
                                    R.string.metadata_peak_listeners,
                                    info.peakListeners)
                                + lineEnding +
                                getString(
                                    R.string.metadata_max_listeners,
                                    info.maxListeners)
                                + lineEnding +
                                getString(
                                    R.string.metadata_bitrate,
                                    info.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

					showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first; the track info pieces call it. */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private View trackInfoView;

    /**
     * Runs the ringtone action once external storage may be written. With permission it acts at
     * once; without it the type doubles as the request code, so onRequestPermissionsResult can
     * finish the same action.
     */
    private void setAudioAs(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog asks first; OK requests the permission with the pending type,
            // any other answer clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String dialogMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                    dialogMessage,
                    new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
	                            case DialogInterface.BUTTON_POSITIVE: {
	                                ActivityCompat.requestPermissions(
	                                    Radio124106.this,
	                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                    pendingType);
	                                break;
	                            }
	                            case DialogInterface.BUTTON_NEGATIVE:
	                            default: {
	                                pendingType = -1;
	                                pendingPosition = -1;
	                                break;
	                            }
							}
                        }

                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }

                    });
            }
            else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
                // The request will result in a callback to onRequestPermissionsResult()
            }
        }
        else {
            // Types map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; the
            // pending action is then cleared.
            switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Request code for the write-settings screen, outside the 1 to 3 range used for permission
     * requests.
     */
    private static final int RC_WRITE_SETTINGS = 50;

    @Override
    public void onStart() {
        // Binding and registration happen here and are undone in onStop, so the activity only
        // talks to the services while started.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service

        if (!serviceBound) {
	        // The binding flag keeps repeated starts from stacking binds while the first is
	        // pending.
	        if (!serviceBinding) {
	        	serviceBinding = true;
	            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
	            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
	            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
	        }
        }
        if (!cacheBindRequested) {
            // Stores whether the bind was accepted, so onStop unbinds only a bind that was made.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio124106.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Create the audio service receiver
        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is included in the filter, though AudioServiceReceiver has no branch
            // for it.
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
        // Create the set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Create the playlist manager receiver
        if (playlistManagerReceiver == null) {
            // PLAYLIST_SAVED is included in the filter, though PlaylistManagerReceiver has no
            // branch for it.
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio124106.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with an already connected service; before connection this
        // does nothing.
        updateFromService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding one.
        if (playlistIsExpandable &&
            !Radio124106_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		// The cache sync is cancelled so it does not run on after the cache service is unbound
		// below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Both flags are reset with the unbind so the next onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
	        serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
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
        // View references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    
    private void updateFromService() {
		// Only a service playing or holding this activity's playlist updates the controls.
		if (audioService != null && isPlaylistActive()) {
	        if (audioService.hasTrack()) {
	            // The title is set only when no title view is cached; playTrack clears the cache
	            // to force this.
	            if (trackTitleView == null) {
	                setTrackTitle(audioService.getNowPlayingText());
	            }

	            int position = audioService.getPosition();

	            // A position of -1 means none is known, shown as 0:00.
	            setTimeText((position != -1)
	                ? TimeFormatter.format(position)
	                : "0:00");

	            if (audioService.isPlaying()) {
		            if (timeView != null) {
			            // Removing first keeps a single progress loop running however often this
			            // is called.
			            timeView.removeCallbacks(progressRunnable);
			            timeView.postDelayed(progressRunnable, 1000l);
		            }
	            }
	        }
	        else {
	            setTimeText("0:00");
	        }

	        if (audioService != null) {
	            setPlayButtons(audioService.isPlaying());
	        }
		}
    }

	/**
	 * Each run flips the time text between visible and invisible, giving the blink while paused.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {

				timeView.setVisibility(timeVisible
					? View.VISIBLE
					: View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	/** Runnable to update an activity's progress bar */

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
	        if (audioService == null) {
	            return;
	        }

	        if (seekBar != null) {
	            int position = audioService.getPosition();

	            if (position != -1) {
	                seekBar.setProgress(position);
		            setTimeText(TimeFormatter.format(position));
	            }
	            else {
	                // -1 is passed to the seek bar as is, and the time text shows 0:00.
	                seekBar.setProgress(position);
	                setTimeText("0:00");
	            }
	        }
	        else {
	            int position = audioService.getPosition();

	            if (position == -1) {
	                setTimeText("0:00");
	            }
				else {
	                setTimeText(TimeFormatter.format(position));
	            }
	        }

			// The next tick is posted on whichever view exists, one second later.
			if (audioService.isPlaying()) {
				if (seekBar != null) {
					seekBar.postDelayed(progressRunnable, 1000l);
				}
				else {
					timeView.postDelayed(progressRunnable, 1000l);
				}
			}
		}
	};

    @Override
    public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] results) {

		// Request codes 1 to 3 come from setAudioAs and match the ringtone types; any other code
		// goes to the base class.
		switch (requestCode) {
		case 1:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, results);
			}
		}

		// The pending action is cleared whatever the answer, so a later result cannot replay it.
		pendingType = -1;
		pendingPosition = -1;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen, a granted permission retries the pending
        // action through setAudioAs, which then checks storage permission.
        switch (requestCode) {
            case RC_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        setAudioAs(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener accept,
        DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, accept)
            .setNegativeButton(android.R.string.cancel, accept)
            .setOnCancelListener(cancel)
            .create().show();
    }

    /**
     * Set the specified playlist number as ringtone, notification, or alarm sound,
     * as specified by the type argument.
     *
     * @param position
     * @param type
     *        one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
     */
    private void setRingtone(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony present for the ringtone type; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            AudioItem itemToPlay = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    itemToPlay = playlist.getItem(position);
                }

                if (itemToPlay != null) {
                    if (itemToPlay.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The item, its folder and the ringtone type are handed to
                            // SetRingtoneService, which answers with the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", itemToPlay);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettings(int type, int position) {
        // The pending action is kept while the user visits the system write-settings screen; its
        // result returns to onActivityResult under RC_WRITE_SETTINGS.
        pendingType = type;
        pendingPosition = position;
        String dialogMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            dialogMessage,
            new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
	                    case DialogInterface.BUTTON_POSITIVE: {
	                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                        // The data uri names this package so the settings screen opens on this
	                        // app's entry.
	                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
	                        startActivityForResult(intent, RC_WRITE_SETTINGS);
	                        break;
	                    }
	                    case DialogInterface.BUTTON_NEGATIVE:
	                    default: {
	                        pendingType = -1;
	                        pendingPosition = -1;
	                        break;
	                    }
					}
                }

            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }

            });
    }

    /*package*/ boolean hasCellular() {
        // A missing telephony manager is treated as having cellular support.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns a resource string identifying the type of sound specified in a set ringtone request.
     *
     * @param type one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * @return the resource string identifying the type, localized
     */
    private String getTypeName(int type) {
        // Any other type throws IllegalArgumentException.
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public void onClick(View v) {
        // Click views are routed by id; prev, next and the indicators are handled here though
        // onCreate wires only play, pause and stop.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist and started at its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124106");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
	        if (audioService != null) {
		        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(stopIntent);
	        }
        }
	    else if (id == R.id.prev) {
		    // When this playlist is not the service's, prev and next only move the playlist's own
		    // current index and redraw the list.
		    if (isPlaylistActive()) {
		        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		        startService(prevIntent);
		    }
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						Radio124106.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
				}
			}
	    }
	    else if (id == R.id.next) {
		    if (isPlaylistActive()) {
		        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        startService(nextIntent);
		    }
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						Radio124106.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
				}
			}
	    }
	    else if (id == R.id.indicator_shuffle) {
		    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored value.
		    if (getShuffleModeValue() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    }
			else {
			    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    }
		}
	    else if (id == R.id.indicator_repeat) {
		    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode counts as
		    // OFF.
		    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		    switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				} break;
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				} break;
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				} break;
				default:
					break;
			}
		}
    }

	/**
	 * setRepeatMode
     * Updates the audio service and the playlist with the repeat mode and stores it.
     * Shows successMessage, if any.
     *
	 * @param repeatMode
	 * @param successMessage
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
		// The service, the playlist and the stored preference are all updated so later loads take
		// the same mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
			showMessage(successMessage);
		}
	}

	/**
	 * Updates this playlist and the service's playlist, which may be the same object, then stores
	 * the mode for getShuffleModeValue.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist localPlaylist = null;
		if (audioService != null) {
			localPlaylist = audioService.getPlaylist();
		}
		if (localPlaylist != null) {
			localPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE, shuffleMode.name());
				edit.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
			showMessage(successMessage);
		}
	}

    /**
     * showMessage
     *
     * @param successMessage
     */
    private void showMessage(String successMessage) {
        // Empty or null messages show nothing.
        if (successMessage != null && successMessage.length() > 0) {
            if (toast == null) {
                toast =
                    Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(successMessage);
                toast.show();
            }
        }
    }

	/*package*/ void setPlayButtons(boolean isPlaying) {
		// Playing counts only when the service plays this activity's playlist, so another screen's
		// playback shows the play button here.
		boolean playing = isPlaying;
		if (playing) {
			playing = isPlaylistActive();
		}

		// Play button is visible exactly when IT IS NOT playing the current file.

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button is visible exactly when IT IS playing the current file.

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/**
	 * -1 takes the accent colour from the toolbar theme's text colour; any other value is used
	 * directly. The play, pause and stop icons and the title and time text are then tinted with
	 * it.
	 */
	private void applyToolbarColor(int desiredColor) {
		if (desiredColor == -1) {
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		}
		else {
			accentColor = desiredColor;
		}

		// The secondary colour defaults to the accent colour and is replaced by the themed accent
		// when the toolbar theme resolves.
		secondaryColor = accentColor;
		{
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
			}
		}

		{
			ImageView imageView = (ImageView) findViewById(R.id.play);
			if (imageView != null) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView imageView = (ImageView)findViewById(R.id.pause);
			if (imageView != null) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView textView = (TextView)findViewById(R.id.track_title);
			if (textView != null) {
				textView.setTextColor(accentColor);
			}
		}
		{
			TextView textView = (TextView)findViewById(R.id.time_current);
			if (textView != null) {
				textView.setTextColor(accentColor);
			}
		}
		{
			ImageView imageView = (ImageView)findViewById(R.id.stop);
			if (imageView != null) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

    /*package*/ void playTrack(int position) {
		// The playlist index is set first, and the item is then read from the adapter, so a
		// position outside the adapter plays nothing.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // The service adopts this playlist without autoplay and receives a PLAY intent for
                // the position.
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing the cached title view makes updateFromService write the new track's
                // title.
                trackTitleView = null;

                // If the service is not bound yet, the same intent is used to bind it, and
                // onServiceConnected refreshes the controls.
                if (!serviceBound) {
	                serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateFromService();
                }
            }
        }
    }

    /*package*/ void setTrackTitle(String trackTitle) {
        // The text is recorded even when the view is missing, so it can be saved and compared
        // later.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /*package*/ void setTimeText(String elapsedTime) {
        // The time view is found lazily and cached; the blink and progress loops use the cached
        // reference.
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(elapsedTime);
        }
    }

	private boolean timeVisible = false;

    /**
     * Track index from the launching intent; -1 means none, and it is cleared once acted on.
     */
    private int autoPlayTrack = -1;

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
		// A valid dominant colour becomes the music controls' background; the accent colour is
		// then applied as in onCreate.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			{
				LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
				if (layout != null) {
					layout.setBackgroundColor(toolbarColor);
				}
			}
		}

		applyToolbarColor(accentColor);
	}

    /**
     * Returns true if the cache file for the given path exists.
     */
    private boolean isCachedFilePresent(String path) {
        // False when the cache service is unbound or the path is empty; otherwise the cache
        // service maps the path to a file whose existence is checked.
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // CacheSyncTask synchronizes the cache state of each playlist item
    // with the cached files and the audio service's playback state.

    final class CacheSyncTask extends AsyncTask<Object,Void,Boolean> {
        Radio124106 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean anyChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Queued downloads are only started when the network state allows downloading.
                boolean enqueueAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean sameTracks = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the lists differ an empty item stands in for the current one;
                    // serviceHasItem is only acted on together with sameTracks below.
                    AudioItem currentItem = sameTracks
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int pos = 0; pos < trackCount && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean serviceHasItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                            // A cached flag whose file is gone is cleared; a DOWNLOADED entry gets
                            // the flag when its file exists and falls back to NONE when it does
                            // not.
                            if (cacheItem.cached) {
                                boolean downloaded = activity.isCachedFilePresent(cacheItem.fileName);

                                if (!downloaded) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    anyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = activity.isCachedFilePresent(cacheItem.fileName);

                                if (downloaded) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                anyChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (enqueueAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!sameTracks || !serviceHasItem)) {
                                // The service isn't playing this item
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // service's state; a stopped service leaves its status unchanged.
                        if (sameTracks && serviceHasItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                }
                                 else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                anyChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // as they are.
                    int trackCount = activity.playlist.size();

                    for (int pos = 0; pos < trackCount && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        String itemUri = null;
                        if (item != null) {
                            itemUri = item.uri;
                        }
                        else {
                            continue;
                        }

                        if (activity.audioCacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                            if (cacheItem.cached) {
                                boolean downloaded = activity.isCachedFilePresent(cacheItem.fileName);

                                if (!downloaded) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    anyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = activity.isCachedFilePresent(cacheItem.fileName);

                                if (downloaded) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                anyChanged = true;
                            }
                        }
                    }
                }
            }

            return anyChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when some entry changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
