/*
 * Runs a radio playlist screen. It lists one playlist's tracks in a RecyclerView, plays them
 * through a bound AudioService and downloads them through a bound AudioCacheService. The playlist
 * is either built straight from resource arrays or loaded and expanded by the
 * Radio91513_PlaylistManager service. Requests go out as service intents, and answers come back as
 * local broadcasts to three receivers; onStart registers these receivers and binds both services,
 * and onStop undoes all of it. The playlist field is the shared hub: the receivers, the service
 * connection and the auto-play logic may replace it, and it is handed to the service before each
 * play request. Long-press menus carry the action in the group id and the list position in the
 * item id.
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

/**
 * The activity is the click listener for the play, pause and stop buttons, and the item-click and
 * context-menu listener for the PlaylistAdapter rows, so each user action on the screen ends up in
 * one of its methods.
 */
@SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
public class Radio91513 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    // Shows the playlist rows. refreshAdapter gives it a PlaylistAdapter once a playlist exists,
    // and several handlers call notifyDataSetChanged on that adapter after playback or cache state
    // changes.
    protected RecyclerView recyclerView;
    // saveListState and restoreScrollPosition use this manager to store and reapply the first
    // fully visible row.
    protected LinearLayoutManager layoutManager;
    // Obtained in onCreate, before onStart needs it to register the audio, ringtone and playlist
    // receivers; onStop unregisters them through the same instance.
    private LocalBroadcastManager broadcastManager;

    int appColor = -1;
    // Set only when onToolbarSwatchReady receives a background color other than -1, and used as
    // the background of the music controls strip.
    private int toolbarColor;

    // Static, so one checker is shared by every instance of this activity; isParentReachable asks
    // it about the "material" parent.
    private static MivorioActivity.ParentChecker materialChecker = new MivorioActivity.ParentChecker();

    // Set in onServiceConnected and cleared only in onDestroy, so after onServiceDisconnected or
    // onStop it may still point at the last service instance.
    private AudioService audioService;
    // True from onServiceConnected until onServiceDisconnected or onStop; playTrack rebinds when
    // it is false.
    private boolean serviceBound = false;
    // Marks a bind that was issued but may not have connected yet, so onStart does not bind twice
    // and onStop still unbinds a pending connection.
    private boolean bindRequested = false;

    // Holds the uri of the live stream whose info fetch last failed. It is written from the
    // StreamInfoTask error callback, hence volatile, and is kept across recreation under the
    // "LastBad7Html" key.
    volatile String lastBadHtml;

    // Dialog ids for showDialog and onCreateDialog: the track info dialog with its fields.
    private final static int DIALOG_TRACK_INFO = 2;
    // Dialog id for the indeterminate progress dialog; showing it is what starts a track info
    // fetch in onPrepareDialog.
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // True while the track info dialog is meant to be visible. The OK button and cancel reset it,
    // and prepareTrackInfoDialog fills views only while it is set.
    boolean showingTrackInfo;
    // The item whose info is being fetched. It is non-null only between the menu choice and
    // showTrackInfo, and onSaveInstanceState stores it so a recreated activity knows a fetch was
    // in flight.
    AudioItem trackInfoItem;
    // These strings fill the track info dialog. setTrackInfo writes them and onSaveInstanceState
    // persists them; an empty or null value hides the matching section.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    // Vertical scroll of the description area. It is captured on save while the dialog shows and
    // reapplied after layout in prepareTrackInfoDialog.
    int trackInfoScrollY;
    // The running info task; the progress dialog's cancel listener and onDestroy cancel it with
    // interruption.
    TrackInfoTask infoTask;
    // The refresh menu item whose action view is expanded to show progress; it is null when the
    // menu has not been built or the refresh entry was removed.
    private MenuItem refreshItem;
    // Remembers a progress request made before the menu existed, so onCreateOptionsMenu can start
    // it once refreshItem is known.
    private boolean startProgressWhenReady;
    // Decides whether the refresh entry stays in the options menu; it is set whenever the playlist
    // is expandable.
    private boolean needRefresh;
    // True when the playlist goes through the manager service (load, expand, save) rather than
    // being built directly in onCreate.
    private boolean playlistExpandable;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Reports the parent screen as reachable only when the shared checker finds the "material"
    // parent; the base class decides what to do with the answer.
    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected boolean isParentReachable()
    {
        if (materialChecker.isReachable(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent class names come from a string array resource rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // The ringtone, notification and alarm flags start false, so onCreateContextMenu adds none of
    // those entries and the matching onContextItemSelected cases do nothing. Sharing starts
    // enabled.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    // When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
    private boolean shareMenuEnabled = true;

    // Both are -1 when no ringtone request is pending. They carry the request code (1, 2 or 3) and
    // the list position across permission dialogs and the system settings screen.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio91513_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    // Lower-casing "Radio" and appending "_event" gives "radio_event".
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // The activity's current playlist. It starts from onCreate or from a manager broadcast, and
    // onServiceConnected may swap in the service's matching instance.
    private Playlist playlist;
    private CacheSession pendingAd;

    // Track index from the AutoPlayTrack extra, read only on a fresh create; -1 means none.
    // Whichever of refreshAdapter and onServiceConnected first has both a playlist and a service
    // consumes it and resets it.
    private int autoPlayTrack = -1;
    // True only on a fresh create not opened from a notification; it asks for track 0 to start
    // once the playlist and service are both ready, and is cleared after the first attempt.
    private boolean shouldAutoPlay;

    // Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    private boolean retainingInstance;

    // Bound in onStart through cacheConnection; the context menu falls back to explicit service
    // intents while it is null.
    private AudioCacheService cacheService;
    private boolean cacheBound;
    // Holds bindService's return value, so a bind that could not be started is tried again on the
    // next onStart.
    private boolean cacheBindRequested;

    // Cancelled with interruption and dropped in onStop.
    private CacheSyncTask cacheTask;

    // Each receiver field is non-null only while that receiver is registered with
    // broadcastManager.
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Both start at the same value and are overwritten by applyThemeColor. primaryColor keeps its
    // value only when no color is passed in and the toolbar theme attribute resolves to 0.
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // The order matters here. The layout and controls come first, then saved state is restored,
    // then the playlist is built or requested, since building it reads showingTrackInfo and the
    // restored flags.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio91513_activity_title);

        // The stub takes the radio control layout; if inflation yields no view, the stub is hidden
        // so no empty area remains.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated layout root with its own id rather than
            // the stub's.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already known, and only a found button gets this
        // activity as click listener.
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
        //noinspection ConstantConditions
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appColor as not yet set; it is assigned once here and later passed to
        // AppUtils.getAppName for the share fallback text.
        if (appColor == -1) {
            appColor = AppUtils.getAppNameResId(this);
        }

        // True when a track info fetch was in flight at save time; it forces the playlist to be
        // loaded with a maximum age of 0 below.
        boolean gettingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState; a missing key yields
        // null, false or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the visible title from the text saved by setTrackTitle before the activity
            // was recreated.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // The auto-play extra is read only on a fresh create, so a rotation does not start the
            // same track again.
            if (savedInstanceState == null) {
                autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent; its finishing
        // broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Radio91513_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91513_track_types, R.array.Radio91513_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // With the dialog state restored, the load is asked for age 0 instead of 24 × 60 ×
                // 60 × 1000 = 86,400,000 ms. The manager receives the value as its
                // MAX_AGE_MILLISECS extra.
                long maxAgeY = showingTrackInfo || gettingTrackInfo ? 0 : 86400000; // one day in milliseconds
                loadPlaylist(maxAgeY);
            } else {
                // A non-expandable playlist is built in place from the files, titles, descriptions
                // and types arrays, with shuffle mode from preferences and repeat OFF. It gets the
                // same folder and id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio91513/radio_playlist_59";
                expander = expander.addTracks(this, R.array.Radio91513_track_files,
                        R.array.Radio91513_track_titles,
                        R.array.Radio91513_track_descriptions,
                        R.array.Radio91513_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Only on a fresh create are the flags recomputed; after recreation the saved
            // needRefresh and playlistExpandable stay as they were.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio91513_track_types, R.array.Radio91513_track_files);
            }
            // If the menu does not exist yet, startRefreshProgress only sets
            // startProgressWhenReady, and the spinner appears when onCreateOptionsMenu runs.
            if (Radio91513_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream, the one every play request here uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to read the colors from the toolbar theme instead of using a
        // given color.
        applyThemeColor(-1);
    }

    // -1 means take the text color of the toolbar theme; any other value is used as the primary
    // color directly. The play, pause and stop icons are tinted with SRC_IN, so only their shapes
    // take the color, and the title and time texts take it as text color.
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1) {
            // Get primary color from the toolbar theme.
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = themeColor;
        }
        // secondaryColor starts as a copy of primaryColor and is replaced by the theme accent only
        // when the toolbar theme attribute resolves.
        secondaryColor = primaryColor;
        // Get secondary color from the toolbar theme.
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor , PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor , PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(primaryColor , PorterDuff.Mode.SRC_IN);
        }
    }

    // Called by the base class once the toolbar colors are known. A bgColor of -1 leaves the
    // control strip's background alone, while the text and icon colors are always reapplied.
    @Override
    protected void onToolbarSwatchReady(int bgColor, int themeColor)
    {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(themeColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // The share item is pinned to the toolbar with its icon or removed, depending on
    // shareMenuEnabled. The refresh item is kept only when needRefresh is set.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Progress asked for before the menu existed is started now that refreshItem is known.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Clearing refreshItem makes later startRefreshProgress calls only set the deferred
            // flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again after the base class's delayed ad handling.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Request codes 1, 2 and 3 are the ringtone, notification and alarm codes that
    // setRingtoneWithPermission passes to requestPermissions. A grant sets the sound for
    // pendingTrackIndex.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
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
        // The pending request is cleared after every result, granted or not. Example: a
        // notification request for row 5 that is denied leaves nothing to retry.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is ignored; only canWriteSettings decides.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With settings now writable and a request pending, the flow continues to the
                // storage permission step.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Only expandable playlists are refreshed here. An EXPANDED status leads to a new expansion,
    // SAVED leads to a reload with a one-day maximum age, and any other status does nothing.
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio91513_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // one day in milliseconds
                loadPlaylist(maxAge);
            }
        }
    }

    // The binds and registrations here are undone in onStop, so each start and stop cycle pairs
    // one bind with one unbind per service.
    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is read again on each start, so a change made elsewhere
        // applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent binds AudioService and creates it if needed; the music stream is
            // passed as player type, matching setVolumeControlStream.
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio91513.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts from the service. Its handler ignores them unless the service plays this
        // playlist.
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
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist receiver gets the manager's loaded, not-loaded, saved, expanded and error
        // answers for the requests loadPlaylist, expandPlaylist and savePlaylist send.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // This does nothing until a service reference exists, so on a first start the UI is
        // brought up to date from onServiceConnected instead.
        updatePlaybackUi();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and playback state are written while the activity is still visible,
        // since it may not come back from the pause.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // Syncs the title, elapsed time and play/pause buttons with the service. It returns early when
    // no service is known or the service plays another playlist.
    private void updatePlaybackUi()
    {
        if (audioService == null) {
            return;
        }

        if (!isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is taken from the service only when no title view is cached, which is the
            // case after onStop or playTrack have cleared it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // A position of -1 from the service is shown as "0:00".
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
                // Pending updates are removed before a new one is posted, so repeated calls do not
                // start parallel one-second update chains.
                timeCurrentView.removeCallbacks(progressRunnable);
                timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    // Cleanup order: save the playlist, stop background work, unbind both services, unregister the
    // receivers, then drop cached views so they are looked up again after the next start.
    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding; expansion asks the
        // manager to save afterwards anyway.
        if (playlistExpandable && !Radio91513_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is included because unbindService is also needed for a bind whose
        // connection has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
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

        // The title view and seek bar are looked up again on demand. A null trackTitleView also
        // lets updatePlaybackUi refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Blinking is stopped and the time made visible, since a blink may have left the time view
        // invisible.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // The info task is cancelled and its item dropped before the base class tears down the
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    // Play hands this activity's playlist to the service and starts it at the playlist's current
    // index, or 0 without a playlist. Pause and stop are sent only when a service is known.
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91513");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and the
            // toast text confirms the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from
            // OFF when there is no playlist or no mode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The context menu packs the list position into the item id and the action into the group
        // id. That pairing has to match the menu.add calls in onCreateContextMenu. An id of -1
        // belongs to items this class did not add.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 (ringtone, notification, alarm) first need permission to write system
            // settings. If it is missing, the settings screen is requested and the flow resumes in
            // onActivityResult.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // The share text is built from the pressed row's item. When that item yields no text,
            // the app name is shared through the listening_to string.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // The chosen item is stored before showDialog, because onPrepareDialog for the
            // progress dialog reads trackInfoItem to start the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Download and then play. A PendingIntent asking AudioService to play this position,
            // with playlist id, manager prefix, title and a nested playlist-reload PendingIntent,
            // goes to the cache service as the intent to fire after download. Live streams and
            // non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int itemRequestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent itemPlayIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        itemPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        itemPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (playlist != null) {
                            itemPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                        }
                        itemPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio91513_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            itemPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio91513_PlaylistManager.createLoadIntent(this, "Radio91513_playlist.json");
                        // PendingIntent matching ignores extras, so the reload and play intents
                        // are told apart by the request codes they get from RequestCodes.next().
                        PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        itemPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, itemRequestCode, itemPlayIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio91513");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only, with no autoplay; the same live-stream and downloadable checks as in
            // group 11 apply.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadDefault(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the pressed row, like a normal tap.
            case 15:
            case 14: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91513");
                break;
            }

            // Pause and stop act only when the service holds this playlist and the pressed row is
            // its current track, so they cannot hit a track playing from another list.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        boolean isCurrentTrack = playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        boolean isCurrentTrack = playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Resets the saved progress of the row's uri to 0. If that row is the one playing,
            // playback is stopped first. The rows are redrawn only when something was reset.
            case 18: {
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, including ringtone groups whose flag blocked them, so
        // the base class never sees those ids.
        return true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91513");
    }

    // Each entry uses the action as group id and the row position as item id, so
    // onContextItemSelected can decode both from one MenuItem. Nothing is added for an invalid
    // position.
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification and alarm entries do not.
            if (ringtoneAllowed && isPhoneAvailable()) {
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

    // Builds "title (artist, album, year)" using only the parts present. A shareable uri
    // follows after a space. Example: "Song", artist "A", no album, year "1999" gives "Song (A,
    // 1999)". With no title, the uri is used. A non-empty result is formatted through listening_to.
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Worked case: a remote item titled "Song" with no artist, album or year gives
                // "Song " followed by its uri.
                nowPlayingText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uriString = audioItem.uri;
                if (uriString != null && uriString.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    // Handled items set result; anything left unhandled, including both shuffle items, is also
    // passed to the base class.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // This entry only shows a toast; it does not scroll to any track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so refreshAdapter can restore it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91513");
                result = true;
                break;
            }

            // The repeat items count as handled only when a playlist exists; otherwise they go to
            // the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";
                // With no track in the service, the text comes from the playlist's current item.
                // With a track, it is the service's now-playing text, unless that text is the
                // no_track string, followed by the uri for remote items.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = getNowPlayingText(audioItem);
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                // Example: no service track and no current index leaves the text empty, so the app
                // name is shared through listening_to.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            // These set the mode silently, with a null message, unlike the shuffle indicator
            // button.
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            // Stop is reported as handled even when no service is known.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // The mode goes to both the activity's and the service's playlist and is stored by enum name,
    // which getPlaylistMode parses back with valueOf.
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before a playlist
                // build reads it.
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the indicator buttons pass a confirmation text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // The service gets the mode through its setter, the activity's playlist directly. REPEAT_MODE
    // stores the enum name that getRepeatMode reads.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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

    // Loaded and expanded playlists get the mode stored under REPEAT_MODE, OFF if none.
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // A stored name that is not a RepeatMode constant makes valueOf throw.
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    // False when unbound or without a playlist. Most UI updates and the audio broadcast handling
    // depend on this check.
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Pause is shown only when the service is playing and plays this playlist; in every other case
    // play is shown. One of the two buttons is visible, the other gone.
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                isPlaying = true;
            }
        }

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

    // Null counts as not new; any other string is new unless it equals the stored failed uri.
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    // The name is turned into a path by the cache service, so the check is false whenever that
    // service is unbound or the name is null or empty.
    private boolean isCacheFileExisting(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    // Runs off the main thread. It reconciles the cache service's records with the files on disk
    // for each playlist item and, with a service bound, mirrors the playback state into the
    // records. It returns whether anything changed, so onPostExecute can redraw the rows; activity
    // must be set before execute.
    final class CacheSyncTask extends AsyncTask
    {
        Radio91513 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Queued items are started only when NetworkState allows downloads.
                boolean phoneOkToo = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no row
                    // matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            boolean needsCheck = activity.cacheService.isTracked(uriString);
                            if (needsCheck) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                boolean cached = cacheItem.cached;
                                // A record flagged cached keeps the flag only while its file still
                                // exists.
                                if (cached) {
                                    // A cached flag is kept only when the file still exists;
                                    // otherwise the flag is cleared.
                                    if (!(activity.isCacheFileExisting(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCacheFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // A QUEUED item is started as a default download, skipping live
                                // streams and non-downloadable items.
                                if (phoneOkToo && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service, whether or not its record was tracked before.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. An item whose record already
                    // agrees with the disk continues early, so it does not mark the list as
                    // changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean needsCheck = activity.cacheService.isTracked(uriString);
                            if (needsCheck) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                if (cacheItem.cached) {
                                    if (activity.isCacheFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCacheFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Redraws only when not cancelled, something changed and the list view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // True when there is no TelephonyManager or the device reports a phone type. A device
    // reporting PHONE_TYPE_NONE gets false, which hides the ringtone entry and blocks ringtone
    // requests in setRingtone.
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Before API 23 there is no runtime check for writing system settings, so true is returned.
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private int lastRotation = -1;

    private void setRingtoneWithPermission(int requestCode, int itemId)
    {
        // pendingTrackIndex holds the list position; the ringtone
        // type is derived from the request code (1, 2 or 3). Both fields must survive a permission
        // round trip, and every exit path resets them to -1.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;
        // Writing the sound file also needs external storage permission. If it is missing, either
        // an explanation dialog is shown (when the system asks for one) or the permission is
        // requested directly; the answer returns through onRequestPermissionsResult.
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request uses pendingRequestCode, which still holds
                                        // 1, 2 or 3 when the dialog is answered.
                                        ActivityCompat.requestPermissions(Radio91513.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;

                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code (1, 2 or 3) comes back unchanged in onRequestPermissionsResult,
            // which maps it to the ringtone type.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Example: group 3 on row 4 with storage granted calls setRingtone(4, TYPE_ALARM) and then
        // clears the pending fields.
        switch (requestCode) {
            case 1: {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // One click listener serves both buttons and tells them apart by the which argument. The
    // cancel listener covers the back key and outside taps, so every way out resets the pending
    // fields.
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener dialogClickListener,
                                      DialogInterface.OnCancelListener dialogCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create().show();
    }

    // The pending fields survive the trip to the system settings screen. The positive button opens
    // the write-settings page for this package with request code 50, and onActivityResult picks
    // the flow up from there.
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, 50);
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
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Checks run in order: external storage mounted, playlist present, valid index, item found,
    // not a live stream, and for ringtones a phone radio. Only then is SetRingtoneService started
    // with the item, the playlist folder and the ringtone type.
    private void setRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String name = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Maps the three RingtoneManager types to their labels for toasts; any other value throws
    // IllegalArgumentException.
    private String getRingtoneTypeName(int ringtoneType)
    {
        int messageResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                messageResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                messageResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageResId);
    }

    // Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
    // unregistered in onStop.
    @SuppressWarnings("WeakerAccess")
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver expands the
    // playlist on the latter, so a missing or too old file is rebuilt from resources.
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.action.LOAD", null, this, Radio91513_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91513_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // The manager's shared current playlist is first seeded with an empty playlist carrying
    // folder, modes and id. The resource array ids are then sent for the manager to fill it, with
    // a request to save afterwards. The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
    // status.
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91513_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio91513/radio_playlist_59";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio91513_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91513_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91513_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91513_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91513_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91513_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    // The playlist goes through the manager's static slot, so it must be set before the SAVE
    // intent is started.
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.action.SAVE", null, this, Radio91513_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91513_playlist.json");
        Radio91513_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist updatedPlaylist)
    {
        // Nothing happens without a bound service or an updated playlist. A service without a
        // playlist simply receives the updated one.
        if (audioService != null && updatedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // The service's playlist is left alone unless it fails isEqualTo() against the
                // activity's current playlist and matches() against the updated one. When isEqualTo()
                // holds, the index search below is skipped and only the playback state is copied.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.matches(updatedPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or no longer points at the item it is playing,
                    // the playing item is looked up in the updated list, first by item and then by
                    // uri. Example: a track at index 3 that moved to 4 after a reload is found at
                    // 4, and the updated list's cursor is set there.
                    int playingIndex = audioServicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = updatedPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(playingIndex)) {
                        updatedPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The service's playback state is copied so the new playlist reports the same
                // playing or paused state.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    // Receives the manager's answers. Loaded and expanded playlists replace the activity's
    // playlist, get the stored repeat and shuffle modes, are synced into the service and shown in
    // the list.
    @SuppressWarnings("WeakerAccess")
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when a service is known and
                // either holds no playlist or holds one matching the old playlist. Example: the
                // service plays a different list, so the new playlist is not forced onto it.
                boolean isCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio91513_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded playlist is saved again through the manager.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updatePlaybackUi();
                    // A paused track from this playlist makes the elapsed time blink, just as
                    // after a service connection.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio91513_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed.
            } else if ("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; of
                    // the valid statuses only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // The first call creates the adapter with this activity as item-click and context-menu
    // listener; later calls only swap in the current playlist. The saved scroll position is then
    // reapplied.
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio91513));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both the playlist and the service. A requested track wins over
        // shouldAutoPlay, and playback starts only when the service is stopped, or paused on a
        // different playlist.
        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist = false;
            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Example: launched with AutoPlayTrack 2 while the service is paused on this same
                // playlist, nothing starts and the request is dropped.
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, shouldAutoPlay is left as it is.
                return;
            }
            shouldAutoPlay = false;
        }
    }

    // Takes the AudioService from the binder's serviceRef, updates the UI, then reconciles
    // playlists and runs any pending auto-play.
    @SuppressWarnings("ConstantConditions")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                // If the service already holds a matching playlist, take it over;
                // otherwise hand the activity's playlist to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that does not match, the activity
                // keeps its own without handing it over.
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
                // Evaluated after the playlist exchange, so a just-adopted matching playlist
                // counts as the service's own.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // Both auto-play flags are cleared here whether or not playback started, so later
                // connections do not replay.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Once connected, the cache service is switched to its shared cache file, and then this
    // activity's own cache file is loaded if it exists.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio91513_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // pendingAd is dropped when the cache service goes away.
            pendingAd = null;
        }
    };

    // The track info dialog's content view is kept in trackInfoView, so prepareTrackInfoDialog and
    // onSaveInstanceState can reach its widgets. OK and cancel both clear showingTrackInfo.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // The progress dialog can be cancelled. Cancelling stops the fetch and removes the
            // dialog, so the next showDialog builds a new one and onPrepareDialog starts a new
            // fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog
     * does it for that dialog.
     */
    void prepareTrackInfoDialog()
    {
            // Nothing is filled unless the dialog is flagged as showing and its view exists. Each
            // optional section shows its heading, rule and text only when the value is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because scrollTo has no effect before the text
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
    }

    // The progress dialog starts a fetch each time it is shown. Live streams use StreamInfoTask,
    // assets use AssetInfoTask on a file descriptor, and other items use RemoteInfoTask. Every
    // outcome ends in showTrackInfo.
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            prepareTrackInfoDialog();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream whose uri failed last time is not fetched again. It goes
                    // straight to an empty info dialog, and lastBadHtml is set in onError.
                    if (hasNewHtml(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        StreamInfoTask.ResultListener streamCallback = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo)
                            {
                                // A null result is shown as unknown stream info, the same as a
                                // failure.
                                showTrackInfo(trackItem, streamInfo != null ? streamInfo : StreamInfo.unknown());
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                lastBadHtml = trackItem.uri;
                                showTrackInfo(trackItem, StreamInfo.unknown());
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamCallback);
                        infoTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, StreamInfo.unknown());
                    return;
                }
                trackInfoItem = trackItem;
                TrackInfoCallback infoTaskCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo)
                    {
                        // Successful lookups are handed to Radio91513TrackInfoLoadedCallback with
                        // this activity and the item.
                        new Radio91513TrackInfoLoadedCallback(Radio91513.this, trackItem).onTrackInfo(trackInfo);
                    }

                    public void onInfoError()
                    {
                        showTrackInfo(trackItem, StreamInfo.unknown());
                    }
                };

                // The asset path is the playlist folder plus the item uri. Example: folder
                // "Radio91513/radio_playlist_59" and uri "a.mp3" open
                // "Radio91513/radio_playlist_59/a.mp3"; an empty folder leaves the uri alone.
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoTaskCallback);
                    infoTask = task;
                    try {
                        String assetFilename = trackItem.uri;
                        String playlistFolder = playlist != null ? playlist.folder : "Radio91513/radio_playlist_59";
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            assetFilename = playlistFolder + "/" + assetFilename;
                        }
                        // openFd throws when the asset is missing or stored compressed; the catch
                        // then posts an empty info dialog instead.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, StreamInfo.unknown());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask task = new RemoteInfoTask(infoTaskCallback);
                infoTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }
            // Without an item to fetch, the progress dialog is removed in a posted step, after the
            // current showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showingTrackInfo = false;
                    }
                });
            }
        }
    }

    /** Marks the fetch as finished, as showTrackInfo does first. */
    void resetTrackInfoState()
    {
        infoTask = null;
        trackInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    // The fetch state is cleared on the calling thread. The dialog swap runs through the
    // main-thread handler, because callers may be task callbacks: it removes the progress dialog,
    // fills the fields, resets the scroll and shows the info dialog.
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(trackItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    // With real stream info, the song title goes below the item title after two line breaks, and
    // the trackInfoShoutcast text gets five lines: status, listeners, peak, maximum and bitrate.
    // StreamInfo.unknown(), compared by identity, counts as no info. Artist, album and year are
    // always cleared.
    private void setTrackInfo(AudioItem trackItem, StreamInfo streamInfo)
    {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                    trackItem.title + lineBreak + lineBreak + streamInfo.getSongTitle() : trackItem.title;
            // A status of 0 is shown as offline, any other value as online.
            String status = getString(streamInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
            shoutcastText = status + lineBreak +
                    currentListeners + lineBreak +
                    peakListeners + lineBreak +
                    maxListeners + lineBreak +
                    bitrate;
        } else {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    // The playlist cursor moves first. The item is then fetched through the adapter; with no
    // adapter or no item at that position, nothing is played.
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            // Make sure the service has a current playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the new title from the
            // service.
            trackTitleView = null;
            // When not bound, the play intent is also used to bind. The UI is then updated from
            // onServiceConnected rather than here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // statusText mirrors the shown title so onSaveInstanceState can restore it.
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Track time updater stuff
    private Runnable progressRunnable = new Runnable() {
        // Updates the elapsed time once a second while the service is playing. It reposts itself
        // on the seek bar when one is known, otherwise on the time view, and the chain ends when
        // playback stops.
        @SuppressWarnings("ConstantConditions")
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 is shown as "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // The time view is looked up on first use and kept.
    private void setCurrentTimeText(String formattedText)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedText);
        }
    }

    // The seek bar is looked up on first use, since onStop drops it.
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void showToast(String text)
    {
        // A single Toast is reused, so quick mode changes replace the text instead of queuing.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            //noinspection ResourceType
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // This file holds PLAYLIST_MODE and REPEAT_MODE, separate from the
        // per-activity file used for the list position.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    // The stored preference comes first. Without one, the playlist's mode is used, then the
    // service's, and finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
    // valueOf throw.
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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

    // Reads the per-activity preferences file; without a saved value the list scrolls to row 0.
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex  = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Example: with no fully visible row, as in an empty list, NO_POSITION becomes 0. The
    // playlist's playback state name and current index are stored next to the scroll position.
    private void saveListState()
    {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only or removed card makes setRingtone refuse.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // The spinner is the refresh item's action view. Without the menu, the request is kept in
    // startProgressWhenReady for onCreateOptionsMenu.
    private void startRefreshProgress()
    {
        boolean waitToStart = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            waitToStart = false;
        }
        startProgressWhenReady = waitToStart;
    }

    // Collapses the spinner and also drops any deferred start, so a later menu rebuild does not
    // show it.
    private void stopRefreshProgress()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only during a fetch, so onCreate can tell a pending fetch from a
        // finished one.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise no value is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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

    // Each blinker tick flips the elapsed time view between visible and invisible. This runs while
    // playback is paused, and nothing happens until the view is known.
    private boolean blinkState = false;
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Blinking stops only when the time view is known, and the view is left visible.
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Created when the activity is constructed on the main thread, so its posted runnables run
    // there.
    final private Handler handler = new Handler();

    // Every broadcast is ignored unless the service is playing this playlist, so another screen's
    // playback never changes these controls.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                // Update the play/pause/stop buttons and the list.
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // updatePlaybackUi also restarts the one-second progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // A pause shows the play button and starts the elapsed time blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The rows are redrawn after every state change so they show the current playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and updates the seek bar, when known, and the
                // time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While the service is stopped, new text is
                // blanked unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // No action needed.
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title.
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // The view fields are looked up lazily. onStop drops trackTitleView and seekBar so they are
    // found again after the next start.
    private AudioServiceReceiver audioReceiver;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private String statusText;
    // A single Toast is created on first use and reused by showToast.
    private Toast toast = null;
    // Starts as STREAM and is replaced from PodcastPreferences in each onStart.
    private PlayerType playerType = PlayerType.STREAM;
}
