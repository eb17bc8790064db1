/*
 * Drives a radio playlist screen on top of a bound playback service and a bound cache service,
 * sending every button, menu and context-menu choice to those services as intents or direct calls.
 * onCreate either builds the playlist from resource arrays or asks a background playlist manager
 * to load or expand it; the manager's broadcasts then replace the local playlist, sync it with the
 * service's playlist and redraw the list. onStart binds both services and registers three local
 * receivers, and onStop undoes each of those steps. Service broadcasts update the transport
 * buttons, time text and title, but only while the local playlist matches the service's. Track
 * info lookups run as tasks behind a progress dialog and end in showTrackInfo, while ringtone,
 * notification and alarm requests wait in permissionRequestCode and pendingTrackIndex until
 * permission results arrive.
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
import android.widget.AdapterView;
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
 * This activity acts as the controller for the audio service
 */
public class Radio91516
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Unique key in state info Bundle
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Key for refreshPending, so a refresh spinner requested before the options menu existed is
     * still shown after the activity is recreated.
     */
    private static final String START_PROGRESS_ACTION_READY_KEY = "StartProgressWhenActionReady";
    /**
     * Key for pendingItem; a non-null value after a restore means a track info lookup was still
     * running when the state was saved.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Key for lastBadHtml, so a stream uri whose lookup gave no usable info is not fetched again
     * after recreation.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Key for the info dialog's scroll offset, read from the live scroll view when state is saved.
     */
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    /**
     * Key for needRefreshAction, which decides whether onCreateOptionsMenu keeps or removes the
     * refresh item.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * Key under which playlistExpandable is saved and restored.
     */
    private static final String PLAYLIST_IS_EXPANDED_KEY = "PlaylistIsExpandable";
    /**
     * Key for statusText, the last title handed to setTrackTitle, so the title bar text survives
     * recreation.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them, and any other id goes to the base class.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    private static boolean defaultFlag = true;

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAppNameResId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeIndex = -1;

    // Playlist details
    private Playlist playlist;
    /**
     * True when the track arrays must be expanded by the playlist manager instead of being built
     * in place; it picks the load path in onCreate and lets onStop save and onRestart reload the
     * playlist.
     */
    private boolean playlistExpandable;

    // Flag that tells us when we're bound to the playback service
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared in onStop; together with serviceBound it stops
     * onStart from binding twice and tells onStop that there is a binding to undo.
     */
    private boolean serviceBinding = false;

    // Options to control track menu and context menu
    private boolean ringtoneEnabled = false;
    /**
     * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
     * them again before acting on a choice.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The refresh menu item, or null while the menu is not yet built or when the refresh item was
     * removed; showRefreshAction and hideRefreshAction only touch it when set.
     */
    private MenuItem refreshItem;

    // List view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when showRefreshAction ran before refreshItem existed; onCreateOptionsMenu replays the
     * request once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    // Playback control views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeView;
    /**
     * Flipped on each blinker tick, so the time view alternates between hidden and shown while
     * playback is paused.
     */
    private boolean blinkVisible = false;

    // Auto play support
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is used once
     * and then reset to -1 so a later connection does not play it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Uri of the last item whose lookup gave the empty info or status 504; isNewHtml compares
     * against it so the same stream is not queried again.
     */
    volatile String lastBadHtml;

    // Handler for posting to the UI thread
    private final Handler uiHandler = new Handler();

    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested holds bindService's return value, and onStop unbinds cacheConnection only
     * when it is true; cacheBound follows the connection callbacks.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheSession cacheHelper;

    // Blink visuals to indicate pause state
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time view from the current flag and then flips it:
            // starting from false, the first tick hides the view and the second shows it again.
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Dialog stuff for track info
    boolean showingTrackInfo;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;

    /**
     * Item whose info is being fetched; onPrepareDialog reads it for GET_TRACK_INFO_DIALOG_ID, so
     * it must be set before that dialog is shown.
     */
    AudioItem pendingItem;
    /**
     * Inflated by onCreateDialog for the info dialog; updateTrackInfoUi fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The info fields are written by showTrackInfo, saved with the instance state and rendered by
     * updateTrackInfoUi; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll offset of the info dialog; it is reset to 0 for each new result and restored
     * after recreation.
     */
    int trackInfoScrollY;

    // Syncs the cache state of the playlist items
    private CacheSyncTask cacheSyncTask;

    // Support for toolbar color API
    private int toolbarColor;
    private int accentColor = 0xdfffffff;
    private int textColor = 0xdfffffff;

    // Init player type from user preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    // Support for runtime permissions
    private int permissionRequestCode = -1;
    /**
     * permissionRequestCode holds 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingTrackIndex holds the chosen track; both are -1 when nothing waits on a permission.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no_track string.
     */
    private String statusText;

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so
     * null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order of steps matters: the control stub is inflated before the buttons are looked up,
     * and the saved state is read before the playlist branch, because the restored dialog flags
     * set the load's freshness limit. The service is not bound yet at this point, so any auto play
     * waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager used for registering the receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title in toolbar
        setToolbarTitle(R.string.Radio91516_activity_title);

        // Customize the standard music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // NO_ID lets the inflated root keep the id from its own layout instead of taking the
        // stub's; if inflation yields no view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlView = stub.inflate();
            if (controlView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the player buttons
        if (playButton == null) {
            // The button lookups run after the stub is inflated, so buttons that come from the
            // inflated controls can be found; a missing button is left null and gets no listener.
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

        // Init the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field because restoreListPosition scrolls it and
        // savePlaybackState asks it for the first fully visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value other than -1 is kept.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameResId(this);
        }

        // These record whether the info dialog or a pending lookup was restored, which sets the
        // freshness limit to 0 further down.
        boolean restoredShowingTrackInfo = false;
        boolean restoredGetTrackInfo = false;

        // Restore our state
        if (savedInstanceState != null) {
            // Restore track info state
            restoredShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // Restoring the flag lets onPrepareDialog fill the info view again when the framework
            // brings back the managed dialog.
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            // A non-null pendingItem means the progress dialog was up; when the framework
            // recreates that managed dialog, onPrepareDialog starts a new lookup for this item.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            restoredGetTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0 when no scroll offset was saved, which happens when the dialog was not
            // showing.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            // The title is reapplied straight away so the restored text shows before the service
            // reports anything.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore states of the refresh action
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_ACTION_READY_KEY);
            // needRefreshAction and playlistExpandable are restored here, but the playlist branch
            // below may overwrite them.
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDED_KEY);
        }

        // Get our intent if present
        boolean startedByNotification = false;

        Intent i = getIntent();

        if (i != null) {
            // The intent's AutoPlayTrack is honoured only on a fresh start; after recreation it is
            // -1 so a rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;

            // Was this started by a notification?
            startedByNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Set auto play if not restoring state and not started from a notification
        autoPlayPending = savedInstanceState == null && !startedByNotification;

        // Expand or load the playlist in the background
        if (!Radio91516_PlaylistManager.isLoading(this)) {
            // Check to see if the playlist needs to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91516_track_types, R.array.Radio91516_track_files);

            // An expandable playlist is loaded from the manager's saved file, and the spinner
            // shows during the load; the answer arrives as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                // Show the refresh action
                needRefreshAction = true;

                // Zero freshness limit if we were restoring the info dialog
                long freshnessLimit = 0;
                // A restored dialog or lookup sets the limit to 0; otherwise a saved playlist up
                // to 86400000 ms old is accepted.
                if (!restoredShowingTrackInfo && !restoredGetTrackInfo) {
                    // Set the freshness limit to 24 hours
                    freshnessLimit = 86400000L;
                }

                // Send the intent that requests the data load
                requestPlaylistLoad(freshnessLimit);
            } else {
                // No need to expand anything, so build the playlist right now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The playlist is built in place from the four resource arrays, so no broadcast is
                // needed; folder is the asset folder prefixed to asset paths when info and
                // ringtones are fetched.
                expander.folder = "Radio91516/radio_playlist_64";
                expander = expander.addTracks(this, R.array.Radio91516_track_files, R.array.Radio91516_track_titles, R.array.Radio91516_track_descriptions, R.array.Radio91516_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // playlist is still null here, so currentShuffleMode uses the saved preference,
                // then the service, then SEQUENTIAL; audioService is also null before binding.
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                // Installs the adapter and restores the list position; auto play is skipped here
                // because audioService is null until onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is already loading the playlist
            if (savedInstanceState == null) {
                // Predict whether the playlist will be expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91516_track_types, R.array.Radio91516_track_files);
                // With no saved state, needRefreshAction is predicted from the arrays; after a
                // restore the saved values are kept.
                needRefreshAction = playlistExpandable;
            }

            // The spinner shows only when the running manager job is an expansion, not a plain
            // load.
            if (Radio91516_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad if appropriate
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set globals for rotation detection
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The current rotation is stored in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply default theme colors
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled later in onPrepareDialog, which
     * the framework calls each time showDialog is used.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Inflate the track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState does not bring
                // back a dialog the user has closed.
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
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

            // An indeterminate spinner shown while a track info task runs.
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dlg = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the task and clears pendingItem, so a later
                        // restore does not restart the lookup; removeDialog discards the dialog so
                        // the next showDialog builds a fresh one. Nothing happens if no task is
                        // running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Fills the track info dialog's view (TRACK_INFO_DIALOG_ID) from the trackInfo fields;
     * onPrepareDialog does it for that dialog.
     */
    void updateTrackInfoUi() {
                // Runs only while the dialog is flagged as showing and its view exists; otherwise
                // the fields just wait for the next onPrepareDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    // Populate the title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string rather than a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Populate the track info artist, hide it if blank
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section has a heading, a separator line and a text view that
                    // are shown or hidden together, so a blank field leaves no empty header;
                    // album, year, shoutcast and description below follow the same pattern.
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
                    } else {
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

                    // Populate the track info album, hide it if blank
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    // The album section uses the same pattern as the artist section.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    // Populate the track info year, hide it if blank
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    // The year section uses the same pattern as the artist section.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    // Populate the track info shoutcast description, hide it if blank
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // The shoutcast section holds the status and listener lines that showTrackInfo
                    // builds for live streams; it is empty for other items.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    // Populate the track info description, hide it if blank
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // Only the description restores a scroll offset, since it is the text long
                    // enough to need scrolling.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore scroller position after text is loaded
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the content height, so an immediate
                            // call could land short of the saved offset.
                            if (scrollView != null) {
                                // Use post() on the scroll view
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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

                }
    }

    /**
     * Starts the lookup each time the progress dialog is prepared; live streams go to
     * StreamInfoTask, bundled assets to AssetInfoTask through a file descriptor, and other items
     * to RemoteInfoTask. Every path ends in showTrackInfo or in a posted error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                updateTrackInfoUi();
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                // The item is captured in a final local so the callbacks below still have it after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Check to see if the HTML has changed
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ResultListener checker = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    if (info != null) {
                                        // Did we get unique audio information?
                                        if (info != StreamInfo.unknown() && info.status != 504) {
                                            lastBadHtml = null;
                                        } else {
                                            lastBadHtml = item.uri;
                                        }
                                    }

                                    showTrackInfo(item, info);
                                }
                            };

                            // Create and run the task
                            StreamInfoTask task = new StreamInfoTask(checker);
                            // The task is kept so cancelling the progress dialog or destroying the
                            // activity can cancel it.
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            // Same HTML as the last bad one, so show the empty info
                            showTrackInfo(item, StreamInfo.unknown());
                        }
                    } else {
                        pendingItem = item;

                        // Handler to run when track info task completes
                        TrackInfoCallback checker = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A track's tags hold no stream figures: a result counts as the
                                // empty stream info.
                                final StreamInfo info = trackInfo != null ? StreamInfo.unknown() : null;
                                // Did we get unique audio information?
                                if (info != null) {
                                    if (info != StreamInfo.unknown() && info.status != 504) {
                                        lastBadHtml = null;
                                    } else {
                                        lastBadHtml = item.uri;
                                    }
                                }

                                new Radio91516TrackInfoCallback(Radio91516.this, item).onTrackInfo(trackInfo);
                            }
                        };

                        // Bundled assets are read through a file descriptor. Other items that are
                        // not live go to RemoteInfoTask with their uri.
                        if (item.isAsset()) {
                            // The task is stored before openFd so the catch block can clear it if
                            // opening fails.
                            AssetInfoTask task = new AssetInfoTask(checker);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                // Without a playlist, the same folder the built playlist uses is
                                // assumed.
                                String folder = playlist != null ? playlist.folder : "Radio91516/radio_playlist_64";

                                // A non-empty folder is prefixed to the uri: folder
                                // "Radio91516/radio_playlist_64" and uri "a.mp3" open
                                // "Radio91516/radio_playlist_64/a.mp3"; an empty folder leaves the
                                // uri as the asset path.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch then clears the lookup state and reports
                                // the item's title.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;

                                pendingItem = null;

                                if (uiHandler != null) {
                                    // The removal is posted because onPrepareDialog runs inside
                                    // showDialog for this same dialog; posting lets that call
                                    // finish before the dialog is removed.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            String message = getString(R.string.unable_to_get_file_info, item.title);
                                            Toast.makeText(Radio91516.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-live items that are not assets are read through their uri.
                            RemoteInfoTask task = new RemoteInfoTask(checker);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the spinner is removed
                    // and the error toast is shown with an empty title.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                String message = getString(R.string.unable_to_get_file_info, "");
                                Toast.makeText(Radio91516.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops a late result from posting dialog work to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping an instance across a configuration change; onPause
        // resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only for a non-null uri that differs from the last bad one: with lastBadHtml "x", "x"
     * gives false and "y" gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Set from the binder in onServiceConnected; it stays null until then and is cleared in
     * onDestroy, so every use checks it.
     */
    private AudioService audioService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            // Make sure buttons are in the proper state
            updatePlaybackUi();

            // Start blinking time view to indicate pause
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service that is already paused on this playlist makes the time view blink at
                // once, matching the Paused broadcast handling.
                progressBlinker.start();
            }

            // Ensure playlists exist and are properly synced
            if (playlist != null && audioService != null) {
                // If the service has no playlist, it takes this one; if its playlist matches, the
                // activity adopts the service's object so both share one current index. A
                // different non-empty service playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Assign the playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Use the service's playlist
                    playlist = servicePlaylist;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    // Refresh list if appropriate
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto play only when the service is stopped, or paused on another playlist
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

                // Auto play if indicated
                if (autoPlayTrack >= 0) {
                    // Auto play happens only when the service is stopped, or is paused on another
                    // playlist: paused on playlist X while this screen shows Y plays the track,
                    // while paused on Y does not.
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here keeps autoPlayPending from also starting track 0 after a
                    // requested track.
                    return;
                }

                // Auto play the first track if indicated
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // Class for interacting with the main interface of the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is taken from the binder like the audio service, and the two cache
            // file names are then passed to it in this order.
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            // Make sure cache service knows the file names of its caches
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio91516_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheHelper is dropped along with the binding.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Reads the service position once per run and posts itself again after 1000 ms only while the
     * service is playing, so the updates stop on pause or stop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // Do it again in a second
                    if (audioService.isPlaying()) {
                        // The next run is posted on the seek bar when one exists, otherwise on the
                        // time view.
                        seekBar.postDelayed(Radio91516.this.progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    // Do it again in a second
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(Radio91516.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The share item is forced onto the bar with a dark icon when enabled, and removed otherwise;
     * the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Force show
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Use black icon
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Once the item exists, a spinner request that arrived earlier is replayed.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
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
        // Handle item selection
        boolean result = true;

        // result starts true and becomes false for cases that were not handled or did not finish,
        // so those fall through to the base handler below.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save state and expand list again
                savePlaybackState();
                // The list position is saved first because refreshPlaylistView restores it from
                // preferences when the expanded playlist arrives.
                expandPlaylist();

                // Track the refresh
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91516");

                break;

            case R.id.stop:
                // Issue service action
                if (audioService != null) {
                    // Stop goes to the service as an intent for its stop action; nothing happens
                    // before the service is bound.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Without a playlist, the repeat items return false and are passed to the base
            // handler.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }

                break;

            case R.id.shuffle_mode_on:
                // The shuffle items apply the mode with no toast and then leave result false, so
                // the base handler also receives the item.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.share:
                String nowPlaying = "";
                String trackTitle;
                AudioItem currentItem;

                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();

                    // Don't show empty track title string
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    currentItem = audioService.getCurrentItem();

                    // Attach stream URL if possible
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else {
                    // With no track in the service, the playlist's current item is described
                    // instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }

                // Don't leave UI without feedback
                if (nowPlaying.length() == 0) {
                    // An empty result still shares a sentence, naming the app instead of a track.
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                // Start the intent
                Intent share = new Intent(Intent.ACTION_SEND);

                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(share);

                break;

            default:
                result = false;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * A negative index, such as a row with no position, is ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        // Play the selected track
        playTrack(trackIndex);

        // Track the listen
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91516");
    }

    @Override
    public void onCreateContextMenu(ContextMenu trackMenu, int trackIndex) {
        // Group ids name the action and item ids carry the track index, which
        // onContextItemSelected reads back; group 6 is track info, 1 ringtone, 2 notification, 3
        // alarm and 4 share. Each entry is added only when its flag is on, and ringtone also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Set initial title to regular playlist item title
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                trackMenu.setHeaderTitle(item.title);
                trackMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                trackMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add standard options
            if (ringtoneEnabled && hasTelephony()) {
                trackMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                trackMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                trackMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                trackMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selectionHandled = true;

        // Get the selected index
        int selectedIndex = item.getItemId();

        // An item id equal to INVALID_POSITION (-1) carries no track, so the selection goes to the
        // base handler.
        if (selectedIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        // Handle the selections
        int id = item.getGroupId();
        switch (id) {
            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }

                break;

            case 1:
                // Groups 1 to 3 first need WRITE_SETTINGS; when it is granted,
                // setRingtoneWithPermission goes on to check storage permission, and otherwise the
                // user is asked to open the system setting.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }

                break;

            case 4:
                // Shares the selected row rather than the playing track, with the same fallbacks
                // as the share menu item.
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            // Build the text to share
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // Don't leave UI without feedback
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);

                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

            // Group 11 queues a download of a remote, non-live track with a PendingIntent that
            // plays it when the download is done; the intent carries the track index, playlist id,
            // manager prefix and a load intent so the playlist can be rebuilt.
            case 11:
                // Download the track and play it when the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // since PendingIntents that differ only in extras would otherwise be
                        // treated as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio91516_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio91516_PlaylistManager.createLoadIntent(this, "Radio91516_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the cache service with the same uri and the auto play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            // Track the play
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio91516");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Group 12 downloads the file without auto play, by a direct call when the
                        // cache service is bound and by an intent otherwise.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }

                break;

            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the selected track.
                playTrack(selectedIndex);

                // Track the play
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91516");
                break;

            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case 18: {
                // Remove the track from the cache
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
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

            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                break;

            default:
                selectionHandled = super.onContextItemSelected(item);
        }

        return selectionHandled;
    }

    /**
     * Builds the shared sentence for one item. Example: title "Song", artist "Band", no album,
     * year "1999" gives "Song (Band, 1999)", and a stream URL is appended after a space. With no
     * title the uri stands alone. The result is wrapped in R.string.listening_to, or is "" when
     * there is neither title nor uri.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;

            // Prefer title to the URI
            if (title != null && title.length() > 0) {
                // Attach artist, album, and year if present
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title gets no "()".
                boolean extraInfo = false;
                if (artist != null && artist.length() > 0) {
                    extraInfo = true;
                }

                if (album != null && album.length() > 0) {
                    extraInfo = true;
                }

                if (year != null && year.length() > 0) {
                    extraInfo = true;
                }

                if (extraInfo) {
                    title = title + " (";

                    if (artist != null && artist.length() > 0) {
                        title = title + artist;
                    }

                    // A comma goes before album or year only when an earlier part was written:
                    // title "T", album "A" and year "1999" give "T (A, 1999)", and year alone
                    // gives "T (1999)".
                    if (album != null && album.length() > 0) {
                        if (artist != null && artist.length() > 0) {
                            title = title + ", " + album;
                        } else {
                            title = title + album;
                        }
                    }

                    if (year != null && year.length() > 0) {
                        if ((artist != null && artist.length() > 0) || (album != null && album.length() > 0)) {
                            title = title + ", " + year;
                        } else {
                            title = title + year;
                        }
                    }

                    title = title + ")";
                }

                nowPlaying = title;

                // Attach stream URL if appropriate
                if (audioItem.isRemote()) {
                    // Remote items get their uri after a space, so the shared text carries a
                    // playable link.
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else {
                // With no title, the uri alone is described; null or empty in both leaves "".
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // Format our sentence; with nothing to describe the caller's fallback applies
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * statusText is stored even when no title view is found, so the text is still saved and
     * compared later; the view is looked up lazily, and playTrack nulls it so updatePlaybackUi
     * fetches a fresh title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    public void onClick(View v) {
        // No void clicks
        if (v == null) {
            return;
        }

        // Handle button clicks
        Intent intent;

        int id = v.getId();
        // Play hands the playlist to the service and starts at its current index, or 0 without a
        // playlist; while the service is unbound, the click falls through and does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                // Assign the playlist to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);

                // Track the play
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91516");

                return;
            }
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);

                return;
            }
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);

                return;
            }
        }

        // When this playlist is the service's, the service skips to the previous track; otherwise
        // only the local current index moves back and the rows are redrawn.
        if (id == R.id.prev) {
            // Skip to the previous track
            if (isCurrentPlaylistPlaying()) {
                // isCurrentPlaylistPlaying is true only with a non-null audioService, so the
                // service is safe to use here.
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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

            return;
        }

        // Next mirrors previous, advancing the local playlist in MANUAL mode when the service
        // holds a different playlist.
        if (id == R.id.next) {
            // Skip to the next track
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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

            return;
        }

        // Shuffle flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
        if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;
        }

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there
        // is no playlist or mode.
        if (id == R.id.indicator_repeat) {
            // Toggle repeat mode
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
            }

            return;
        }
    }

    /**
     * -1 means no color is known yet, so the toolbar theme's text color becomes the accent; if the
     * theme attribute is missing, the previous accent is kept. The accent then tints the play,
     * pause and stop icons and colors the title and time texts.
     */
    private void applyThemeColors(int toolbarColor) {
        // Get the accent color based on the toolbar theme
        if (toolbarColor == -1) {
            // No color yet, so use the theme's color
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = toolbarColor;
            }
        } else {
            accentColor = toolbarColor;
        }

        // Start with the accent color and adjust it if needed
        textColor = accentColor;

        // Derive the text color from the toolbar theme
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        // textColor is derived from the theme's accent against accentColor and falls back to
        // accentColor.
        if (themeId != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Color the buttons
        ImageView playImage = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces each icon pixel's color with the accent and keeps its alpha, so the icon
        // shapes are unchanged.
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each guarded so
     * repeated onStart calls do not double up; onStop undoes every step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the user's preference for streaming or download
        playerType = PodcastPreferences.getPlayerType(this);

        // Create and bind to the service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before the bind call so a second onStart before
            // onServiceConnected does not bind again.
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

            // Bind to the service
            serviceBinding = true;

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            // The cache bind is attempted at most once per start; a false return leaves
            // cacheBindRequested false, so onStop does not unbind.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio91516.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the receiver that handles audio events
        if (audioReceiver == null) {
            // Create and register our receiver
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            // These are the five service broadcasts AudioServiceReceiver reacts to.
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Start the set ringtone receiver
        if (ringtoneReceiver == null) {
            // Ringtone set and error broadcasts from SetRingtoneService.
            IntentFilter riFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            riFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            riFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, riFilter);
            }
        }

        // Start the playlist manager receiver
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter mgrFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mgrFilter.addAction("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mgrFilter.addAction("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mgrFilter.addAction("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mgrFilter.addAction("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.broadcast.ERROR");
            mgrFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, mgrFilter);
            }
        }

        // Get states of buttons right
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse concerns: it saves an expandable playlist unless the manager is
     * already saving, stops the blinker and position updates, unbinds, unregisters and drops
     * cached view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it needs to be saved
        if (playlistExpandable && !Radio91516_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            // A cancelled sync task is dropped so a later run starts fresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop blinking; onServiceConnected starts it again while paused
        if (progressBlinker != null && timeView != null) {
            progressBlinker.stop();
            // The time view is left visible, since a blink could have stopped it while hidden.
            timeView.setVisibility(View.VISIBLE);
        }

        // Stop the position updates; onStart starts them again while playing
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // Unbinds if a bind was started even when it never connected, then clears both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            // The cache reference is dropped at once, because onServiceDisconnected is not called
            // for a normal unbind.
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

        // Nulling these makes the next lookup find the views again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh action view
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a lookup is running, so its absence on restore means
        // none was.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The live scroll offset is captured only while the dialog is showing; otherwise the last
        // stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_ACTION_READY_KEY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDED_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saving here keeps the list position and playback index current whenever the screen leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 are the setType values used by setRingtoneWithPermission, mapped to
     * ringtone, notification and alarm; a denial does nothing, and the pending choice is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the one requestWriteSettingsPermission uses when opening the system setting; once
     * write access is granted, the stored choice resumes and may still need storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle grant of WRITE_SETTINGS permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Go ahead and set the ringtone / sound that was selected
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On return to the screen, an expandable playlist is expanded again if the manager reports
     * EXPANDED, or reloaded with the 24-hour freshness limit if it reports SAVED.
     */
    @Override
    protected void onRestart() {
        // Call base implementation
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Get the current playlist status from the manager
            PlaylistStatus status = Radio91516_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * -1 means no swatch color was found, so the control bar keeps its background and only the
     * text colors are reapplied from bodyColor.
     */
    @Override
    protected void onToolbarSwatchReady(int foundColor, int bodyColor) {
        if (foundColor != -1) {
            // Track the new found color
            toolbarColor = foundColor;

            // Style the control bar
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply text colors based on body color
        applyThemeColors(bodyColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio91516_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isParentReachable() {
        // Passes this activity and "material" to the shared checker.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Restore list position
     */
    private void restoreListPosition() {
        // Scrolls to the row saved under listIndex, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            // Jump to the saved position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save playback state and list position
     */
    private void savePlaybackState() {
        // Get the first completely visible item
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    // Save playlist info
                    if (playlist != null) {
                        // The playback state name and current index are stored with the list
                        // position; commit writes them synchronously.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * A separate preferences file from getPreferences; it holds the PLAYLIST_MODE and REPEAT_MODE
     * values.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gives the manager an empty playlist that carries the folder, modes and id, along with the
     * four resource array ids, then starts the EXPAND job with SAVE_AFTER_EXPANDING set and shows
     * the spinner; the result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // Build an intent for expanding the playlist in the background
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91516_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio91516/radio_playlist_64";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio91516_PlaylistManager.setCurrentPlaylist(expander.build());

        int arrayResId = R.array.Radio91516_track_files;
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", arrayResId);

        arrayResId = R.array.Radio91516_track_titles;
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", arrayResId);

        arrayResId = R.array.Radio91516_track_descriptions;
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrayResId);

        arrayResId = R.array.Radio91516_track_types;
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrayResId);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91516_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved list position and runs any pending auto play once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Update the list adapter
        if (recyclerView.getAdapter() == null) {
            // The activity serves as both the row click and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio91516));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        restoreListPosition();

        // Auto play needs both a playlist and a bound service; without them the pending flags stay
        // set for onServiceConnected.
        if (this.playlist != null && audioService != null) {
            // Auto play if indicated
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameHash = playlist.matches(servicePlaylist);

                // Same rule as onServiceConnected: play only when the service is stopped or paused
                // on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !sameHash)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no pending auto play, the method returns early and leaves autoPlayPending
                // as it is.
                if (!autoPlayPending) {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameHash = playlist.matches(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameHash)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private boolean retainingInstance;

    /**
     * A saved PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode playMode = null;

        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            playMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    /**
     * Returns OFF when no REPEAT_MODE has been saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Plays a new track.
     *
     * @param index is the index of item to play
     */
    private void playTrack(int index) {
        // Remember track changes
        if (playlist != null) {
            // The playlist's current index is set first so both the list and the service see the
            // new track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that index, nothing is
        // played.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Assign the playlist to the service
            audioService.setPlaylist(playlist);
            // Auto play is turned off so the service plays only the requested index.
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);

            // Make the text view get reloaded via the service
            trackTitleView = null;

            // Make sure we're bound
            if (!serviceBound) {
                // When not yet bound, the play intent is also used to bind, and onServiceConnected
                // then refreshes the buttons; when bound, they are refreshed here.
                serviceBinding = true;
                // Binding with the play intent
                // reconnects when the service was unbound.
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                // Make sure the buttons are in the proper state
                updatePlaybackUi();
            }
        }
    }

    /**
     * The manager saves whatever its current playlist is, so that playlist is set before the SAVE
     * job is started.
     */
    private void savePlaylist() {
        // Send the save intent
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.action.SAVE", null, this, Radio91516_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91516_playlist.json");

        Radio91516_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Carries the current track over to a new playlist and hands it to the service
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Moves the service's current track into newPlaylist when both playlists match, copies the
        // playback state, and installs newPlaylist in the service. It returns without touching the
        // service when the service holds an unrelated playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // A service playlist equal to the activity's playlist needs no index search;
                // callers set playlist to newPlaylist before calling, so this is the common case.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the item is searched by identity, then by uri. If the
                    // current item moved from index 2 to 5 in the reloaded list, 5 is found and
                    // set.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the new playlist reflects whether a
                // track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * True when the service holds a playlist matching this one, whether or not a track is actually
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Needs the cache service to map the file name to a path; without it, or with an empty name,
     * every file counts as missing.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Expands the refresh item's action view as a spinner, or remembers the request until
     * onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // Show it once the menu item exists
            refreshPending = true;
        }
    }

    /**
     * Collapses the spinner and drops any waiting request, so a later menu build does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Handles playlist manager results on the main thread through LocalBroadcastManager; loaded
     * and expanded results replace the local playlist, while a missing saved playlist starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action for this intent
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceStale = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service counts as stale when it has no playlist or holds one matching
                    // the old local playlist, so it is handed the new object below.
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        serviceStale = true;
                    }
                }

                // Get the options that the user selected
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = currentShuffleMode();

                // Replace the playlist, but keep track of player state
                Playlist p = Radio91516_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    // The loaded playlist takes the saved repeat and shuffle choices, is synced
                    // with the service, shown, and saved again.
                    playlist = p;
                    // Repeat mode comes from getRepeatMode() when a playlist arrives; shuffle mode
                    // comes from currentShuffleMode().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // Update the service
                    if (serviceStale) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    // Sync buttons
                    updatePlaybackUi();

                    // Start blinking the time view if indicated
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        progressBlinker.start();
                    }
                }

                return;
            }

            if ("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist saved, expand the basic playlist
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as a load, minus the save, since expansion was started with
                // SAVE_AFTER_EXPANDING.
                boolean serviceStale = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        serviceStale = true;
                    }
                }

                // Get the options that the user selected
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = currentShuffleMode();

                Playlist p = Radio91516_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    // Update the service
                    if (serviceStale) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                // Allow another expansion
                hideRefreshAction();

                return;
            }

            if ("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING gets a reaction, hiding the spinner; other statuses are
                    // ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Don't show refresh action
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every action is ignored unless this screen's playlist is the one the service holds, so
     * broadcasts about another playlist leave this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action for this intent
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                // We can't do anything
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                // Track the latest playback state
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Playing shows the pause button and stops the blink, leaving the time view
                    // visible.
                    case Playing:
                        // Show the correct transport buttons
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // Stop blinking the time view
                        if (progressBlinker != null && timeView != null) {
                            progressBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows the play button and blinks the time view until playback resumes
                    // or stops.
                    case Paused:
                        // Show the correct transport buttons
                        updatePlayPauseButtons(false);

                        // Start blinking the time view
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;

                    // Preparing takes the title from the service and resets the seek bar and time
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking the current time view and show it
                        if (progressBlinker != null && timeView != null) {
                            progressBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up lazily because onStop nulls it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Stop blinking the time view
                        if (progressBlinker != null && timeView != null) {
                            progressBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Make sure the title is correct
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // After a stop, any real title is cleared; the no_track text is left
                            // in place.
                            setTrackTitle("");
                        }

                        break;
                }

                // Refresh screen just in case
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after any state change so their playing marks follow the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek bar and time text follow the broadcast position, defaulting to 0 when the
            // extra is missing.
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // Track the latest position
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Track current track name
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped and a real title is
                // displayed, the new text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Don't leave stale titles around
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                // Now update the title view
                setTrackTitle(nowPlayingText);

                return;
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action for this intent
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Refreshes title, time and buttons only while this playlist is the service's; the title is
     * refetched only when the view reference has been nulled.
     */
    private void updatePlaybackUi() {
        // Get states of buttons right
        if (audioService != null && isCurrentPlaylistPlaying()) {
            // Update time and title view
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                // Any earlier chain is removed before posting, so only one progress updater runs
                // at a time.
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * the service's playback state, returning whether anything changed. It reads the activity
     * through its activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio91516 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Without storage, checkFiles is false and every cached item is treated as missing
                // from disk.
                boolean checkFiles = NetworkState.isStorageAvailable();
                boolean resumeDownloads = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item so no row matches it.
                    boolean haveCurrentTrack = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Get the current track, if it's valid
                    AudioItem currentItem = haveCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean currentItemMatch = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A cached item whose file is gone loses its cached flag; a
                                // DOWNLOADED item becomes cached if its file exists and is reset
                                // to NONE if not.
                                if (cacheItem.cached) {
                                    // Ensure the item really still exists on the disk
                                    if (!(checkFiles && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        // Clear cached flag
                                        activity.audioCacheService.setItemFlag(path, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        // Set to cached
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        // Clear the whole item
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads of remote, non-live items are restarted when
                                // downloads are allowed; rows marked playing or streaming that are
                                // not the current track are marked STOPPED.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!haveCurrentTrack || !currentItemMatch)) {
                                    // Mark the item as stopped unless this is the current item
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // Reflect the service's state on the current track
                            if (haveCurrentTrack && currentItemMatch) {
                                // The current track's state is written from the service: STREAMING
                                // or PLAYING while playing, PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(path,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only check the cached files
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            // Check to see if the cache service is tracking this item
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                // With no service, only the disk checks run, using the same rules
                                // as above; continue skips items that need no change, so dirty
                                // stays false for them.
                                if (cacheItem.cached) {
                                    if (checkFiles && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        // Item is still cached
                                        continue;
                                    }

                                    // Clear cached flag
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (checkFiles && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        // Set to cached
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        // Clear the whole item
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }

            // dirty is boxed into a Boolean, which onPostExecute unboxes.
            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dirty = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                // Refresh the list view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than freshnessLimit
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long freshnessLimit) {
        // Create the intent for the load request
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91516.PlaylistManager.action.LOAD", null, this, Radio91516_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91516_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessLimit);

        startService(intent);
    }

    /**
     * Rotation recorded in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;

    private static boolean isExternalStorageMounted() {
        // Check the SDCARD status
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager == null) {
            return true;
        }

        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * WRITE_SETTINGS is checked only on API 23 and up.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Setting ringtones requires WRITE_SETTINGS permission in API 23+
            return Settings.System.canWrite(this);
        }

        // Always return true on older devices
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the choice, then explains why write access is needed; OK opens the system's write
     * settings screen for this package with request code 50, and any other outcome clears the
     * stored choice.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Request cancel
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        // Request cancel
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelled
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(rationale, listener, cancelListener);
    }

    /**
     * The choice is stored first so the permission callbacks can resume it. A missing storage
     * permission is requested with setType as the request code, after a rationale dialog when the
     * platform asks for one; with the permission held, the ringtone is set at once and the choice
     * is cleared.
     */
    private void setRingtoneWithPermission(int setType, int trackIndex) {
        permissionRequestCode = setType;
        pendingTrackIndex = trackIndex;

        // Check the storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted, so request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation before request
                String rationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Radio91516.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Request cancel
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                // Request cancel
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelled
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Show explanation first
                showConfirmDialog(rationale, listener, cancelListener);
            } else {
                // No explanation needed
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }
        } else {
            // Permission already granted
            switch (setType) {
                // setType 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks external storage, then the playlist, then a valid index, then that the item is not a
     * live stream and that a ringtone target has telephony; each failure shows its own toast, and
     * only after all pass is SetRingtoneService started with the item, folder and type.
     */
    private void setRingtone(int trackIndex, int setType) {
        // Issue the service action(s)
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Not able to set a live stream as ringtone, notification, or alarm
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(setType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only proceed if the user will get a ringtone
                        if (!hasTelephony() && setType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Create the intent and pass the requested selection down to the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", setType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(setType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String ringtoneTypeName(int setType) {
        int nameResId;

        switch (setType) {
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
                throw new IllegalArgumentException("Invalid type: " + setType);
        }

        return getString(nameResId);
    }

    /**
     * The pause button shows only when the argument is true and this playlist is the service's;
     * updatePlayPauseButtons(true) while the service holds another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean matchesCurrent) {
        matchesCurrent = matchesCurrent && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (matchesCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (matchesCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is looked up lazily and kept.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Applies the mode to the service and the local playlist and saves it under REPEAT_MODE; a
     * null or empty message shows no toast.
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the mode on both the local and the service's playlist objects and saves it under
     * PLAYLIST_MODE, which currentShuffleMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Update playlists
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * A single toast is reused, so quick mode toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /** Marks the lookup as finished, as showTrackInfo does first. */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** New info opens at the top, as showTrackInfo does after filling the fields. */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state, then posts to the handler created with the activity, where the
     * progress dialog is swapped for the info dialog filled from metadata and the item. A null or
     * empty metadata shows only the title and description.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Eliminate "Getting track info" dialog
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String scPlaylistName;

                    // Status details appear only for a real result, and any non-zero status
                    // reads as online. A null or empty result leaves the shoutcast section blank,
                    // which onPrepareDialog hides.
                    if (metadata != null && metadata != StreamInfo.unknown()) {
                        // The platform line separator joins the title and the status lines.
                        String nl = System.getProperty("line.separator");

                        // Append the stream's title to the playlist title if there is one
                        if (metadata.getSongTitle().length() > 0) {
                            // A stream song title is added under the item title after a blank
                            // line, for example "My Station", a blank line, then "Song Name".
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Add server status, listener counts, and bit rate
                        scPlaylistName = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        scPlaylistName = "";
                    }

                    // Artist, album and year are cleared so values from an earlier item do not
                    // show in this dialog.
                    trackInfoShoutcast = scPlaylistName;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, and the scroll resets so the
                    // new info opens at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog only fills the
                    // view while it is true.
                    showingTrackInfo = true;

                    // Show the info dialog
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }
}
