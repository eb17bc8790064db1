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

public class Radio188168 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Intent extra read in onCreate on first creation only; its value is the index of a track to
     * play once the service connects, and the default of -1 means no forced track.
     */
    private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Name of the private preferences file returned by getAudioPreferences; it holds the shuffle
     * and repeat modes under the two keys below.
     */
    private final static String AUDIO_PREFS = "net.mivorio.dev278432.app406510.AudioActivity";
    /**
     * Written by setShuffleMode and read by getPlaylistMode; the stored value is a ShuffleMode
     * name, so it must parse with ShuffleMode.valueOf.
     */
    private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Written by setRepeatMode and read by PlaylistManagerReceiver whenever a playlist is loaded
     * or expanded; the receiver falls back to OFF when nothing is stored.
     */
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * File name handed to the playlist manager for every LOAD, SAVE and EXPAND request, and for
     * the reload intent built in the download-then-play context action, so all of them refer to
     * the same saved playlist.
     */
    private final static String SAVE_PLAYLIST = "Radio188168_playlist.json";
    /**
     * Boolean intent extra; when true, onCreate clears autoPlayPending so opening the screen from
     * a notification does not start track 0.
     */
    private final static String FROM_NOTIFICATION_KEY = "fromNotification";
    /**
     * Key in the activity's own preferences for the first fully visible list row; saveListPosition
     * writes it and restoreListPosition scrolls back to it, defaulting to row 0.
     */
    private final static String LIST_INDEX = "listIndex";
    /**
     * Keys written next to LIST_INDEX by saveListPosition, holding the playlist's playback state
     * name and its current index.
     */
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK_INDEX = "currentTrack";
    /**
     * cacheFile and CACHE_FILE are both passed to the cache service once it connects: CACHE_FILE
     * becomes its current file first, then cacheFile is loaded if it exists.
     */
    private final static String cacheFile = "Radio188168_cache.dat";
    static final String CACHE_FILE = "audio_cache.dat";
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Category for every analytics event logged here and the base of getEventName.
     */
    private final static String EVENT_CATEGORY = "Radio";

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // AudioCacheServiceReceiver

    /**
     * Registered with the local broadcast manager in onStart for the five audio service actions
     * and unregistered in onStop, so it only updates the UI while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is using our playlist
            if (!isPlayingOurPlaylist()) {
                // Returning here keeps a service that is playing some other playlist from changing
                // this screen's buttons, title or time display.
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or not a PlaybackState name,
                // so the service must always send one of those names with STATE_CHANGED.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // The blinker may have left the time view hidden in mid-blink, so after
                        // stopping it the view is forced visible again; this step is skipped while
                        // the time view has not yet been looked up.
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // While paused, the blinker repeatedly toggles the time view to show that
                    // playback is held.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    // A new track is being prepared, so the title is taken from the service, the
                    // pause button is shown, and the seek bar and time are reset to zero before
                    // any position broadcast arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // onStop sets seekBar to null, so it is looked up again here before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // If status string is not some message (really an empty track), clear it
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                // After every state change the whole list is redrawn so that each row can show the
                // new state of the current track; recyclerView is set in onCreate and is not
                // checked for null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is used as both the seek bar progress and the input to
                // TimeFormatter, so the seek bar's range must use the same units as the service's
                // positions; a missing extra counts as 0.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Streaming metadata has changed, get the latest
                String newText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no-track message. Example: if the service is
                // stopped and the screen shows an error text, new metadata leaves that error in
                // place; if the screen shows the no-track message, the new text replaces it.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    // While stopped, keep a message that is already showing
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = statusText;
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Audio error encountered, let the user know
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                // A missing message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        } // onReceive
    } // AudioServiceReceiver

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; its
     * onReceive has an empty body, so those broadcasts change nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive
    } // SetRingtoneReceiver

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces this activity's
     * playlist and is offered to the audio service, a failed load triggers an expansion from
     * resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service when it has none or already has this one
                boolean applyToService = true;
                AudioService service = audioService;
                // The && binds tighter than ||, so applyToService becomes false when there is no
                // service, or when the service holds a playlist that does not match the one this
                // activity still holds. Example: the service playing another screen's list gives
                // false, while a service with no list gives true. The check uses the old playlist
                // because it runs before the new one is taken.
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().matches(playlist)) {
                    applyToService = false;
                }

                // Every loaded list starts with the stored repeat mode (off when none is stored)
                // and the shuffle mode from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the loaded list over through a static getter rather than in
                // the intent; when it returns null the current playlist, adapter and service are
                // left as they were.
                Playlist newPlaylist = Radio188168_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyLoadedPlaylist gives the list to the service, keeping the service's
                    // current track, before refreshAdapter points the rows at it and may autoplay;
                    // then savePlaylist writes the list again with the modes applied above.
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();

                    // Save it away again
                    savePlaylist();

                    // Sets the list again with the music stream as player type; this happens only
                    // when the earlier check found the service free or holding a matching list.
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    // Refreshes title, time and buttons against the new list, then restarts the
                    // pause blinker when the service is paused on this playlist.
                    updatePlaybackUi();

                    AudioService audioService = Radio188168.this.audioService;
                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the list is rebuilt from the resource
                // arrays; the manager answers with PLAYLIST_EXPANDED, handled below.
                loadPlaylistFromResources();

            } else if ("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the playlist to the service when it has none or already has this one
                boolean applyToService = true;
                AudioService service = audioService;
                // Same test as for PLAYLIST_LOADED, made against the list held before the expanded
                // one replaces it.
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().matches(playlist)) {
                    applyToService = false;
                }

                // As for a loaded list, the stored repeat mode and the current shuffle mode
                // override whatever the expander used.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio188168_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike the loaded case this branch does not call savePlaylist, because
                    // loadPlaylistFromResources asks the manager to save after expanding.
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                // The spinner is stopped even when the manager returned no playlist, so a finished
                // expansion never leaves it running.
                hideRefreshAction();

            } else if ("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Something happened, look at the status to know what
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on a status string that is not a PlaylistStatus name;
                    // only ERROR_EXPANDING has an effect, stopping the spinner that
                    // loadPlaylistFromResources started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
    } // PlaylistManagerReceiver

    /**
     * -1 until onCreate resolves it through AppUtils; the share actions use it for the fallback
     * text naming the app.
     */
    int appNameResId = -1;

    private AudioService audioService;
    /**
     * cacheBindRequested holds the return value of bindService and decides whether onStop unbinds;
     * cacheBound only turns true once the connection arrives.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Ringtone request id and list position waiting for a permission answer; -1 means none, and
     * every outcome of the permission dialogs resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    private int toolbarColor;
    /**
     * ARGB defaults for the toolbar text and accent colors until applyToolbarColor replaces them
     * from the theme or the toolbar swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * This activity's playlist; on connection it may be replaced by the service's own matching
     * instance so both share one current index and state.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound is true only between onServiceConnected and disconnect or onStop;
     * serviceBinding marks a bind that has been requested, so onStart and playTrack do not bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * onCreateContextMenu adds a ringtone, notification, alarm or share entry only while the
     * matching flag is true, and onContextItemSelected checks the same flags again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Visibility the blinker applies on its next run; each run flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; dialog removal and
     * the track info display are posted through it.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady records a spinner request made before the options menu existed, which
     * onCreateOptionsMenu replays; needRefreshAction keeps the refresh item in the menu. Both are
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * autoPlayTrackIndex is a forced track index from the launching intent, -1 when none;
     * autoPlayPending asks for track 0 to be played. refreshAdapter or onServiceConnected clears
     * them once the service is available.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    /**
     * A single Toast is reused so a new message replaces the one showing instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Set true when the activity hands over a non-configuration instance and set false again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Ids for showDialog and onCreateDialog; they are a separate namespace from the request ids
     * below even where the numbers coincide.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * The trackInfo fields hold the text for the track info dialog; onSaveInstanceState stores
     * them and onCreate restores them so the dialog shows the same text after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; saved as a parcelable so onCreate can tell that a fetch
     * was in progress.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value passed to the last stream info error of the no-page or bad-page kinds;
     * isLastHtmlChanged compares a stream's uri against it to decide whether to fetch again.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expansion by the playlist manager; it selects the loading
     * path in onCreate and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Ids 1 to 3 serve both as context menu group ids and as permission request codes, so one
     * value routes a ringtone request from the menu to the permission result; 50 is the activity
     * result code for the write-settings screen.
     */
    private static final int REQUEST_ID_RINGTONE = 1;
    private static final int REQUEST_ID_NOTIFICATION = 2;
    private static final int REQUEST_ID_ALARM = 3;
    private static final int REQUEST_ID_ALLOW_WRITE_SETTINGS = 50;

    /**
     * Last title passed to setTrackTitle, kept even when the view is missing so that it can be
     * saved and restored.
     */
    private String statusText;

    // Blinks the elapsed time while paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run shows the time view if timeVisible is true and hides it otherwise, then flips
        // the flag, so successive runs make the elapsed time blink.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * A null value gives false, as does a value equal to lastBadHtml; either makes onPrepareDialog
     * show unknown stream info without fetching. Example: after a no-page error stored for a
     * stream, the next request for that stream is answered without a fetch.
     */
    private boolean isLastHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the manager to load the saved playlist file when it is younger than maxAgeMs; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.action.LOAD", null, this, Radio188168_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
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

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a list. If the service already holds this activity's
        // current list, only its playback state is copied. If it holds a list that does not match
        // the loaded one, the method returns without touching the service. Otherwise the service's
        // current index is kept unless it is -1 or points at a different item than the one
        // playing; then the playing item is looked up in the loaded list, first as an item and
        // then by uri. Example: service index 3 while the playing item sits at 5 in the loaded
        // list gives index 5.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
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
                    // An index that is not valid in the loaded list, including -1, leaves the
                    // loaded list's own current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state makes the loaded list report playing or paused as
                // the service does.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Reads the service position, shows it on the seek bar and as text, and posts itself again
     * after 1000 ms while the service is playing, so the chain ends by itself once playback stops.
     * A position of -1 means none and shows 0:00; ProgressBar clamps the -1 progress to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            AudioService audioService = Radio188168.this.audioService;
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Post again in another 1000ms
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the text is updated and the next run is posted on
                    // the time view instead.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Post again in another 1000ms
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The list is handed to the manager through the static setter before the service starts, so
     * the SAVE request finds this activity's playlist; the reverse order would let the manager
     * save whatever list it held before.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.action.SAVE", null, this, Radio188168_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST);
        Radio188168_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylistFromResources() {
        // Builds an empty playlist shell carrying the folder, modes and id and makes it the
        // manager's current list, then sends EXPAND with the four resource array ids; the manager
        // fills and saves it and broadcasts PLAYLIST_EXPANDED, and the spinner runs until then.
        Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio188168_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio188168/radio_playlist_130";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // OFF only holds until the PLAYLIST_EXPANDED handler applies the stored repeat mode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id here and in the non-expandable path of onCreate.
        expander.id = getClass().getName();

        Radio188168_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188168_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188168_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188168_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188168_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    // True when the audio service holds this activity's playlist
    private boolean isPlayingOurPlaylist() {
        // Gate for nearly every UI update driven by the service: false when either the service or
        // this activity's playlist is missing, otherwise whether the two lists match.
        boolean result = false;

        AudioService audioService = Radio188168.this.audioService;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Records the request, then takes one of three paths: storage permission missing with a
     * rationale due shows a confirm dialog first, missing without one requests it directly with
     * the answer arriving in onRequestPermissionsResult, and already granted acts at once and
     * clears the pending values.
     */
    private void requestRingtonePermission(int requestId, int item) {
        pendingPermissionRequest = requestId;
        pendingTrackPosition = item;

        // Already have permission?
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If an explanation-needed scenario, tell them why first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener doPermissionRequestListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending id is the request code, so the answer reaches the
                                // matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio188168.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                };

                // The same listener receives both buttons, so its switch on which decides between
                // requesting and giving up, while dismissing by back or outside tap goes to the
                // cancel listener.
                showConfirmDialog(getString(R.string.file_save_permission_request), doPermissionRequestListener, cancelListener);

            } else {
                // Normal case, no explanation needed, simply request
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        } else {
            // Permission already granted, just do the request
            switch (requestId) {
                // Example: a notification request for row 4 with permission already granted calls
                // setAsRingtone(4, TYPE_NOTIFICATION) at once.
                case REQUEST_ID_RINGTONE: {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_ID_NOTIFICATION: {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ID_ALARM: {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_ID_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_ID_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ID_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so restoreListPosition can return to it after
        // the activity comes back or is recreated.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info state so onCreate can restore it after recreation. A parcel of
        // pendingTrack tells onCreate that a fetch was under way, and these keys must match the
        // ones read there.
        super.onSaveInstanceState(outState);

        // For track info handling when rotating the screen
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // startDialogTimer scrolls back to it later.
        if (showingTrackInfo) {
            // Track info dialog is up; save its current state
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // The binder is cast to the app's ServiceBinder and the service object is taken from it.
        // An empty service list is replaced by this activity's playlist with autoplay off; a
        // matching list is adopted, so the activity, adapter and service share one instance; any
        // other list is left alone.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            AudioService audioService = Radio188168.this.audioService;
            // Restarts the pause blinker for a service that is already paused on this playlist
            // when the connection arrives.
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // The handover and the autoplay steps below need this activity's playlist; a playlist
            // that arrives later through PlaylistManagerReceiver is handed over there instead.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Audio service has nothing, so load with ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else {
                    // Use what the audio service has if it is the same playlist
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // An explicit track index from the launching intent takes priority over the
                // generic autoplay of track 0. Both are cleared so a connection plays at most one
                // track. refreshAdapter returns before its autoplay step while no service is
                // bound, so an autoplay request made in onCreate is carried out here once the
                // connection arrives.
                // As in refreshAdapter, play only when the service is stopped, or paused on
                // another playlist.
                boolean playNow = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (playNow) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (playNow) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }

            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The current cache file is switched before the other file is loaded, so the load is
        // applied with CACHE_FILE as the current file.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            cacheBound = true;

            audioCacheService.switchCurrentFile(CACHE_FILE);
            audioCacheService.loadFileIfAvailable(cacheFile);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Dropping the session with the binding keeps it from outliving the connection it came
            // from.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // This starts the progress reporting when needed and also ensures that the play/pause/stop buttons are shown appropriately
    private void updatePlaybackUi() {
        // Acts only while the service holds this playlist. The title is pulled from the service
        // only when trackTitleView is null, which playTrack and onStop arrange so the next update
        // reads a fresh title. The progress updater is removed before it is posted so two chains
        // never run at once.
        if (audioService != null) {
            if (isPlayingOurPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     *    The contract for a RecyclerView adapter requires us to respond to list item clicks
     */
    @Override
    public void onItemClick(int clicked) {
        // A negative position is ignored; any other click plays that row and logs a Play event.
        if (clicked < 0) {
            return;
        } else {
            playTrack(clicked);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(EVENT_CATEGORY, "Play", "Radio188168");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int selected) {
        if (playlist != null && playlist.isValidIndex(selected)) {
            AudioItem item = playlist.getItem(selected);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, selected, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since setting a ringtone on a device
            // without phone service is refused.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_ID_RINGTONE, selected, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_ID_NOTIFICATION, selected, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_ID_ALARM, selected, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Group 4: share
                menu.add(4, selected, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188168_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs in this order: inflate the radio controls, wire the buttons and list, restore saved
        // state, read the autoplay extras, obtain the playlist by one of three paths, then set up
        // volume keys, the ad, the rotation and the colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio188168_activity_title);

        // Set correct layout
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            // The stub is swapped for the radio controls; an inflation that returns no view hides
            // the stub.
            vs.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id declared in its own layout
            // instead of receiving a new one.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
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

        // The list view is expected in the layout; later code calls recyclerView without null
        // checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean fromNotification = false;
        boolean retry = false;

        // Restores the values saved by onSaveInstanceState; a restored pendingTrack marks a retry,
        // which makes the load below ignore a saved playlist that is less than a day old.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                retry = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track index to force playing of
        Intent intent = super.getIntent();
        if (intent != null) {
            // -1 means no forced track. A recreated activity does not force it again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Don't autoplay on rotate
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Unless the playlist manager handles it, the playlist is built here
        if (!Radio188168_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio188168_track_types, R.array.Radio188168_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Default of 0, used when a track info dialog is being restored or retried;
                // otherwise the one-day limit is 1000*60*60*24 = 86,400,000 ms.
                long maxAge = 0L;
                if (!showingTrackInfo && !retry) {
                    maxAge = 1000L * 60L * 60L * 24L; // try to get it from the file if it's less than a day old
                }

                loadPlaylist(maxAge);
            } else {
                // The arrays can be turned into a playlist directly, so it is built here and shown
                // at once; an autoplay request waits in refreshAdapter until the service is bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio188168/radio_playlist_130";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio188168_track_files, R.array.Radio188168_track_titles, R.array.Radio188168_track_descriptions, R.array.Radio188168_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // On a first creation while the manager is busy the flags are still computed, so the
            // menu shows the refresh item correctly.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio188168_track_types, R.array.Radio188168_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Not reconstructed, but an expansion operation is underway
            if (Radio188168_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Will ensure that the image buttons for play/pause are current (as per the current state of the service)
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible after this call. Example: the service playing
        // another screen's list gives showPause false, so play is shown.
        boolean showPause = isPlaying && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Will ensure that the TextView showing the currently playing track is current (as per the current state of the service)
    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the text is saved and restored with
        // the instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Will ensure that the TextView showing the currently track time elapsed is current (as per the current state of the audio service)
    private void setCurrentTime(String time) {

        // The view is looked up once and cached; onStop does not clear this reference.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Initiate playback of the indicated track number
    private void playTrack(int trackNumber) {

        // The playlist's current index moves first, so the list handed to the service already
        // points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter == null) {
            item = null;
        } else {
            item = adapter.getItem(trackNumber);
        }
        // Nothing is sent when the adapter has no item at that position or when no service is
        // known, though the playlist index above has already moved.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackNumber);
            // The play intent carries the index so the service starts that exact track.
            startService(svc);

            // Forces the title to be refreshed from the service
            trackTitleView = null;

            // With no live connection a bind is started and onServiceConnected refreshes the UI
            // later; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Event handler for the play button/menu-item in the UI
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            // Actually instruct the audio service to start playing
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(svc);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, "Play", "Radio188168");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist; otherwise the
            // local index moves and the list is redrawn, which changes the highlighted row without
            // starting playback.
            if (isPlayingOurPlaylist()) {
                Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(svc);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio188168.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svc);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio188168.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
            // reports.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    } // onClick

    private boolean canWriteSettings() {
        // Before API 23 no write-settings grant exists, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Start a service to set the given item as ringtone, sound or alarm as indicated by the second argument
    private void setAsRingtone(int item, int type) {

        // Checks in order: storage mounted, playlist present, row valid, item not a live stream,
        // and telephony for the ringtone type; each failure shows its own message and stops. Then
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            // Extract the item at current position
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private String getRingtoneTypeName(int type) {
        int nameId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeName = getString(nameId);
        return typeName;
    }

    // True unless the device has no telephony
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount is a different state and returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onStart() {
        // Binds the audio service only when it is neither bound nor being bound, requests the
        // cache binding once, and registers each receiver only while its field is null; onStop
        // clears these fields, so each start and stop pair registers once. The final
        // updatePlaybackUi covers a service that is already bound.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent broadcastIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
                broadcastIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                bindService(broadcastIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBindRequested) {
            // The flag takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding; a list that is
        // not expandable was built from resources and is not saved.
        if (playlistExpandable && !Radio188168_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // A bind still pending is released as well, so no connection arrives after the activity
        // has stopped.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private void showRefreshAction() {
        // With the menu built, the refresh item's action view is expanded now; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDestroy() {
        // The pending fetch is cancelled and the service reference dropped before the superclass
        // tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. The manager's stored status picks the action:
        // EXPANDED expands from resources again, SAVED reloads the file when it is less than
        // 86,400,000 ms (one day) old, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio188168_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMs = 1000L * 60 * 60 * 24; // We'll regenerate the playlist if it's more than a day old
                loadPlaylist(maxAgeMs);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView for startDialogTimer and
            // onSaveInstanceState; closing with OK or cancel clears showingTrackInfo so the dialog
            // is not restored after recreation.
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater i = LayoutInflater.from(this);
                trackInfoView = i.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case GET_TRACK_INFO_DIALOG_ID: {
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // track, and removes the dialog so the next showDialog builds it anew.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    private void refreshAdapter() {
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls swap its playlist. The saved scroll position is then restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio188168));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a playlist or service both autoplay flags are kept, so onServiceConnected can
        // still act on them.
        if (playlist == null || audioService == null) {
            return;
        }

        boolean playNow = false;

        // Example: a forced index 2 with the service stopped plays track 2; with the service
        // paused on this list nothing plays. The forced index is cleared either way.
        if (autoPlayTrackIndex >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean matchesService = playlist.matches(servicePlaylist);

            // Play when the service is stopped, or paused on another playlist
            if (audioService.isStopped()) {
                playNow = true;
            } else if (audioService.isPaused()) {
                if (!matchesService) {
                    playNow = true;
                }
            }

            if (playNow) {
                playTrack(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;

        } else if (autoPlayPending) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean matchesService = playlist.matches(servicePlaylist);

            // Play when the service is stopped, or paused on another playlist
            if (audioService.isStopped()) {
                playNow = true;
            } else if (audioService.isPaused()) {
                if (!matchesService) {
                    playNow = true;
                }
            }

            if (playNow) {
                playTrack(0);
            }
        }

        // Cleared whether or not anything played, so a later refresh never autoplays.
        autoPlayPending = false;
    }

    // Checks the cache state of every playlist item and updates it; reports whether anything changed
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reference to the owning activity; it has to be set before the task runs, since
         * doInBackground reads the playlist and both services through it.
         */
        Radio188168 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Compares the cache service's records for every playlist item with the files on disk
            // and with the audio service's state, fixing them, and returns a Boolean telling
            // whether any record changed.
            boolean listSetModified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioCacheService cacheService = activity.audioCacheService;

                // Queued downloads start only while the network state allows downloading.
                boolean autoDownload = NetworkState.isDownloadAllowed();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean matchesService = activity.playlist.matches(audioService.getPlaylist());
                    AudioItem audioItem;
                    if (matchesService) {
                        audioItem = audioService.getCurrentItem();
                    } else {
                        // When the service holds another list, an empty item stands in for its
                        // current one.
                        audioItem = AudioItem.empty();
                    }
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;

                        boolean matchesCurrent = item.isSameAs(audioItem);

                        if (cacheService.isTracked(itemUrl)) {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
                            // A record flagged as cached whose file is gone is unflagged; a
                            // DOWNLOADED record not yet flagged is flagged when its file exists
                            // and reset to NONE otherwise. Each of these counts as a change.
                            if (cacheItem.cached) {
                                boolean fileExists = isFileCached(activity, cacheItem.fileName);
                                if (!fileExists) {
                                    // Pinned, but the file it references no longer exists
                                    cacheService.setItemFlag(itemUrl, false);
                                    listSetModified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = isFileCached(activity, cacheItem.fileName);
                                if (fileExists) {
                                    cacheService.setItemFlag(itemUrl, true);
                                } else {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                listSetModified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start a default download when allowed and the item is
                            // downloadable and not a live stream; records left PLAYING or
                            // STREAMING for an item that is not the service's current item of this
                            // list are set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.downloadDefault(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!matchesService || !matchesCurrent)) {
                                cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                listSetModified = true;
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live service state; a stopped service leaves its record as it is.
                        if (matchesService && matchesCurrent) {
                            // Update cache entries that could have changed
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }
                                listSetModified = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                listSetModified = true;
                            }
                        }
                    } // for
                } else {
                    // No audio service, so only check the cached files
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;

                        if (cacheService.isTracked(itemUrl)) {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
                            if (cacheItem.cached) {
                                boolean fileExists = isFileCached(activity, cacheItem.fileName);
                                if (!fileExists) {
                                    // Pinned, but the file it references no longer exists
                                    cacheService.setItemFlag(itemUrl, false);
                                    listSetModified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = isFileCached(activity, cacheItem.fileName);
                                if (fileExists) {
                                    cacheService.setItemFlag(itemUrl, true);
                                } else {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                listSetModified = true;
                            }
                        }
                    }
                }
            }

            return listSetModified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task shows nothing; a change redraws the whole list so rows show the new
            // cache states.
            Boolean listSetModified = (Boolean)result;

            if (isCancelled()) {
                return;
            }

            // Any changes to the set of those we know of being downloaded?
            if (listSetModified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    } // CacheSyncTask

    static private boolean isFileCached(Radio188168 activity, String cacheUrl) {
        boolean fileExists = false;
        // The name is resolved to a path by the cache service; false is returned when there is no
        // cache service or the name is null or empty.
        if (activity.audioCacheService != null && cacheUrl != null && cacheUrl.length() > 0) {
            File f = new File(activity.audioCacheService.getCachedPath(cacheUrl));
            if (f.exists()) {
                fileExists = true;
            }
        }
        return fileExists;
    } // isFileCached

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass supplies the instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog and the track info pieces call it. */
    void startDialogTimer() {
                // The title is always shown, with a fallback when empty. Artist, album, year,
                // shoutcast and description each have a heading, a rule and a text view, shown
                // when the value is non-empty and set to GONE otherwise, so empty fields leave no
                // gap.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                        View artistRule = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.VISIBLE);
                            }
                            if (artistRule != null) {
                                artistRule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.GONE);
                            }
                            if (artistRule != null) {
                                artistRule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                        View albumRule = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.VISIBLE);
                            }
                            if (albumRule != null) {
                                albumRule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.GONE);
                            }
                            if (albumRule != null) {
                                albumRule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                        View yearRule = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.VISIBLE);
                            }
                            if (yearRule != null) {
                                yearRule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.GONE);
                            }
                            if (yearRule != null) {
                                yearRule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastRule != null) {
                                shoutcastRule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.GONE);
                            }
                            if (shoutcastRule != null) {
                                shoutcastRule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.VISIBLE);
                            }
                            if (descriptionRule != null) {
                                descriptionRule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // Posted so the scroll runs after the new description has been
                                    // laid out; scrolling earlier would be clamped to the old
                                    // content height.
                                    scroll.post(new Runnable() {
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        } // run
                                    });
                                }
                            }
                        } else {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.GONE);
                            }
                            if (descriptionRule != null) {
                                descriptionRule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time showDialog is called. For the progress dialog the pending track picks
        // the fetch: a live stream uses StreamInfoTask unless isLastHtmlChanged rules a fetch out,
        // an asset uses AssetInfoTask on the file under the playlist folder, and anything else
        // uses RemoteInfoTask on its uri.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                startDialogTimer();
                break;
            }

            case GET_TRACK_INFO_DIALOG_ID: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // If it's changed, we will have to do the full fetch again
                        if (isLastHtmlChanged(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only the no-page and bad-page errors are remembered; other
                                    // errors leave lastBadHtml unchanged, so the next request
                                    // fetches again.
                                    if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                        lastBadHtml = html;
                                    }
                                }
                            });

                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.unknown());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoCallback consumer = new Radio188168TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(consumer);

                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;

                                // Example: folder Radio188168/radio_playlist_130 and uri a.mp3
                                // open Radio188168/radio_playlist_130/a.mp3; an empty folder
                                // leaves the uri as the asset name.
                                String baseFolder = playlist != null ? playlist.folder : "Radio188168/radio_playlist_130";
                                if (baseFolder != null && !"".equals(baseFolder)) {
                                    fileName = baseFolder + "/" + fileName;
                                }

                                assetTask.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;

                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(consumer);

                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Don't want to be stuck with this dialog
                    if (handler != null) {
                        // With no pending track there is nothing to fetch, so the progress dialog
                        // is removed as soon as the handler runs.
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
        }

    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The fetch is finished, so its state is cleared first. The posted block removes the
        // progress dialog, fills the fields, resets the scroll to the top, marks the dialog as
        // showing and shows it; onPrepareDialog then copies the fields into the views.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isLastHtmlChanged(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first; the track info pieces call it. */
    void cancelTimer() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Fills the track info fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // With real stream info the title becomes the item title, a blank line, and the song
        // title, and the shoutcast text has five lines: online or offline, current and unique
        // listeners, peak, maximum and bitrate. Without it the title alone is used and the
        // shoutcast text is empty. Artist, album and year are emptied so their rows are hidden.
        String shoutcastText;
        // The comparison is by reference against the instance StreamInfo.unknown() returns.
        if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
            String nl = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {

        // Back from the write-settings screen: once writing is allowed, the storage permission
        // step continues with the recorded request; otherwise the request is dropped.
        if (requestCode == REQUEST_ID_ALLOW_WRITE_SETTINGS) {
            // Returned from the write-settings screen
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle becomes true for actions handled here; all others, and the repeat items when
        // there is no playlist, fall through to the superclass.
        boolean handle = false;

        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
            }
            handle = true;

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handle = true;
            }

        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handle = true;
            }

        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handle = true;
            }

        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handle = false;

        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handle = false;

        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt from resources, so it can be
            // restored when the expanded list arrives.
            saveListPosition();
            loadPlaylistFromResources();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(EVENT_CATEGORY, "Refresh", "Radio188168");

            handle = true;

        } else if (itemId == R.id.share) {
            String content = "";

            // The share text prefers the service's now-playing text unless it is the no-track
            // message, followed by the uri when the item is remote; otherwise it uses the
            // playlist's current item. With no text at all it names the app. Example: now playing
            // Song X on a remote stream gives the listening-to text for Song X, a space and the
            // stream uri.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    content = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                content = getNowPlayingText(currentItem);
            }

            if (content.length() == 0) {
                content = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(shareIntent);

            handle = true;

        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(Radio188168.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handle = true;
        }

        return handle || super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    private String getNowPlayingText(AudioItem audioItem) {
        // Builds Title (artist, album, year) from the parts that are present and appends the uri
        // for remote items; an item without a title gives its uri alone. Non-empty text is wrapped
        // in the listening-to string. Example: title Song, artist A, no album, year 1999 gives
        // Song (A, 1999).
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String genre = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    // title is non-empty on this path, so the result is the title, a space and the
                    // uri.
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String infoLink = audioItem.uri;
                if (infoLink != null && infoLink.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service, to this playlist and to the stored preference, which is
        // committed synchronously; a null message, as from the options menu, shows no toast.
        AudioService localAudioService = audioService;
        if (localAudioService != null) {
            localAudioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on this playlist and on the service's list, which may be the same object,
        // then stores and announces it as setRepeatMode does.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        AudioService localAudioService = audioService;

        Playlist servicePlaylist = null;
        if (localAudioService != null) {
            servicePlaylist = localAudioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // setShuffleMode

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
    } // getAudioPreferences

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored mode wins; without one, this playlist's mode, then the service's mode, then
        // SEQUENTIAL. A stored value that is not a ShuffleMode name makes valueOf throw.
        String savedMode = getAudioPreferences().getString(PLAYLIST_MODE_PREF, null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                AudioService localAudioService = audioService;
                if (localAudioService != null) {
                    playlistMode = localAudioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    } // getPlaylistMode

    private void restoreListPosition() {
        // Scrolls to the stored row, or to row 0 when nothing is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    } // restoreListPosition

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as row 0. The playlist's playback
            // state is written by name, so it must not be null when a playlist is present.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    } // saveListPosition

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu, and -1 goes to the
        // superclass. Groups 1 to 3 pass through the write-settings step and then the storage
        // permission step before setting a sound.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Playlist playlist = this.playlist;
        int groupId = item.getGroupId();

        // Track info opens the progress dialog, and onPrepareDialog starts the fetch for
        // pendingTrack.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrack = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            case REQUEST_ID_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ID_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ID_RINGTONE, position);
                    }
                }
                break;
            }

            case REQUEST_ID_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ID_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ID_NOTIFICATION, position);
                    }
                }
                break;
            }

            case REQUEST_ID_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ID_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ID_ALARM, position);
                    }
                }
                break;
            }

            // Sharing a row uses the same text builder as the share menu item, falling back to
            // naming the app.
            case 4: { // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem segmentItem = playlist.getItem(position);
                        if (segmentItem != null) {
                            String content = getNowPlayingText(segmentItem);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 11: { // Download, then play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Builds a play intent for AudioService carrying the index, stream,
                        // playlist id, manager prefix, title and a pending reload of the saved
                        // playlist, then hands it to the cache service to fire after the download.
                        // Each PendingIntent takes a fresh request code from RequestCodes, so they
                        // are kept apart instead of being treated as the same PendingIntent.
                        int requestCode = RequestCodes.next();

                        final Playlist localPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (localPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio188168_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }

                        // Lets the service reload the playlist if it has to start anew
                        Intent loadPlaylistIntent = Radio188168_PlaylistManager.createLoadIntent(this, SAVE_PLAYLIST);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playIntentPending != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntentPending);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(EVENT_CATEGORY, "Play", "Radio188168");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // Queue for download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues a default download for a downloadable, non-live item, through the
                        // bound service when there is one and through a DOWNLOAD intent otherwise.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: { // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: { // Play
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, "Play", "Radio188168");
                break;
            }

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so they cannot affect another screen's playback.
            case 16: { // Pause
                final AudioService localAudioService = audioService;
                if (localAudioService != null && playlist != null) {
                    if (playlist.matches(localAudioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        localAudioService.playerType = AudioManager.STREAM_MUSIC;
                        localAudioService.setAutoPlay(false);

                        Intent svc = new Intent(localAudioService.getPauseAction(), null, this, localAudioService.getClass());
                        startService(svc);
                    }
                }
                break;
            }

            case 17: { // Stop
                AudioService localAudioService = audioService;
                if (localAudioService != null && playlist != null) {
                    if (playlist.matches(localAudioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        localAudioService.playerType = AudioManager.STREAM_MUSIC;
                        localAudioService.setAutoPlay(false);

                        Intent svc = new Intent(localAudioService.getStopAction(), null, this, localAudioService.getClass());
                        startService(svc);
                    }
                }
                break;
            }

            // Stops playback when the row is the service's current track of this playlist, and
            // with a bound cache service resets the stored progress for the row's uri to 0; either
            // change redraws the list.
            case 18: {
                AudioService localAudioService = audioService;
                if (localAudioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(localAudioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        localAudioService.playerType = AudioManager.STREAM_MUSIC;
                        localAudioService.setAutoPlay(false);
                        localAudioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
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

            case 19: { // Delete download
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Records the request, then asks for confirmation; OK opens the system write-settings
        // screen for this package with request code 50, which onActivityResult handles on return.
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = position;

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, REQUEST_ID_ALLOW_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), ok, cancelListener);

    } // requestWriteSettingsPermission

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to okListener, which tells them apart by its which argument, while back
        // or an outside tap goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } // showConfirmDialog

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } // getHandleCustomWindowColor

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int colorBg, int colorFg) {
        // A background of -1 leaves the controls' background as it was; the foreground, where -1
        // means the theme's color, goes to applyToolbarColor.
        if (colorBg != -1) {
            this.toolbarColor = colorBg;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(colorFg);
    } // onToolbarSwatchReady

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    } // isParentReachable

    @Override
    protected boolean isDetailActivity() {
        return false;
    } // isDetailActivity

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private void applyToolbarColor(int preferredFg) {
        // With -1 the text color comes from the toolbar theme, and a theme that does not resolve
        // keeps the previous color. The accent color is derived from the theme with the text color
        // as its fallback. The text color then tints play, pause and stop and colors the title and
        // time text.
        if (preferredFg == -1) {
            int toolbarRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                Context suggestedColor = ThemeUtils.getThemedContext(this, toolbarRes);
                this.toolbarTextColor = ThemeUtils.getTextColor(suggestedColor);
            }
        } else {
            this.toolbarTextColor = preferredFg;
        }

        this.accentColor = this.toolbarTextColor;
        int toolbarRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarRes != 0) {
            Context suggestedColor = ThemeUtils.getThemedContext(this, toolbarRes);
            this.accentColor = ThemeUtils.getAccentColor(suggestedColor, this.toolbarTextColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyToolbarColor

    private static String getEventName() {
        // Example: the category Radio gives radio_event.
        String eventName = EVENT_CATEGORY.toLowerCase() + "_event";
        return eventName;
    }
}
