/*
 * Runs a playlist screen for radio and stream tracks. It binds to AudioService for playback and to
 * AudioCacheService for downloads, shows the playlist in a RecyclerView, and turns button taps,
 * list clicks and context-menu choices into service intents. The playlist is built directly from
 * resource arrays in onCreate, or, when it is expandable, comes from Radio91515_PlaylistManager
 * through load, expand and save intents whose results return as local broadcasts. The activity's
 * playlist and the service's playlist are kept in step through matches checks, syncServicePlaylist
 * and repeated setPlaylist calls, and shuffle and repeat modes are stored in a private preferences
 * file. Bindings and the three local receivers are set up in onStart and released in onStop, so
 * code that touches audioService or audioCacheService has to cope with them being null.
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
 * The activity is its own click listener for the player buttons and also the adapter's item-click
 * and context-menu listener, so taps on controls and list rows all come back to methods in this
 * class.
 */
public class Radio91515 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId. It is then passed to
     * AppUtils.getAppName whenever share text falls back to the app name.
     */
    int themeStyle = -1;

    /**
     * Ids for the managed dialogs that showDialog and removeDialog use. onCreateDialog and
     * onPrepareDialog switch on these same values.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens.
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding marks that a bind call
     * has been issued but may not have connected yet. onStart checks both so it never binds twice,
     * and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy. It
     * can also be null before the first connection, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags decide which sound-setting entries onCreateContextMenu adds.
     * onContextItemSelected checks them again, so an entry whose flag is off does nothing even if
     * it is selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the share entry in the row context menu. shareMenuEnabled separately
     * decides whether the options menu keeps its share action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * -1 means no request is waiting. pendingTrackIndex actually holds a list position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * The playlist this screen shows. onServiceConnected can replace it with the service's own
     * matching instance, and PlaylistManagerReceiver can replace it with the manager's loaded or
     * expanded playlist.
     */
    private Playlist playlist;

    /**
     * These permission request codes are also stored in pendingPermissionRequest. Code 1 maps to
     * the ringtone type, 2 to the notification type and 3 to the alarm type, in both
     * setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_PERMISSION_RINGTONE = 1;

    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;

    /**
     * Null until cacheConnection connects, and set back to null in onStop. When it is null,
     * download, delete and cache-progress actions fall back to starting AudioCacheService with an
     * intent, or are skipped.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Holds the return value of bindService, so onStop calls unbindService only when the bind
     * request was accepted.
     */
    private boolean cacheBindRequested;
    private CacheSession adHelper;

    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the cache binding it
     * reads.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View references are looked up lazily with findViewById. onStop sets trackTitleView and
     * seekBar to null, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set from the palette's primary color in onToolbarSwatchReady and used as the background of
     * the player controls.
     */
    private int toolbarColor;
    /**
     * accentColor tints the play, pause and stop icons and colors the title and time text.
     * applyThemeColors replaces this starting value whenever it can resolve a theme color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Computed in applyThemeColors from the toolbar theme and accentColor.
     */
    private int derivedColor = 0xdfffffff;

    /**
     * The last text sent to the title view. It is saved and restored across recreation, and the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * Flipped on each blinker tick so the time text alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity's fields are set up, so it posts to the main thread. Task
     * callbacks use it to remove and show dialogs and to update track fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * autoPlayPending is true on a fresh launch that did not come from a notification.
     * autoPlayTrack is a track index from the launch intent. Both are used once, by whichever of
     * onServiceConnected or refreshList first finds both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Screen rotation read from the default display in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Set to true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is not offered.
     * showRefreshAction and hideRefreshAction expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed, so onCreateOptionsMenu can
     * apply it later. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * The inflated content of the track info dialog, kept so refreshTrackInfoViews can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields below are what refreshTrackInfoViews displays. All of them, and the
     * scroll offset, go through onSaveInstanceState so a recreated dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;


    /**
     * The running info lookup, whether for a stream, an asset or a remote file. It is cancelled
     * when the progress dialog is cancelled or in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * The item whose info is being fetched. When it is non-null a lookup is in progress. It is
     * saved as a Parcelable so a recreated activity knows a lookup was under way.
     */
    AudioItem trackItem;
    /**
     * A stream URL equal to this value skips the server query and shows unknown info instead. It
     * is volatile so a write from another thread is seen, and it is saved and restored with the
     * instance state.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track resources call for the playlist-manager path instead of building the
     * playlist in place. It decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    private static boolean enabled = true;

    /**
     * The playback binding. The service is taken from the binder, and then the two playlists are
     * reconciled and any pending autoplay is performed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; any other IBinder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the player controls
            updateNowPlaying();
            // updateNowPlaying returns early unless the service is playing this playlist, so
            // blinking only restarts for a paused track of this screen.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that matches this one, the screen
            // adopts the service's instance so both share the same current index and state. If the
            // service has no playlist, or an empty one, it is given this one. A non-empty playlist
            // that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service gets this screen's playlist only because it had none or an empty
                    // one; this does not start playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Reads as isStopped OR (isPaused AND a different playlist). For example, a
                // service paused on another screen's list can be taken over, but a pause on this
                // same list is kept so the user's paused position is not replaced.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track from the launch intent takes priority over the general
                // autoplay of track 0. Both flags are cleared even when playback was not allowed,
                // so refreshList will not try again. The return skips the autoPlayPending branch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Plain autoplay starts from the first track, under the same canAutoPlay rule.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Connect the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Obtained the same way as the playback service, so the binder must also be a
            // ServiceBinder here. The cache file is switched before loadFileIfAvailable runs.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio91515_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adHelper = null;
        }
    };

    // Toggles the visibility of the current time text on every tick
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView may not be looked up yet, in which case the tick does nothing and
            // blinkVisible does not change.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so the next tick shows the opposite
                // state. stopBlinking later forces the view visible whatever the flag holds.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the playback position, then schedules itself again 1000 ms later only while the
     * service reports playing. A pause or stop therefore ends the chain on its own, and
     * updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Returning here ends the chain, since nothing is reposted.
            if (audioService == null) {
                return;
            }

            // With a seek bar present, both the bar and the time text follow the position. The
            // repost goes through the seek bar's message queue.
            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // A position of -1 means the service has no position. The text then shows 0:00 and
                // the bar is given -1.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }

            // Without a seek bar, only the time text is updated and the repost goes through
            // currentTimeView.
            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
                setCurrentTimeText(TimeFormatter.format(seekPos));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the name by lowercasing the prefix and adding a suffix, so the result is
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio91515_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent under the "material" key can be reached
     * from this context.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Called on return from the system write-settings screen. The result code is not used;
     * canWriteSettings is checked again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // If the permission is now granted and both pending values are set,
                // setSoundWithPermission resumes the request with the stored type and list
                // position.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // If the permission is still missing, the pending pair is cleared so a later
                    // result cannot act on a stale position.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators by view id. Play, pause
     * and stop send actions to the playback service; previous and next go either to the service or
     * to the local playlist cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Play needs the bound service, because the action name and the target class both come
        // from that instance.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The service is handed this playlist before the play intent is sent, so the track
            // index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Plays the playlist's current index, or index 0 when there is no playlist.
            final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            startService(intent);

            final String analyticsEventName = getAnalyticsEventName();
            final String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio91515");
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A null playlist
            // or a null mode counts as OFF, so the first tap then selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inflates the player controls, wires the buttons and list, restores saved state, decides how
     * the playlist is obtained, and records launch autoplay requests. The playback service itself
     * is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio91515_activity_title);

        // Inflate the player controls
        final ViewStub playControls = findViewById(R.id.music_controls);
        // The stub is filled with the radio controls layout. If inflation returns no view, the
        // stub is hidden.
        if (playControls != null) {
            playControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id declared in radio_controls instead of
            // taking one from the stub.
            playControls.setInflatedId(View.NO_ID);
            View view = playControls.inflate();
            if (view == null) {
                playControls.setVisibility(View.GONE);
            }
        }

        // Each button gets this activity as its click listener; a button missing from the layout
        // just has no listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because it is used here without a null check.
        // Fixed size tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The same layoutManager is used later by savePlaybackState and restoreScrollPosition to
        // read and set the list position.
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, because -1 means it has not been resolved yet.
        if (themeStyle == -1) {
            themeStyle = AppUtils.getAppNameResId(this);
        }

        // trackInfoPending becomes true when the info dialog was showing or a lookup was in
        // progress before recreation. It is used below to choose the playlist load age.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState, or the values come
            // back as null, false or 0.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackItem means a lookup was under way, which also counts as pending track
            // info.
            if (trackItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is pushed straight into the title view, which also keeps
            // statusText in step.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Scroll to currently playing track or autoplay
        boolean fromNotification = false;
        // The AutoPlayTrack extra is read only on a fresh creation, so a rotation does not replay
        // the track. The fromNotification flag is read every time.
        final Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only for a fresh launch that did not come from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Radio91515_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable is decided from the track-type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91515_track_types, R.array.Radio91515_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist older than a day is reloaded, unless track info is being shown
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            } else {
                // This folder, source, modes and id are also set in expandPlaylist, and both builders
                // must stay in step.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio91515/radio_playlist_63";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio91515_track_files,
                        R.array.Radio91515_track_titles, R.array.Radio91515_track_descriptions,
                        R.array.Radio91515_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // In this branch the playlist is built right away from the four resource arrays,
                // with shuffle taken from preferences and repeat set to OFF.
                playlist = resourceExpander.build();

                // refreshList attaches the adapter, restores the scroll position, and may start
                // the pending autoplay if the service is already bound.
                refreshList();
            }
        } else {
            // On a recreation, the saved expandable and refresh flags are kept. They are only
            // recomputed for a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91515_track_types, R.array.Radio91515_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is running, the refresh indicator is shown; showRefreshAction defers
            // it when the menu does not exist yet.
            if (Radio91515_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The content ad is loaded into the layout's ad container; onDelayedAdLoad repeats the
        // same call.
        AdManager.loadContentAd(this, adLayout);

        // Get the default display
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation keeps -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the color from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real dark color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Each id is created once and reused until removeDialog drops
     * it, while onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog keeps its inflated view in trackInfoView so refreshTrackInfoViews
            // can fill it.
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog and refreshTrackInfoViews stops
                                // updating it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // The progress dialog has no buttons; it is dismissed either by the lookup's result or
            // by the user cancelling it.
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog dialogProgress = new ProgressDialog(this);
                dialog = dialogProgress;
                dialogProgress.setMessage(getString(R.string.getting_track_info));
                dialogProgress.setIndeterminate(true);
                // Cancelling interrupts the running task and clears trackItem, so a restored state
                // will not restart the lookup. Removing the dialog means the next lookup gets a
                // new dialog from onCreateDialog.
                dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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
     * Inflates the options menu. It keeps the share item only when shareMenuEnabled is set and the
     * refresh item only when needRefreshAction is set, and applies a refresh-progress request made
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced to show as an action with the share icon.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while refresh is offered. Otherwise it is set to null, so
        // showRefreshAction and hideRefreshAction only record the request.
        if (needRefreshAction) {
            // Get the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // startProgressPending was set by showRefreshAction while there was no menu item, so
            // the indicator is started now.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through the superclass overload that also takes the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Reloads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Builds a row's context menu. The item id carries the list position and the group id selects
     * the action: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
     * onContextItemSelected decodes the same pairs.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an out-of-range position leaves the menu empty.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise a generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires hasPhoneService, which setRingtoneForTrack checks
        // again.
        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes a context item back into a list position from its item id and an action from its
     * group id. Returning true tells the framework the selection was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // An id of -1 carries no position, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();

        switch (groupId) {
            // Each sound group checks its feature flag again. With write-settings access it goes
            // straight to setSoundWithPermission; otherwise requestWriteSettingsPermission records
            // the request and asks for that access first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, position);
                    }
                }
                break;
            // The share text for a row comes from buildListeningText. An empty result falls back
            // to "listening to" with the app name. Missing playlists or items show a toast and
            // share nothing.
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String msg = buildListeningText(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeStyle));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            final int errorMsgResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMsgResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        final int errorMsgResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMsgResId, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Setting trackItem before showDialog matters, because onPrepareDialog reads it to
            // start the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        trackItem = selectedItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download-then-play, for items that can be downloaded and are not live streams. A
            // play intent for AudioService is wrapped in a PendingIntent and handed to the cache
            // service to fire when the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Start playing after the download finishes
                        int requestCode = RequestCodes.next();
                        // The play intent carries everything the service needs to rebuild the
                        // context later: track index, player type, playlist id, the manager's
                        // action prefix, and the title when it is not empty.
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (list != null) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio91515_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }

                        // A nested PendingIntent lets the receiver of the play intent ask the
                        // manager to load the saved playlist file.
                        Intent loadIntent = Radio91515_PlaylistManager.createLoadIntent(this, "Radio91515_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // which keeps them distinct even when their intents would otherwise
                        // compare equal.
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // When the cache service is bound it is called directly; otherwise it
                            // is started with a DOWNLOAD intent carrying the same URI, autoplay
                            // flag and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            final String analyticsEventName = getAnalyticsEventName();
                            final String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio91515");
                        } else {
                            int toastMessage = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, under the same downloadable and not-live rule. downloadDefault is
            // called when bound; otherwise the service is started with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Do not start playing after the download finishes
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it this group does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row's track and log the same analytics event as a list tap.
            case 14:
            case 15: {
                playTrack(position);

                final String analyticsEventName = getAnalyticsEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91515");
                break;
            }
            // Pause and stop act only when the row is the current index of the playlist the
            // service is playing, so they never affect another list's track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets a row's saved progress to 0. For the track being played, playback is stopped
            // first. Other rows are reset only when the cache service is bound. The list is
            // redrawn only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound service or by starting it with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Cancels any running lookup so its callback does not act on a destroyed activity, and drops
     * the item and service references.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items. handled stays false for the shuffle items and for repeat items
     * when there is no playlist, so super.onOptionsItemSelected also sees those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (id) {
            // No jump happens here; the item only shows a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, then the manager is asked to rebuild the playlist.
            // The refresh indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
            // arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                final String analyticsEventName = getAnalyticsEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91515");
                handled = true;
                break;
            }
            // Menu repeat choices set the mode directly, without a toast, because the message is
            // null.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text. It skips the no_track placeholder
            // and adds the URI for remote items. For example, title "T" with remote URI "u" gives
            // "listening to T" followed by " u". Without a service track it uses the playlist's
            // current item, and with nothing at all it uses the app name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg = msg + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildListeningText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeStyle));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent to the service when bound and always counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog's view (DIALOG_ID_TRACK_INFO) from the track fields;
     * onPrepareDialog does it for that dialog.
     */
    void refreshTrackInfoViews() {
                // Nothing to fill while the dialog is not showing or before onCreateDialog has
                // inflated its view.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackTitle;
                    // An empty or missing title shows the no-title string instead of a blank line.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistValue = trackInfoView.findViewById(R.id.artist_text);
                String artist = trackArtist;
                // Each optional section hides or shows its heading, rule line and value together,
                // so an empty value never leaves a label without text. The album, year, stream
                // status and description sections follow the same pattern.
                if (artist == null || artist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistValue != null) {
                        artistValue.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistValue != null) {
                        artistValue.setText(artist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumValue = trackInfoView.findViewById(R.id.album_text);
                String album = trackAlbum;
                if (album == null || album.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumValue != null) {
                        albumValue.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumValue != null) {
                        albumValue.setText(album);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearValue = trackInfoView.findViewById(R.id.year_text);
                String year = trackYear;
                if (year == null || year.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearValue != null) {
                        yearValue.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearValue != null) {
                        yearValue.setText(year);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                }

                // trackShoutcast holds the multi-line server status built by fillStreamTrackInfo;
                // it is empty for non-stream items.
                String shoutcast = trackShoutcast;
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (shoutcast == null || shoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(shoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                String description = trackDescription;
                if (description == null || description.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when there is a description.
                        // The post delays scrollTo until the content has been laid out, because
                        // scrolling before layout has nothing to move.
                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
    }

    /**
     * Runs on every showDialog. For the progress dialog it starts the right lookup for trackItem:
     * a stream status query, an asset metadata read, or a remote metadata read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                refreshTrackInfoViews();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackItem;
                // A null item, for example after a restored dialog whose lookup already finished,
                // removes the progress dialog. The removal is posted so it runs after the current
                // prepare call returns.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                } else if (audioItem.type.isLiveStream()) {
                    // A URL equal to lastBadUrl is not queried again; null also counts as not new,
                    // and both cases show unknown info right away.
                    String url = audioItem.uri;

                    // Query the stream server for its status
                    if (isNewUrl(url)) {
                        trackItem = audioItem;
                        // The stream listener gets this activity and the item; showTrackInfo is
                        // the path that ends such a lookup.
                        final StreamInfoTask.ResultListener listener = new Radio91515StreamInfoListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{url});
                    } else {
                        // StreamInfo.unknown() makes fillStreamTrackInfo fall back to the station
                        // title with an empty status block.
                        showTrackInfo(audioItem, StreamInfo.unknown());
                    }
                } else {
                    trackItem = audioItem;
                    // One callback serves both the asset and the remote task. It clears the lookup
                    // state at once and moves all dialog and field changes onto the main thread
                    // through the handler.
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            pendingTask = null;
                            trackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        trackTitle = audioItem.title;
                                        // A null result still opens the dialog, with artist, album
                                        // and year empty, so only the title and description
                                        // sections show.
                                        trackAlbum = info != null ? info.album : "";
                                        trackArtist = info != null ? info.artist : "";
                                        trackYear = info != null ? info.year : "";
                                        trackShoutcast = "";
                                        trackDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the AssetManager and the task reads from the file
                    // descriptor; other items are read by URI.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String trackPath = audioItem.uri;
                            // The asset path is the playlist folder plus the item URI. For
                            // example, folder "Radio91515/radio_playlist_63" and URI "a.mp3" give
                            // "Radio91515/radio_playlist_63/a.mp3". An empty folder uses the URI
                            // alone.
                            final String assetFolder = playlist != null ? playlist.folder : "Radio91515/radio_playlist_63";
                            String assetPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + trackPath : trackPath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the lookup is abandoned quietly: the
                            // state is cleared and the progress dialog removed, with no error
                            // dialog.
                            pendingTask = null;
                            trackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingTrackIndex holds the list position recorded by setSoundWithPermission. The request
     * code alone selects the sound type. An empty grantResults, from an interrupted request,
     * counts as denied. The pending values are cleared on every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing here covers every outcome, including denial and request codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen comes back from stopped, an expandable playlist follows the manager's last
     * status: EXPANDED triggers a fresh expansion and SAVED reloads the file with the same one-day
     * age limit onCreate uses. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio91515_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the lookup item, track info fields, refresh flags and status text under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when a lookup is in progress, so a restored null means none was
        // running.
        if (trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is taken from the live view only while it is showing.
        // Otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each only when not already
     * done, so this can run on every start. The now-playing display is then refreshed from any
     * service reference still held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and STREAM_MUSIC player type go with the bind. BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBindRequested holds bindService's result, so a refused bind is tried again on the
        // next start.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio91515.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts cover state, now-playing text, position, track change and errors.
        // AudioServiceReceiver ignores them unless the service is playing this playlist.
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

        // Ringtone results arrive as RINGTONE_SET or ERROR broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results arrive as loaded, not loaded, saved, expanded and error
        // broadcasts, all handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until a service reference exists and plays this playlist;
        // onServiceConnected repeats the call once bound.
        updateNowPlaying();
    }

    /**
     * Undoes onStart in reverse: it saves the playlist, cancels the cache pass, releases both
     * bindings, unregisters the receivers, and resets view references and indicators.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // running job is not overlapped.
        if (playlistExpandable && !Radio91515_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is released whether it is established or still pending.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache service reference is dropped along with the binding, so later actions fall
        // back to starting the service with intents.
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

        // Setting these to null forces a fresh lookup after restart. updateNowPlaying only sets
        // the title when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        // Leaves the time text visible so it is not stuck hidden mid-blink while stopped.
        stopBlinking();

        // Collapses the refresh indicator and clears any pending request; a running expansion
        // shows it again through onCreate on the next creation.
        hideRefreshAction();
    }

    /**
     * Receives palette colors for the toolbar. -1 means no primary color, and then the controls
     * background is left unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorDark) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;

            // Update the player controls background color
            LinearLayout backgroundLayout = findViewById(R.id.music_controls);
            // The player controls root is looked up by the music_controls id.
            if (backgroundLayout != null) {
                backgroundLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Called even when colorDark is -1, in which case applyThemeColors reads the toolbar theme
        // instead.
        applyThemeColors(colorDark);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /*
     * Collect some data about a track and use it to build a string that can be shared
     * with a friend.
     */
    private String buildListeningText(AudioItem trackItem) {
        // The result is empty when the item is null or has neither a title nor a URI; callers then
        // fall back to the app name.
        String nowPlayingText = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                // Only non-empty fields count. Joining them with ", " inside parentheses gives,
                // for example, title "T", artist "A", year "Y" becomes "T (A, Y)", and album "B"
                // with year "Y" and no artist becomes "T (B, Y)".
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = title;
                boolean hasDetails = hasArtist || hasAlbum || hasYear;
                if (hasDetails) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                // Remote items also get their URI after a space, so the shared text includes the
                // stream address.
                if (trackItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += trackItem.uri;
                }
            } else {
                // An item without a title is described by its URI alone.
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = trackItem.uri;
                }
            }
        }

        // The assembled text goes into the listening_to format string; an empty result stays empty
        // so callers can choose their own fallback.
        String msg = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return msg;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telService == null || telService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * True only when external storage reports MEDIA_MOUNTED; setRingtoneForTrack refuses to run
     * otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The expander's playlist carries only the folder, source, modes and id; the track arrays go
     * as resource ids in the intent extras.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91515_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio91515/radio_playlist_63";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The playlist is passed through the manager's static setCurrentPlaylist, which must
        // happen before startService so the service finds it.
        Radio91515_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91515_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91515_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91515_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91515_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91515_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh indicator, or defers it until the menu exists; PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status turns it off.
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved playlist file, subject to maxAgeMillis. A
     * PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.action.LOAD", null, this, Radio91515_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91515_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static slot, then starts the SAVE
     * action. The order matters because the service reads that slot.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.action.SAVE", null, this, Radio91515_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91515_playlist.json");

        Radio91515_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog without a button goes to cancelListener.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the sound type and list position before asking, because the answer comes back later
     * in onActivityResult, after the user visits system settings.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int position) {
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = position;
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Negative, unknown buttons and cancel all clear the pending pair, so a
                        // stale request cannot fire after the user declines.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system write-settings page for this package. Its
                                // return is matched in onActivityResult by REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. The first call creates the shared toast, and later calls
     * change its text and show it again.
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
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, then stores its name so getPlaylistMode returns it later. commit writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, while the local playlist field is set
     * directly. The stored name is what getRepeatMode returns on the next playlist load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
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

    /**
     * The single preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode name wins. Without one, the mode comes from the playlist, then the service,
     * then SEQUENTIAL. A stored name that is not a constant of the enum makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /**
     * Returns the stored repeat mode, or OFF when none is stored; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        final String analyticsEventName = getAnalyticsEventName();
        final String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91515");
    }

    /**
     * Looks the view up once and caches it; if the layout has no time view the text is dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Attaches the adapter on the first call and swaps its playlist later, then restores the saved
     * scroll position. It also performs pending autoplay when both the playlist and the service
     * exist, mirroring onServiceConnected so whichever of the two happens second starts playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter takes this activity as context, item-click listener and context-menu
        // listener, plus the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio91515));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Without a playlist or service, autoplay stays pending for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        final boolean isCurrentPlaylist;
        if (autoPlayTrack >= 0) {
            isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

            // The same rule as canAutoPlay in onServiceConnected: a stopped service, or one paused
            // on a different list.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // With no explicit track and no pending autoplay there is nothing more to do.
            if (!autoPlayPending) {
                return;
            }
            isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(0);
            }
        }
        // Reached only after an autoplay decision, so autoplay is used once whether or not it
        // started playback.
        autoPlayPending = false;
    }

    /**
     * Fills the track info fields for a stream. StreamInfo.unknown() is compared by identity, so
     * only that exact instance, or null, takes the fallback branch.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.unknown()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after two line breaks. For example, station "S"
            // playing "Song" gives "S", an empty line, then "Song".
            trackTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : audioItem.title;
            // The status block has five lines: online or offline (a non-zero status means online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = audioItem.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Streams have no artist, album or year, so those sections are hidden by
        // refreshTrackInfoViews.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /** Marks the lookup as finished, as showTrackInfo does first. */
    void showPreviousButton() {
        pendingTask = null;
        trackItem = null;
    }

    /** New info opens at the top, as showTrackInfo does after filling the fields. */
    void setTrackImage() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a stream lookup. The lookup state is cleared on the calling thread at once, and the
     * dialog swap and field updates are posted to the main thread through the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        pendingTask = null;
        trackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Null is never new, so live items without a URI get unknown info without a query.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * False without a bound cache service or a file name; otherwise the file at the service's
     * cached path must exist on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Brings the playlist loaded by the playlist manager in line with the one the audio service plays
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service already plays an equal playlist, only the playback state is copied.
        // When it plays a different playlist that still matches the loaded one, the loaded copy's
        // current index is moved to the item the service is actually playing. A non-matching
        // service playlist makes this return without handing the loaded one over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. Otherwise the item is searched for in the loaded list,
                    // first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from no current item or no match, leaves the loaded
                    // playlist's current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all; it then simply receives the
            // loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Forcing the view visible after stopping keeps the time text shown whatever phase the blink
     * ended in. Nothing is done while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's results. Loaded and expanded playlists replace this screen's playlist, a
     * failed load falls back to expansion, and an expansion error ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only if it has
                // no playlist or one matching the old local playlist, so a service playing another
                // list keeps it.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                // Repeat is taken from getRepeatMode and shuffle from getPlaylistMode on a
                // load. Values stored inside the loaded file are not kept.
                Playlist.RepeatMode repeatModeToRestore = getRepeatMode();
                Playlist.ShuffleMode shuffleModeToRestore = getPlaylistMode();

                // The loaded playlist is read from the manager's static slot.
                Playlist loadedPlaylist = Radio91515_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeToRestore;
                    playlist.shuffleMode = shuffleModeToRestore;
                    // Syncing before refreshList lets the list show the current index taken from
                    // the service.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded copy, with its restored modes, is saved back through the manager.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updateNowPlaying();

                    // Restores the paused blink for a paused track of this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
                return;
            }
            // An expansion result is handled like a load, without the extra save and now-playing
            // refresh, and it ends the refresh indicator.
            if ("net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatModeToRestore = getRepeatMode();
                Playlist.ShuffleMode shuffleModeToRestore = getPlaylistMode();

                Playlist loadedPlaylist = Radio91515_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeToRestore;
                    playlist.shuffleMode = shuffleModeToRestore;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR action gets past this test; a PLAYLIST_SAVED broadcast needs no
            // handling.
            if (!"net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio91515.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorStatus = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status extra must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus errorStatusValue = PlaylistStatus.valueOf(errorStatus);
                    switch (errorStatusValue) {
                        case ERROR_EXPANDING:
                            // Playlist manager could not expand new playlist
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item when it exists. When it does not, it records the request in
     * startProgressPending so onCreateOptionsMenu can apply it once the menu is built.
     */
    void showRefreshAction() {
        boolean progressAnimationAdded;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressAnimationAdded = false;
        } else {
            progressAnimationAdded = true;
        }
        startProgressPending = progressAnimationAdded;
    }

    /**
     * Collapses the item if present and always clears the deferred request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Scrolls the list to the index savePlaybackState stored in this activity's own preferences,
     * or to 0 if none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences sprefs = getPreferences(MODE_PRIVATE);
        if (sprefs != null) {
            int newListIndex = sprefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(newListIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, so restoreScrollPosition returns to the same place,
     * along with the playlist's playback state and current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A background pass that matches cache records to the files on disk and to the service's
     * playback. It returns true when anything changed, so onPostExecute can redraw the download
     * indicators.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the pass reads.
         */
        Radio91515 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both the playlist and the cache service. With the playback service it also
            // updates playing and queued states; without it, only the file checks run.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // QUEUED downloads are started in this pass only when NetworkState.isWifi()
                // reports true.
                boolean isUnmetered = NetworkState.isWifi();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    boolean isCurrentItem;
                    // When the service plays another list, an AudioItem.empty() placeholder stands
                    // in, and isCurrentItem is only used together with isCurrentPlaylist.
                    final AudioItem audioItem = isCurrentPlaylist
                            ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();

                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // at the next item.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = radio.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        isCurrentItem = trackItem.isSameAs(audioItem);

                        // Only URIs the cache service already tracks get their records reconciled.
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            // A flag is kept only while the cached file still exists. A
                            // DOWNLOADED record is flagged under the same test, or reset to NONE
                            // when the file is gone.
                            if (cacheItem.cached) {
                                if (!(radio.cachedFileExists(cacheItem.fileName))) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the record fetched before the changes above,
                            // so it reflects the state at the start of this item.
                            CacheItem.CacheState state = cacheItem.state;
                            if (isUnmetered && state == CacheItem.CacheState.QUEUED) {
                                // Streams and items that cannot be downloaded stay queued.
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    radio.audioCacheService.downloadDefault(trackItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                // A track marked PLAYING or STREAMING that is no longer the
                                // service's current item is marked STOPPED, which clears a
                                // leftover playing indicator.
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. It is applied to untracked URIs too.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached-file checks run.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = radio.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!(radio.cachedFileExists(cacheItem.fileName))) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // The result is boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass or an unchanged result leaves the list untouched.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                // Redraw the items, updating download status indicators
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and only when the
     * service is playing this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        final boolean isActive = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses matches, not object identity, so a loaded copy of the same list still counts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Brings the title, time, progress updates and play/pause buttons in line with the service,
     * only when the service plays this playlist.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is set only when trackTitleView is null, meaning after onStop or playTrack
            // reset it, so text set by broadcasts is not overwritten on every call.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final int currentTime = audioService.getPosition();
            setCurrentTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing before posting keeps a single progressUpdater chain; without it, each
                // call would add another once-a-second updater.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        // Buttons are updated even when there is no track.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. When the permission is missing, it
     * shows a rationale or asks directly, and onRequestPermissionsResult finishes the request.
     * When it is granted, it runs the sound action now and clears the pending pair.
     */
    private void setSoundWithPermission(final int permissionRequestCode,
                                        final int position) {
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button asks with the code stored in
            // pendingPermissionRequest, which is the same value passed into this method.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before asking for it
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio91515.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            // The request is now with the system; the pending values stay set for
            // onRequestPermissionsResult.
            return;
        }
        // The request code selects the sound type; other codes do nothing but still clear the
        // pending pair.
        switch (permissionRequestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
     * phone service for ringtones. It then starts SetRingtoneService with the item, the playlist
     * folder and the type. Each failed check shows a toast naming the sound type.
     */
    private void setRingtoneForTrack(final int position,
                                     final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones need telephony; notification and alarm sounds do not.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                int errorMsgResId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, errorMsgResId, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, notification or
     * ringtone throws, so callers must pass one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String typeName = getString(resourceId);
        return typeName;
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends the play action with
     * the index. It binds first if needed, so the now-playing display updates once connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's list at this index; no adapter, or no item there,
        // means nothing is sent.
        AudioItem itemToPlay = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            // The play intent carries only the track index; the service already holds the playlist
            // set just above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);

            // Looked up again so the title is refreshed with the new track
            trackTitleView = null;

            // If the service is not bound, it is bound with the same play intent, and
            // onServiceConnected then refreshes the display, so this path returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Updates the controls from the playback service's broadcasts. Every action is ignored unless
     * the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // The state extra must name an AudioService.PlaybackState constant; a missing or
            // unknown value makes valueOf throw.
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the position display before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and buttons and blanks the title, unless the title
                    // is the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position text but starts blinking it; a later Playing or
                    // Stopped state stops the blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra counts as 0. The seek bar is updated only when it has been
            // looked up.
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                    return;
                }

                int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(pos));
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, new
                // text is blanked unless the title currently shows the placeholder.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR needs handling here, and it puts the error message in the title.
            // TRACK_CHANGED falls through with no effect.
            if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Picks a tint color and applies it to the control icons and texts. -1 means use the toolbar
     * theme's text color; any other value is used as given.
     */
    private void applyThemeColors(int colorDark) {
        // If the theme attribute does not resolve, accentColor keeps its previous value, which
        // starts as the field's initial value.
        if (colorDark == -1) {
            // Use the toolbar theme's base color
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorDark = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = colorDark;
            }
        } else {
            accentColor = colorDark;
        }

        derivedColor = accentColor;
        // derivedColor starts as accentColor and is replaced by the theme's accent color only when
        // the toolbar theme resolves.
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            derivedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Icons are tinted with SRC_IN, which keeps their shape and replaces their color with
        // accentColor.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Local lookups here shadow the fields of the same names; the trackTitle field is not
        // changed.
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
