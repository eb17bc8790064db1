/*
 * Presents a radio playlist as a list with play, pause and stop controls, and sends playback
 * commands to AudioService as started-service intents. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop unbinds and unregisters
 * them, so the service references are only fresh between those two calls. The playlist is either
 * built at once from resource arrays or loaded and expanded by Radio140622_PlaylistManager, whose
 * broadcasts hand the result back through that manager's static current playlist. Context menu
 * entries fetch track info into dialogs, share a track, manage cached downloads, or set a track as
 * a ringtone after write-settings and storage permission checks.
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
 * Acts as the click listener for its own control buttons and as both listeners of PlaylistAdapter,
 * so a tapped row arrives in onItemClick and a long-pressed row in onCreateContextMenu with its
 * list position. Most state lives in instance fields shared between the lifecycle callbacks, the
 * broadcast receivers and the two service connections, and all of these run on the main thread.
 */
public class Radio140622 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of the activity; isParentReachable passes it this activity and the
     * "material" key to decide whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it stays null
     * until the first bind completes and callers check it before use. onStop unbinds but leaves
     * the reference in place, which lets a later onStart refresh the controls before the new
     * connection arrives.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared in onStop. While it is null, the download and
     * delete actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list shown by the adapter. It can be replaced by the service's own instance when the
     * service already holds a matching list, or by the manager's current playlist on a load or
     * expand broadcast. isPlayingThisPlaylist compares it with the service's list through matches
     * to decide whether this screen controls playback.
     */
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * bindRequested is set before bindService so a second onStart does not bind again while the
     * first bind is still pending; serviceBound is set once the connection arrives. onStop unbinds
     * if either flag is set and clears both.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Holds the boolean returned by bindService, so a bind that the system refused is tried again
     * on the next onStart, and onStop only unbinds a bind that was accepted.
     */
    private boolean cacheBindRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while that receiver is registered: onStart creates and
     * registers it if the field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private CacheStatusTask cacheTask;
    /**
     * Root view of track info dialog 2, inflated in onCreateDialog. prepareTrackInfoDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private int toolbarColor;

    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState,
     * restored in onCreate, applied again when the description is shown, and reset to 0 whenever
     * new info is displayed so fresh text starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Track info fields shown by dialog 2. setTrackInfo fills them and they survive restarts
     * through the saved-state bundle; a null or empty field hides its whole row in the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), saved under
     * GettingTrackInfo, and cleared when the fetch finishes or is cancelled. A non-null value
     * after a restart marks track info as being restored, which changes the playlist load age in
     * onCreate.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * startTrackInfo drops it when the result arrives.
     */
    TrackInfoTask loadTask;
    /**
     * Compared against an item's uri by hasNewHtml and kept across restarts under the LastBad7Html
     * key. It is volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastHtml;
    private CacheSession infoLoader;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId, and it is later
     * passed to AppUtils.getAppName for the share text used when nothing else describes the track.
     */
    int toolbarTheme = -1;
    /**
     * The refresh menu item. It is kept only when refreshNeeded is true and is expanded and
     * collapsed to show the refresh animation.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts the animation when it sees this flag, and the flag is saved across restarts.
     */
    private boolean refreshAnimating;
    /**
     * True when the playlist can be expanded from its resource arrays; it decides whether the
     * refresh item stays in the options menu.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * The ringtone request carried across the write-settings screen and the permission prompt:
     * request code 1, 2 or 3 for ringtone, notification or alarm, and the list position. -1 in
     * both fields means nothing is pending, and every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the visible
     * toast rather than queuing another one.
     */
    private Toast toast = null;
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Decide which context menu entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on a selection; shareVisible separately decides whether the share action appears in the
     * toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored so a restart shows the same text, and it is compared with the no_track string
     * when a stop or a now-playing change arrives.
     */
    private String statusText;
    /**
     * Cached control views. The seek bar and title view are cleared in onStop and looked up again
     * with findViewById when next needed.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Toggled on every blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when posted from another thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the preferred repeat and shuffle modes, NOT_LOADED triggers an expand, and
     * ERROR can end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean startAfterLoad;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service takes the new list only when
                // it holds no list or holds one matching the old list, so a loaded playlist never
                // takes over playback of another screen's list.
                startAfterLoad = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat and shuffle modes come from the stored preferences, not from the loaded
                // file, so the user's last choice is applied to whatever list the manager returns.
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio140622_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already refers to the new list here, so syncServicePlaylist
                    // compares the service's list with the new one and copies the service's
                    // current track position into it before handing it over.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Saves the list again through the manager so the modes just applied are
                    // written to the playlist file.
                    savePlaylist();
                    if (startAfterLoad) {
                        audioService.setPlaylist(playlist);
                        // Player type STREAM_MUSIC is set together with every setPlaylist call in this
                        // activity, and the two go as a pair.
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    // Refreshes title, time and buttons; this only has an effect when the service
                    // is now playing this list.
                    updatePlaybackState();
                    // Start the blinker if paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // No saved list could be loaded, so expandPlaylist asks the manager to build one from
            // the resource arrays; its EXPANDED broadcast then lands in the next branch.
            if ("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist(); // Need to expand and build the playlist
                return;
            }
            // Same installation steps as LOADED, but there is no save call here because
            // expandPlaylist asks the manager to save after expanding. The refresh animation ends
            // whether or not a playlist came back.
            if ("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                startAfterLoad = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio140622_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (startAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only an ERROR broadcast enters this block. Its STATUS extra must name a
            // PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise;
            // only ERROR_EXPANDING has an effect, ending the refresh animation.
            if (!"net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    boolean trackInfoShowing;
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Updates the controls from the audio service's broadcasts. Every broadcast is ignored while
     * the service is unbound or plays a list that does not match this one, so the screen only
     * mirrors its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) { // Only update display for the current player state
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws on any other name.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // A track is starting: show its now-playing text, switch to the pause button,
                    // stop blinking with the time left visible, and reset progress and time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again here because onStop clears the cached
                    // reference; progress and time go back to 0:00 and the play button returns.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // If an item failed to play a warning will have been set, don't reset it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackState also schedules progressUpdater, so the time starts
                    // ticking once playback begins.
                    case Playing:
                        updatePlaybackState();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Shows the play button and starts the blinker so the frozen time flashes
                    // while paused.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            // Start the blinker if paused
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every handled state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The same SEEK_POSITION value drives the seek bar and the time text; without a seek
            // bar only the text changes. A missing extra reads as 0, shown as TimeFormatter's
            // format of 0.
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // A missing or empty text shows no_track. While the service is stopped and statusText
            // holds something other than no_track, the title is blanked instead of showing the new
            // text.
            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED matches the filter but has no effect here; an ERROR broadcast with a
            // non-null message shows that message in the title line.
            if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Negative positions are ignored. Otherwise the tapped row becomes the current track and
     * starts playing, and a Play event is logged for this screen.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio140622");
    }

    /**
     * The group id encodes the action and the item id carries the list position, and
     * onContextItemSelected reads both back. Track info (group 6) is offered only when the item
     * exists, ringtone only on devices with telephony, and the other entries only when their flag
     * is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
     * Analytics identity of this screen: its title string and the fixed type "Radio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio140622_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names treated as possible parents come from the activity_000_classes array
     * resource.
     */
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is asked directly. If writing is now allowed, a
     * stored ringtone request moves on to the storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop only
     * act while the service is bound; previous and next also work without it by moving the
     * highlighted row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this list to the service first, so pressing play takes over playback from
            // any other list, and then starts the current index, or index 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(play);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio140622");
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                return;
            }
            // When the service plays this list it is told to move back; otherwise only the
            // selection moves and nothing starts playing.
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else {
                    // Not playing from this playlist: only move the selection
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
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else {
                    // Not playing from this playlist: only move the selection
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
            // Anything other than SEQUENTIAL counts as on, so the toggle goes back to SEQUENTIAL
            // from any other mode. The change reaches both lists and the preferences through
            // setPlaylistMode.
            if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
            // mode counts as OFF, so the first press then selects ONE_TRACK.
            if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item id -1 carries no position and goes straight to the superclass, as do unknown groups;
     * every handled group returns true even when its conditions stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            final int category = item.getGroupId();

            Intent controlIntent;
            switch (category) {
                // Ringtone, notification and alarm (groups 1 to 3) need permission to write system
                // settings first. With it, the storage permission step follows at once; without
                // it, the request is stored and the settings screen is offered.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares describeItem's text as plain text. When that text is empty, which happens
                // for an item with neither title nor uri, the share text names the app through
                // listening_to instead.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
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
                // The item is stored in pendingTrack before showDialog(3) because onPrepareDialog
                // starts the fetch from that field; the order matters, and the field also lets a
                // restart resume the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrack = audioItem; // Retained in instance and cleared when complete
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play, only for downloadable items that are not live streams. The
                // PLAY intent is wrapped in a PendingIntent for the cache service to fire once the
                // file is ready, carrying the track index, playlist id, manager prefix, title and
                // a second PendingIntent that reloads the playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent autoPlay = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            autoPlay.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                            autoPlay.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                autoPlay.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlay.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio140622_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlay.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            Intent loadPlaylist = Radio140622_PlaylistManager.buildLoadIntent(this, "Radio140622_playlist.json");
                            // Each PendingIntent takes its own RequestCodes.next() value because
                            // the system treats two PendingIntents with equal intents and request
                            // codes as one, and their extras are not part of that comparison.
                            autoPlay.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // the autoplay flag and PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cache = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cache.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    cache.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    cache.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cache);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio140622");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, without autoplay, again limited to downloadable items that are
                // not live streams.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cache = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                cache.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(cache);
                            } else {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; with none bound this group does
                // nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio140622");
                    break;
                // Pause and stop (groups 16 and 17) act only when the service plays this list and
                // the selected row is the current track, and they clear auto-play first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                    break;
                // Resets the stored progress of an item to 0. For the current track of this
                // playing list playback stops first; for any other row the reset needs the bound
                // cache service. Rows are redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file of the item, through the bound cache service or a DELETE
                // intent when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cache = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                startService(cache);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and the list, restores saved state, then chooses how the playlist arrives:
     * built at once, loaded by the manager, or awaited from a manager that is still busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio140622_activity_title);

        // The controls stub is inflated with radio_controls. View.NO_ID keeps the inflated root's
        // own id, so the findViewById calls below find the play, pause and stop buttons inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getAppNameResId(this);
        }

        // True when track info was showing or being fetched before the restart
        boolean restoringTrackInfo;
        // Track info fields, the refresh flags and the status text come back from the bundle; a
        // restored pendingTrack marks track info as in progress even when ShowingTrackInfo was
        // false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack from the launching intent is read only on a fresh start, and auto-play of
        // track 0 is armed only on a fresh start that did not come from the notification, so
        // neither a rotation nor the notification restarts playback.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // With the manager idle, an expandable playlist is loaded from its saved file with a
        // maximum age of 86400000 ms, which is 24 hours, unless track info is showing or being
        // restored, in which case 0 is passed.
        if (!Radio140622_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio140622_track_types, R.array.Radio140622_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean refresh = !trackInfoShowing && !restoringTrackInfo;
                requestPlaylistLoad(refresh ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio140622/radio_playlist_103";
                builder = builder.addTracks(this, R.array.Radio140622_track_files, R.array.Radio140622_track_titles, R.array.Radio140622_track_descriptions, R.array.Radio140622_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else { // Was stopped while loading or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio140622_track_types, R.array.Radio140622_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio140622_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1); // Colors the controls based on the theme color
    }

    /**
     * Dialog 2 shows track info and dialog 3 is a cancelable spinner shown while fetching. Both
     * the OK button and cancelling dialog 2 clear trackInfoShowing, so a later restart does not
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch, forgets the pending item and removes
                // dialog 3 so the next request builds a fresh one; when no task runs, cancelling
                // changes nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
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

    /**
     * refreshItem is captured here, and an animation requested before the menu existed starts now
     * that the item is available. Without refreshNeeded the refresh item is removed and the
     * reference cleared, so later animation calls only change the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running info fetch; with AsyncTask.cancel, onPostExecute is not called for it. The
     * binding was already released in onStop, so only the reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for handled items so the superclass sees only the rest. The goto_current_track
     * item only shows a no_current_track message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio140622");
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, followed
            // by the uri of a remote item; otherwise describes this list's current item; otherwise
            // names the app through listening_to.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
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
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and track state to the activity's preferences each time it leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it
     * for dialog 2.
     */
    void prepareTrackInfoDialog() {
            // Each optional field (artist, album, year, stream status, description) shows its
            // heading, divider and text only when non-empty and hides all three otherwise. The
            // title row always shows, falling back to track_has_no_title.
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView;
                View line;
                View header;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }

                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling at once could be limited by the old content height.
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
                    if (header != null) {
                        header.setVisibility(View.GONE);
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
     * Runs each time a managed dialog is about to show. For dialog 2 it fills the view; for dialog
     * 3 it starts the fetch matching the pending item, and with no pending item it posts an error
     * runnable.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            prepareTrackInfoDialog();
        } else if (dialogId == 3) {
            if (pendingTrack != null) {
                final AudioItem audioItem = pendingTrack;
                // A live stream whose uri differs from lastHtml gets a stream info fetch; one
                // equal to lastHtml skips the fetch and shows the dialog with unknown stream info.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        Radio140622StreamInfoListener listener = new Radio140622StreamInfoListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        loadTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        startTrackInfo(audioItem, StreamInfo.unknown());
                    }
                } else {
                    pendingTrack = audioItem;
                    Radio140622TrackInfoCallback listener = new Radio140622TrackInfoCallback(this, audioItem);
                    // Assets are read from the APK through an AssetFileDescriptor, while any other
                    // item has its uri fetched by RemoteInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        loadTask = task;
                        try {
                            String fileName = audioItem.uri;
                            // Assets sit under the playlist folder, with the default folder when
                            // there is no playlist. Example: folder Radio140622/radio_playlist_103
                            // and uri a.mp3 open Radio140622/radio_playlist_103/a.mp3; a null or
                            // empty folder opens a.mp3 alone.
                            String folder = playlist != null ? playlist.folder : "Radio140622/radio_playlist_103";
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                Radio140622ShowTrackInfoRunnable runnable = new Radio140622ShowTrackInfoRunnable(this, audioItem);
                                handler.post(runnable);
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        loadTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio140622TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the context menu groups, mapped to the ringtone, notification
     * and alarm types. A cancelled request yields empty arrays and sets nothing. The pending
     * request is cleared afterwards in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int itemId;
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemId = pendingItemId;
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemId = pendingItemId;
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemId = pendingItemId;
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * For an expandable list, reads the manager's stored status: EXPANDED leads to a new expand,
     * SAVED to a reload of the file with the 24-hour maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio140622_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise
     * TrackInfoScrollY is not written and onCreate restores the default 0. pendingTrack is written
     * only when set, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers, each guarded so repeated starts do not bind
     * or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) { // onStart can be called more than once
            bindRequested = true;
            // The bind carries the START action and player type STREAM_MUSIC. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent start = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            start.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind carries the cache START action; its result is stored so onStop unbinds
        // only a bind that was accepted.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio140622.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Registration goes through LocalBroadcastManager, so these receivers only hear broadcasts
        // sent inside this app's process.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Has an effect only when audioService survives from an earlier start and plays this list;
        // on the first start onServiceConnected refreshes the controls instead.
        updatePlaybackState();
    }

    /**
     * Saves an expandable list unless the manager is already saving, releases both bindings and
     * all receivers, and clears the cached title view and seek bar so they are looked up again on
     * next use.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio140622_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color, in which case the controls keep their background; the accent color
     * always reaches applyThemeColor, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "radio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS;
     * results come back as manager broadcasts handled by PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent load = new Intent("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.action.LOAD", null, this, Radio140622_PlaylistManager.class);
        load.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140622_playlist.json");
        load.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Seeds the manager's static current playlist with a list built without addTracks but carrying
     * folder, modes and id, then asks it to expand the four resource arrays and save to the
     * playlist file afterwards. The refresh animation runs until EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent refresh = new Intent("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio140622_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio140622/radio_playlist_103";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio140622_PlaylistManager.setCurrentPlaylist(builder.build());
        refresh.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio140622_track_files);
        refresh.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio140622_track_titles);
        refresh.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio140622_track_descriptions);
        refresh.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio140622_track_types);
        refresh.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140622_playlist.json");
        refresh.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refresh);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll position, then applies any pending auto-play once the service is bound.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio140622));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack wins over the default track 0. Playback starts only if the
            // service is stopped, or is paused on another playlist. Both flags are cleared
            // either way, so auto-play fires at most once.
            if (autoPlayTrack >= 0) {
                boolean hasDifferentPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && hasDifferentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean hasDifferentPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && hasDifferentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Repeat and shuffle preferences live in a shared file named after the audio activity,
     * separate from the per-activity preferences used for the scroll state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * An unset preference gives OFF; a stored value that is not a RepeatMode name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Falls back in order: stored preference, this playlist's mode, the service's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    /**
     * Applied to both the local list and the service's list, which can be different objects, and
     * committed synchronously so the next getPlaylistMode reads the new value. A null or empty
     * message shows no toast, as the options menu uses.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist currentAudioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentAudioPlaylist != null) {
            currentAudioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Passes the mode to the service through setRepeatMode rather than to its list, sets it on the
     * local list and stores it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

    /**
     * Builds the share line. Title "Song" with artist "A", album "B" and year "1999" gives "Song
     * (A, B, 1999)". Without an artist it gives "Song (B, 1999)", and with only a year "Song
     * (1999)". A non-empty result goes through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows after a space: title "Song" with uri U gives
                // "Song U".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used; with neither, the empty string is
                // returned and listening_to is not applied.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Called when a fetch ends. It clears the fetch state at once and posts the UI steps through
     * handler, so callers on other threads can use it: close dialog 3, fill the fields, reset the
     * scroll and show dialog 2, whose onPrepareDialog fills the view.
     */
    void startTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        loadTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends a finished fetch: as startTrackInfo does first, so a saved state does not restart it. */
    void clearTrackInfoLoading() {
        loadTask = null;
        pendingTrack = null;
    }

    /** New track info fields are shown from the top, as the fetch results set them. */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Known stream info adds the current song under the item title after a blank line and builds
     * five status lines: online or offline (a nonzero status means online), current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always emptied, so their
     * rows hide.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
            String newline = System.getProperty("line.separator");
            // Example: title "Station" and song "Tune" give "Station", an empty line, then "Tune";
            // an empty song title leaves only "Station".
            trackTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + streamInfo.getSongTitle()
                    : item.title;
            shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
                    + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
                    + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
                    + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // Hands the freshly loaded playlist to the service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentAudioPlaylist = audioService.getPlaylist();
            if (currentAudioPlaylist != null) {
                Playlist.prepare();
                // When the service's list is not the same as this screen's but matches the new
                // one, the service's current index is carried over. If that index is -1 or points
                // to another item than the one playing, the playing item is looked up in the new
                // list with indexOf, then by uri.
                if (!currentAudioPlaylist.isEqualTo(playlist)) {
                    if (!currentAudioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int current = currentAudioPlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(currentAudioPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            current = newPlaylist.indexOf(item);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An item not found leaves the index at -1, which isValidIndex rejects, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The service's playback state is copied into the new list whenever the service
                // held a list, so rows show the right state before the service reports again.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached unless the early return above applied, including when the service held no
            // list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * True only with the cache service bound, a non-empty path, and a file at the path the service
     * maps it to.
     */
    private boolean isCacheFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Play and pause swap visibility; pause shows only when the service is playing and the playing
     * list is this one.
     */
    private void updatePlayButtons(boolean isPlaying) {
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

    /**
     * True when the uri is non-null and differs from lastHtml; a null lastHtml makes every
     * non-null uri new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package;
     * onActivityResult picks it up again under request code 50. Declining or cancelling clears the
     * stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(goToSettings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );

    }

    /**
     * With WRITE_EXTERNAL_STORAGE already granted the ringtone is set at once and the request
     * cleared. Otherwise permission is requested, after an explanation dialog when the system asks
     * for one, and onRequestPermissionsResult finishes the work using the stored position.
     */
    private void ensureStoragePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the request code at click time from
                                        // pendingRequestCode, which the dialog's own paths reset
                                        // to -1 only on decline or cancel.
                                        ActivityCompat.requestPermissions(Radio140622.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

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
     * -1 means take the text color of the toolbar theme; when that attribute does not resolve, the
     * previous themeColor stays. accentColor is derived from the theme, but only themeColor tints
     * play, pause, stop, the title and the time.
     */
    private void applyThemeColor(int gleColor) {
        if (gleColor == -1) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                gleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                themeColor = gleColor;
            }
        } else {
            themeColor = gleColor;
        }

        accentColor = themeColor;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), themeColor);
        }

        ImageView header = (ImageView) findViewById(R.id.play);
        if (header != null) {
            header.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        header = (ImageView) findViewById(R.id.pause);
        if (header != null) {
            header.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        header = (ImageView) findViewById(R.id.stop);
        if (header != null) {
            header.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions are treated as always
     * allowed.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Needs mounted external storage, a valid position and a non-live item. Ringtones are refused
     * on devices without telephony, and failures are shown as toasts naming the sound type. The
     * actual work is done by SetRingtoneService from the item, folder and type extras.
     */
    private void setAsRingtone(int itemId, int type) {
        if (isExternalStorageMounted()) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem selectedItem = null;
                if (currentPlaylist.isValidIndex(itemId)) {
                    selectedItem = currentPlaylist.getItem(itemId);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) { // Wifi only device
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                        setRingtoneService.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneService.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneService.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the current index first so the row highlights even without a service. Nothing starts
     * unless the adapter returns an item and the service is bound.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(itemId) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
            startService(play);

            // Clearing the cached title view makes updatePlaybackState rewrite the title with the
            // new now-playing text, since it only does so while that view is unset.
            trackTitleView = null;

            // Before the connection arrives, the PLAY intent is also used to bind, and
            // onServiceConnected then refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    /**
     * The manager reads the list from its static current playlist, so it is set before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent save = new Intent("net.mivorio.dev278432.app406510.Radio140622.PlaylistManager.action.SAVE", null, this, Radio140622_PlaylistManager.class);
        save.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140622_playlist.json");
        Radio140622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * statusText keeps the text even when the view is missing, so onSaveInstanceState and the stop
     * handling still see it.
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
     * A RecyclerView.NO_POSITION result, meaning no row is fully visible, is stored as 0. The
     * player state and current track are written next to the list index in the per-activity
     * preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * False while unbound or without a playlist, as well as when the service plays a list that
     * does not match this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * On connect: refresh the controls, blink if paused on this list, then either adopt the
     * service's non-empty list when it matches ours or give ours to the service when it holds
     * none. Auto-play is then applied once, with the same rules as updateAdapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackState();
            // Start the blinker if paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentAudioPlaylist = audioService.getPlaylist();
                if (currentAudioPlaylist != null && currentAudioPlaylist.size() != 0) {
                    if (playlist.matches(currentAudioPlaylist)) {
                        // Adopting the service's instance makes this screen and the service share
                        // one object, so index changes made by either show in both.
                        playlist = currentAudioPlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentAudioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                boolean hasDifferentPlaylist = !playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a list that does
                // not match this one; an explicit AutoPlayTrack wins over track 0, and both flags
                // are cleared either way.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && hasDifferentPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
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
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to audio_cache.dat and then loads
     * Radio140622_cache.dat if present; on disconnect the flag and infoLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio140622_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Does nothing unless this list is playing. While playing, progressUpdater is removed and
     * posted again one second out, so only one copy is pending however often this runs.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Expanding the refresh action view shows the animation.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Menu not created yet: start once the refresh action is available
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
     * device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reschedules itself every 1000 ms while the service plays, on the seek bar when one is shown
     * and on the time view otherwise. A -1 position shows 0:00, and the seek bar receives -1 as it
     * is.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) { // Showing the seek bar
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Showing the time below the title
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each tick flips blinkVisible and the time view's visibility, making the time flash while
     * paused; the state handlers set the view visible again after stopping it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    // Brings the cache status of the playlist items in line with the player and storage state
    final class CacheStatusTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads from the background thread; it
         * must be set before execute, since doInBackground dereferences it at once.
         */
        Radio140622 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean networkReady = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached flag without a readable file is cleared. A DOWNLOADED
                                // state becomes the cached flag when the file exists, or goes back
                                // to NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With the network up, QUEUED items that are downloadable and not
                                // live are queued again. A PLAYING or STREAMING state left on an
                                // item that is not the current one playing here becomes STOPPED.
                                if (networkReady && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of this playing list gets STREAMING, PLAYING or
                            // PAUSED from the service; when it is neither playing nor paused it is
                            // left unchanged.
                            if (playingThis && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player bound only the cached-flag checks run; playback states
                    // are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws all rows only when the task was not cancelled, something changed and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
