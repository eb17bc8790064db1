/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop controls that command a
 * bound AudioService through start intents, alongside a bound AudioCacheService for downloads.
 * onCreate builds the list straight from resource arrays or, when the list is expandable, asks
 * Radio208495_PlaylistManager to load or expand it. The answers come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * unbinds and unregisters them, so the two must stay paired. Track info runs from the context menu
 * through dialog 3, a fetch task, setTrackInfo and then dialog 2.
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

public class Radio208495 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as pendingType values, so
     * onRequestPermissionsResult can map a returned code straight to a RingtoneManager type. 50
     * identifies only the write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_CODE_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Background color taken from the toolbar swatch and painted on the controls layout. It stays
     * 0 until onToolbarSwatchReady receives a swatch other than -1.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate resolves it once through AppUtils, and both share paths
     * pass it to AppUtils.getAppName when the item gives no text.
     */
    int appNameResId = -1;

    private static boolean initialized = true;
    /**
     * Last text put on the title view. setTrackTitle records it even when the view is missing. It
     * is saved as StatusText, and the Stopped handling compares it with the no_track string before
     * blanking the title.
     */
    private String statusText;

    /**
     * Static, so one checker serves every instance of this activity. isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Holds a sound request while permission dialogs are up: pendingType holds one of codes 1 to 3
     * and pendingIndex the playlist row, and both are -1 when nothing waits.
     * onRequestPermissionsResult, onActivityResult and every dialog cancel path reset them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Assigned in playbackConnection.onServiceConnected and cleared in onDestroy. onStop unbinds
     * without clearing it, so each use checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBindRequested holds what bindService returned in onStart, so onStop unbinds only a
     * binding that was made. cacheBound turns true only once the connection callback runs.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop. Its loop checks isCancelled, so a cancel stops the pass
     * between items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. trackRequested fills it and
     * onSaveInstanceState reads its scroll offset. It is null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * These track info fields survive recreation through onSaveInstanceState and onCreate, so
     * dialog 2 can be refilled without a new fetch. trackInfoScrollY restores the description's
     * scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
     * and cleared when the fetch ends or is cancelled. It is saved as GettingTrackInfo, and a
     * non-null restored value makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * Fetch in flight for pendingItem, held so that the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask streamInfoTask;
    /**
     * Stream URI that isTrackChanged compares against: when a live item's URI equals it,
     * onPrepareDialog shows unknown info without fetching. Volatile, so a write on another thread
     * is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Radio208495_PlaylistManager loads, expands and saves the list instead of onCreate
     * building it. It gates the save in onStop and the reload in onRestart, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that was not opened from a notification. The first of refreshList
     * or onServiceConnected to have both a playlist and a service consumes it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded to show expansion progress. It is captured in
     * onCreateOptionsMenu and is null when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu can
     * expand the action once refreshItem is found. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item belongs in the menu. onCreate sets it from the expandable check, or
     * restores it from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; its OK and cancel listeners clear it. trackRequested fills the
     * view only while it is set, and it decides whether onSaveInstanceState records the scroll
     * offset.
     */
    boolean showingTrackInfo;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
       return getString(R.string.Radio208495_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Yields "radio_event". The analytics call sites call it and drop the value, then log fixed
     * strings.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyThemeColor, first run from onCreate, overwrites textColor when a tint is given or the
     * toolbar theme attribute resolves. It then always copies that value into tintColor.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call that
     * has been issued and not yet undone. Both reset only in onStop, which unbinds when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * No code in this class assigns these. With these values the context menu offers track info
     * and share, but no ringtone, notification or alarm entries. onContextItemSelected checks the
     * same flags again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped by the blinker runnable on each tick; it decides the time view's next visibility.
     */
    private boolean blinkOn = false;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, which
     * is the main thread. Runnables posted by setTrackInfo and onPrepareDialog therefore run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, read only when there is no saved state. -1 means
     * none, and it is consumed once alongside autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken first, because onStart registers all three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio208495_activity_title);

        // The music_controls stub is replaced by radio_controls. With NO_ID as the inflated id,
        // the inflated root keeps its own id from that layout instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are found once and kept. The null checks let a layout that lacks one of them
        // still start.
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

        // layoutManager is kept as a field because saveState and restoreScroll read and set the
        // first visible row through it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // trackInfoPending is true when the dialog was showing or a fetch was in progress at save
        // time. Below, it only picks the max age for the load.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // LastBad7Html and the other keys read here must match the keys written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // Restoring the status puts the saved text back on the title view before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // On recreation the extra is ignored, so the track does not start again. Example: a
            // fresh launch with AutoPlayTrack 3 sets autoPlayTrack to 3; a recreation with saved
            // state sets -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher gives true, a fresh launch with
        // fromNotification true gives false, and any recreation with saved state gives false.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast delivers the list. The flags are only recomputed on a fresh start.
        if (!Radio208495_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio208495_track_types, R.array.Radio208495_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads with a max age of 86400000 ms, which is 24 hours, in the common case. When
                // restoring with dialog 2 showing or a fetch pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A list that is not expandable is built at once from the four resource arrays. It
                // uses the automatic source, the stored shuffle mode, repeat off and the class
                // name as id, the same settings expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio208495/radio_playlist_69";
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Radio208495_track_files,
                        R.array.Radio208495_track_titles, R.array.Radio208495_track_descriptions,
                        R.array.Radio208495_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                // Installs the adapter. audioService is still null in a new instance, because
                // binding starts only in onStart, so autoplay is left to onServiceConnected.
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Chained assignment: both flags get the same result, so the refresh item appears
                // only for an expandable list.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio208495_track_types, R.array.Radio208495_track_files);
            }
            // If expansion is underway, the spinner is requested now; with no menu yet, it is
            // deferred through refreshPending.
            if (Radio208495_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // A null display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tint) {
        // A swatch of -1 means no swatch: the controls keep their background and only the tint is
        // applied. A tint of -1 falls back to the theme text color in applyThemeColor.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(tint);
    }

    private void applyThemeColor(int tint) {
        // With tint -1 the text color comes from the toolbar theme. If that attribute resolves to
        // 0, textColor keeps its previous value.
        if (tint == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else {
            this.textColor = tint;
        }

        // Set a tint color to be used to mark an indicator that is on.
        //
        this.tintColor = this.textColor;
        // The theme accent replaces the text color here when the attribute resolves;
        // getAccentColor also receives the text color.
        int toolbarThemeAttr = ThemeUtils.resolveAttr(Radio208495.this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio208495.this, toolbarThemeAttr), this.textColor);
        }

        // Each control is looked up again rather than taken from the fields, so this works before
        // or after those fields are set. SRC_IN repaints each icon's opaque pixels in the text
        // color and keeps its shape.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Left empty without a super call, so the superclass's leave-hint handling does not run for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every findViewById in this activity searches the layout set here.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set, share is forced into the toolbar with its own icon; otherwise
        // it is removed from the inflated menu.
        if (shareVisible) {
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

        // refreshItem is kept only when the refresh action belongs. A spinner requested earlier
        // through refreshPending is shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog theDialog;
        switch (id) {
            // Dialog 2 shows the fetched track info. trackInfoView is kept so that trackRequested
            // and onSaveInstanceState can reach its children. OK and cancel both clear
            // showingTrackInfo, so a later save does not mark the dialog as showing.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                theDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            // Dialog 3 is the indeterminate wait shown while the fetch started by onPrepareDialog
            // runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                theDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the fetch, forgets the item and drops the
                        // managed dialog instance. With no task held, the cancel just closes the
                        // dialog.
                        if (streamInfoTask != null) {
                            streamInfoTask.cancel(true);
                            streamInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                theDialog = super.onCreateDialog(id);
                break;
        }
        return theDialog;
    }

    /** Fills dialog 2; onPrepareDialog and the track info pieces call it. */
    void trackRequested() {
            // Works only while dialog 2 is meant to be visible and its view exists; otherwise the
            // stored fields wait for the next prepare.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                // Each section below shows or hides its heading, separator line and text together,
                // depending on whether its field is non-empty. setTrackInfo sets artist, album and
                // year to "", so those sections hide for fetched info.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text has been laid
                        // out. trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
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
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the stored fields each time it is shown, and dialog 3 starts
        // the fetch for pendingItem.
        if (id == 2) {
            trackRequested();
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is queried for stream metadata unless its URI is null or equals
                // lastBadHtml.
                if (item.type.isLiveStream()) {
                    if (isTrackChanged(item.uri)) {
                        pendingItem = item;
                        // The listener receives this activity and the item. The task is stored in
                        // streamInfoTask so that it can be cancelled.
                        StreamInfoTask.ResultListener callback = new Radio208495StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        streamInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        // This stream was found before to have no metadata.
                        //
                        setTrackInfo(item, StreamInfo.unknown());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Radio208495TrackInfoCallback(this, item);
                    // Assets are opened as a file descriptor inside the playlist folder, or the
                    // default folder when there is no playlist. Example: folder
                    // Radio208495/radio_playlist_69 and uri a.mp3 open
                    // Radio208495/radio_playlist_69/a.mp3; an empty folder opens the uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        streamInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio208495/radio_playlist_69";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(getAssets().openFd(uri));
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            streamInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Radio208495ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are not assets are fetched from their URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        streamInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Radio208495TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh stores the scroll row, then asks the manager to rebuild the list from the
            // resource arrays. The answer arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio208495");

                handled = true;
                break;
            // Stop reaches the service through a start intent that carries its stop action, the
            // same route the stop button uses.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio208495.this, audioService.getClass()));
                }
                break;
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is stored.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items act only when there is a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text prefers the service's track: its now-playing text, unless empty or equal
            // to no_track, followed by the URI for a remote item. Example: text T for a remote
            // item at U gives listening_to(T), a space, then U. Otherwise the playlist's current
            // item is used, and the app name when the text is still empty.
            case R.id.share:
                handled = true;
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Registered in onStart for the two results SetRingtoneService broadcasts. Both actions are
     * matched, and neither triggers any further work here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This handles the results from Radio208495_PlaylistManager. LOADED and EXPANDED replace the
     * list with takeLoaded(), set repeat to getRepeatMode() and shuffle to getShuffleMode(), and
     * hand the list to the service. NOT_LOADED falls back to expanding. SAVED is ignored, and ERROR
     * hides progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is false with no service, or
                // when the service holds a list that does not match the current one. It is true
                // when the service's list matches or is null.
                boolean isPlayingPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isPlayingPlaylist = false;
                }
                // The stored repeat and shuffle modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static current playlist, not through
                // the intent.
                Playlist loadedPlaylist = Radio208495_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist runs before the adapter refresh, so the service's
                    // current index is carried into the new list first. savePlaylist then
                    // registers the list as the manager's current one and sends SAVE.
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // isPlayingPlaylist can only be true when a service existed above, so the
                    // service call is reached only with one.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();
                    // A paused service stops the time blinker.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            stopBlinker();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was found, so the list is built from the resource arrays instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isPlayingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio208495_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The spinner is hidden after expansion even when the manager had no list to hand
                // over.
                hideRefreshAction();
            }
            else if (!"net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                        switch (statusEnum) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a new list to the service while keeping it on the item the service is playing. The
        // only caller assigns the playlist field first, so the isEqualTo check below compares
        // against the new list itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // An equal list needs no index fix. A list that does not match the service's at
                // all means the service plays something else, so nothing is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Adjust current index of audio service to match updated playlist.
                    //
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is recomputed when the service's cursor no longer points at the
                    // item it is playing. The lookup tries the item first, then its URI. For
                    // example, if the playing item sits at position 2 in the new list, the new
                    // list's current track becomes 2. If neither lookup finds it, the index is -1,
                    // and setCurrentIndex runs only when isValidIndex accepts the index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service held no list, in which case it simply receives this
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row, so restoreScroll can return to it.
        saveState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed lists react here. An EXPANDED status runs expansion again, SAVED reloads
        // with the 24-hour max age, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio208495_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                // A grant resumes the stored request with the stored row; a denial or an empty
                // result does nothing more.
                if ((grantResults.length > 0) && (grantResults[0] ==  PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] ==  PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] ==  PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every code, including codes passed to the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while this instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an in-flight item is saved; its presence makes onCreate treat track info as
        // pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while dialog 2 is up; otherwise no offset is saved and
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped here; unbinding already
        // happened in onStop.
        if (streamInfoTask != null) {
            streamInfoTask.cancel(true);
            streamInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        stopBlinker();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a changed preference applies after returning to this
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first connection is still pending.
        // The PLAYER_TYPE extra of STREAM_MUSIC is the same value this activity assigns to
        // audioService.playerType.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            // The return value is stored, so a failed bind is retried on the next onStart and
            // onStop skips the unbind.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio208495.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so each start and stop cycle registers each receiver once.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from whatever service reference is held; before the first
        // connection it does nothing.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A managed list is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio208495_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt a running pass, and the loop also checks isCancelled before
        // each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound when bound or still binding. Both flags reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache reference is cleared along with the flags, so most cache actions fall back to
        // service intents until the next connection.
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
        // Nulling the views forces fresh lookups. In particular, updateNowPlaying rewrites the
        // title only when titleView is null.
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so a spinner requested before stopping is not replayed by
        // onCreateOptionsMenu.
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent serviceIntent = null;
            if (id == R.id.play) {
                // Play first hands the activity's list to the service. It then asks the service to
                // play the list's current index, or 0 without a list, and logs the play.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;

                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio208495");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list. Otherwise the
                // local cursor moves and the rows redraw to reflect the new current index.
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio208495.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio208495.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; no playlist
                // or a null mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored before playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio208495");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry carries the row index as its item id and the action as its group id, which
        // onContextItemSelected reads back. The groups are 6 for info, 1 ringtone, 2 notification,
        // 3 alarm and 4 share. An invalid index adds nothing.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony: isPhoneCapable is false on devices whose
            // phone type is NONE.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // The item id is the row index; -1 carries no row, so the item goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent serviceIntent = null;
        switch (item.getGroupId()) {
            // Sound entries first need permission to write system settings. Without it the
            // settings screen is offered, and onActivityResult resumes the request.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE, index);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_CODE_SET_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, index);
                    }
                }
                break;
            // Share builds text for the chosen row and uses the app name when the item gives no
            // text.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = getListeningText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(Radio208495.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio208495.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Info stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PLAY intent for this row, with player type, playlist id,
            // manager prefix and title, is wrapped in a PendingIntent for the cache service. Live
            // streams and items that cannot be downloaded are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist pendingPlaylist = playlist;
                        String uri = audioItem.uri;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (pendingPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio208495_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        String playlistFilename = "Radio208495_playlist.json";
                        // The play intent also carries a PendingIntent that loads the saved
                        // playlist JSON. Each PendingIntent gets its own RequestCodes.next()
                        // value, because PendingIntents that share a request code and an equal
                        // intent are treated as one.
                        Intent playlistLoadIntent = Radio208495_PlaylistManager.createLoadIntent(this, playlistFilename);
                        PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // Without a bound cache service, the download goes through a DOWNLOAD
                            // intent with the same URI, autoplay flag and PendingIntent; otherwise
                            // the service is called directly.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            else {
                                cacheService.downloadFile(uri, false, true, autoPlayIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio208495");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay. When the cache service is not bound, the intent
            // built here is started after the switch.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String uri = audioItem.uri;
                        if (cacheService == null) {
                            serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", uri);
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                        }
                        else {
                            cacheService.downloadDefault(uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        cacheService.cancelDownload(uri);
                    }
                }
                break;
            // Both groups play the row and log it the same way a list tap does.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio208495");
                break;
            case 16:
                // Pause and stop apply only when the service plays this list and the item is
                // the current one. The intent is sent after the switch.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            // Stop follows the same rule as pause above.
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            // For the current item of the list the service plays, playback stops and the stored
            // progress is set to 0. Other rows only get the progress reset, which needs the cache
            // service. Rows redraw when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        refreshNeeded = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting a cached file uses the bound service or, when unbound, a DELETE intent
            // started after the switch.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;

                        if (cacheService == null) {
                            serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", uri);
                        }
                        else {
                            cacheService.deleteCachedFile(uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // One start covers every case that built an intent instead of calling a service directly.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        return true;
    }

    private String getListeningText(AudioItem audioItem) {
        String listeningTo = "";
        // Adds album, artist and year in that order inside parentheses, comma separated, skipping
        // empty parts. Example: title T, album A, no artist and year Y give T (A, Y), and a remote
        // item then adds a space and its URI. Without a title the URI alone is used; with neither
        // the result is "".
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            listeningTo = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                listeningTo += " (";
                if (hasAlbum) {
                    listeningTo += album;
                    if (hasArtist) {
                        listeningTo += ", " + artist;
                    }
                    if (hasYear) {
                        listeningTo += ", " + year;
                    }
                }
                else if (hasArtist) {
                    listeningTo += artist;
                    if (hasYear) {
                        listeningTo += ", " + year;
                    }
                }
                else if (hasYear) {
                    listeningTo += year;
                }
                listeningTo += ")";
            }
            if (audioItem.isRemote()) {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            listeningTo = audioItem.uri;
        }
        return listeningTo.length() == 0 ? "" : getString(R.string.listening_to, listeningTo);
    }

    private void setRingtoneWithPermission(int type, int index) {
        // The request is stored first, because the permission result arrives later in
        // onRequestPermissionsResult with the type as its request code.
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and its
            // OK button issues the request. The negative button or a cancel drops the stored
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is read when OK is tapped, so the request
                                        // code is whatever type is stored at that moment.
                                        ActivityCompat.requestPermissions(Radio208495.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType /* requestCode */);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Radio208495.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type /* requestCode */);
            }
        }
        else {
            // With storage permission already granted, the sound is set at once and nothing stays
            // stored.
            switch (type) {
                case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list, so
            // another screen's playback leaves these controls alone.
            if(!isPlayingPlaylist()) {
                return;
            }
            if("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing shows the service's now-playing text, shows pause, starts the
                    // blinker and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        setPlayPauseVisible(true);
                        startBlinker();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        stopBlinker();
                        break;
                    // Stopped resets position and time, shows play and starts blinking. The title
                    // is blanked unless it already reads no_track, and the seek bar is looked up
                    // here if it is missing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayPauseVisible(false);
                        startBlinker();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after any state change, so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it exists and always update the time
                // text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, new text is replaced
                // by "" unless the title is unset or reads no_track.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if(!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is received but needs nothing here; an ERROR with a message shows
                // that message as the title.
                final String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a ServiceBinder whose serviceRef yields the service; audioService is
            // null-checked below before use.
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceRef.get();
            // serviceBinding stays true after the connection; onStop resets both flags.
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    stopBlinker();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this list without autoplay. When the service already
                // holds a matching list, the activity and adapter switch to the service's list
                // object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay runs once: the AutoPlayTrack index wins over autoPlayFirst. A track
                // plays only when the service is stopped, or paused on another list, since &&
                // binds tighter than ||. Example: a service paused on this list plays nothing, yet
                // both requests are consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service's current file is switched to audio_cache.dat first, then this screen's
            // cache file is loaded if it is available.
            cacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio208495_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheService stays set after a disconnect; onStop clears it.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. Nothing happens until
     * setTimeText has found the view.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinker() {
        // Starts only once the time view is known, and shows the view at once so blinking begins
        // from visible.
        if (blinker != null && timeView != null) {
            blinker.start();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinker() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * statusText is recorded even if the title view cannot be found, so it is still saved and
     * compared.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The time view is found lazily; until this succeeds, startBlinker and the blinker ticks
        // do nothing.
        if(timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if(timeView != null) {
            timeView.setText(text);
        }
    }

    private void setPlayPauseVisible(boolean playing) {
        // Pause shows only when the service is playing and is playing this list; otherwise play
        // shows. When both buttons exist, exactly one of them is visible.
        playing = playing && isPlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the position once a second while the service plays. It reschedules on the seek bar
     * when present, or else on the time view, and a position of -1 shows 0:00. It stops
     * rescheduling when playback stops, and updateNowPlaying restarts it.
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
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One Toast is reused, so quick repeated messages replace the text instead of queueing; null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The mode goes onto the activity's list and the service's list, then into PLAYLIST_MODE in
     * the named preferences file, where getShuffleMode reads it first. commit writes synchronously
     * before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getPrefs();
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
     * Same pattern as shuffle, but the service is told through setRepeatMode and the value is
     * stored as REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * a phone-capable device for ringtones. Each failure ends with a toast. Success sends the
     * item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this /* context */, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(Radio208495.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio208495.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio208495.this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for any non-null value other than lastBadHtml. onPrepareDialog passes a stream URI, and
     * a null URI counts as unchanged, so it skips the fetch.
     */
    private boolean isTrackChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise the service
     * supplies the full cached path and the file is checked on disk.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachedPath(filename)).exists();
    }

    private void playTrack(int index) {
        // The playlist cursor moves even without a service. The item is read from the adapter, so
        // an index the adapter cannot supply plays nothing.
        if(playlist != null) {
          playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if(audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                startService(playIntent);

                // titleView is nulled so that updateNowPlaying rewrites the title for the new
                // track. If the service is not bound, the play intent also binds it, and the
                // connection callback updates the UI instead.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /** Ends a finished fetch, as setTrackInfo does first; the track info pieces call it. */
    void setRequestButtonEnabled() {
        streamInfoTask = null;
        pendingItem = null;
    }

    /** New track info is shown from the top, as setTrackInfo does; the track info pieces call it. */
    void updateDescription() {
        trackInfoScrollY = 0;
    }

    void setTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Fetch state is cleared at once on the calling thread, while the dialog work is posted to
        // the main-thread handler.
        streamInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    String statusText;
                    // Only the StreamInfo.unknown() instance counts as unknown, since this
                    // compares references. Known info puts a non-empty server song title under the
                    // item title, separated by two line separators. It also builds a five-line
                    // status: online or offline by a non-zero status, then listeners, peak,
                    // maximum and bitrate.
                    if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
                        String eol = System.getProperty("line.separator");
                        String serverName = streamInfo.getSongTitle();
                        if (serverName.length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + serverName;
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        statusText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        statusText = "";
                    }
                    // The status goes into the shoutcast section. Artist, album and year are
                    // blanked, so trackRequested hides them, and the description comes from the
                    // item.
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // New info always starts scrolled to the top. showDialog(2) triggers
                    // onPrepareDialog, which calls trackRequested.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2 /* id */);

                    isTrackChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the player state. onPostExecute redraws rows only when something changed and the task was
     * not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (playlist != null && cacheService != null) {
                // Network state is read once for the whole pass.
                boolean networkAvailable = NetworkState.isConnected();

                if (audioService != null) {
                    boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared against
                    // each item instead of the playing one.
                    AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A cached flag survives only with its file present;
                                // otherwise it is cleared.
                                if (cacheItem.cached) {
                                    if (!(cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // Queued items start downloading only with network, and only when
                                // they can be downloaded and are not live. A PLAYING or STREAMING
                                // record becomes STOPPED unless it is the current item of the list
                                // the service plays.
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadDefault(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !isCurrentItem) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current item then gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves it unchanged.
                            if (playingThisList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run: a cached record keeps its flag
                    // while its file exists, and a DOWNLOADED one gains the flag or drops to NONE.
                    // Example: a cached record whose file is gone has its flag cleared and marks a
                    // change.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the boolean from doInBackground; a cancelled task never redraws.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Registers a list with no tracks as the manager's current playlist, using the same folder,
     * stored shuffle mode, repeat off and class-name id. It then asks the manager to fill the list
     * from the four resource arrays and save it to Radio208495_playlist.json. The spinner shows
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio208495_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio208495/radio_playlist_69";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Radio208495_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio208495_track_files);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio208495_track_titles);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio208495_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio208495_track_types);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio208495_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * The adapter is created on the first call; later calls only swap its playlist. After the
     * scroll is restored, autoplay runs: AutoPlayTrack first, else autoPlayFirst. A track plays
     * when the service reports stopped, or when it is paused on another list. Both requests are
     * used up once a playlist and a service exist, even if nothing played.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        // The adapter is built once, with this activity as both click and context-menu listener.
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this /* context */, this /* itemClicksListener */, this /* contextMenuListener */,  playlist, R.layout.audio_list_row_radio208495);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved row is restored on every refresh, including after a reload.
        restoreScroll();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst){
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(0);
                }
            }
            else {
                // No request is pending, so autoPlayFirst is already false and nothing is
                // consumed.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Mode settings live in this named file, separate from the per-activity preferences that
     * saveState and restoreScroll use.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Tries the stored name first, then the activity's list, then the service, else
        // SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw, and a list
        // whose shuffleMode is null yields null.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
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

    private Playlist.RepeatMode getRepeatMode() {
        // Returns the stored repeat name, or OFF when none is stored. The list's own mode is not
        // consulted.
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    private void restoreScroll() {
        // Row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveState() {
        if(layoutManager != null) {
            // -1, returned when no row is fully visible, is stored as 0. The playback state name
            // and the current index are written alongside it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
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
     * The shared test for whether the service's list matches this activity's. The receivers, the
     * controls and the now-playing updates all depend on it.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    private boolean canWriteSettings() {
        // From Android M on, changing system sounds needs the write-settings grant that
        // Settings.System.canWrite checks; earlier versions need no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(final int type, final int index) {
        // Stores the request. OK then opens the system screen for this package, and the result
        // comes back to onActivityResult under code 50. Negative or cancel drops the request.
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettings =  new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(writeSettings, PERMISSION_REQUEST_CODE_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch(requestCode) {
            // Returning from the settings screen resumes the stored request through
            // setRingtoneWithPermission, which then checks storage permission. Without the grant
            // the request is dropped, and the superclass sees every result.
            case PERMISSION_REQUEST_CODE_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setRingtoneWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        // Without a TelephonyManager the device is treated as phone-capable; otherwise
        // PHONE_TYPE_NONE means no ringtone entry and no ringtone setting.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            return true;
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount reports a different state and fails.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists,
     * refreshPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private void updateNowPlaying() {
        // Acts only when the service plays this list. The title is written only when titleView is
        // null, which after onStop or playTrack forces a refresh.
        if(audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if(titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                // The updater is removed before it is posted, so repeated calls keep a single
                // one-second chain.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            // Play or pause visibility follows the service's playing flag.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        String playlistFilename = "Radio208495_playlist.json";
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.action.SAVE", null, this, Radio208495_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
        // The list travels through the manager's static current playlist, which is set before the
        // SAVE intent goes out. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
        // reply.
        Radio208495_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void loadPlaylist(long maxAgeInMilliSecs) {
        String playlistFilename = "Radio208495_playlist.json";
        // Asks the manager for the saved JSON, passing the max age as given. The reply is
        // PLAYLIST_LOADED with the list, or PLAYLIST_NOT_LOADED, which triggers expansion.
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.action.LOAD", null, this, Radio208495_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(serviceIntent);
    }
}
