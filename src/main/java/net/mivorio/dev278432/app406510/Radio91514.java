/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop buttons, and drives playback
 * through a bound AudioService, while a bound AudioCacheService handles downloads, deletes and
 * cache status. The playlist is either built directly from resource arrays in onCreate or, when
 * expandable, requested from Radio91514_PlaylistManager through startService intents (load,
 * expand, save) whose answers come back as local broadcasts handled by PlaylistManagerReceiver.
 * The playlist field is shared with the service: syncServicePlaylist, playerConnection and
 * playTrack keep the two matched, and AudioServiceReceiver ignores broadcasts while they differ.
 * onStart binds the services and registers the receivers, and onStop undoes all of it. Track info
 * goes from a progress dialog to a background task to a track info dialog, and the dialog's fields
 * survive recreation through the saved instance state.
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
 * Activity that is also the click listener for the transport buttons (onClick), for playlist rows
 * (onItemClick) and for row context menus (onCreateContextMenu with a row position). Playback
 * commands always go to AudioService as startService intents built from the service's own action
 * strings, while the bound reference is used to read state and to hand over the playlist. Many
 * fields are looked up lazily and nulled in onStop, so each use checks for null and finds the view
 * again when needed.
 */
public class Radio91514 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // General members.
    int listAccentColor = -1;       // -1 if not set
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm). The same number doubles as the storage
     * permission request code, so onRequestPermissionsResult can tell which sound type was wanted.
     * It is reset to -1 after every outcome: granted, denied, cancelled or finished.
     */
    private int pendingType = -1;    // The permission request we made for setting a sound.
    /**
     * Playlist index of the track waiting for a permission; -1 means none. onActivityResult
     * resumes the request only when both this and pendingType are not -1.
     */
    private int pendingTrack = -1;   // The track we wanted to set ringtone for.
    /**
     * While false, onCreateContextMenu adds no ringtone entry and a group 1 selection in
     * onContextItemSelected does nothing.
     */
    private boolean ringtoneAllowed = false;
    /**
     * May be null until the playlist is built in onCreate or delivered by the playlist manager.
     * Whole objects are swapped in by the receiver and by playerConnection (which can adopt the
     * service's own instance), so other code must not hold on to an old reference.
     */
    private Playlist playlist;      // The playlist we're playing from. Kept in sync with the audio service.
    /**
     * Read from the AutoPlayTrack extra only on a fresh create, so a rotation does not start the
     * track again. Whichever of updateList or playerConnection first sees both a playlist and a
     * service consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1; // Track to be played back, if any, when activity first comes up.
    /**
     * Filled by fillTrackInfo, read by prepareTrackInfoDialog, and written to and restored from
     * the instance state, so a showing track info dialog comes back with the same text after
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. Saved only while the dialog shows, reset to
     * 0 when new info is filled in, and applied by a posted scrollTo in prepareTrackInfoDialog.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose lookup returned StreamInfo.unknown(). isNewHtml compares
     * against it so the same stream is not queried again; it is kept across recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable in onCreate and kept in the instance state. When true,
     * onRestart may reload or re-expand, and onStop saves the playlist through the manager.
     */
    private boolean playlistExpandable;         // True if the playlist has to be expanded by the playlist manager.
    /**
     * Null until onCreateOptionsMenu runs and whenever the refresh item is removed, so
     * showRefreshing has to defer through startProgressWhenReady.
     */
    private MenuItem refreshItem;               // To allow showing spinner, etc.
    private boolean startProgressWhenReady;     // When refreshing, set this to true so we can start the refresh animation as soon as the item is created.
    private boolean needRefreshAction;          // True when the refresh action is shown.
    /**
     * True only on a fresh create that did not come from the notification. Once a play attempt is
     * made in updateList or playerConnection it is cleared, so track 0 starts at most once.
     */
    private boolean autoPlayPending;            // True if need to start playing first track when playlist is ready.
    /**
     * Set just before the info dialog is shown, cleared by its OK button or by cancelling.
     * onSaveInstanceState uses it to decide whether to keep the scroll position, and onCreate uses
     * it to choose the playlist age limit.
     */
    boolean showingTrackInfo;                   // True if the track info dialog is currently showing.
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity knows
     * a lookup was in progress; showTrackInfo, the progress dialog's cancel and a failed asset
     * open all clear it.
     */
    AudioItem pendingItem;                      // The item we're fetching data for
    private boolean retainingInstance;          // See onRetainCustomNonConfigurationInstance

    private static boolean enabled = true;

    /**
     * Its adapter is always the PlaylistAdapter created in updateList; several methods cast
     * getAdapter() to that type, or only call notifyDataSetChanged on it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Audio Service and its Player connection members
    private AudioService audioService;
    /**
     * Null until cacheConnection connects and again after onStop. Download and delete actions fall
     * back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * True only between onServiceConnected and a disconnect or onStop. bindRequested is set as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * pending, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * cacheBindRequested holds bindService's return value. A bind that failed is therefore never
     * unbound in onStop, and onStart tries again next time.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheSession cacheListener;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags decide which entries onCreateContextMenu adds and whether the matching
     * onContextItemSelected groups act.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;     // Whether the Share action is shown on the toolbar.
    /**
     * Cancelled and cleared in onStop so a running cache walk stops at its next isCancelled check.
     */
    private CacheSyncTask syncTask;

    // Shared broadcast manager for local broadcasts.
    private LocalBroadcastManager broadcastManager;

    // Toast for status messages. We reuse it if the same action is repeated.
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Time display stuff.
    private SeekBar progressBar;
    /**
     * Found lazily by setTimeText. It is also the view that hosts progressTicker posts and the
     * blink visibility changes.
     */
    private TextView timeCurrentView;

    // Top text.
    private String statusText;
    /**
     * Found lazily by setTrackTitle. It is nulled in onStop and in playTrack, and updatePlaybackUi
     * only writes the now-playing text while it is null, so these resets make the next UI refresh
     * set the title again.
     */
    private TextView trackTitleView;

    // Transport buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Receivers
    private PlaylistManagerReceiver playlistReceiver;   // For communicating with the Playlist Manager service.

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static ParentChecker themeHelper = new ParentChecker();

    private int controlsBackgroundColor;
    /**
     * applyThemeColor overwrites this. It keeps its initial value only if no color is passed and
     * the toolbar theme attribute does not resolve.
     */
    private int themeColor = -536870913;       // Use a color that means invalid.
    private int tintColorAlt = -536870913;

    /**
     * A Handler made with no Looper binds to the thread that builds the activity, which is the
     * main thread. Code that may run elsewhere posts dialog and Toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated in onCreateDialog for DIALOG_SHOWTRACKINFO and kept so that prepareTrackInfoDialog
     * can fill it and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    private int displayRotation = -1;

    /**
     * Reads the listIndex that savePlaybackState stores in this activity's own preferences. It
     * defaults to 0, so on a first run the list starts at the top. updateList calls it after each
     * adapter change.
     */
    private void restoreScrollPosition()
    {
        // On startup, restore the scroll position on the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key; nothing is cached here.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * The order matters: the transport stub is inflated before its buttons are looked up, the
     * RecyclerView and layout manager exist before updateList or restoreScrollPosition can run,
     * and the saved state is read before the playlist path is chosen, because showingTrackInfo and
     * the pending item decide the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept in a field because onStart and onStop register and unregister all three receivers
        // through this same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio91514_activity_title);

        // Inflate the transport controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // If the stub was already inflated, findViewById returns null for its id, and the stub
        // step is skipped.
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // setInflatedId(View.NO_ID) leaves the inflated layout with its own root id. The
            // music_controls id is looked up again later as a LinearLayout in
            // onToolbarSwatchReady.
            if (null == stub.inflate())
            {
                // Hide the stub if it didn't load. Otherwise it will take up space.
                stub.setVisibility(View.GONE);
            }
        }

        // Record the buttons that we are interested in.
        if (null == playButton)
        {
            // Each button is found only if not already held and gets this activity as listener; a
            // layout without the button just leaves it null, which the other methods check.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton)
        {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so notifyDataSetChanged does not force a full relayout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance and later passed to AppUtils.getAppName to build the default
        // share text.
        if (listAccentColor == -1)
        {
            listAccentColor = AppUtils.getAppNameResId(this);
        }

        // True when the info dialog was showing or a lookup was pending at the last save. A true
        // value makes loadPlaylist use a max age of 0 instead of one day.
        boolean gettingTrackInfo;
        if (null != savedInstanceState)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the progress dialog was up; it is kept so the restored
            // dialog's onPrepareDialog can start the lookup again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last status text is written back to the title view at once, before any service
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (null != intent)
        {
            if (null == savedInstanceState)
            {
                // Only read on a fresh create. After a rotation the savedInstanceState branch
                // leaves autoPlayTrack at -1, so the track is not played twice.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // A launcher start gives true; a rotation (saved state present) or a tap on the playback
        // notification gives false, so returning to a running player never restarts it at track 0.
        autoPlayPending = null == savedInstanceState && !fromNotification;

        // When the manager is idle, this activity decides how to get the playlist. When it is
        // already loading, its broadcast will deliver the playlist, so only the flags and the
        // spinner are set up.
        if (!Radio91514_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91514_track_types, R.array.Radio91514_track_files);
            if (playlistExpandable)
            {
                // needRefreshAction keeps the refresh item in the options menu. 86400000 ms is 24
                // × 60 × 60 × 1000, one day.
                needRefreshAction = true;
                // Reload the saved playlist unless it's older than a day, or load it regardless while track info is pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list can be shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio91514/radio_playlist_62";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio91514_track_files, R.array.Radio91514_track_titles, R.array.Radio91514_track_descriptions, R.array.Radio91514_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // build() produces the playlist that updateList hands to a new adapter; updateList
                // also runs the auto-play step once the service is bound.
                playlist = resourceExpander.build();
                updateList();
            }
        }
        else
        {
            // On a recreate the expandable flags come from the saved state. Only a fresh create
            // has to recompute them while the manager is busy.
            if (null == savedInstanceState)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio91514_track_types, R.array.Radio91514_track_files);
            }
            // If the manager is expanding, the spinner is requested now. Because the menu does not
            // exist yet, showRefreshing defers it through startProgressWhenReady.
            if (Radio91514_PlaylistManager.isExpanding(this))
            {
                showRefreshing();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is recorded once per creation, so a rotation shows up as a new value in the
        // next instance.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != defaultDisplay)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to take the color from the toolbar theme attribute.
        // onToolbarSwatchReady later calls it again with the real toolbar color.
        applyThemeColor(-1);
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled so its callback does not post dialogs for a destroyed
        // activity. The service reference is dropped; the unbinding itself was done in onStop.
        if (null != infoTask)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists are refreshed. If the manager reports EXPANDED, a new expand runs
     * and shows the spinner. If it reports SAVED, the saved file is reloaded with the one-day age
     * limit. Other states do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio91514_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A swatchColor of -1 means no swatch, so the controls keep their background; the theme color
     * is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        if (swatchColor != -1)
        {
            controlsBackgroundColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Handles broadcasts from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every action is ignored unless the service holds a playlist matching this activity's, so
         * broadcasts about another activity's playlist do not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // Each state sets the play/pause buttons, the blinking of the elapsed time and the
            // progress. Afterwards every row is redrawn so the row for the current track can show
            // the new state.
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE_CHANGED is broadcast when the playback state changes.
                String stateString = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateString);
                switch (currentState)
                {
                    // A track about to start: the title is taken from the service, the controls
                    // switch to Pause, and time and progress go back to 0:00.
                    case Preparing:
                        if (null != Radio91514.this.audioService)
                        {
                            Radio91514.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio91514.this.updatePlayControls(true);
                        stopBlinking();
                        if (null != progressBar)
                        {
                            progressBar.setProgress(0);
                        }
                        Radio91514.this.setTimeText("0:00");
                        break;

                    // Clears the title unless it is already the no_track text, so a "no track"
                    // message stays visible after a stop.
                    case Stopped:
                        resetProgress();
                        Radio91514.this.updatePlayControls(false);
                        stopBlinking();
                        if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                        {
                            Radio91514.this.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        Radio91514.this.updatePlaybackUi();
                        Radio91514.this.updatePlayControls(true);
                        stopBlinking();
                        break;

                    // The elapsed time blinks while paused; Preparing, Playing and Stopped all
                    // stop the blinking again.
                    case Paused:
                        Radio91514.this.updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action))
            {
                // POSITION_CHANGED is broadcast as a new seek position is needed.
                if (null == progressBar)
                {
                    // Without a seek bar only the time text moves. Both branches read the same
                    // SEEK_POSITION extra, defaulting to 0, and format it with TimeFormatter.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio91514.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    Radio91514.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // NOW_PLAYING_TEXT_CHANGED is broadcast to indicate display text for the current selection needs to change.
                String statusText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. Otherwise, if the service is stopped
                // and the title currently shows something other than no_track, the new text
                // becomes "". For example, a stopped service sending "Station" while the title
                // reads "Station" gives an empty title.
                if (null == statusText || 0 == statusText.length())
                {
                    statusText = getString(R.string.no_track);
                }
                else
                if (null != audioService)
                {
                    // If playback is stopped, consider new text empty string (so we don't clobber).
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (null != Radio91514.this.statusText && !Radio91514.this.statusText.equals(getString(R.string.no_track)))
                        {
                            statusText = "";
                        }
                    }
                }
                // setTrackTitle also stores the text in statusText, which onSaveInstanceState
                // keeps.
                Radio91514.this.setTrackTitle(statusText);
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes.
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action))
            {
                // Error broadcast. Display the text.
                String errorText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title; a null message keeps the old title.
                if (null != errorText)
                {
                    Radio91514.this.setTrackTitle(errorText);
                }
            }
        }
    }

    // Receiver for audio cache broadcasts; nothing is done with them.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Handles broadcasts from the set ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to report.
            }
            else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to report.
            }
        }
    }

    // Handles broadcasts from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * All five manager actions share the filter registered in onStart; anything else falls
         * through with no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Determine if the service playlist matches the one I currently have.
                boolean updateService = true;
                // updateService is false when there is no service, or when the service holds a
                // different playlist. It stays true when the service has no playlist or a matching
                // one. Java's && binds tighter than ||, so this reads as "no service OR (service
                // playlist exists AND does not match)".
                if (null == audioService || null != audioService.getPlaylist() && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }

                // Repeat and shuffle modes come from the shared preferences rather than from the
                // new playlist, so the user's last choice survives a reload.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // The manager keeps the playlist in a static slot; null means nothing was loaded,
                // and the whole update is skipped.
                Playlist newPlaylist = Radio91514_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the adapter.
                    updateList();
                    // A freshly loaded list is written straight back, which also stores the modes
                    // just applied.
                    savePlaylist();

                    // syncServicePlaylist has already given the playlist to the service where it
                    // matched; this repeats the handover whenever the service's playlist was empty
                    // or matching before the swap.
                    if (updateService)
                    {
                        // Make sure the playlist the service has is at least synced.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    // Update status text
                    updatePlaybackUi();

                    // When initial list comes in, start blinker if paused.
                    if (null != audioService && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist couldn't be loaded. Expand it instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // PLAYLIST_EXPANDED is broadcast after an expand request succeeds.
                boolean updateService = true;
                // Same test as for PLAYLIST_LOADED. No savePlaylist follows here because
                // expandPlaylist asks the manager to save after expanding.
                if (null == audioService || null != audioService.getPlaylist() && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio91514_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the adapter.
                    updateList();

                    if (updateService)
                    {
                        // Make sure the playlist the service has is at least synced.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so it never
                // stays spinning after the broadcast.
                hideRefreshing();
            }
            else if ("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // PLAYLIST_SAVED is broadcast after a save request writes the playlist to disk.
            }
            else if ("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS is parsed with valueOf, which throws on an unknown name. Only
                // ERROR_EXPANDING has an effect: it stops the spinner.
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (null != statusString)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break; // hide refresh progress

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's position where the playlists match.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the playlist field before calling, so at this point playlist and
        // newPlaylist are the same object. A missing service or playlist makes the call do
        // nothing.
        if (null != audioService && null != newPlaylist)
        {
            // If the service has no playlist yet, the position logic is skipped and newPlaylist is
            // handed over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist)
            {
                Playlist.prepare();
                // An equal playlist only needs the playback state copied. A different playlist
                // that does not even match is left alone: the return keeps the service on its own
                // list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // If the playlists are the same but updated, make my playlist have the right position.
                    int servicePlaylistPosition = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is still the
                    // item the service plays. Otherwise the item is searched in the new list,
                    // first by item and then by URI, so an edited entry with the same URI is still
                    // found.
                    if (-1 == servicePlaylistPosition || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistPosition), audioService.getCurrentItem()))
                    {
                        // Service item and playlist item do not match. Try to find the new version.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (null != serviceItem)
                        {
                            servicePlaylistPosition = newPlaylist.indexOf(serviceItem);
                            if (-1 == servicePlaylistPosition)
                            {
                                servicePlaylistPosition = newPlaylist.indexOfUri(serviceItem.uri); // Try by Uri
                            }
                        }
                        else
                        {
                            servicePlaylistPosition = -1;
                        }
                    }

                    // If we found a good match, make the playlist be at that position.
                    if (newPlaylist.isValidIndex(servicePlaylistPosition))
                    {
                        // -1 or an index outside the list fails isValidIndex, and the new playlist
                        // keeps its own current index.
                        newPlaylist.setCurrentIndex(servicePlaylistPosition);
                    }
                }
                // Copying the state lets rows and the savePlaybackState preference reflect what
                // the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // playerType is set after every handover, as in each place that gives the service a
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the text of the visible
     * Toast instead of queueing several Toasts. Null or empty text shows nothing.
     */
    private void showToast(String toastText)
    {
        if (null != toastText && toastText.length() > 0)
        {
            if (null == toast)
            {
                toast = Toast.makeText(Radio91514.this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Runs once per post, updates seek bar and time from the service position, and reposts itself
     * 1000 ms later only while the service is playing, so the loop ends by itself on pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int newPosition = audioService.getPosition();
                    // For example, with a position of 65000 the bar moves to 65000 and the text
                    // becomes whatever TimeFormatter.format makes of it; with -1 the text is 0:00.
                    if (newPosition != -1)
                    {
                        progressBar.setProgress(newPosition);
                        Radio91514.this.setTimeText(TimeFormatter.format(newPosition));
                    }
                    else
                    {
                        progressBar.setProgress(newPosition);
                        Radio91514.this.setTimeText("0:00");
                    }

                    // keep requesting updates if playing
                    if (audioService.isPlaying())
                    {
                        // The repost goes through whichever view exists; onStop and
                        // updatePlaybackUi remove pending runs through timeCurrentView.
                        progressBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    // no progress bar. Just use text.
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1)
                    {
                        Radio91514.this.setTimeText(TimeFormatter.format(newPosition));
                    }
                    else
                    {
                        Radio91514.this.setTimeText("0:00");
                    }

                    // keep requesting updates if playing
                    if (audioService.isPlaying())
                    {
                        // This branch has no progress bar, so the repost goes through the time
                        // view, which setTimeText has already looked up.
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the view on first use; if the layout has no time view the text is silently dropped.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            // Find View when needed.
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Finds the seek bar on demand, because onStop nulls it, and puts both bar and text back to
     * zero.
     */
    private void resetProgress()
    {
        if (null == progressBar)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != progressBar)
        {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A toolbarColor of -1 means "work it out from the theme": the toolbar_theme attribute's
     * themed text color becomes themeColor. Any other value is used directly. The color is then
     * tinted into the play, pause and stop buttons and used for the title and time text.
     */
    private void applyThemeColor(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A 0 id means the attribute is not defined in the theme; themeColor then keeps its
            // earlier value.
            if (toolbarThemeId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                themeColor = toolbarColor;
            }
        }
        else
        {
            themeColor = toolbarColor;
        }

        // Make alt color default same as themeColor just in case.
        tintColorAlt = themeColor;
        // tintColorAlt starts as themeColor and becomes the theme's accent color when the
        // attribute resolves, with themeColor passed as the fallback.
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            tintColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with themeColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu is trimmed to match state: share is removed when showShareAction is false, and
     * refresh is removed unless needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Don't offer to share if disabled.
        if (showShareAction)
        {
            // A found share item is forced onto the toolbar with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Don't keep refresh option showing on simple lists.
        if (needRefreshAction)
        {
            // refreshItem is kept so showRefreshing and hideRefreshing can expand or collapse it
            // later.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts here.
            if (startProgressWhenReady)
            {
                showRefreshing();
            }
        }
        else
        {
            // With the refresh item gone, showRefreshing falls back to setting
            // startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * consumed tells whether this method handled the item. The shuffle cases leave it false, so
     * those items are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            // This item always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position and current track are stored before the expand replaces the
                // list, so restoreScrollPosition can go back to them.
                savePlaybackState(); // Try to remember where we are.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91514");
                consumed = true;
                break;

            // Repeat items need a playlist; with none they fall through to the base class.
            case R.id.repeat_mode_all:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            // The share text is built from the first of three sources with content: the service's
            // now-playing text plus the URI of a remote current item; the activity playlist's
            // current item through describeItem; or the app name.
            case R.id.share:
                String msg = "";
                // For example, now-playing "Jazz" with a remote item adds a space and the item's
                // URI after the listening_to text.
                if (null != audioService && audioService.hasTrack())
                {
                    String currentName = audioService.getNowPlayingText();
                    if (null != currentName && currentName.length() > 0 && !currentName.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, currentName);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else
                {
                    // With no playing service, the activity playlist's current item is described
                    // instead, provided it has a current index.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                }
                // Nothing found gives the listening_to text with the app name, so the share intent
                // never carries empty text.
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, listAccentColor));
                }
                // A plain ACTION_SEND intent started directly, without a chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sharingIntent);
                consumed = true;
                break;

            // Shuffle changes are saved to preferences and applied to both playlists, without a
            // toast.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The stop action string comes from the service itself; without a service nothing is
            // sent, but the item still counts as handled.
            case R.id.stop:
                if (null != audioService)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the base class, and its answer is returned.
        if (!consumed)
        {
            return super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Everything onCreate reads back is written here; the scroll position only while the info
     * dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when set; onCreate treats a missing value as "no lookup
        // in progress".
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml); // lastBadHtml may be null. That should still be saved.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save info for track info dialog.
        if (showingTrackInfo)
        {
            // The scroll position is read from the live view, so a rotation keeps the position the
            // user scrolled to.
            if (null != trackInfoView)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        // All six dialog fields are kept even when the dialog is hidden, so a later show still has
        // the last text.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner and refresh flags are saved so the options menu rebuilt after recreation
        // shows the same state.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saving on every pause keeps the stored scroll and track in step even if the process is later
     * killed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Mark that this is just a retain rather than an actual end.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs on each return to the foreground: it binds both services if not already bound,
     * registers the three receivers, and refreshes the playback UI with whatever service reference
     * is already held.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read here, not in onCreate, so a preference change takes effect on
        // the next start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to service.
        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before bindService so a second onStart while the connection is
            // pending does not bind twice.
            bindRequested = true;
            Intent bindIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            // BIND_AUTO_CREATE starts the service if it is not running; playerConnection gets the
            // binder later.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested)
        {
            // The result of bindService is stored, so onStop only unbinds a bind that was
            // accepted.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio91514.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register local broadcast receivers using the broadcast manager
        if (null == audioReceiver)
        {
            // The filter lists the five actions AudioServiceReceiver handles. An intent carrying
            // CATEGORY_DEFAULT still matches because the filter lists that category too.
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            // Categories have to be listed in the filter for an intent that carries them to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Registered like the others so the ringtone service's results come to this activity; the
        // receiver takes no action on them.
        if (null == ringtoneReceiver)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The manager's five actions; the receiver is created only once per start, and onStop
        // unregisters it.
        if (null == playlistReceiver)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start the service is usually not connected yet, so this often does nothing;
        // playerConnection calls it again when the binder arrives.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in order: the playlist is saved, work and timers are stopped, both services
     * are unbound, all receivers are unregistered, view references are dropped and the spinner is
     * hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist if it is expandable.
        if (playlistExpandable && !Radio91514_PlaylistManager.isSavingOrExpanding(this))
        {
            // The save is skipped while the manager is saving or expanding, since that work ends
            // with its own save.
            savePlaylist();
        }

        // A running cache walk is cancelled; its loop checks isCancelled between items.
        if (null != syncTask)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from service.
        stopBlinking();
        // Removes the pending progress tick so it does not keep polling the service while stopped.
        if (null != timeCurrentView)
        {
            timeCurrentView.removeCallbacks(progressTicker);
        }
        // Unbinding also when only a request is pending cancels that pending connection; both
        // flags are reset so onStart binds anew.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache service reference is dropped with the binding, so cache actions fall back to
        // intents until the next bind.
        if (cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            cacheService = null;
        }

        if (null != audioReceiver)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Take view references away.
        trackTitleView = null;
        // Together with the trackTitleView reset, this makes later UI updates look the views up
        // again.
        progressBar = null;

        // Collapses the refresh item and clears startProgressWhenReady, so no spinner is pending
        // after the stop.
        hideRefreshing();
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before onCreateOptionsMenu has
     * run there is no item, so the request is remembered and carried out there.
     */
    private void showRefreshing()
    {
        // Clearing the flag after expanding prevents onCreateOptionsMenu from expanding the item a
        // second time.
        if (null != refreshItem)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Didn't yet get onCreateOptionsMenu(). Need to start running refresh animation when possible.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present; the flag is cleared in either case, so a deferred
     * spinner is dropped too.
     */
    private void hideRefreshing()
    {
        if (null != refreshItem)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Each menu item's group id encodes the action and its item id is the row position;
     * onContextItemSelected decodes both. Invalid positions or no playlist give an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (null != playlist && playlist.isValidIndex(position))
        {
            // Create a ContextMenu with the track actions.
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry; it is only added when the row has an item, and
                // the item's title becomes the menu header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info); // Track Info
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony device; notification, alarm and share only
            // need their flags.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position from onCreateContextMenu and the group id is the action, so
     * groups 1 to 4 and 6 match what that menu added. Each action case returns true; unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Get the selected track.
        final int trackIndex = menuItem.getItemId();

        // -1 is not a row position here; such items go straight to the base class.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // The item is stored and the progress dialog shown; onPrepareDialog then starts the lookup
        // for pendingItem.
        if (groupId == 6)
        {
            // Track info
            if (null != playlist)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (null != audioItem)
                {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Groups 1, 2 and 3 share one pattern: if system settings may be written, the storage
            // permission step comes next, otherwise the settings screen is asked for first. The
            // group number is passed on as the sound type.
            case (1):
            {
                // Set ringtone
                if (ringtoneAllowed)
                {
                    // For example, picking ringtone on Android 6+ without settings access shows
                    // the write settings rationale. On return, onActivityResult checks again and
                    // continues with requestRingtonePermission(1, index).
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }

            case (2):
            {
                // Set notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }

            case (3):
            {
                // Set alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }

            // Shares the text from describeItem for that row, or the app name text when
            // describeItem returns "". A missing item or playlist shows an error toast and no
            // intent.
            case (4):
            {
                // Share track
                if (shareAllowed)
                {
                    // The intent is only started when every check passed, so the error paths end
                    // with just the toast.
                    Intent sharingIntent = null;
                    if (null != playlist)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null != audioItem)
                        {
                            String msg = describeItem(audioItem);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, listAccentColor));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != sharingIntent)
                    {
                        startActivity(sharingIntent);
                    }
                }
                break;
            }

            // Downloads the row's file and plays it when done. The cache service fires
            // autoPlayIntent after the download, which sends PLAY with the track index, playlist
            // id, manager prefix and title, plus a nested PendingIntent that asks the manager to
            // load the saved playlist file first.
            case (11):
            {
                // Download single track and play it when done.
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent matters: PendingIntents whose
                        // intents differ only in extras are treated as the same one, and with
                        // flags 0 an existing one would be returned with its old extras.
                        int key = RequestCodes.next();
                        Playlist radioPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (null != radioPlaylist)
                        {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", radioPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio91514_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
                        }
                        // The nested load intent carries the same JSON file name that savePlaylist
                        // writes.
                        Intent loadIntent = Radio91514_PlaylistManager.createLoadIntent(this, "Radio91514_playlist.json");
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // PendingIntent.getService can return null; that case ends with the
                        // unable-to-start toast.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, key, intent, 0);
                        if (null != autoPlayIntent)
                        {
                            // With a bound cache service the call is direct; otherwise a DOWNLOAD
                            // intent starts the service, which keeps it running until the download
                            // ends.
                            if (null != cacheService)
                            {
                                cacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                // Start the download. When it's done it should start playing.
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent); // Use startService to make sure the service keeps running long enough to complete the task.
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio91514");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only, with AUTOPLAY false in the fallback intent; same live stream and
            // downloadable checks as group 11.
            case (12):
            {
                // Download single track.
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Without a bound service the request goes out as a DOWNLOAD intent; with
                        // one, downloadDefault is called directly.
                        if (null == cacheService)
                        {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Queueing needs a bound cache service; without it nothing happens.
            case (13):
            {
                // Queue track
                if (null != playlist && null != cacheService)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        cacheService.downloadDefault(audioItem.uri);
                    }
                }
                break;
            }

            // Both group ids play the row through playTrack and log a Play event.
            case (14):
            case (15):
            {
                // Play track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91514");
                break;
            }

            // Pause only applies when this row is the service's current track in this playlist;
            // any other row is ignored. Auto-play is turned off before the pause action is sent.
            case (16):
            {
                // Pause track
                if (audioService != null && null != playlist && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case (17):
            {
                // Stop track
                if (audioService != null && null != playlist && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // If the row is playing, playback stops and its cached progress goes back to 0.
            // Otherwise only the progress is reset, and only with a bound cache service. Rows are
            // redrawn only when something changed.
            case (18):
            {
                // Unqueue Track
                if (audioService != null && null != playlist)
                {
                    boolean changed = false;
                    // matches plus isCurrentIndex identifies the row the service is playing for
                    // this list.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        // getUri is read by index from the activity playlist, the same list the
                        // row came from.
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Removes the cached copy for the row's URI, directly through the bound service or by
            // sending a DELETE intent.
            case (19):
            {
                // Delete track
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        if (null == cacheService)
                        {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class, which may handle its own menu items.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    // Create a temporary progress dialog with the track info in it (eventually)
    protected static final int DIALOG_PROGRESS = 3;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; DIALOG_PROGRESS is the wait dialog,
     * DIALOG_SHOWTRACKINFO the result.
     */
    protected static final int DIALOG_SHOWTRACKINFO = 2;

    /**
     * The framework caches dialogs made here per id. The progress dialog is removed with
     * removeDialog after each use so every lookup starts from a new one, while the info dialog is
     * refreshed by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_SHOWTRACKINFO:
                // Inflated without a parent and kept in trackInfoView so the prepare and save
                // steps can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so a later rotation does not bring
                // the dialog back.
                dialog = ad.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The message is indeterminate because the lookup tasks report no progress.
            case DIALOG_PROGRESS:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling stops the running task and clears the pending item, so a late result
                // cannot open the info dialog.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The cleanup only runs when a task exists; if the result has already
                        // arrived, showTrackInfo has already done it.
                        if (null != infoTask)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    /**
     * Fills the track info dialog's view (DIALOG_SHOWTRACKINFO) from the trackInfo fields; onPrepareDialog
     * does it for that dialog.
     */
    void prepareTrackInfoDialog()
    {
            // Fills the dialog only while it is meant to show and the view exists. Each of the
            // five sections after the title is either filled and made visible or has its heading,
            // rule and text hidden, so empty fields leave no gaps. An empty title shows the
            // track_has_no_title text.
            if (showingTrackInfo && null != trackInfoView)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView)
                {
                    // Null and "" are treated the same: both show the fallback text.
                    String contents = (null != trackInfoTitle && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(contents);
                }
                // The artist, album and year sections repeat one pattern. fillTrackInfo always
                // sets these three to "", so for track info from a stream they stay hidden; other
                // lookups may fill them.
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0)
                {
                    // Show the info we have
                    if (null != artistLabel)
                    {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (null != artistRule)
                    {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (null != textView)
                    {
                        String contents = trackInfoArtist;
                        textView.setText(contents);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Don't show artist label
                    if (null != artistLabel)
                    {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (null != artistRule)
                    {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Same show or hide rule as the artist section, applied to the album heading, rule
                // and text.
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                {
                    // Show the info we have
                    if (null != albumLabel)
                    {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (null != albumRule)
                    {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (null != textView)
                    {
                        String contents = trackInfoAlbum;
                        textView.setText(contents);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Don't show album label
                    if (null != albumLabel)
                    {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (null != albumRule)
                    {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Same show or hide rule, applied to the year heading, rule and text.
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0)
                {
                    // Show the info we have
                    if (null != yearLabel)
                    {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (null != yearRule)
                    {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (null != textView)
                    {
                        String contents = trackInfoYear;
                        textView.setText(contents);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Don't show year label
                    if (null != yearLabel)
                    {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (null != yearRule)
                    {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                // For streams, this text holds the status, listener and bitrate lines that
                // fillTrackInfo builds; an unknown stream leaves it empty and hidden.
                View shoutcastInfoLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastInfoRule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                {
                    // Show the info we have
                    if (null != shoutcastInfoLabel)
                    {
                        shoutcastInfoLabel.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastInfoRule)
                    {
                        shoutcastInfoRule.setVisibility(View.VISIBLE);
                    }
                    if (null != textView)
                    {
                        String contents = trackInfoShoutcast;
                        textView.setText(contents);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Don't show shoutcast info LABEL AND RULE
                    if (null != shoutcastInfoLabel)
                    {
                        shoutcastInfoLabel.setVisibility(View.GONE);
                    }
                    if (null != shoutcastInfoRule)
                    {
                        shoutcastInfoRule.setVisibility(View.GONE);
                    }
                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Only this section restores the scroll position, so a dialog without a
                // description always opens at the top.
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0)
                {
                    // Show the info we have
                    if (null != descriptionLabel)
                    {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionRule)
                    {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (null != textView)
                    {
                        String contents = trackInfoDescription;
                        textView.setText(contents);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The ScrollView is looked up inside this branch and nowhere else.
                        if (null != scrollView)
                        {
                            // Posting defers the scroll until after the new text is laid out.
                            // ScrollView.scrollTo clamps to the child's height, so scrolling
                            // before layout would not reach positions below the old content.
                            scrollView.post(new Runnable()
                            {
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
                    // Don't show info LABEL AND RULE
                    if (null != descriptionLabel)
                    {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (null != descriptionRule)
                    {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Runs each time a dialog is shown, whether it was just created or taken from the cache. That
     * is what lets the progress dialog start a new lookup each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog only needs its views filled from the fields.
        if (id == DIALOG_SHOWTRACKINFO)
        {
            prepareTrackInfoDialog();
        }
        else if (id == DIALOG_PROGRESS)
        {
            // Get track info in background.
            final AudioItem audioItem = pendingItem;
            // Three lookup paths: live streams go to StreamInfoTask, assets to AssetInfoTask with
            // a file descriptor, and everything else to RemoteInfoTask. Each stores its task in
            // infoTask so the cancel listener can stop it. Without a pending item, an error toast
            // is posted.
            if (null != audioItem)
            {
                // A live stream already known to fail skips the network lookup and shows only the
                // item's own title and description.
                if (audioItem.type.isLiveStream())
                {
                    // For example, with lastBadHtml "u1", a new stream "u2" is queried, while a
                    // second try on "u1" goes straight to showTrackInfo with unknown info.
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        StreamInfoTask.ResultListener streamInfoListener = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                // The result is compared by reference with StreamInfo.unknown(); a
                                // match marks the URI so the next request for it skips the lookup.
                                if (info == StreamInfo.unknown())
                                {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        };

                        // The task gets the URI as its single parameter, and its listener reports
                        // back through showTrackInfo.
                        StreamInfoTask taskInstance = new StreamInfoTask(streamInfoListener);
                        infoTask = taskInstance;
                        taskInstance.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.unknown());
                    return;
                }

                // Non-stream items share one callback that hands the result to
                // Radio91514TrackInfoCallback together with this activity and the item.
                pendingItem = audioItem;
                TrackInfoCallback streamInfoListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo)
                    {
                        new Radio91514TrackInfoCallback(Radio91514.this, audioItem).onTrackInfo(trackInfo);
                    }
                };

                // Assets are opened here, on the calling thread, and only the descriptor goes to
                // the task.
                if (audioItem.isAsset())
                {
                    AssetInfoTask taskInstance = new AssetInfoTask(streamInfoListener);
                    infoTask = taskInstance;
                    try
                    {
                        String filenameOrUrl = audioItem.uri;
                        // The playlist's folder takes priority; without a playlist, the folder
                        // used when building the playlist is used.
                        String audioFolder = (null != playlist) ? playlist.folder : "Radio91514/radio_playlist_62";
                        // For example, folder "Radio91514/radio_playlist_62" and uri "a.mp3" give
                        // "Radio91514/radio_playlist_62/a.mp3"; a null or empty folder leaves
                        // "a.mp3".
                        String fullAssetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filenameOrUrl : filenameOrUrl;
                        // openFd throws an IOException when the asset is missing or cannot be
                        // opened as a descriptor, for example when it is stored compressed.
                        taskInstance.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetPath)});
                    }
                    catch (IOException e)
                    {
                        // On failure the task and item are dropped, so the cancel listener has
                        // nothing to cancel.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        // The toast and the dialog removal are posted rather than done here, so
                        // they run after the current prepare call has finished.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(Radio91514.this, getString(R.string.error_unable_to_get_metadata, audioItem.title), Toast.LENGTH_SHORT).show();
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                        }
                    }
                    return;
                }

                // Remote items are looked up from their URI in the background.
                RemoteInfoTask taskInstance = new RemoteInfoTask(streamInfoListener);
                infoTask = taskInstance;
                taskInstance.execute(new String[]{audioItem.uri});
                return;
            }

            // No pending item: the error toast and the dialog removal are posted, so the progress
            // dialog does not stay up with nothing running.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(Radio91514.this, R.string.error_unable_to_get_metadata, Toast.LENGTH_SHORT).show();
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * True for any non-null URI other than the last one that failed. For example, a null URI gives
     * false and the lookup is skipped.
     */
    private boolean isNewHtml(String htmlFilename)
    {
        boolean isNew = (htmlFilename != null) && !htmlFilename.equals(lastBadHtml);
        return isNew;
    }

    /** Marks the lookup as finished, as showTrackInfo does first. */
    void clearTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /** New info opens at the top, as showTrackInfo does after filling the fields. */
    void updateTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The task's callback may arrive off the main thread, so the dialog work is posted to the
     * handler. The task and item are cleared first, so a cancel in between has nothing left to
     * stop.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;

        // Creating/showing dialogs and updating UI elements can only happen on the UI thread.
        if (handler != null)
        {
            // In order, the runnable removes the progress dialog, fills the fields, resets the
            // scroll and marks the info dialog as showing. The flag is set before showDialog
            // because onPrepareDialog fills the view only while it is true.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true; // Need to restore when orientation changes.
                    showDialog(DIALOG_SHOWTRACKINFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets all six trackInfo fields from the item and the stream info, so no text from a previous
     * lookup is left over.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo info)
    {
        String msg;
        // A null info is treated like unknown: only the item's title and description are kept.
        if (null != info && info != StreamInfo.unknown())
        {
            // The platform line separator joins the title lines and the statistics.
            final String separator = System.getProperty("line.separator");
            // For example, item title "Station" and song "Song" give "Station", a blank line, then
            // "Song".
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = audioItem.title + separator + separator + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // Show status, listeners and bitrate.
            String onlineText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // status 0 means offline and any other value online. The following lines give current
            // and unique listeners, then peak, max and bitrate, each on its own line.
            msg = onlineText
                    + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + separator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = audioItem.title;
            msg = "";
        }
        trackInfoShoutcast = msg;
        // These three are always emptied for stream info, so their sections in the dialog are
        // hidden.
        trackInfoArtist = ""; // Info not available
        trackInfoAlbum = ""; // Info not available
        trackInfoYear = ""; // Info not available
        // The description comes from the playlist item itself and may be null, in which case the
        // description section is hidden.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Builds share text as "title (artist, album, year)", leaving out missing parts. A remote item
     * gets its URI appended. For example title "T", artist "A" and year "Y" give "T (A, Y)", and
     * album "B" alone gives "T (B)". A non-empty text is wrapped in listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            // Without a title only the URI is used, remote or not; with neither, the result is "".
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses only appear when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Title followed by the details in parentheses.
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        // No artist and no album: only the year goes inside the parentheses.
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        // No artist but an album: the album comes first, then a comma and the year
                        // if present.
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is never empty here, so a remote item always reads "title uri", with a
                // single space between.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // Falls back to the URI when there is no title; an empty URI leaves the text as
                // "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // A non-empty text goes through the listening_to format; an empty one is returned as is.
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    /**
     * The manager saves the object in its static current playlist slot, so it is filled before the
     * SAVE intent starts the service.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.action.SAVE", null, this, Radio91514_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91514_playlist.json");
        // Setting it first means the service sees this playlist when it handles the intent.
        Radio91514_PlaylistManager.setCurrentPlaylist(playlist);  // Make sure manager's cache is ready.
        this.startService(saveIntent);
    }

    /**
     * Handles clicks from the three transport buttons set up in onCreate; the prev, next, shuffle
     * and repeat cases run only if other views pass this activity as listener.
     */
    @Override
    public void onClick(View target)
    {
        if (target != null)
        {
            int id = target.getId();

            switch (id)
            {
                // The service always receives the activity playlist before PLAY, so pressing Play
                // takes over from another activity's list.
                case R.id.play:
                    if (null != audioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        this.startService(playIntent);

                        // Let analytics know we're playing.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio91514");
                    }
                    break;

                case R.id.pause:
                    if (null != audioService)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (null != audioService)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;

                // While the service plays this list, prev and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn, and nothing starts
                // playing.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        this.startService(prevIntent);
                    }
                    else
                    {
                        if (null != playlist)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(nextIntent);
                    }
                    else
                    {
                        if (null != playlist)
                        {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows which
                // one is now on.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode newShuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(newShuffleMode, newShuffleMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
                    break;

                // A null playlist or mode counts as OFF, so the first press always selects
                // ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode newRepeatMode;
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                    // playlist's current mode.
                    switch (null != playlist && null != playlist.repeatMode ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A negative position means the row has no adapter position, for example while it is being
     * removed, so the click is ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        // Play the track, be it local asset or remote URL.
        playTrack(position);

        // Let analytics know we're playing.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91514");
    }

    /**
     * Content ads are loaded again into the same container when the base class reports a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio91514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The manager's current playlist is seeded with a playlist that has the folder, modes and id
     * but no tracks added; the manager builds the tracks from the resource ids in the extras.
     * SAVE_AFTER_EXPANDING makes it write the file, which is why PLAYLIST_EXPANDED does not call
     * savePlaylist.
     */
    private void expandPlaylist()
    {
        // The playlist manager expands the playlist from the given resource ids and broadcasts the result.
        Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91514_PlaylistManager.class);
        // The same folder and id as in onCreate, so the result matches a playlist the service
        // built from this activity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio91514/radio_playlist_62";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio91514_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91514_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91514_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91514_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91514_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91514_playlist.json");
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROROR_EXPANDING status arrives, or
        // until onStop hides it.
        showRefreshing();
    }

    /**
     * The age limit is forwarded to the manager as is. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to an expand.
     */
    private void loadPlaylist(long MaxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.action.LOAD", null, this, Radio91514_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91514_playlist.json");
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", MaxAgeMilliseconds);
        this.startService(loadIntent);
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call and swapping its
     * playlist after that. It then restores the scroll position and, if the service is bound,
     * carries out any auto-play request.
     */
    private void updateList()
    {
        if (null == recyclerView)
        {
            return;
        }

        // A new adapter gets this activity as its three listeners (context, item click and context
        // menu) and the radio row layout.
        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio91514));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Without a bound service nothing is played here; playerConnection handles auto-play when
        // the binder arrives.
        if (null != playlist && null != audioService)
        {
            // An explicit track is consumed whether or not it plays, so it is tried only once.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on another playlist. For example, a service paused on this same list is left
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending auto-play the method returns before clearing anything.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrack(0);
                }
            }
            // Clearing here means track 0 is started at most once per fresh create.
            autoPlayPending = false;
        }
    }

    /**
     * Utility function to show a confirmation dialog.
     */
    private void showConfirmDialog(String messageString, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener gets both buttons and tells them apart by its "which" argument; a back
        // press or outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(messageString)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Handlers for Player Service connection results.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder's weak reference. If the service already holds a
        // matching non-empty playlist, that instance is adopted, so the list shows the service's
        // position. An empty service playlist gets this one. Then any pending auto-play runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceRef is dereferenced at once; the cast assumes the binder comes from a service
            // of the AudioService type.
            Radio91514.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio91514.this.serviceBound = true;

            // Now that the service is bound see if we can be more accurate about the current playback state.
            Radio91514.this.updatePlaybackUi();

            // When service comes up, start blinker if paused.
            if (null != audioService && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // See if we need to sync current playlist with current playback position.
            if (null != playlist && null != audioService)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty playlist that does not match is neither adopted nor replaced, so
                // another activity's playback carries on.
                if (null != servicePlaylist && servicePlaylist.size() != 0)
                {
                    // Get service playlist and sync up the ones displaying this list with it.
                    if (playlist.matches(servicePlaylist))
                    {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes on one side show on the other.
                        Radio91514.this.playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        // Update the adapter. Pass in the current playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Sync my playlist with service's empty playlist.
                    Radio91514.this.audioService.setPlaylist(Radio91514.this.playlist);
                    // The service now has this activity's playlist, and auto-play is off, so
                    // nothing starts until playTrack or the Play button.
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // May have been waiting to auto-play.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the intent wins over the default track 0; both flags are
                // cleared so updateList will not try again.
                if (autoPlayTrack >= 0)
                {
                    // Pending auto-play from onCreate runs here when the service binds after the
                    // playlist is ready. Like updateList, it starts only when the service is
                    // stopped, or paused on another playlist.
                    if (mayPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // later null checks still pass.
            Radio91514.this.serviceBound = false;
        }
    };

    /**
     * Handlers for Cache Service connection results.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the bind completes. The two calls are made in order: first the cache service
        // switches to audio_cache.dat, then it loads Radio91514_cache.dat if that file is
        // available.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio91514.this.cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio91514_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the listener; cacheService itself stays set until onStop.
            Radio91514.this.cacheBound = false;
            Radio91514.this.cacheListener = null;
        }
    };

    /**
     * The running lookup, or null; showTrackInfo, clearTrackInfo, a failed asset open, the
     * progress dialog's cancel and onDestroy all clear it.
     */
    TrackInfoTask infoTask;

    /**
     * Moves the playlist's current index to the row, then hands the playlist to the service and
     * sends PLAY for that index. Nothing is sent without an adapter item and a service reference.
     */
    private void playTrack(int trackIndex)
    {
        // Make this item the current track.
        if (playlist != null)
        {
            // The index is set before reading the adapter, so the row highlight and the service
            // start on the same track.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter rather than the playlist, so a row the adapter cannot
        // supply plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (null != adapter)
        {
            audioItem = adapter.getItem(trackIndex);
        }

        // A service that was never connected means the track is not started here; the auto-play
        // paths in playerConnection cover that case.
        if (null != audioItem && null != audioService)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Dropping the view lets updatePlaybackUi write the new now-playing text into the
            // title.
            trackTitleView = null;
            // If the binding was dropped, the same PLAY intent is used to bind again, and
            // playerConnection refreshes the UI. Otherwise the refresh happens now.
            if (!serviceBound)
            {
                bindRequested = true;
                this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    // Blink timer for elapsed time while paused
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible. It does nothing before the view
     * has been looked up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (null != timeCurrentView)
            {
                // blinkVisible is flipped after it is applied, so the ticks alternate: visible,
                // invisible, visible, and so on.
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started on pause, from the receiver and from either playlist update path that finds the
     * service paused on this list.
     */
    private void startBlinking()
    {
        if (null != blinkTimer)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also makes the time view visible again, so stopping during an "invisible" tick does
     * not leave it hidden.
     */
    private void stopBlinking()
    {
        if (null != blinkTimer && null != timeCurrentView)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in this
     * activity's own preferences. restoreScrollPosition reads listIndex back.
     */
    private void savePlaybackState()
    {
        // Remember current state when going away.
        if (null == layoutManager)
        {
            return;
        }

        // NO_POSITION is returned when no row is fully visible, for example with an empty list; 0
        // is stored instead.
        int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItemIndex == RecyclerView.NO_POSITION)
        {
            firstItemIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putInt("listIndex", firstItemIndex);

                if (null != playlist)
                {
                    // name() gives the enum constant's name, which can be parsed back with
                    // valueOf.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the activity goes
                // further into the pause.
                editor.commit();
            }
        }
    }

    /**
     * Swaps the Play and Pause buttons. Pause shows only when the caller says it is playing and
     * the service holds this playlist. For example, another activity's playback passing true still
     * shows Play here.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (null == Radio91514.this.playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            // When playing this list, show Pause and hide Play.
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton)
        {
            // When playing this list, show Pause and hide Play.
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whatever the playback state;
     * several methods use it to decide whether service broadcasts and commands concern this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Names one of the three RingtoneManager types for the user messages; any other value throws.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Needs a bound cache service and a non-empty name; the answer is whether the resolved file
     * exists right now.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Checks that external storage is mounted, that the playlist and index give an item, that the
     * item is not a live stream, and that a telephony device is present for ringtones. Each
     * failure shows its own toast; otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int trackId, int type)
    {
        // Checked first, so without external storage no other condition is tested.
        boolean isExternalMounted = isExternalStorageMounted();
        if (isExternalMounted)
        {
            if (null != playlist)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackId))
                {
                    audioItem = playlist.getItem(trackId);
                }

                if (null != audioItem)
                {
                    // Live streams have no file to copy, so they are refused with the type name in
                    // the message.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // The telephony test only stops ringtones; notification and alarm sounds
                        // go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Pass the track along to the set ringtone service with the ringtone type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder lets the service locate an asset item the same way
                        // onPrepareDialog builds its asset path.
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then asks for storage write permission when it is missing, showing the
     * rationale first if the system says so. The request code equals the sound type so
     * onRequestPermissionsResult can map it back. With permission already granted, the sound is
     * set at once and the request is cleared.
     */
    private void requestRingtonePermission(int type, int trackId)
    {
        pendingType = type;
        pendingTrack = trackId;

        // The pending fields are set before any dialog, because the answer arrives later in
        // another callback.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // Permission Denied. Need to get permission before trying to save the file.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // On OK the request goes out with pendingType as its code; Cancel, back or any
                // other button clears the pending request.
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Can't get permission.
                                pendingType = -1;
                                pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio91514.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            default:
                                // We consider Cancel same as Negative for sake of our state.
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // We consider Cancel same as Negative for sake of our state.
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(rationale, listener, cancelListener);
                return;
            }

            // The request code is the sound type (1, 2 or 3); the result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Got permission. Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds.
        switch (type)
        {
            // Request codes 1, 2 and 3 map to the RingtoneManager types; other values set nothing.
            case 1:
                setRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct set, so a later onActivityResult cannot repeat it.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Handle result of permission request to write external storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 are this activity's storage requests. An empty grantResults, which the
        // platform reports when a request is interrupted, counts as denied.
        switch (requestCode)
        {
            case (1):
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case (2):
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case (3):
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Don't understand this request code
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // We may have been waiting for the permission to set ringtone. Clean up.
        pendingType = -1;
        // The pending request is cleared after every result, granted or not, including for codes
        // handled by the base class.
        pendingTrack = -1;
    }

    /**
     * Explains why settings access is needed and, on OK, opens the system screen where the user
     * can allow this app to modify system settings. The outcome is read in onActivityResult under
     * WRITE_SETTINGS_CODE.
     */
    private void requestWriteSettingsPermission(final int type, final int trackId)
    {
        pendingType = type;
        pendingTrack = trackId;

        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Can't get permission.
                        pendingType = -1;
                        pendingTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;

                    default:
                        // We consider Cancel same as Negative for sake of our state.
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // We consider Cancel same as Negative for sake of our state.
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(rationale, listener, cancelListener);
    }

    /**
     * Distinct from the 1 to 3 permission codes, so onActivityResult cannot confuse the two.
     */
    private static final int WRITE_SETTINGS_CODE = 50; // Request code for the "allow modify system settings" screen.

    /**
     * The settings screen's result code is not used; canWriteSettings is checked directly. If
     * access was granted and a request is pending, it continues with the storage permission step;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (WRITE_SETTINGS_CODE == requestCode)
        {
            // Got back from asking for "allow system change" permission.
            if (canWriteSettings())
            {
                // Carry on with the pending request.
                if (pendingType != -1 && pendingTrack != -1)
                {
                    // requestRingtonePermission stores the same values again and clears them when
                    // it finishes.
                    requestRingtonePermission(pendingType, pendingTrack);
                }
            }
            else
            {
                // Didn't get permission. Clear the pending request.
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the first available source: the PLAYLIST_MODE preference, then the activity playlist,
     * then the service, and SEQUENTIAL last. A stored name that is not a ShuffleMode makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (null != prefs) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (null != savedMode)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (null == mode)
        {
            if (null != playlist)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The mode stored under REPEAT_MODE, OFF if none. Both playlist receivers use this value.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // A null preferences object or no stored value gives OFF; a stored name that is not a
        // RepeatMode makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the mode on both the activity and the service playlists (they may be the same object)
     * and stores it under PLAYLIST_MODE, so getShuffleMode returns it from now on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = mode;
        }

        // Apply the mode to the service playlist as well.
        Playlist servicePlaylist = null;
        if (null != audioService)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // Remember in preferences.
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                // mode.name() is stored so valueOf in getShuffleMode reads it back; commit writes
                // it synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastText && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The service is told through its own setRepeatMode, the activity playlist through its field,
     * and the choice is kept in REPEAT_MODE for the next playlist load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastText && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Shuffle and repeat modes live in this shared file, while the scroll position and player
     * state use getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        // Let the SharedPreference collection be the same for all audio activities.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from Android 6.0 (API 23); earlier versions always
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            // Before version 6 the permission is granted at install.
            return true;
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted read-write state counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Refreshes title, time and buttons only while the service holds this playlist. With a track,
     * time comes from the service position and the ticker is restarted if playing. Without one,
     * time shows 0:00.
     */
    private void updatePlaybackUi()
    {
        if (null != audioService && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                // Update track text
                if (null == trackTitleView)
                {
                    // The title is written only while the view reference is null, that is on the
                    // first refresh after it was dropped; later text changes arrive through
                    // NOW_PLAYING_TEXT_CHANGED.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int newPosition = audioService.getPosition();
                setTimeText(newPosition != -1 ? TimeFormatter.format(newPosition) : "0:00");

                // Keep the elapsed time ticking while playing.
                if (audioService.isPlaying())
                {
                    if (null != timeCurrentView)
                    {
                        // Removing before posting keeps a single ticker chain, even when this
                        // method runs several times in a row.
                        timeCurrentView.removeCallbacks(progressTicker);
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // isPlaying feeds updatePlayControls, which checks the playlist again before showing
            // Pause.
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Always stores the text in statusText, so it is saved and restored even when the view cannot
     * be found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        // Find the view on demand.
        if (null == trackTitleView)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Walks the activity's playlist and brings the cache service's records in line with the files
     * on disk and with the service's playback state. It returns whether any record changed, and
     * onPostExecute then redraws the rows. The activity field has to be set before execute,
     * because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio91514 activity;

        @Override
        protected final Object doInBackground(Object[] paramsObject)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist or a bound cache service, and the result stays
            // false.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Walk through the list and update the status of any locally cached files.
                boolean isWifiStateGood = NetworkState.isWifi();

                if (null != activity.audioService)
                {
                    // A non-matching service playlist gives an empty current item, so no row is
                    // treated as the one playing.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Get info about currently running file.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on every item, so onStop's cancel ends it within
                    // one item.
                    int totalItems = activity.playlist.size();
                    changed = false;
                    for (int x = 0; x < totalItems && !isCancelled(); ++x)
                    {
                        AudioItem audioItem = activity.playlist.getItem(x);

                        if (null != audioItem)
                        {
                            String itemUriString = audioItem.uri;
                            // isSameAs is checked against the service's item, or against the empty
                            // item when the lists differ.
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Check for new availability or unavailability of existing cache items.
                            if (activity.cacheService.isTracked(itemUriString))
                            {
                                // Only tracked URIs have cache records; untracked items skip the
                                // cache checks but can still be marked as playing below.
                                CacheItem currentCacheItem = activity.cacheService.getCacheItem(itemUriString);
                                // A pinned entry loses its flag when its cached file is gone. A
                                // downloaded entry gets the flag when the file is present, and is
                                // otherwise reset to NONE.
                                if (currentCacheItem.cached)
                                {
                                    if (!(activity.isCachedFileAvailable(currentCacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(itemUriString, false);
                                        changed = true;
                                    }
                                }
                                else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isCachedFileAvailable(currentCacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(itemUriString, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // See if queued item should actually start downloading
                                CacheItem.CacheState currentState = currentCacheItem.state;
                                // A queued item starts downloading only on Wi-Fi, and only if it
                                // is downloadable and not a live stream. Starting a download does
                                // not set changed.
                                if (isWifiStateGood && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadDefault(audioItem.uri);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // Reset state if it still says playing or streaming but it isn't the current item.
                                    activity.cacheService.setItemStatus(itemUriString, CacheItem.CacheState.STOPPED);
                                    // A row that still says PLAYING or STREAMING but is not the
                                    // service's current item goes back to STOPPED.
                                    changed = true;
                                }
                            }

                            // Make sure that if an item is actually playing, it is marked so.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                // The service's state wins for its current item: PLAYING or
                                // STREAMING while playing, PAUSED while paused; a stopped service
                                // leaves the record as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setItemStatus(itemUriString, newState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(itemUriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Check for new availability or unavailability of existing cache items when the audio service isn't there.
                    int totalItems = activity.playlist.size();
                    // The same file checks as above, without any playback status updates.
                    changed = false;
                    for (int x = 0; x < totalItems && !isCancelled(); ++x)
                    {
                        AudioItem audioItem = activity.playlist.getItem(x);

                        if (null != audioItem)
                        {
                            String itemUriString = audioItem.uri;

                            if (activity.cacheService.isTracked(itemUriString))
                            {
                                CacheItem currentCacheItem = activity.cacheService.getCacheItem(itemUriString);
                                // continue skips the changed flag for records that need no update,
                                // so only real edits mark the list for redraw.
                                if (currentCacheItem.cached)
                                {
                                    if (activity.isCachedFileAvailable(currentCacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemUriString, false);
                                }
                                else
                                {
                                    if (currentCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(currentCacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(itemUriString, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the flag or status edits above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                // No cache service to check against.
            }
            // Returned as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // Cancelled tasks and unchanged walks leave the list as it is; otherwise every row is
            // redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
