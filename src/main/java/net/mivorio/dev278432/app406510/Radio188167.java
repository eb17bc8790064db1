/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download and cache records. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves an expandable playlist,
 * unbinds and unregisters them, so each registration is paired within one start and stop. The
 * playlist is either built directly from string-array resources or obtained from
 * Radio188167_PlaylistManager, which answers load, expand and error broadcasts; each new playlist
 * then passes through syncServicePlaylist and refreshTrackList into the service and the adapter.
 * AudioServiceReceiver turns playback broadcasts into title, time, seek bar and button updates,
 * but only while the service's playlist matches this one. Long-press actions go through
 * onContextItemSelected, and the set-as steps keep pendingRequestCode and pendingItemIndex across
 * the settings screen and the permission dialogs.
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
 * Activity that is also its own button click listener and the playlist adapter's item click and
 * context menu listener, which is why refreshTrackList passes this three times when it creates the
 * adapter.
 */
public class Radio188167 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * One ParentChecker shared by every instance; isParentReachable asks it about this activity
     * using the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Playlist shown by this activity
    private Playlist playlist;

    /**
     * Found in onCreate and then used by receivers, click handlers and playTrack without a null
     * check, so it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist comes from the playlist manager; onCreateOptionsMenu keeps the
     * refresh item only while this is set, and it is saved as NEED_REFRESH so a rotated activity
     * keeps the same menu.
     */
    private boolean needRefresh;

    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh action as soon as it finds refreshMenuItem; saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Refresh item whose action view is expanded while the manager expands the playlist; null
     * before the menu is built or after the item was removed because no refresh is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Decides whether onCreate asks the playlist manager to load or expand the tracks, or builds
     * the playlist from resources on the spot; also decides whether onStop and onRestart touch the
     * saved playlist file.
     */
    private boolean playlistExpandable;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none; used once by whichever of
     * onServiceConnected and refreshTrackList first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start not launched from the notification; asks for track 0 when no explicit
     * index was given, and is cleared after a single attempt.
     */
    private boolean autoPlayPending;

    /**
     * onStop cancels and clears this task when it is set, so a background cache pass doesn't
     * outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Resolved once in onCreate while still -1; only used to name the app in the fallback share
     * text.
     */
    int appNameResId = -1;
    /**
     * Background colour of the music controls strip, taken from the first value passed to
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Request code of a pending "set as" action
    private int pendingRequestCode = -1;
    // Item index of a pending "set as" action
    private int pendingItemIndex = -1;

    /**
     * Last text given to setTrackTitle; saved as STATUS_TEXT for recreation, and compared with the
     * no_track string to decide whether a stopped stream should blank its title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // The general audio service. May or may not be associated with our content.
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection and nulled in onStop; null whenever the cache service isn't
     * bound, so callers check it and otherwise fall back to startService intents.
     */
    private AudioCacheService audioCacheService;
    // Receiver for audio-related broadcasts from the service
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private RemoteInfoTask infoLoader;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Initial colour value; applyToolbarColors overwrites it with the given colour, or with the
     * toolbar theme's text colour when that attribute resolves.
     */
    private int textColor = -536870913;
    /**
     * Derived from textColor in applyToolbarColors, becoming the toolbar theme's accent when the
     * theme attribute resolves.
     */
    private int themeTint = -536870913;
    /**
     * serviceBound is set by the connection callback, while serviceBindRequested is set before
     * bindService so onStart won't bind twice while the callback is still pending; onStop unbinds
     * when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean configChanging;
    // User preferences related to supported context actions
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled and alarmEnabled these start false and shareEnabled true, so
     * with these values onCreateContextMenu offers only track info and share.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses whether onCreateOptionsMenu pins the share item as an always-shown action or removes
     * it from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blinker tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted to it
     * run on the UI thread even when posted from a fetch callback.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; stays -1 when there is no display.
     */
    private int displayRotation = -1;

    // Keep track of service connection state
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once bindService connects. The service comes through a weak
        // reference, so audioService may be null here and every later use checks it. It syncs the
        // controls, stops the blinker when this playlist is paused, then reconciles the service's
        // playlist with ours and carries out any pending auto-play request.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get(); // Weak reference may now be null!
            // Marked bound even when the weak reference was already cleared, so onStop still
            // unbinds the connection.
            serviceBound = true;
            // Changes nothing unless the service is already playing this playlist.
            syncPlayerState();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.stop();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by ours. A non-empty one is
                // adopted only when matches() is true; otherwise the service keeps its own content.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Init service with given playlist
                    audioService.setPlaylist(playlist);
                    // This STREAM_MUSIC matches the PLAYER_TYPE extra sent when binding and playing, so keep
                    // every use at the same value.
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    // Auto-play is turned off on the service here; playback starts only through
                    // the play intents sent below or by the user.
                    audioService.setAutoPlay(false);
                } else {
                    // Service has playlist; resolve what we should play now.
                    if (playlist.matches(servicePlaylist)) {
                        // The current playlist is now the one being used.
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's playlist object so the rows
                        // follow the index and state the service keeps in it.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Example: launched with AutoPlayTrack=3 while the service is stopped, track 3
                // plays; if the service is paused on this same playlist nothing starts, so the
                // user's paused position is kept. Either way the request is cleared so
                // refreshTrackList won't repeat it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // With no explicit index a fresh launch plays the first track under the same
                    // rule, and the flag is cleared after this one try.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Keep track of cache service connection state
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Takes the cache service from the weak reference and uses it straight away, first
        // selecting audio_cache.dat as its current file and then asking it to load
        // Radio188167_cache.dat if that file is present.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio188167_cache.dat");
        }

        // Clears the bound flag and the info loader; audioCacheService itself is nulled only in
        // onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Blinker whose runnable flips the time view's visibility on each tick. It is started when
     * playback is preparing, playing or stopped and stopped on pause, on a paused service found at
     * connection or load, and in onDestroy.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Before the time view has been looked up a tick does nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar.
    private Runnable progressRunnable = new Runnable() {
        // Reads the service position once per run and reposts itself one second later only while
        // the service reports playing, so the updates end by themselves after a pause or stop. A
        // position of -1 shows 0:00; for example 65000 is shown as formatted by TimeFormatter.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // We have a seek bar as well as time values...
                    int pos = audioService.getPosition();
                    // The seek bar gets the raw position, so its maximum must be in the same unit
                    // as getPosition.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat every second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // There's no seekBar, just the time display
                    int pos = audioService.getPosition();
                    if (pos != -1) setCurrentTimeText(TimeFormatter.format(pos));
                    else setCurrentTimeText("0:00");
                    // setCurrentTimeText on the line before looks the time view up, and the repeat
                    // is posted through that view when there is no seek bar.
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Adapter callback for a tapped row; a negative index is ignored, otherwise the track plays
     * and a Radio/Play analytics event is logged for this activity.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) return;

        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio188167");
    }

    /**
     * Shows pause instead of play only when the caller says playing and the service's playlist
     * matches this one; for example playing=true while another screen's playlist plays still shows
     * play. Both buttons are looked up lazily if their fields are still null.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the long-press menu for one row. Every option uses the row index as its item id and
     * the action as its group id, which onContextItemSelected decodes; a missing playlist or
     * invalid index leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        boolean playlistValid = playlist != null;
        boolean indexValid = playlistValid && playlist.isValidIndex(itemIndex);
        if (!indexValid) return;

        AudioItem selectedItem = playlist.getItem(itemIndex);
        // Track info needs the item itself, so it is offered only when the item exists; otherwise
        // a generic header is used.
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            // Add an option to show all metadata
            menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Only intended for phones, so omit set as ringtone if the device has no telephony capability
        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Last step of the set-as flow, reached once the permissions are in place. Checks run in
     * order: external storage mounted, playlist present, item found, item not a live stream, and
     * for ringtones a phone-capable device; the first failing check shows a long toast and stops.
     * On success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    protected void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives null instead of an exception, which leads to the
                // could-not-get-item toast.
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // Streams can't be set as ringtones.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Not intended for devices with no cellular service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // We have an item to set as ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        // The service works in the background; this activity registers
                        // setRingtoneReceiver for its RINGTONE_SET and ERROR broadcasts.
                        startService(intent);
                    }
                } else {
                    // Selected item not available
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the display string used in toasts; any value other than
     * ringtone, notification or alarm throws IllegalArgumentException, so callers pass only those
     * three.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    // Expand the local playlist
    private void expandPlaylist() {
        // Ask playlist manager service to expand the merged playlist files
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio188167_PlaylistManager.class);
        // An expander with no tracks added fixes the new playlist's folder, modes and id; it is
        // handed to the manager with setCurrentPlaylist before the EXPAND intent starts, and the
        // PLAYLIST_EXPANDED handler later reads getCurrentPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved preference and repeat starts OFF; the broadcast handlers
        // reapply the saved REPEAT_MODE when the result arrives.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, so playlists built here and in onCreate carry the same id and
        // can be recognised as this screen's.
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio188167_PlaylistManager.setCurrentPlaylist(newPlaylist);
        // The four track arrays travel as resource ids for the manager to read, and
        // SAVE_AFTER_EXPANDING asks it to write Radio188167_playlist.json once done, the same file
        // requestPlaylistLoad reads.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188167_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188167_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188167_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188167_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188167_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING, and onStop collapses it too.
        showRefreshAction();
    }

    // Refresh our track list
    private void refreshTrackList() {
        // Pushes the current playlist into the adapter, creating the adapter on first use,
        // restores the saved scroll position and then handles any pending auto-play request; does
        // nothing before onCreate has found the list.
        if (recyclerView == null) return;

        // Refresh display
        if (recyclerView.getAdapter() == null) {
            // Create adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio188167));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Scroll to last position we saved
        restoreListScroll();

        // If playlist is valid and has an auto play request, play it!
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                boolean inUse = playlist.matches(audioService.getPlaylist());
                // The && binds tighter than ||, so this plays when the service is stopped, or
                // when it is paused on a different playlist. A paused service already on this
                // playlist is left alone. The flags below are cleared either way, so the auto-play
                // request is tried only once.
                if (audioService.isStopped() || audioService.isPaused() && !inUse) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // With no index, a fresh launch plays track 0 under the same rule, and the flag is
                // cleared after this one attempt.
                boolean inUse = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !inUse) playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    // Sync the title, time display and play/pause buttons with the service
    private void syncPlayerState() {
        // Acts only when the bound service is playing this playlist. The title is taken from the
        // service only while trackTitleView is null, that is on the first sync after onStop or
        // playTrack dropped the view, so broadcast titles set later aren't overwritten by each
        // sync.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                // A position of -1 from the service shows 0:00.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Start the time display updating if playing
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps one pending progress update on this view; two
                    // quick syncs still give one tick per second.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                // A service without a track shows 0:00.
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Tells the base class not to colour the window behind the toolbar; onToolbarSwatchReady
     * colours the controls strip instead.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // We will handle the background color behind the toolbar...
        return false;
    }

    /**
     * Receives two colour values where -1 means none. The first becomes the controls strip
     * background; the second goes to applyToolbarColors, which falls back to the toolbar theme
     * when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyTextIndex, int titleTextIndex) {
        // Set the controls background color
        if (bodyTextIndex != -1) {
            toolbarColor = bodyTextIndex;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(titleTextIndex);
    }

    /**
     * Picks the text colour: the given value, or with -1 the toolbar theme's text colour; if the
     * theme attribute doesn't resolve (id 0), textColor keeps its previous value. Play, pause and
     * stop icons are tinted with SRC_IN, which keeps each icon's shape and replaces its colour,
     * and the title and time texts use the same colour.
     */
    private void applyToolbarColors(int titleTextIndex) {
        if (titleTextIndex == -1) {
            // No color given; take it from the toolbar theme
            int tagId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (tagId != 0) {
                titleTextIndex = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tagId));
                textColor = titleTextIndex;
            }
        } else {
            textColor = titleTextIndex;
        }
        // themeTint starts as the text colour and becomes the theme's accent only when the toolbar
        // theme resolves.
        themeTint = textColor;
        int tagId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (tagId != 0) {
            themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tagId), textColor);
        }
        // Update the controls to use the text color
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(textColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(textColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Delegates to the shared checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names read from the activity_000_classes array, for the base class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; its
     * onReceive has no body, so those broadcasts change nothing here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts for playback state, position, now-playing text, track change
     * and errors. Each broadcast is dropped unless the service's playlist matches this one, so
     * another screen's playback never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Not our playlist; nothing to do...
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state has changed
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // include a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the title comes from the service, pause shows, the time
                    // blinks and the progress starts from 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Pausing shows play and stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) blinkTask.stop();
                        break;
                    // Playing resyncs from the service, which also schedules the once-a-second
                    // progress updates, and keeps the time blinking.
                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The seek bar is looked up again because onStop nulls it. After the reset to
                    // 0:00 the title is blanked unless it already is the no-track text, so a
                    // stopped stream doesn't keep showing its last song.
                    case Stopped:
                        if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so per-row play indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The position has changed; display it
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    // Time value only
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The displayed title has changed
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A non-empty text while the
                // service is stopped is blanked, unless the current title is null or already the
                // no-track text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Are we stopped?
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))){
                            // When a radio stream is not playing, don't show a track title
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // Track has changed
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Display the most recent error message
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title; a missing one leaves it.
                if (error != null) setTrackTitle(error);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the activity's
     * playlist with the saved repeat and shuffle modes, a failed load starts an expansion from
     * resources, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service shares our playlist if it has none or the same one
                boolean isSharingService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // isSharingService was worked out just above against the old playlist, before it
                // is replaced. REPEAT_MODE defaults to OFF, and an unknown stored name would make
                // valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the playlist over through its static holder rather than the
                // intent; null means there is nothing to apply.
                Playlist newPlaylist = Radio188167_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshTrackList so the service's current
                    // track is mapped into the new playlist before any auto-play uses its index.
                    // The playlist is then saved so the next start can load it instead of
                    // expanding again.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Store the playlist now so we don't have to re-expand it next time...
                    savePlaylist();
                    if (isSharingService) {
                        // Update the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    // Sync our state (e.g. button state)
                    syncPlayerState();
                    // As in onServiceConnected, a paused playback of this playlist stops the
                    // blinker.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.stop();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Was unable to load the playlist; re-expand the files list
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // New playlist has been created.
                boolean isSharingService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Same steps as the loaded case, but no save here, since expandPlaylist asked the
                // manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio188167_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (isSharingService) {
                        // Update the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The spinner is hidden even when the manager produced no playlist.
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name; of the statuses, only ERROR_EXPANDING
                // has an effect here.
                String stat = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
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

    /**
     * Receiver whose onReceive has no body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the list
     * and its layout manager exist before any playlist is built, because refreshTrackList needs
     * them. Saved state restores the track info fields and refresh flags, the intent supplies the
     * auto-play request, and then the playlist is requested from the manager, built from
     * resources, or left to a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio188167_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add button handlers
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // True when a track info dialog was showing or an info fetch was pending, which makes the
        // playlist load below accept no cached file age.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Retrieve critical dialog state
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(PENDING_AUDIO_ITEM);
            if (pendingTrack != null) trackInfoPending = true;
            // Retrieve supporting info
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is shown at once and statusText keeps it for the next save.
            if (statusText != null) setTrackTitle(statusText);

            // Retrieve action bar state
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Check intent for options
        Intent trackIntent = getIntent();
        boolean notify = false;
        if (trackIntent != null) {
            // -1 means no track was requested. The extra is read on a fresh create only, not on
            // a restored one.
            autoPlayTrack = savedInstanceState == null ? trackIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            // The notification flag only affects autoPlayPending below.
            notify = trackIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh start that didn't come from the notification
        autoPlayPending = (savedInstanceState == null) && !notify;

        // With the manager idle, an expandable playlist is requested from the saved file, accepted
        // if younger than one day (24 * 60 * 60 * 1000 = 86,400,000 ms), or with a max age of 0
        // when track info is pending; otherwise the playlist is built synchronously from the four
        // arrays and shown at once.
        if (!Radio188167_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio188167_track_types, R.array.Radio188167_track_files);
            // Is playlist expandable?
            if (playlistExpandable) {
                needRefresh = true;
                // Don't wait for the refresh interval if track info is being shown
                long refreshMs = (showingTrackInfo || trackInfoPending) ? 0 : 24 * 60 * 60 * 1000; // 1 day
                requestPlaylistLoad(refreshMs);
            } else {
                // Build our playlist from the static resources and refresh our list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = FOLDER;
                Playlist.PlaylistExpander withResources = expander
                        .addTracks(this, R.array.Radio188167_track_files, R.array.Radio188167_track_titles,
                                R.array.Radio188167_track_descriptions, R.array.Radio188167_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshTrackList();
            }
        } else {
            // A load or expansion is already running, so no new request is made; a fresh create
            // recomputes the flags, while a restored one keeps the values read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio188167_track_types, R.array.Radio188167_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner now, or when the menu is created.
            if (Radio188167_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Volume keys adjust the music stream, the same stream type passed to the service.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        WindowManager wm = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is only read when a default display exists.
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Loads the content ad again into the same layout once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service with a START action and the music stream type, binds the cache
     * service, and registers the three local receivers, each only when not already done. It ends
     * with syncPlayerState so the controls reflect a service that is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get preference
        playerType = PodcastPreferences.getPlayerType(this);
        // Neither bound nor already asked, so one bind request goes out and the flag prevents a
        // second before the callback arrives.
        if (!serviceBound && !serviceBindRequested) {
            // Start audio service early
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // bindService returns false when the service can't be bound, which leaves
            // cacheBindRequested false so the next onStart tries again.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {

            // Create a receiver for registration
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            // Register for local manager
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register for local manager
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with the service on every start.
        syncPlayerState();
    }

    /**
     * Saves the scroll position, playback state and current index on every pause, and clears
     * configChanging for the next cycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list state (scroll position)
        saveListState();

        configChanging = false;
    }

    /**
     * The framework calls this only when the activity is recreated for a configuration change, so
     * configChanging marks that case until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache pass, unbinds both services, unregisters the receivers and
     * drops the title and seek bar views so later code looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Radio188167_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when only a request was made covers a bind whose callback has not arrived
        // yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop our references to allow GC
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed so it isn't left expanded across the stop.
        hideRefreshAction();
    }

    /**
     * Stores everything onCreate reads back: the item whose info is being fetched, the dialog
     * flags and fields, the dialog's scroll offset, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save all critical state we need for rebuilding a possible AudioItem info dialog
        if (pendingTrack != null) {
            bundle.putParcelable(PENDING_AUDIO_ITEM, pendingTrack);
        }
        bundle.putString(LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt(INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_TITLE, trackInfoTitle);
        bundle.putString(TRACK_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_YEAR, trackInfoYear);
        bundle.putString(TRACK_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_DESCRIPTION, trackInfoDescription);

        // Save action bar state
        bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH, needRefresh);
        bundle.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        // Preserve track title area state
        bundle.putString(STATUS_TEXT, statusText);
    }

    /**
     * Only calls super; onCreate already reads the saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key must be the same in both or
     * the value is lost on recreation.
     */
    static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    static final String PENDING_AUDIO_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    static final String INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String TRACK_TITLE = "TrackInfoTitle";
    static final String TRACK_ALBUM = "TrackInfoAlbum";
    static final String TRACK_ARTIST = "TrackInfoArtist";
    static final String TRACK_YEAR = "TrackInfoYear";
    static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    static final String TRACK_DESCRIPTION = "TrackInfoDescription";
    static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String NEED_REFRESH = "NeedRefreshAction";
    static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static final String STATUS_TEXT = "StatusText";

    /**
     * Asset folder of the tracks; also used to locate an asset when there is no playlist.
     */
    static final String FOLDER = "Radio188167/radio_playlist_129";

    // The displayed track info dialog
    private View trackInfoView;
    // The track information shown in the track info dialog
    int trackInfoScrollY;
    /**
     * These fields fill the info dialog in prepareTrackInfoDlg; a null or empty value hides the
     * matching heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;    // extra information sent from SHOUTCAST stream servers
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown and cleared when
     * the fetch ends or is cancelled, and kept across recreation.
     */
    AudioItem pendingTrack;
    // Current task acquiring track info
    TrackInfoTask currentTask;
    /**
     * True while the info dialog should be on screen; its OK button and cancel clear it, and
     * prepareTrackInfoDlg does nothing when it is false.
     */
    boolean showingTrackInfo;
    /**
     * volatile, so a write from one thread is seen by the others; isNewBadHtml compares stream
     * uris against it.
     */
    volatile String lastBadHtml;


    /**
     * Background pass that reconciles the cache service's per-item records with the files on disk
     * and with what the audio service is playing, returning whether anything changed so the list
     * is redrawn. The activity field must be set before execute, because doInBackground reads the
     * activity's playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        Radio188167 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and download permission are read once per pass, so a change during the
                // pass takes effect on the next one.
                boolean allowCache = NetworkState.isStorageAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                // Synchronize the cache state of each playlist item
                if (activity.audioService != null) {
                    // If the service plays this playlist, the current track needs its playback state
                    boolean inUse = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is in use, AudioItem.empty() is compared instead, and
                    // the later checks on the current item are also gated by inUse.
                    AudioItem currentItem = inUse ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked per item so onStop's cancel ends the pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // See if this is currently being played
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Example: a cached item whose file was deleted, or any cached
                                // item while storage is unavailable, loses its cached flag; a
                                // DOWNLOADED item with its file present gets the flag, and without
                                // the file it drops back to NONE.
                                if (cacheItem.cached) {
                                    // Unkeep the item if its file is gone
                                    if (!(allowCache && activity.isAudioCacheFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.isAudioCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // After the file checks, a QUEUED item starts its default download
                                // when downloads are allowed and it is a downloadable non-stream,
                                // while an item left in PLAYING or STREAMING that is not the
                                // service's current track is reset to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                // Start download of a queued item
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!inUse || !isCurrent)) {
                                    // A stale playing state; the item is no longer being played
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state the continue skips it
                            // without counting a change.
                            if (inUse && isCurrent) {
                                // Track is currently being played from service
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service is not running
                    int itemCount = activity.playlist.size();
                    // Without the audio service only the cached flag and the DOWNLOADED state are
                    // reconciled; each continue skips an item that already agrees with the disk,
                    // so it is not counted as a change.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (allowCache && activity.isAudioCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && activity.isAudioCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only after a completed pass that changed
         * something; the cast relies on doInBackground always returning a Boolean.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean somethingChanged = (Boolean) result;
            if (!this.isCancelled() && somethingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids carry the playlist index set in onCreateContextMenu, and group ids carry the
        // action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. An item id of -1 is
        // not a track index and goes to the superclass.
        int itemIndex = menuItem.getItemId();
        switch (itemIndex) {
            case -1:
                return super.onContextItemSelected(menuItem);
        }
        // intent is set only by the share group here; the pause and stop groups assign and start
        // their own.
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            // The three set-as groups share one path: with WRITE_SETTINGS already allowed they go
            // straight to the storage permission step, otherwise the user is first sent to the
            // system settings page. A disabled option still reports the item as handled.
            case 1:
                // Handle set as ringtone
                if (ringtoneEnabled) {
                    // Need to have WRITE_SETTINGS permission
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_SET_RINGTONE, itemIndex);
                    } else {
                        setAsWithWriteSettings(REQUEST_SET_RINGTONE, itemIndex);
                    }
                }
                return true;
            case 2:
                // Handle set as notification
                if (notificationEnabled) {
                    // Need to have WRITE_SETTINGS permission
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_SET_NOTIFICATION, itemIndex);
                    } else {
                        setAsWithWriteSettings(REQUEST_SET_NOTIFICATION, itemIndex);
                    }
                }
                return true;
            case 3:
                // Handle set as alarm
                if (alarmEnabled){
                    // Need to have WRITE_SETTINGS permission
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_SET_ALARM, itemIndex);
                    } else {
                        setAsWithWriteSettings(REQUEST_SET_ALARM, itemIndex);
                    }
                }
                return true;
            case 4:
                // Handle share via
                if (shareEnabled){
                    // The text comes from buildListeningText; an item that yields none falls back
                    // to listening_to with the app name.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            String listeningText = buildListeningText(selectedItem);
                            if (listeningText.length() == 0) {
                                String appName = AppUtils.getAppName(this, appNameResId);
                                listeningText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                return true;
            // The item is stored as pendingTrack and the progress dialog is shown; onPrepareDialog
            // then starts the fetch that later swaps in the info dialog.
            case 6:
                // Handle track metadata display request
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        pendingTrack = item;
                        showDialog(SHOW_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            // Download then play: two PendingIntents are built, one to play this index on
            // AudioService and one to reload the saved playlist for it, and the cache service is
            // asked to fire the play intent after the download. Live streams and non-downloadable
            // items do nothing. Success breaks out to log a play event; every other outcome
            // returns true without logging.
            case 11:
                // Handle play track after download complete.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // PendingIntent matching ignores extras, so a fresh request code
                                // for each intent keeps a play intent for this track from being
                                // merged with an earlier one for another track.
                                int requestCode = RequestCodes.next();
                                // Build a play intent
                                Playlist playlist = this.playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                                if (playlist != null) {
                                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio188167_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio188167_PlaylistManager.createLoadIntent(this, "Radio188167_playlist.json");
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pending != null) {
                                    if (audioCacheService != null) {
                                        // A bound cache service gets the request directly;
                                        // otherwise a DOWNLOAD intent with AUTOPLAY true starts
                                        // the service with the same pending play intent.
                                        audioCacheService.downloadFile(selectedItem.uri, false, true, pending);
                                    } else {
                                        // Let the cache service download and auto-play the file
                                        Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pending);
                                        startService(downloadIntent);
                                    }
                                    break;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                return true;
            // Plain download without auto-play, by direct call when the cache service is bound or
            // by a DOWNLOAD intent otherwise; streams and non-downloadable items are skipped.
            case 12:
                // Handle download track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadDefault(selectedItem.uri);
                                } else {
                                    // The cache service may not be running, build an intent to do it
                                    Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                return true;
            // Needs both a playlist and the bound cache service; with either missing nothing
            // happens.
            case 13:
                // Handle keep track
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            // Both play groups fall through to playTrack and then break, so they log a Radio/Play
            // event like the download-then-play case.
            case 14:
            case 15:
                // Handle play track
                playTrack(itemIndex);
                break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current index; long-pressing row 2 while row 5 plays does nothing.
            case 16:
                // Handle pause
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean enabled = playlist.matches(servicePlaylist) && playlist.isCurrentIndex(itemIndex);
                    if (enabled) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                // Handle stop
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean enabled = playlist.matches(servicePlaylist) && playlist.isCurrentIndex(itemIndex);
                    if (enabled) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Discard resets the item's saved progress to 0 in the cache service, stopping it
            // first when this row is playing. The list is redrawn when the row was playing or the
            // cache service was bound.
            case 18:
                // Handle discard (stop and erase)
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean enabled = playlist.matches(servicePlaylist) && playlist.isCurrentIndex(itemIndex);
                    boolean deleteCurrentItem = false;
                    if (enabled) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        deleteCurrentItem = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        deleteCurrentItem = true;
                    }

                    if (deleteCurrentItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the cached file directly when the cache service is bound, or through a
            // DELETE intent that starts it.
            case 19:
                // Handle delete track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            // The cache service may not be running, build an intent to do it
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached only through the break statements in groups 11, 14 and 15.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio188167");

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188167_activity_title);
    }


    /**
     * Layout used by the base class; it supplies the recycler, music_controls and contentAdLayout
     * ids this class looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to the superclass, and so do the repeat items when there is no
     * playlist. The shuffle items change the mode but leave handled false, so the superclass also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so refreshTrackList can return to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                // Save list state and re-expand the playlist
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188167");
                handled = true;
                break;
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Prefers the service's track: listening_to with its now-playing text when that is
            // real, then a space and the uri for remote items; for title T and a remote uri U the
            // result is listening_to(T) followed by " U". Without a service track the playlist's
            // current item is used, and the app name as a last resort.
            case R.id.share:
            {
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    boolean validTitle = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track));
                    if (validTitle) listeningText = getString(R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    boolean validSource = current != null && current.isRemote();
                    if (validSource) {
                        if (listeningText.length() > 0) listeningText += " ";
                        listeningText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    String appName = AppUtils.getAppName(this, appNameResId);
                    listeningText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Overrides without calling super, so leaving by the Home button runs no extra code.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Coming back from stop: an expandable playlist is expanded again when the manager reports
     * EXPANDED, or reloaded from the file unless it is under a day old when it reports SAVED;
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand or validate playlist
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio188167_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Asks the playlist manager to load Radio188167_playlist.json, accepting it only when younger
     * than maxAgeMs; the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED handlers take it from there, the
     * latter by expanding from resources.
     */
    private void requestPlaylistLoad(long maxAgeMs) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.action.LOAD", null, this, Radio188167_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188167_playlist.json");
        // Don't refresh if we have the file and it is recent...
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running info fetch, drops the pending item and the service reference, and stops
     * the blinker so it stops toggling the time view, all before super.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkTask != null) blinkTask.stop();

        super.onDestroy();
    }

    /**
     * Continues a set-as request after the storage permission prompt, using pendingItemIndex saved
     * by setAsWithPermission; a denial or empty result does nothing. The pending fields are reset
     * after every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Transport buttons send action intents to the service's own class. Prev and next move the
     * service when it plays this playlist; otherwise only the local current index moves and the
     * list is redrawn, and with no playlist a toast is shown.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        // Handle Buttons
        int id = view.getId();
        if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

        } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

        } else if (id == R.id.prev) {

                // isPlayingThisPlaylist is true only with a non-null service, so audioService can
                // be used below.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

        } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

        } else if (id == R.id.play) {

                // Play hands this playlist to the service and asks for its current index, or 0
                // without a playlist; unlike playTrack it does nothing when the service is missing
                // and doesn't bind.
                if (audioService != null) {
                    // Set playlist and start playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio188167");
                }

        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toggle reads the saved preference through getPlaylistMode, not the
                // playlist's field, so it follows what setShuffleMode last stored.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast; a missing
            // playlist or null repeat mode counts as OFF.
            switch (mode) {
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

    /**
     * Ids for the managed dialogs: 3 is the progress spinner shown while fetching, 2 the info
     * dialog shown afterwards.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int SHOW_TRACK_INFO_DIALOG = 3;


    /**
     * The framework creates each managed dialog once and calls onPrepareDialog before every show.
     * Cancelling the spinner cancels the fetch and removes the spinner so the next request
     * rebuilds it; the info dialog keeps its view in trackInfoView, and closing it either way
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // Progress spinner shown while the track info is acquired
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface pDialog) {
                        // With no task running, a cancel leaves pendingTrack and the dialog as
                        // they are.
                        if (currentTask != null) {
                            // Cancel the task that is running in conjunction with this dialog
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(SHOW_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progress;
            case TRACK_INFO_DIALOG:
                // Inflated without a parent because the dialog supplies the container;
                // prepareTrackInfoDlg later fills this view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog and the track info pieces call it. */
    void prepareTrackInfoDlg() {
            // Each optional section (artist, album, year, stream details, description) shows its
            // heading, divider and text only for a non-empty value, and an empty title shows the
            // no-title string.
            if (!showingTrackInfo) return;
            View view = trackInfoView;
            if (view != null) {
                TextView titleText = (TextView) view.findViewById(R.id.title_text);
                if (titleText != null) titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = view.findViewById(R.id.artist_heading);
                View artistLine = view.findViewById(R.id.artist_line);
                TextView artistText = (TextView) view.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = view.findViewById(R.id.album_heading);
                View albumLine = view.findViewById(R.id.album_line);
                TextView albumText = (TextView) view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = view.findViewById(R.id.year_heading);
                View yearLine = view.findViewById(R.id.year_line);
                TextView yearText = (TextView) view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = view.findViewById(R.id.description_heading);
                View descriptionLine = view.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Set scrolling to stored position
                        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                        // The scroll is posted because the text was just set and the ScrollView
                        // clamps scrollTo to its content, which isn't measured until the next
                        // layout pass; a saved offset of 400 applied at once could end at 0.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
    }

    /**
     * For the spinner, starts the fetch that suits pendingTrack: a live stream gets a stream info
     * task unless its uri equals lastBadHtml, in which case unknown stream info is shown at once;
     * an asset is read through its file descriptor; any other item uses a remote task. Each
     * listener is given this activity and the item, and with no pending item the spinner is
     * removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            prepareTrackInfoDlg();
        } else if (id == SHOW_TRACK_INFO_DIALOG) {
            final AudioItem selectedItem = this.pendingTrack;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the stream query and goes straight to the
                    // dialog with unknown info.
                    if (isNewBadHtml(selectedItem.uri)) {
                        pendingTrack = selectedItem;
                        StreamInfoTask.ResultListener listener = new Radio188167StreamInfoResultListener(this, selectedItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(selectedItem.uri);
                    } else {
                        showTrackInfoDialog(selectedItem, StreamInfo.unknown());
                    }
                } else {
                    pendingTrack = selectedItem;
                    TrackInfoCallback infoListener = new Radio188167TrackInfoReadyCallback(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        currentTask = assetTask;
                        try {
                            // Get the full path of the asset
                            String assetPath = selectedItem.uri;
                            // Asset paths are relative to the playlist folder; folder
                            // Radio188167/radio_playlist_129 and uri a.mp3 give
                            // Radio188167/radio_playlist_129/a.mp3, while a null or empty folder
                            // leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                // Posted so the dialog swap runs after this prepare call returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(SHOW_TRACK_INFO_DIALOG);
                                        setTrackInfo(selectedItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                        currentTask = remoteTask;
                        remoteTask.execute(selectedItem.uri);
                    }
                }
            } else {
                // Nothing to fetch, so the spinner is removed on the next main-loop turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(SHOW_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends the fetch, then on the main thread swaps the spinner for the info dialog filled from
     * the item and stream info, scrolled to the top. Fetch callbacks on a worker thread can call
     * it because the UI work is posted to handler.
     */
    void showTrackInfoDialog(final AudioItem source, final StreamInfo streamInfo) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(SHOW_TRACK_INFO_DIALOG);
                    setTrackInfo(source, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(source.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfoDialog does first; the track info pieces call it. */
    void clearTrackInfo() {
        currentTask = null;
        pendingTrack = null;
    }

    /** New track info is shown from the top, as showTrackInfoDialog does; the track info pieces call it. */
    void showTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Fill the track info fields from the item and, if known, the stream info
    private void setTrackInfo(AudioItem source, StreamInfo streamInfo) {
        String shoutcast;
        // With real stream info the title becomes the item title, a blank line and the current
        // song, and the stream section lists online status, listeners, peak, maximum and bitrate.
        // StreamInfo.unknown() is compared by identity, so only that instance counts as unknown.
        if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? source.title + newline + newline + streamInfo.getSongTitle() : source.title;
            StringBuilder builder = new StringBuilder();
            // Any nonzero status is shown as online.
            builder.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(newline);
            builder.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
            builder.append(newline);
            builder.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
            builder.append(newline);
            builder.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
            builder.append(newline);
            builder.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
            shoutcast = builder.toString();
        } else {
            trackInfoTitle = source.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared on this path, so their sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = source.description;
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or playlist is missing; otherwise decided by
        // Playlist.matches.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Resolves the shuffle mode from the saved PLAYLIST_MODE preference first, then the current
     * playlist's mode, then the service's, and finally SEQUENTIAL; an unknown saved name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences sharedPreferences = getAppPreferences();
        String savedMode = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // If not supplied, try to get from current playlist
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Sets the local current index, then plays only when the adapter has an item at that position
     * and audioService is set; the index changes even when no playback starts.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Set playlist and start playing
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(intent);
            // Reset text display
            trackTitleView = null;
            // Dropping trackTitleView lets the next syncPlayerState take the title from the
            // service. The play intent is reused to bind when serviceBound is false, which happens
            // after the connection was lost while audioService still holds a reference.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the mode to the service and the local playlist and saves it as REPEAT_MODE, which
     * the playlist broadcasts reapply; commit writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set repeat mode for the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Set local mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save preference
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Sets the mode on both the local and the service's playlist objects and saves PLAYLIST_MODE,
     * which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set local playlist mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Also set the mode of the service's playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Save preference
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Map the service's current track onto a newly loaded playlist and hand that playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist differs from the current one but matches the new one, the
        // service's current item is found in the new playlist, by item and then by uri, and made
        // its current index; when it matches neither, the method returns without touching the
        // service. In the other cases the new playlist takes the service's playback state and is
        // handed to it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's playlist says index 4 but its current item is not
                    // item 4, so the item is searched for; found at 6 by uri, 6 becomes the new
                    // playlist's current index.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                // Maybe the title has changed but the path hasn't
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A result of -1 or an out-of-range index leaves the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only; title T, artist A and
     * year Y give "T (A, Y)", and a remote item adds a space and its uri. Without a title the uri
     * alone is used. The result is wrapped in listening_to, or is empty when nothing was found.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            boolean validTitle = title != null && title.length() > 0;
            if (!validTitle) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) text = audioItem.uri;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * The settings screen sends no result code, so canWriteSettings is checked again. If granted,
     * the saved request moves on to the storage permission step; if not, the pending request is
     * dropped. Other request codes go straight to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // No result code is sent back...
            if (canWriteSettings()) {
                // Continue the previously saved request
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The time view is looked up lazily and the text is dropped when the layout has no such view.
     */
    private void setCurrentTimeText(String elapsedTime) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(elapsedTime);
    }

    // Called when the user has selected the set-as item; requests storage permission if we
    // don't already have it.
    private void setAsWithPermission(int requestCode, int itemIndex) {
        // Store the request so device rotation doesn't lose it
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Without storage permission, a rationale dialog comes first when Android asks for one and
        // its OK button requests the permission using the stored code; onRequestPermissionsResult
        // then finishes. With the permission already granted the request code picks the
        // RingtoneManager type and the item is set now.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation before requesting the permission
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // The rationale passes one listener for both buttons, so the which
                            // value tells them apart; anything but OK drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Radio188167.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already granted.
            int type;
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(itemIndex, type);
                    break;
                case REQUEST_SET_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(itemIndex, type);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows the message with OK and Cancel wired to the same listener, and a separate listener for
     * back or outside-touch cancel.
     */
    private void showPermissionRationale(String messageToUser, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageToUser).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install time, so the check returns true.
     */
    private boolean canWriteSettings() {
        // The alarm, ringtone and notification all require this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Asks the user to grant the WRITE_SETTINGS permission in the system settings.
    private void setAsWithWriteSettings(int requestCode, int itemIndex) {
        // Store the request so device rotation doesn't lose it
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // The OK button opens the system page for this package's write-settings permission, and
        // onActivityResult with REQUEST_WRITE_SETTINGS resumes from the stored code and index.
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Returns false if the device has no telephony capability.
    private boolean hasCellularPhone() {
        // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // hides and refuses the ringtone option.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * statusText is recorded even when the view can't be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index, in this activity's own preferences; restoreListScroll
     * reads listIndex back.
     */
    private void saveListState() {
        // Save the list state (scroll position)
        if (layoutManager != null) {
            int topPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPos == -1) topPos = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Store the scroll position and current track index
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPos);
                    // Save playback state and current track as well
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
     * Scrolls so the saved row is visible; with nothing saved it goes to the top.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(pos);

        }
    }

    /**
     * Lowercases "Radio" and appends "_event", giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * The playlist goes through the manager's static holder before SAVE starts; the reply
     * PLAYLIST_SAVED needs no action.
     */
    private void savePlaylist() {
        // Ask the playlist manager to save the current playlist
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.action.SAVE", null, this, Radio188167_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188167_playlist.json");
        Radio188167_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view now, or defers it to onCreateOptionsMenu when the menu
     * doesn't exist yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Shown once the options menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and cancels any deferred expansion.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity getPreferences file used
     * for the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Inflates the radio menu, pins or removes share depending on shareMenuVisible, and keeps
     * refresh only while needRefresh is set, starting a deferred spinner once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Add a share action to the action bar, if this option is active
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh action only if a refresh may be needed
        if (needRefresh) {
            // refreshMenuItem is kept so later show and hide calls can reach the item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Request code for the settings screen, kept apart from the permission request codes 1 to 3,
     * which also select the ringtone type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Used both as permission request codes and as the set-as action in setAsWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 0x00000001;
    private static final int REQUEST_SET_NOTIFICATION = 0x00000002;
    private static final int REQUEST_SET_ALARM = 0x00000003;

    // Returns true if external media is available
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or absent media give false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Returns true if the cached file for the given path exists
    private boolean isAudioCacheFileAvailable(String path) {
        // Requires the bound cache service and a non-empty name; the cache service turns the name
        // into a path before the file's existence is checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }
}
