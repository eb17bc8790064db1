/*
 * Runs a playlist screen for audio tracks and live streams. It builds or loads a playlist, shows
 * it in a RecyclerView, and sends play, pause, stop, next and previous requests as intents to a
 * bound AudioService, while a bound AudioCacheService handles downloads, deletions and saved
 * progress. onStart binds both services and registers three local broadcast receivers, and onStop
 * releases each of them, so the service and receiver fields are only dependable between those two
 * calls. Loading, saving and expanding the playlist go through Radio257579_PlaylistManager by
 * intent, and its broadcasts swap the playlist field, refresh the adapter and pass the playlist to
 * the audio service. Track info is fetched in the background behind progress dialog 3 and shown in
 * dialog 2. Ringtone-type actions keep a request code and a row position in two pending fields
 * while settings and permission callbacks complete.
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
 * Serves as the click listener for the control buttons and as both listeners the PlaylistAdapter
 * calls back into, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu(ContextMenu, int).
 */
public class Radio257579  extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * onCreate calls methods on this view without a null check, so the audio_main layout has to
     * contain R.id.recycler; playTrack and several handlers also read its adapter directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Carries all three receivers registered in onStart, so the audio, ringtone and playlist
     * manager broadcasts stay inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder in audioConnection and nulled only in onDestroy, so callers test it
     * for null directly or through isPlayingCurrentPlaylist, which does so itself.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection and nulled in onStop; when it is null, context
     * actions start AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    /**
     * True when the options menu keeps its refresh item; set whenever the playlist is expandable,
     * and saved across recreation so the menu looks the same afterwards.
     */
    private boolean needRefreshAction;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu can
     * expand the refresh item once it is built; hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Result of Playlist.isExpandable for the track arrays; it decides whether the playlist comes
     * through the manager service and whether onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * True only on a fresh launch not opened from a notification; the first of refreshPlaylistView
     * or onServiceConnected that runs with both a playlist and a service consumes it by playing
     * track 0.
     */
    private boolean autoPlayPending;
    private boolean indicatorVisible = false;
    private CacheSession pendingAd;
    /**
     * Row from the AutoPlayTrack extra, read only when there is no saved state; -1 means none.
     * When set, it wins over autoPlayPending and both are cleared together.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the framework asks for a retained instance and cleared again in the next onPause.
     */
    private boolean instanceRetained;
    /**
     * Last text given to setTitleText, including text set while the title view was missing; it is
     * saved and restored so the title survives recreation.
     */
    private String statusText;
    /**
     * Set and cleared by cacheConnection, and also cleared in onStop when the binding is released.
     */
    private boolean cacheBound;
    /**
     * Holds the return value of bindService, so onStop unbinds the cache connection only when a
     * bind was accepted.
     */
    private boolean cacheBindRequested;
    /**
     * True between onServiceConnected and onStop or a disconnect for the audio connection.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrack does not bind again
     * before the connection arrives; onStop unbinds when this or serviceBound is set.
     */
    private boolean bindPending = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The six trackInfo strings hold what dialog 2 displays; showTrackInfo fills them,
     * onSaveInstanceState stores them and onCreate reads them back so a recreated dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only while a lookup runs, so onSaveInstanceState
     * stores it only in that window and onCreate uses its presence to request a zero max age on
     * reload.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled on onDestroy or when the progress dialog is cancelled, and
     * cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while dialog 2 should be on screen; set by showTrackInfo and cleared by the dialog's OK
     * and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * URL of the most recent stream whose status page failed; isNewHtml skips that URL. Written
     * from the lookup task's result listener, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * One toast reused by showToast, created on first use.
     */
    private Toast statusToast = null;
    private CacheSyncTask cacheTask;
    /**
     * Starting value; applyThemeColor overwrites it in onCreate when the toolbar theme attribute
     * resolves or when a toolbar color is passed in.
     */
    private int accentColor = -536870913;
    private int accentColorDark = -536870913;
    private int swatchColor;
    /**
     * These four flags decide which context menu entries are added, and each handler in
     * onContextItemSelected checks its flag again before acting.
     */
    private boolean showRingtoneAction = false;
    private boolean showNotificationAction = false;
    private boolean showAlarmAction = false;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    /**
     * -1 means not looked up yet; onCreate resolves it once and the share handlers use it for the
     * fallback message.
     */
    int appNameResId = -1;
    /**
     * These three codes serve as the context menu group ids, the permission request codes and the
     * values kept in pendingRequestCode, so one number follows an action through all three
     * callbacks.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, recognised in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Action waiting on the write-settings screen or a permission dialog, with its row in
     * pendingItemIndex; -1 means nothing pending. Every finish, refusal or cancellation sets both
     * back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * The flag is set here and cleared in onPause, so it is only true from this call until the
     * next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257579_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Always returns "radio_event"; the handlers below call it before logging but do not use its
     * result.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores everything onCreate reads back. Keys are written even when their values are null, and
     * onCreate reads them without a presence check.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Present only while a lookup is running, so a state saved mid-fetch makes onCreate ask
        // for a reload with zero max age.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while dialog 2 is showing; otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh progress state is saved so a menu rebuilt after recreation can expand the
        // refresh item again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before any receiver is registered in onStart, which runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257579_activity_title);

        // The control bar is inflated from the stub before the buttons are looked up. An inflated
        // id of View.NO_ID keeps the id of the inflated layout's root.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The button fields start out null here; the same lookup-if-null pattern is used in
        // updatePlayButtons so a missing button only disables that button.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes never change its own size,
        // so notifyDataSetChanged calls made by the handlers do not trigger a relayout of the
        // whole list view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the not-yet-looked-up marker.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // Records whether a lookup was running when state was saved; it later picks the reload max
        // age.
        boolean hasSavedTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            hasSavedTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the title only when one was saved; otherwise the layout's own text stays.
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        // AutoPlayTrack is honoured only on a fresh launch, so rotating the screen does not
        // restart a chosen track.
        if (intent != null)
        {
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Automatic play is armed only on a fresh launch that did not come from a notification.
        // For example, opening from the launcher arms it, while recreation after rotation or a
        // notification tap leaves it off.
        if (savedInstanceState != null || fromNotification)
            autoPlayPending = false;
        else
            autoPlayPending = true;

        // When the manager service is still loading or expanding, onCreate does not start another
        // request and waits for its broadcast instead.
        boolean refreshing = Radio257579_PlaylistManager.isLoadingOrExpanding(this);

        if (!refreshing)
        {
            // An expandable playlist is loaded from the saved JSON file through the manager;
            // otherwise it is built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257579_track_types, R.array.Radio257579_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is 0 ms when track info was showing or being fetched, else 86400000
                // ms, which is 24 hours; it goes into the MAX_AGE_MILLISECS extra of the load
                // intent.
                loadPlaylist(showingTrackInfo || hasSavedTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // Builds the playlist synchronously from the four resource arrays, with assets
                // resolved under the folder set on the expander, repeat off and shuffle taken from
                // preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio257579/radio_playlist_113";

                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Radio257579_track_files, R.array.Radio257579_track_titles, R.array.Radio257579_track_descriptions, R.array.Radio257579_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which the play intent and the matching
                // logic compare against.
                resources.id = getClass().getName();

                // refreshPlaylistView runs right after so the adapter is created with this
                // playlist and any pending automatic play can start if the service is already
                // bound.
                playlist = resources.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the saved flags are kept; on a fresh start they are recomputed
            // because the saved state is absent.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257579_track_types, R.array.Radio257579_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows refresh progress only while expansion is running, not while a plain load is.
            if (Radio257579_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Routes hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is only recorded in lastRotation here.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColor to take the color from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The same content ad load as in onCreate, repeated when the superclass reports a delayed
        // load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start so a preference changed elsewhere applies when the user returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start cycle; bindPending covers the gap before onServiceConnected
        // arrives.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;

            // The bind intent carries the START action and STREAM_MUSIC as the player type.
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBindRequested keeps bindService's return value, so a refused bind is retried on the
        // next start.
        if (!cacheBindRequested)
        {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio257579.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent; onStop nulls each after unregistering, so one
        // start registers each once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // The five playlist manager actions all go to PlaylistManagerReceiver, which tells
            // them apart by the action string.
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the title, time and buttons up to date; it does nothing until the audio
        // connection has set audioService.
        syncPlaybackState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, so two
        // writes to the same JSON file are not started together.
        if (playlistExpandable && !Radio257579_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind is pending, since bindService was already called; both
        // flags are cleared so the next onStart binds again.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Releasing the cache binding also drops the service reference, so context actions fall
        // back to startService until onStart binds again.
        if (cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            cacheService = null;
        }

        // Stops the paused blink and leaves the time visible, because the blinker may have left it
        // hidden.
        if (timedToggle != null)
        {
            timedToggle.stop();

            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

        // Stops the once-per-second position refresh queued on the time view.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these two views makes the next setTitleText and POSITION_CHANGED handling look
        // them up again; syncPlaybackState also treats a null trackTitleView as the cue to rewrite
        // the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears the deferred-progress flag.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup so its results are not shown after the activity is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list position and the playlist's state on every pause, before the activity may
        // be stopped.
        saveListPosition();

        instanceRetained = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. If the manager's last status is
        // EXPANDED the expansion is run again; if it is SAVED the file is reloaded with a 24-hour
        // max age; any other status changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio257579_PlaylistManager.readStatus(Radio257579.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is forced into the toolbar with its icon; with it off,
        // the item is removed from the menu.
        if (showShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists. refreshMenuItem is stored so
        // show and hide refresh can expand or collapse its action view later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a showRefreshAction that ran before this menu existed.
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload with the inflater and a true flag finishes building the menu and
        // supplies the return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Saves the list position before expanding so the reload can scroll back to the
                // same row through refreshPlaylistView.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio257579");
                handled = true;

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(Radio257579.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }

            case R.id.share:
            {
                String description = "";

                // The text comes from the service when it has a track, otherwise from the
                // playlist's current item. For example, a service showing "Song" on a remote item
                // gives the listening_to text for "Song" followed by a space and the item's URI.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not treated as a title, so only the URI is used
                    // in that case.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (description.length() > 0)
                            description += " ";

                        description += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    description = describeItem(playlist.getCurrentItem());

                // Falls back to a listening_to message naming the app when nothing else produced
                // text.
                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);

                handled = true;

                break;
            }

            case R.id.stop:
            {
                // Stopping goes through an intent built with the service's own stop action and
                // class, started with startService.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;

                break;
            }

            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            // Repeat changes need a playlist; without one the item goes on to the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos)
    {
        // Entries are added only for a valid position. The item id of each entry is the row
        // position and the group id picks the action, which is how onContextItemSelected finds
        // both.
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem audioItem = playlist.getItem(pos);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens track info; it is offered only when the row has an item.
                menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony; on devices without a phone the entry is
            // left out.
            if (showRingtoneAction && hasTelephony())
                menu.add(PERMISSION_REQUEST_RINGTONE, pos, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (showNotificationAction)
                menu.add(PERMISSION_REQUEST_NOTIFICATION, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (showAlarmAction)
                menu.add(PERMISSION_REQUEST_ALARM, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (showShareAction)
                menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateContextMenu; -1 means the item did
        // not come from that menu.
        int pos = item.getItemId();

        if (pos != -1)
        {
            switch (item.getGroupId())
            {
                // Download and play: only downloadable items that are not live streams qualify.
                case 11: // download and play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // The play and load PendingIntents each take a new request code, so
                            // they are not merged with each other or with earlier PendingIntents
                            // that differ only in their extras.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            // The play intent carries the row, player type, playlist id, the
                            // manager prefix and the title when non-empty, so the service can
                            // start the track after the download finishes.
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

                            if (playlist != null)
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio257579_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);

                            // Wrapped in a PendingIntent inside the play intent, so the service
                            // can reload this playlist from the JSON file before playing.
                            Intent loadIntent = Radio257579_PlaylistManager.createLoadIntent(this, "Radio257579_playlist.json");

                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // With the cache service bound, the download is asked for directly
                            // with the play intent to fire afterwards; otherwise the same data
                            // goes in a DOWNLOAD intent with AUTOPLAY set to true.
                            if (playPending != null)
                            {
                                if (cacheService != null)
                                    cacheService.downloadFile(audioItem.uri, false, true, playPending);
                                else
                                {
                                    // start cache service
                                    Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playPending);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio257579");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                // Plain download: same item checks as above, and AUTOPLAY false when going through
                // the intent.
                case 12: // download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.downloadDefault(audioItem.uri);
                            else
                            {
                                // start cache service
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs a bound cache service; with none bound nothing happens.
                case 13: // cancel download
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }

                    break;
                }

                // Playing and streaming share one path; playTrack chooses nothing by group.
                case 14: // play audio
                case 15: // stream audio
                {
                    playTrack(pos);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio257579");

                    break;
                }

                // Pause is sent only when the service is playing this playlist and the chosen row
                // is its current item; other rows are ignored.
                case 16: // pause playback
                {
                    boolean handled = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);

                    if (handled)
                    {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // Stop uses the same check as pause, so only the current row of this playlist can
                // be stopped.
                case 17: // stop playback
                {
                    boolean handled = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);

                    if (handled)
                    {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // For the current row, playback is stopped and the cached progress is reset to 0;
                // for another row, only the progress is reset, which needs the cache service. The
                // list is redrawn only when one of these happened.
                case 18: // reset track
                {
                    boolean handled = false;

                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);

                        if (playing)
                        {
                            handled = true;
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            // set cache item's position back to beginning
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(pos), 0);
                        }
                        else if (cacheService != null)
                        {
                            handled = true;
                            cacheService.setItemProgress(playlist.getUri(pos), 0);
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case 19: // delete
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else
                            {
                                // start cache service
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }

                // Ringtone, notification and alarm follow one pattern: without settings access,
                // the user is first sent to grant it; with it, the storage permission is checked
                // before the sound is set.
                case PERMISSION_REQUEST_RINGTONE:
                    if (showRingtoneAction)
                    {
                        if (canWriteSettings())
                            requestStorageThenSet(PERMISSION_REQUEST_RINGTONE, pos);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, pos);
                    }

                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    if (showNotificationAction)
                    {
                        if (canWriteSettings())
                            requestStorageThenSet(PERMISSION_REQUEST_NOTIFICATION, pos);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, pos);
                    }

                    break;

                case PERMISSION_REQUEST_ALARM:
                    if (showAlarmAction)
                    {
                        if (canWriteSettings())
                            requestStorageThenSet(PERMISSION_REQUEST_ALARM, pos);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_ALARM, pos);
                    }

                    break;

                case 4: // share
                    if (showShareAction)
                    {
                        // Builds the same text as the toolbar share from this row alone, with the
                        // app-name message when describeItem returns empty; a missing item or
                        // playlist shows an error toast instead.
                        Intent shareIntent = null;
                        AudioItem audioItem = null;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(pos);

                            if (audioItem != null)
                            {
                                String description = describeItem(audioItem);

                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                int msgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Radio257579.this, msgId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            int msgId = R.string.error_no_playlist;
                            Toast.makeText(Radio257579.this, msgId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;

                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null)
                        {
                            // Stores the row's item and shows dialog 3; onPrepareDialog for id 3
                            // then starts the lookup for this item.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                // Unknown group ids go to the superclass; every known group returns true below
                // even when its checks stopped it from acting.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos >= 0)
        {
            playTrack(pos);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio257579");
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist first, so the play intent's index refers to
                    // it; with no playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio257579");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this playlist, previous and next go to it; otherwise
                // only the local current index moves and the list is redrawn, with no playback
                // started.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio257579.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio257579.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // The cycle starts from the playlist's own mode, defaulting to OFF, and moves OFF
                // to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Vertical scroll of the track info text: captured only while dialog 2 is showing, restored in
     * onCreate with 0 as default, reapplied after layout by refreshTrackInfoDialog and reset to 0
     * when new info is shown.
     */
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
        // other ids go to the superclass.
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(Radio257579.this);
                // Kept in a field so refreshTrackInfoDialog and onSaveInstanceState can reach its
                // text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both closing the dialog with OK and cancelling it clear showingTrackInfo, so
                // saved state does not ask for the dialog again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice)
                    {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();

                break;
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup and clears its item;
                // removeDialog discards the dialog so the next showDialog(3) creates a new one.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                };

                progress.setOnCancelListener(listener);

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog, so dialog 2 is refilled from the fields each
        // time and dialog 3 starts a new lookup each time it is shown.
        if (id == 2)
        {
            refreshTrackInfoDialog();
        }
        else if (id == 3)
        {
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null)
            {
                // A live stream is queried for its status page unless its URL is the last one that
                // failed; a repeat of that URL shows only the item's own title and description at
                // once.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        StreamInfoTask.ResultListener listener = new StreamResultListener(audioItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else
                        showTrackInfo(audioItem, StreamInfo.unknown());
                }
                else
                {
                    trackInfoItem = audioItem;

                    // Non-stream items use a callback that receives the lookup result and displays
                    // it.
                    TrackInfoCallback listener = new Radio257579TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String filename = audioItem.uri;
                            // Asset paths are resolved under the playlist's folder, or the
                            // built-in folder with no playlist. For example, folder F and uri
                            // t.mp3 open F/t.mp3; an empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : "Radio257579/radio_playlist_113";

                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened the lookup ends here and the error
                            // toast is posted, so it runs after this preparation returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                                handler.post(new AssetErrorRunnable(audioItem));
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else if (handler != null)
                handler.post(new ClearTrackRunnable());
        }
    }

    /**
     * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does
     * it for dialog 2.
     */
    void refreshTrackInfoDialog()
    {
            // Only fills the view while dialog 2 should be showing and its view exists. Each of
            // artist, album, year, stream status and description shows its heading, divider and
            // text only when the text is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    // Empty or null titles show the track_has_no_title string instead.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);

                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);

                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);

                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);

                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);

                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);

                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);

                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);

                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);

                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);

                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);

                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);

                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);

                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description text is laid
                        // out; restoring it straight away would scroll text that has not been
                        // measured yet.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);

                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);

                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
    }

    /**
     * Posted when dialog 3 is prepared with no item: closes the progress dialog and reports that
     * the track does not exist.
     */
    class ClearTrackRunnable implements Runnable
    {
        @Override
        public void run()
        {
            removeDialog(3);

            Toast.makeText(Radio257579.this, R.string.track_does_not_exist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when an asset cannot be opened; the message includes describeItem's text for the
     * item.
     */
    class AssetErrorRunnable implements Runnable
    {
        private final AudioItem audioItem;

        AssetErrorRunnable(AudioItem item)
        {
            audioItem = item;
        }

        @Override
        public void run()
        {
            removeDialog(3);

            String messageText = getString(R.string.error_getting_remote_track_info, describeItem(audioItem));
            Toast.makeText(Radio257579.this, messageText, Toast.LENGTH_LONG).show();
        }
    }

    class StreamResultListener implements StreamInfoTask.ResultListener
    {
        private final AudioItem audioItem;

        StreamResultListener(AudioItem item)
        {
            audioItem = item;
        }

        @Override
        public void onError(String url, int code)
        {
            // remember a stream whose status page could not be read
            // The failing URL is stored so isNewHtml skips it next time. A success clears it,
            // so only the most recent failure is remembered.
            lastBadHtml = url;
        }

        @Override
        public void onStreamInfo(StreamInfo info)
        {
            // after a failure the task hands over StreamInfo.unknown()
            if (info != StreamInfo.unknown())
                lastBadHtml = null;

            showTrackInfo(audioItem, info);
        }
    }

    // The asset and remote lookups give a TrackInfo, which Radio257579TrackInfoCallback shows; this text form
    // is no longer handed to them.
    class TrackInfoListener
    {
        private final AudioItem audioItem;

        TrackInfoListener(AudioItem item)
        {
            audioItem = item;
        }

        /**
         * Stores the text as the item's description and shows it with no stream info, so
         * showTrackInfo uses only the item's title and an empty status section.
         */
        public void setResults(String result)
        {
            audioItem.description = result;
            showTrackInfo(audioItem, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each granted code sets the sound type matching the original context action for the row
        // kept in pendingItemIndex. An empty result array means the request was cancelled and
        // nothing is set.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case PERMISSION_REQUEST_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Both pending fields are cleared after any result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // The result code is ignored; access is checked again directly. If granted and an
            // action is pending, it moves on to the storage step; otherwise the pending action is
            // dropped.
            case ACTIVITY_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        requestStorageThenSet(pendingRequestCode, pendingItemIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener gets both the OK and Cancel buttons, so callers switch on the button id
     * they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettings(final int requestCode, final int pos)
    {
        // The action and row are stored before the settings screen opens, since onActivityResult
        // only receives the request code.
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app's own
                        // package.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void requestStorageThenSet(final int requestCode, final int pos)
    {
        // Stored first because the permission result arrives later in onRequestPermissionsResult,
        // which reads the row from pendingItemIndex.
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;

        // Without storage permission, a rationale dialog is shown first when the system suggests
        // it, and its OK button requests the permission; otherwise the request goes out at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // explain rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time; it still holds this
                                // request because it is only reset on refusal, cancellation or a
                                // finished request.
                                ActivityCompat.requestPermissions(Radio257579.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else // request the permission.
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else // have permission
        {
            // Permission already held: the sound is set at once and the pending fields cleared,
            // with no permission callback involved.
            switch (requestCode)
            {
                default:
                    break;
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony when the type is ringtone. The first failing check shows a toast and the service
     * is not started.
     */
    private void setRingtone(final int pos, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type));
                        Toast.makeText(Radio257579.this, message, Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Radio257579.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder for asset paths
                    // and the ringtone type; it reports back by broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(Radio257579.this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else
                {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Radio257579.this, msgId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int msgId = R.string.error_no_playlist;
                Toast.makeText(Radio257579.this, msgId, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type));
            Toast.makeText(Radio257579.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws, and the
     * callers here only pass those three.
     */
    private String ringtoneTypeLabel(final int type)
    {
        int labelId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return getString(labelId);
    }

    private boolean canWriteSettings()
    {
        // Before Android M, apps are not asked for write-settings access at run time, so it counts
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return android.provider.Settings.System.canWrite(this);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // NONE returns false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the audio service's playback state, then redraws the list when anything changed. owner
     * must be set before execute, since doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257579 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] notUsed)
        {
            boolean updated = false;

            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (owner.playlist != null && owner.cacheService != null)
            {
                boolean connected = NetworkState.isConnected();

                if (owner.audioService != null)
                {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty, and the later checks treat sameTrack as meaningful only
                    // when playingThis is true.
                    boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem current = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();

                    // The loop stops early once the task is cancelled, returning whatever was
                    // updated so far.
                    for (int pos = 0; pos < n && !isCancelled(); pos++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(pos);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(current);

                            if (owner.cacheService.isTracked(uri))
                            {
                                CacheItem item = owner.cacheService.getCacheItem(uri);

                                // An item marked cached whose file is missing, or has no file
                                // name, loses its cached flag. A DOWNLOADED item that is not yet
                                // flagged is flagged if its file exists, or reset to NONE if not.
                                if (item.cached)
                                {
                                    boolean exists = owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(item.fileName)).exists();

                                    if (!exists)
                                    {
                                        owner.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(item.fileName)).exists();

                                    if (exists)
                                        owner.cacheService.setItemFlag(uri, true);
                                    else
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    updated = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // kick off any queued downloads
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        owner.cacheService.downloadDefault(audioItem.uri);
                                }
                                // if not the playing track, ensure download is not still streaming, change status to stopped
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !sameTrack))
                                {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // is playing this item
                            if (playingThis && sameTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                    updated = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else // not bound
                {
                    // With no audio service, only the file checks run; playback states are left as
                    // they are.
                    int n = owner.playlist.size();

                    for (int pos = 0; pos < n && !isCancelled(); pos++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(pos);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (owner.cacheService.isTracked(uri))
                            {
                                CacheItem item = owner.cacheService.getCacheItem(uri);

                                if (item.cached)
                                {
                                    boolean exists = owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(item.fileName)).exists();

                                    if (!exists)
                                    {
                                        owner.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean exists = owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(item.fileName)).exists();

                                        if (exists)
                                            owner.cacheService.setItemFlag(uri, true);
                                        else
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.cacheService;
            }

            // The boolean is boxed, and onPostExecute casts it back to Boolean.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;

            // Skips the redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && updated && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist; a service with no playlist also counts as playing from it.
                boolean playingFromPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Repeat and shuffle come from preferences and override whatever the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio257579_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Handed to the service before the list is redrawn, and then saved back so the
                    // file holds the applied modes.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playingFromPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    syncPlaybackState();

                    // A paused service on this playlist restarts the blinking time display after
                    // the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (timedToggle != null)
                            timedToggle.start();
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except for saving, since the expand request asked
                // the manager to save after expanding; it also collapses the refresh progress.
                boolean playingFromPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio257579_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playingFromPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                hideRefreshAction();
            }
            else if ("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes anything: the refresh progress is collapsed.
                // valueOf throws if the status text is not a PlaylistStatus name.
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the track it is on. Both callers assign
     * the field first, so playlist here is already newPlaylist.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.prepare();

                // The service's playlist is left as it is when it differs from this one and does
                // not match the new one, which means it belongs to another screen.
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.matches(newPlaylist))
                        return;

                    // find the service's current item in the new playlist
                    int currentIndex = currentPlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            currentIndex = newPlaylist.indexOf(current);

                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The service's playback state is copied so the adapter can show the current row
                // as playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // valueOf needs the state name to be one of the PlaybackState values and throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Stopped:
                    {
                        // Stopped resets the seek bar and time to zero, shows the play button and
                        // stops the blink. The title is cleared unless it shows the no-track text.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (timedToggle != null && currentTimeView != null)
                        {
                            timedToggle.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;
                    }

                    case Playing:
                    {
                        // syncPlaybackState starts the once-per-second position updates again for
                        // the new playback.
                        syncPlaybackState();
                        updatePlayButtons(true);

                        if (timedToggle != null && currentTimeView != null)
                        {
                            timedToggle.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Preparing:
                    {
                        // While preparing, the title shows the service's now-playing text and the
                        // position is reset to 0:00.
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        if (timedToggle != null && currentTimeView != null)
                        {
                            timedToggle.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and starts the blinking time display.
                        updatePlayButtons(false);

                        if (timedToggle != null)
                            timedToggle.start();

                        break;
                    }
                }

                // Every state change redraws the list so the adapter can mark the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position is shown as text even when the seek bar is missing.
                    int seekProgress  = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekProgress);
                    setTimeText(TimeFormatter.format(seekProgress));
                }
                else
                {
                    int seekProgress  = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekProgress));
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");

                // An empty title becomes the no-track text. With the service stopped, a new title
                // is blanked unless the current text is the no-track text.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }

                setTitleText(title);
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; a null message changes nothing.
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");

                if (text != null)
                    setTitleText(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void setTitleText(String text)
    {
        // Stored before the view lookup so onSaveInstanceState keeps the text even when the view
        // is missing.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef. After binding, the cache switches
            // to audio_cache.dat and then loads this screen's own cache file when present.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio257579_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and pendingAd are cleared; cacheService itself is nulled in onStop.
            cacheBound = false;
            pendingAd = null;
        }
    };

    /**
     * Each run shows or hides the time text and flips indicatorVisible, so consecutive runs make
     * it blink while paused; stopping it is followed by making the time visible.
     */
    private Blinker timedToggle = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Created when the activity object is constructed on the main thread, so posted runnables run
     * there after the current callback returns.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Updates the controls as soon as the service is known, and starts the blink when it
            // is paused on this playlist.
            syncPlaybackState();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (timedToggle != null)
                    timedToggle.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this playlist; one that
                // already matches becomes the shared playlist object here and in the adapter, so
                // index changes are seen on both sides.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(currentPlaylist))
                {
                    playlist = currentPlaylist;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // Automatic play is allowed only when the service is stopped, or paused on a
                // different playlist. It is tried once: autoPlayTrack first, then autoPlayPending,
                // and both are cleared whether or not play started.
                final boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                    return;
                }

                if (autoPlayPending)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private void playTrack(int pos)
    {
        // The index is set even when the service is missing, so the list shows the chosen row as
        // current.
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before refreshPlaylistView has created
        // it.
        AudioItem audioItem = adapter != null ? adapter.getItem(pos) : null;

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", pos);
                startService(intent);

                // Clearing the title view makes syncPlaybackState rewrite the title for the new
                // track.
                trackTitleView = null;

                // If the connection dropped, the same play intent is used to bind again; otherwise
                // the controls are updated at once.
                if (!serviceBound)
                {
                    bindPending = true;

                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    syncPlaybackState();
            }
        }
    }

    /**
     * The load runs in the manager service, which answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; maxAge goes into the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.action.LOAD", null, this, Radio257579_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio257579_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.action.SAVE", null, this, Radio257579_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio257579_playlist.json");
        // The playlist is passed through the manager's static setter, not the intent, so it has to
        // be set before the service starts.
        Radio257579_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands the manager a playlist with the folder, modes and id set but no tracks added here,
     * then asks it to fill that playlist from the four resource arrays and save it;
     * PLAYLIST_EXPANDED reports the result.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio257579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257579_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio257579/radio_playlist_113";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio257579_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257579_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257579_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257579_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257579_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio257579_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows refresh progress now, or defers it until the menu exists.
        showRefreshAction();
    }

    private void showRefreshAction()
    {
        boolean pending;

        // Expands the refresh item's action view when the menu exists; otherwise it sets
        // startProgressWhenReady so onCreateOptionsMenu does it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;

        startProgressWhenReady = pending;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, then stores its name under
     * PLAYLIST_MODE; commit writes synchronously, so getShuffleMode sees the new value at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
     * valueOf throws if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The stored name under REPEAT_MODE, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the mode on the service, the local playlist and preferences, so a playlist loaded later
     * gets it through getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reuses one toast, so a new message replaces the text of the previous one instead of creating
     * a new toast each time.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
                statusToast = Toast.makeText(Radio257579.this, "", Toast.LENGTH_SHORT);

            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The adapter is created once and later given the new playlist. Pending auto play is carried
     * out only when the service is bound, and only if it is stopped or paused on another playlist.
     * The flags are cleared either way, so it is tried at most once here.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(Radio257579.this, Radio257579.this, Radio257579.this, playlist, R.layout.audio_list_row_radio257579));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the row saved by saveListPosition each time the playlist view is
        // refreshed.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThis = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;

                return;
            }

            if (autoPlayPending)
            {
                boolean playingThis = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Saves the first fully visible row, with 0 when none is fully visible; the playback
            // state name and current index are saved too when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        // Uses the activity's own preferences file, the same one saveListPosition writes, with 0
        // as default.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service's playlist matches this one, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean playing)
    {
        // Playback of another playlist never shows the pause button here. Play and pause are
        // always shown the opposite way: one visible, the other gone.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void syncPlaybackState()
    {
        // Only runs when the service is bound and on this playlist; otherwise the controls are
        // left alone.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is rewritten only after the title view was dropped, in onStop or
                // playTrack, so a title from a broadcast is not overwritten on each sync.
                if (trackTitleView == null)
                    setTitleText(audioService.getNowPlayingText());

                int currentPosition = audioService.getPosition();

                // A position of -1 shows 0:00; any other value is formatted by TimeFormatter.
                if (currentPosition == -1)
                    setTimeText("0:00");
                else
                    setTimeText(TimeFormatter.format(currentPosition));

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Removing before posting keeps one update chain running, so repeated
                        // syncs do not stack extra updates once per second.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
                setTimeText("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds the share text: the title, then whichever of artist, album and genre are present in
     * parentheses, then the URI when the item is shareable. For example, title Song, artist A and
     * genre G give "Song (A, G)". With no title, only the URI is used. The result goes through
     * the listening_to format, and is empty when there is nothing to describe.
     */
    private String describeItem(AudioItem audioItem)
    {
        // More examples: title Song with only album B gives "Song (B)", and with nothing else
        // gives "Song"; a remote item then gets a space and its URI appended.
        String description = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                // The third part in parentheses comes from the item's year field.
                String genre = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if (hasArtist || hasAlbum || hasGenre)
                {
                    title = title + " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasGenre)
                            title += ", " + genre;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;

                            if (hasGenre)
                                title += ", " + genre;
                        }
                        else
                        {
                            if (hasGenre)
                                title += genre;
                        }
                    }

                    title += ")";
                }

                description = title;

                if (audioItem.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";

                    description += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                    description = audioItem.uri;
            }
        }

        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    private Runnable progressUpdater = new Runnable()
    {
        // Updates the position once per second while the service is playing and reposts itself;
        // once playback stops, the chain ends. It posts on the seek bar when one exists, else on
        // the time view.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                        setTimeText(TimeFormatter.format(currentPosition));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarColor)
    {
        // -1 means no swatch color; otherwise it becomes the background of the music_controls
        // view. applyThemeColor runs in both cases.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(this.swatchColor);
        }

        applyThemeColor(actionBarColor);
    }

    private void applyThemeColor(int actionBarColor)
    {
        // With -1, the accent comes from the text color of the toolbar theme; if that attribute
        // does not resolve, accentColor keeps its previous value.
        if (actionBarColor == -1)
        {
            int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (resourceId != 0)
            {
                actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
                accentColor = actionBarColor;
            }
        }
        else
            accentColor = actionBarColor;

        // accentColorDark starts equal to accentColor and is replaced by the theme's accent color
        // when the toolbar theme resolves.
        accentColorDark = accentColor;

        int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (resourceId != 0)
            accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resourceId), accentColor);

        // The accent tints the play, pause and stop icons and colors the title and time text;
        // views that are missing are skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean isNewHtml(String url)
    {
        // False for null and for the last failed URL. For example, after stream X fails, X returns
        // false while stream Y returns true, until a success clears the stored URL.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does once it sets them. */
    void populateTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clears the task and item right away, so a state saved before the posted runnable runs
        // does not restart the lookup.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // The display work is posted, so it runs on the UI thread after the current callback,
            // whichever thread delivered the result.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the progress dialog before dialog 2 is shown.
                    removeDialog(3);

                    String lineSep = System.getProperty("line.separator");

                    if (info != null && info != StreamInfo.unknown())
                    {
                        // With real stream info, a non-empty song title is put under the item
                        // title after two line separators, and the status block lists online or
                        // offline, listeners, peak, maximum and bitrate on separate lines. Without
                        // it, only the item title is used and the status block is empty.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + lineSep + lineSep + info.getSongTitle()) : item.title;
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, and the description comes from the item,
                    // so refreshTrackInfoDialog hides the cleared sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top, and showingTrackInfo must be true
                    // before showDialog(2) for refreshTrackInfoDialog to fill the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }
}
