/*
 * An activity that shows a fixed set of audio tracks, defined in resource arrays, as a list with
 * play, pause and stop controls. Playback runs in AudioService, and download records live in
 * AudioCacheService. The activity binds to both services in onStart and unbinds from both in
 * onStop, and it hears their news through local broadcasts. Where the playlist has to be expanded,
 * a playlist manager service loads, expands and saves it, and the activity reads the result from
 * the manager's static current-playlist slot when a broadcast arrives. Shuffle and repeat choices
 * persist in a named preferences file, while the list scroll position persists in the activity's
 * own preferences. Context menu items set a track as a ringtone, notification or alarm sound after
 * permission checks, share it, manage its cached download, or fetch its details into a dialog.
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

import net.mivorio.dev278432.app406510.AudioService.PlaybackState;
import net.mivorio.dev278432.app406510.CacheItem.CacheState;
import net.mivorio.dev278432.app406510.Playlist.AdvanceMode;
import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistSource;
import net.mivorio.dev278432.app406510.Playlist.RepeatMode;
import net.mivorio.dev278432.app406510.Playlist.ShuffleMode;
import net.mivorio.dev278432.app406510.PlaylistAdapter.ContextMenuListener;
import net.mivorio.dev278432.app406510.PlaylistAdapter.ItemClickListener;

/**
 * Activity for playing music and other audio files.
 */
public class Radio87534 extends MivorioActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {

    private static boolean featureEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent can
     * be reached for the "material" key.
     */
    private static ParentChecker themeHelper = new ParentChecker();
    /**
     * Resource id for the app name, used as the fallback text when sharing; -1 means it is not
     * resolved yet, and onCreate resolves it through AppUtils.
     */
    int themeRes = -1;

    /**
     * Set from onToolbarSwatchReady only when it receives a primary color other than -1, and then
     * used as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * CURRENT_TRACK, PLAYLIST_STATE and LIST_INDEX are keys in the activity's getPreferences
     * store, written by savePlaylistState; the keys from LAST_BAD_7_HTML down to
     * PLAYLIST_IS_EXPANDABLE are Bundle keys used by onSaveInstanceState and onCreate.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String TRACK_INDEX = "net.mivorio.dev278432.app406510.extra.TRACK_INDEX";  // extra for intent
    /**
     * Read in onCreate only on a fresh launch, so a recreated activity does not start the same
     * track a second time.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";      // extra for Activity launch intent
    private static final String AUDIO_PLAYER_TYPE = "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE";  // extra for intent
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch-intent flag; when it is set, onCreate turns off the automatic start of playback.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * These two keys live in the named file returned by getPrefs, which is a different store from
     * the getPreferences store that holds the list position.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Name of the file the playlist manager loads, expands into and saves; it is passed with every
     * manager request and with the reload intent built for download-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio87534_playlist.json";

    /**
     * Loaded by the cache service once it connects, if the file exists.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Radio87534_cache.dat";

    private static final String PLAYLIST_MANAGER_FILENAME_EXTRA = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";

    /**
     * Action of the intent used to bind AudioService in onStart.
     */
    private static final String START_ACTION = "net.mivorio.dev278432.app406510.audio.action.START";

    /**
     * These actions and extras make up the broadcast protocol from the audio service that
     * AudioServiceReceiver handles.
     */
    private static final String STATE_CHANGED_ACTION = "net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "net.mivorio.dev278432.app406510.broadcast.ERROR";
    private static final String STATE_EXTRA = "net.mivorio.dev278432.app406510.extra.STATE";
    private static final String SEEK_POSITION_EXTRA = "net.mivorio.dev278432.app406510.extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT_EXTRA = "net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT";
    private static final String ERROR_MESSAGE_EXTRA = "net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE";

    private static final String RINGTONE_SET_ACTION = "net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR";

    /**
     * Broadcasts from the playlist manager, handled by PlaylistManagerReceiver; STATUS_EXTRA
     * carries a PlaylistStatus name.
     */
    private static final String PLAYLIST_LOADED_ACTION = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.broadcast.ERROR";
    private static final String STATUS_EXTRA = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

    /**
     * Extras for intents sent to the cache service through startService when no bound instance is
     * available.
     */
    private static final String FROM_URI_EXTRA = "net.mivorio.dev278432.app406510.extra.FROM_URI";
    private static final String AUTOPLAY_EXTRA = "net.mivorio.dev278432.app406510.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA = "net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT";

    /**
     * These four values are used as context-menu group ids. Group 6 opens track info, and groups
     * 11 to 19 are handled in onContextItemSelected. Their values match the PERMISSION_REQUEST_*
     * codes, but the two sets belong to different namespaces.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int SHARE_REQUEST_CODE = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending set-as-sound request.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the legacy showDialog API. Dialog 3 is the progress dialog shown while details are
     * fetched, and dialog 2 shows the details.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /** Interface for playing music through phone's speaker. */
    private AudioService audioService;

    /**
     * Assigned in cacheConnection and cleared in onStop. When it is null, download and delete
     * requests fall back to startService intents.
     */
    private AudioCacheService audioCacheService;

    /** Current playlist */
    private Playlist playlist;

    /**
     * For determining if user wants to set ringtone, this option is not offered
     * on a device without phone service.
     */
    private boolean ringtoneAllowed = false;

    /** Same as ringtone but for notifications */
    private boolean notificationAllowed = false;

    /** Same as ringtone but for alarms */
    private boolean alarmAllowed = false;

    /** Whether the share option is offered in the context menu */
    private boolean shareAllowed = true;

    /** Show the share action in the options menu */
    private boolean shareMenuShown = true;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingDownload;

    /**
     * Looked up lazily by resetSeekAndTime. onStop nulls it so the next lookup finds the current
     * view.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setTimeText. It hosts the blink toggling, and it is the view progressUpdater
     * posts through when there is no seek bar.
     */
    private TextView timeCurrentView;
    /**
     * The controls are found in onCreate, and found again lazily in updatePlayPauseButtons if they
     * are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /** Track title is shown in this view */
    private TextView trackTitleView;

    /** Color for the play, pause and stop controls and the track texts */
    private int accentColor = -536870913;

    /** Secondary color derived from the toolbar theme */
    private int secondaryColor = -536870913;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called from onStart or playTrack, so a second bind is not
     * issued before the connection arrives. onStop unbinds if either this flag or serviceBound is
     * set.
     */
    private boolean bindRequested = false;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType audioSource = PlayerType.STREAM;

    /** Intent receiver for messages from audio service */
    private AudioServiceReceiver audioServiceReceiver;

    /** Intent receiver for messages from ringtone service */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Intent receiver for messages from PlaylistManager service */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Start playing when the activity is freshly created and
     * was not opened from the notification.
     */
    private boolean autoPlayOnStart;

    /** Status text shown in track title view */
    private String statusText;

    /** Set while the activity is retained across a configuration change */
    private boolean retainedInstance;

    /** Playlist is expandable and is loaded and saved through the playlist manager */
    private boolean playlistExpandable;

    /** This may refer to a menu item in Option Menu, with a refresh action */
    private MenuItem refreshMenuItem;

    /** Option menu should show refresh menu item */
    private boolean needRefreshAction;

    /** Start the refresh animation as soon as the refresh menu item exists */
    private boolean refreshSpinning;

    /** Current visibility state of the blinking time text */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, and used to post dialog work from the
     * info-fetch callbacks back to that thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Named preferences file that holds the shuffle mode and the repeat mode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /** Track index autoplay should start on, this might be set by the launch Intent */
    private int autoPlayTrack = -1;

    /**
     * Resolution order: the stored preference first, then the playlist's own mode, then the
     * service's mode, and SEQUENTIAL as the last resort. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        if (savedMode != null) {
            mode = ShuffleMode.valueOf(savedMode);
        }
        // mode is still null here only when nothing was stored, because valueOf either returns a
        // constant or throws.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** Connect to player service */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder exposes the service through serviceRef. get() may return null, so the
            // steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, the time and the buttons now that the service is known.
            // updateNowPlaying does nothing unless the service is playing this playlist.
            updateNowPlaying();

            // Blink the time while paused
            if (audioService != null && isPlayingThisPlaylist()) {
                // A service that is already paused on this playlist resumes the blinking time
                // display after a reconnect.
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                    	blinkTimer.start();
                    }
                }
            }

            // Hand our playlist to the service, or adopt the service's copy of it
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // If the service has no tracks, it takes our list. If its list matches ours, we
                // adopt the service's object instead, so the activity, the adapter and the service
                // all share the same current index. Otherwise both lists are left alone, and the
                // service keeps playing its own list.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(current)) {
                        playlist = current;
                    	audioService.playerType = AudioManager.STREAM_MUSIC;
                    	audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                // Autoplay is allowed when the service is stopped, or when it is paused on a
                // different list. For example, a service paused on this playlist blocks autoplay,
                // and one playing anything blocks it too.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over autoPlayOnStart. Both are
                // cleared whether or not playback starts, so a later reconnect does not try again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    /** Action to start playback of selected item. */
    private static final String AUDIO_SERVICE_PLAY_INTENT = "net.mivorio.dev278432.app406510.audio.action.PLAY";

    /** Action to download a track through the audio cache service. */
    private static final String CACHE_SERVICE_DOWNLOAD_INTENT = "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD";

    /**
     * Used by context group 19 when no bound cache service is available.
     */
    private static final String CACHE_SERVICE_DELETE_INTENT = "net.mivorio.dev278432.app406510.AudioCache.action.DELETE";

    /** Connect to audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
    		// The service switches to its own data file before the playlist cache file is loaded;
    		// loadFileIfAvailable does nothing visible here if that file is absent.
    		audioCacheService = (AudioCacheService) ((ServiceBinder)serviceBinder).serviceRef.get();
    		cacheBound = true;
	        audioCacheService.switchCurrentFile("audio_cache.dat");
    		audioCacheService.loadFileIfAvailable(PLAYLIST_CACHE_FILENAME);
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		// The audioCacheService reference stays set until onStop clears it.
    		cacheBound = false;
            pendingDownload = null;
    	}
    };

    /** Update track title and time whenever state changes */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * playback of another list does not move these controls.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (STATE_CHANGED_ACTION.equals(action)) {
                // PlaybackState.valueOf needs STATE_EXTRA to hold a valid constant name; a missing
                // or unknown name makes it throw.
                String stateName = intent.getStringExtra(STATE_EXTRA);
                int playerType = intent.getIntExtra(AUDIO_PLAYER_TYPE, 0);
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, shows the text the service reports, stops
                    // blinking and zeroes the seek bar and the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        clearBlinkVisibility();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it currently shows the "no track" text. For
                    // example, "Song A" becomes "", while the no_track string stays as it is.
                    case Stopped:
                        resetSeekAndTime();
                        updatePlayPauseButtons(false);
                        clearBlinkVisibility();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                    	updatePlayPauseButtons(true);
                        clearBlinkVisibility();
                        break;
                    // Paused swaps in the play button and starts the time text blinking until the
                    // next Preparing, Stopped or Playing state.
                    case Paused:
                    	updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                        	blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so the per-track state they show follows the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // A null title is treated as empty, and an empty title shows the no_track string.
                // A non-empty title is blanked when the service is Stopped and the current status
                // is not no_track, which matches the Stopped branch above.
                String title = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
                if (title == null) {
                    title = "";
                }
                if (title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Stopped && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (TRACK_CHANGED_ACTION.equals(action)) {
            } else if (ERROR_ACTION.equals(action)) {
            	// An error message replaces the title, and statusText along with it, so the error
            	// is saved across recreation.
            	String error = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
            	if (error != null) {
            		setTrackTitle(error);
            	}
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Unlike AudioServiceReceiver, this receiver does not check which list is playing, because
         * it reacts to the activity's own playlist requests.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
            	// Computed before playlist is replaced, so the match is tested against the
            	// previous list. It is true when the service has no list or its list matches ours.
            	boolean startPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Repeat comes from REPEAT_MODE_KEY (OFF when none is stored), shuffle from
                // getPlaylistMode, not from the saved file.
                final RepeatMode repeat = RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
                ShuffleMode shuffle = getPlaylistMode();
                // The manager publishes its result in a static slot; if that slot is null, nothing
                // changes.
                Playlist prefsPlaylist = Radio87534_PlaylistManager.getCurrentPlaylist();
                if (prefsPlaylist != null) {
                	playlist = prefsPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service's current track is carried into the new list before the adapter
                    // is updated, because updateRecycler may autoplay from that list.
                    applyPlaylistSelection(playlist);
                    updateRecycler();
                    // A loaded list is saved again with the modes taken from preferences. The
                    // expanded branch below does not save, because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (startPlaying) {
                        // This hands the list over even when applyPlaylistSelection returned
                        // without doing so.
                        audioService.setPlaylist(playlist);
                    	audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                            	blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // When the manager reports that nothing was loaded, the list is rebuilt by
                // expansion, which also starts the refresh spinner.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
            	boolean startPlaying = audioService != null
            			&& (audioService.getPlaylist() == null
            			|| audioService.getPlaylist().matches(playlist));
                final RepeatMode repeat = RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
                ShuffleMode shuffle = getPlaylistMode();
                Playlist prefsPlaylist = Radio87534_PlaylistManager.getCurrentPlaylist();
                if (prefsPlaylist != null) {
                	playlist = prefsPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistSelection(playlist);
                    updateRecycler();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                    	audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
            	// The spinner stops even when the slot was empty, so a failed result does not
            	// leave it running.
            	stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String status = intent.getStringExtra(STATUS_EXTRA);
                if (status != null) {
                	// valueOf throws if STATUS_EXTRA is not a PlaylistStatus name. Only
                	// ERROR_EXPANDING has an effect here.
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


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87534_activity_title);

        // The controls layout is inflated into the stub. With NO_ID, the inflated root keeps the
        // id from its own layout instead of getting a replacement id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is required; the calls that follow use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeRes == -1) {
            themeRes = AppUtils.getAppNameResId(this);
        }

        boolean showingTrackInfo = false;
        PlaylistExpander expander;
        // Restores the track-info dialog state, the last failed stream URL and the refresh flags.
        // A pending fetch (trackInfoItem) counts as showing info for the refresh decision below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The restored status text is shown at once, before any service connection.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
        	// Only a fresh launch reads the requested track, and -1 means none. After recreation
        	// it stays -1 so rotation does not restart playback.
        	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(Radio87534.AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Automatic start happens only on a fresh launch that did not come from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is loading, the result will arrive by broadcast, so no new request is
        // made.
        if (!Radio87534_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this,
        			R.array.Radio87534_track_types,
                    R.array.Radio87534_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// The local flag includes a fetch restored from the Bundle, while the field
	        	// reflects only a dialog that was open.
	        	final boolean dontRefresh = this.showingTrackInfo || showingTrackInfo;
	        	// The maximum age for loading is 24*60*60*1000 = 86,400,000 ms, or 0 when track
	        	// info is being shown.
	        	startPlaylistLoad(dontRefresh ? 0 : 24 * 60 * 60 * 1000);
	        } else {
		        // A list that does not need expanding is built directly from the four resource
		        // arrays. Shuffle comes from getPlaylistMode, while repeat is fixed to OFF here
		        // rather than read from preferences.
		        expander = new PlaylistExpander(this);
		        expander.folder = "Radio87534/radio_playlist_58";
		        expander = expander.addTracks(this,
		        		R.array.Radio87534_track_files,
		        		R.array.Radio87534_track_titles,
		        		R.array.Radio87534_track_descriptions,
		        		R.array.Radio87534_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
		        expander.id = getClass().getName();
		        playlist = expander.build();
		        updateRecycler();
	        }
        } else {
        	// On a fresh launch the expandable check is repeated. On recreation the Bundle values
        	// are kept, and a running expansion restarts the spinner.
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this,
            			R.array.Radio87534_track_types,
                        R.array.Radio87534_track_files);
            	needRefreshAction = playlistExpandable;
            }
            if (Radio87534_PlaylistManager.isExpanding(this)) {
	        	startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the screen rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors resolve the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // trackInfoItem is non-null only while a fetch is pending, so it is saved only in that
        // case.
        if (trackInfoItem != null) {
            savedState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the restored dialog can open at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
            	trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        	}
        }
        savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(START_PROGRESS, refreshSpinning);
        savedState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();

        final PlayerType initialSource;
        // The player type is read again on each start.
        initialSource = PodcastPreferences.getPlayerType(this);

        audioSource = initialSource;
        // bindRequested keeps this from binding a second time while a bind started earlier is
        // still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
        	Intent intent = (new Intent(START_ACTION, null,this, AudioService.class)
                .putExtra(AUDIO_PLAYER_TYPE, AudioManager.STREAM_MUSIC));
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBindRequested stores what bindService returned, so a failed bind is tried again on
        // the next start.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start, and onStop unregisters it and
        // sets it to null.
        if (audioServiceReceiver == null) {
	        IntentFilter audioServiceFilter = new IntentFilter(STATE_CHANGED_ACTION);
	        audioServiceFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
	        audioServiceFilter.addAction(POSITION_CHANGED_ACTION);
	        audioServiceFilter.addAction(TRACK_CHANGED_ACTION);
	        audioServiceFilter.addAction(ERROR_ACTION);
	
	        audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
	        }
        }

        if (setRingtoneReceiver == null) {
        	IntentFilter setRingtoneFilter = new IntentFilter(RINGTONE_SET_ACTION);
        	setRingtoneFilter.addAction(RINGTONE_ERROR_ACTION);
        	setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
        	if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        	}
        }

        if (playlistManagerReceiver == null) {
        	IntentFilter playlistManagerFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
        	playlistManagerFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
        	playlistManagerFilter.addAction(PLAYLIST_SAVED_ACTION);
        	playlistManagerFilter.addAction(PLAYLIST_EXPANDED_ACTION);
        	playlistManagerFilter.addAction(PLAYLIST_ERROR_ACTION);
        	playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
        	if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        	}
        }

        // On a first start the service is usually not connected yet, so this does nothing until
        // onServiceConnected runs.
        updateNowPlaying();
    }

    /** Reset the seek bar and the elapsed time */
    private void resetSeekAndTime() {
    	// The seek bar may have been cleared by onStop, so it is looked up again.
    	if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
            seekBar.setProgress(0);
    	}
    	setTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean isThisPlaylist = isPlayingThisPlaylist();
        // Pause is shown only when the service is playing and the list it plays is this one; any
        // other case shows Play.
        if (playing && isThisPlaylist) {
        	if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
        	}
    		if(playButton!=null){
    			playButton.setVisibility(View.GONE);
    		}
        	if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
        	}
        	if (pauseButton != null) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
    	} else {
        	if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
        	}
        	if (playButton != null) {
        		playButton.setVisibility(View.VISIBLE);
        	}
        	if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
        	}
        	if (pauseButton != null) {
        		pauseButton.setVisibility(View.GONE);
        	}
    	}
    }

    private boolean isPlayingThisPlaylist() {
        // Needs both the service and a playlist, and matches() decides whether the service's list
        // counts as ours.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** Stop blinking and leave the time text visible */
    private void clearBlinkVisibility() {
        // Blinking stops only when both the timer and the view exist; the time is then left
        // visible.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written back through the manager unless a save is already running.
        if (playlistExpandable) {
        	if (!Radio87534_PlaylistManager.isSaving(this)) {
        		savePlaylist();
        	}
        }

        // A running cache sync is cancelled and dropped so it cannot update a stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Blinking stops and the pending progress updates are removed before the service is
        // unbound.
        clearBlinkVisibility();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Unbinding is tied to the flags set in onStart and playTrack, and all of them are reset
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service reference is dropped, so the code that follows falls back to
        // startService intents.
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

        // The views are cleared so they are looked up again; stopRefreshAnimation also clears
        // refreshSpinning.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Toggles the time text on and off while playback is paused */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each run flips the time text between visible and invisible. Starting from blinkOn false,
        // the first run hides it and the second run shows it again.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the time from the service position, and reposts itself every 1000
     * ms while the service is playing, so the chain ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
		public void run() {
            if(audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                    	seekBar.setProgress(position);
                    	setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                    	setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                    	timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int id) {
    	// Negative ids are ignored.
    	if (id < 0) {
    		return;
    	}

        playTrack(id);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        // Logs a play event; the two getters before this line only build strings.
        Analytics.logEvent("Radio", "Play", "Radio87534");
    }


    private void startRefreshAnimation() {
        // If the menu item does not exist yet, the request is remembered in refreshSpinning, and
        // onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
        	MenuItemCompat.expandActionView(refreshMenuItem);
        	refreshSpinning = false;
        } else {
        	refreshSpinning = true;
        }
    }


    private void stopRefreshAnimation() {
        // Clears the pending flag whether or not the menu item exists.
        if (refreshMenuItem != null) {
        	MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    	refreshSpinning = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks the instance as retained across a configuration change; onPause clears the flag
    	// again.
    	retainedInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu_) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu_);

        // Share is shown as an always-visible action with a fixed icon; otherwise the item is
        // removed from the menu.
        if (shareMenuShown) {
            MenuItem shareItem = menu_.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
        	menu_.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable list. A spin requested before the menu
        // existed is started here.
        if (needRefreshAction) {
        	refreshMenuItem = menu_.findItem(R.id.refresh);
        	if (refreshSpinning) {
                startRefreshAnimation();
        	}
        } else {
        	refreshMenuItem = null;
        	menu_.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu_, true);
    }

    @Override
    public void onDestroy() {
    	// The pending info fetch is cancelled and its item dropped, so no fetch result is acted on
    	// after destruction.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be separate
     * objects, then persists it with a synchronous commit so getPlaylistMode reads the new value
     * right away.
     */
    private void setShuffleMode(ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its setter, the activity's list through its field, and the
     * mode is then persisted under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Reused toast so that a new message replaces the one still showing */
    private Toast toast = null;

    /**
     * A single Toast instance is reused, so a new message replaces the one still on screen instead
     * of queueing behind it. Empty or null messages are ignored.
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
     * Used by setAsSound to refuse when external storage is not mounted.
     */
    private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
    	return "Radio".toLowerCase() + "_event";
    }


    /**
     * Asks the manager to expand the list from the resource arrays and to save the result to
     * PLAYLIST_FILENAME; the result arrives as PLAYLIST_EXPANDED or an error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio87534_PlaylistManager.class);

        // An empty list carrying the folder, the modes and the id is placed in the manager's
        // static slot before the service starts, so the manager has something to fill.
        PlaylistExpander expander = new PlaylistExpander(this);
    	String playlistKey = "Radio87534/radio_playlist_58";
        expander.folder = playlistKey;
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist tempPlaylist = expander.build();
        Radio87534_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
        		R.array.Radio87534_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Radio87534_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Radio87534_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Radio87534_track_types);

        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PlaylistManagerReceiver gets EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a request left pending resumes if permission
        // is now granted; otherwise the pending request is cleared.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                	setAsSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
            	pendingPermissionCode = -1;
            	pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The manager saves the playlist it finds in its static slot, so the slot is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.action.SAVE", null,
                this, Radio87534_PlaylistManager.class);

        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);

        Radio87534_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void setTimeText(String text) {
    	if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }

    /**
     * Does nothing unless the service is playing this list. The title is taken from the service
     * only when the title view reference was cleared, which happens after onStop or playTrack;
     * otherwise broadcasts keep it current.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
            	if (trackTitleView == null) {
            		setTrackTitle(audioService.getNowPlayingText());
            	}
                int position = audioService.getPosition();
            	String positionText = "0:00";
            	// A position of -1 shows "0:00".
            	if (position != -1) {
            		positionText = TimeFormatter.format(position);
            	}
                setTimeText(positionText);
                if (audioService.isPlaying()) {
                	if (timeCurrentView != null) {
                		// Any pending update is removed before a new one is posted, so only one
                		// progressUpdater chain runs at a time.
                		timeCurrentView.removeCallbacks(progressUpdater);
                		timeCurrentView.postDelayed(progressUpdater, 1000);
                	}
                }
            } else {
            	setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void setTrackTitle(String trackTitle) {
    	// statusText keeps the shown text for the Bundle and for the Stopped and no_track checks.
    	statusText = trackTitle;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
    	}
    }

	/**
	 * The manager receives the file name and a maximum age in milliseconds; onCreate and onRestart
	 * pass 86,400,000 for one day.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.action.LOAD", null,
                this, Radio87534_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
	}

    private void updateRecycler() {
    	if (recyclerView == null) {
    		return;
    	}
        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap in the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio87534));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Applies the same autoplay rules as onServiceConnected. When neither a track nor autoplay
        // is pending, it returns early.
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
        		boolean match = playlist.matches(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        	} else if (autoPlayOnStart) {
        		boolean match = playlist.matches(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
        		}
        	} else {
        		return;
        	}
        	autoPlayOnStart = false;
        }
	}

    /**
     * Hands a newly loaded playlist to the service, keeping the track the
     * service is currently on selected.
     */
    private void applyPlaylistSelection(Playlist newPlaylist) {
        // A null service or null list skips everything, and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list is not the activity's list and does not match the new
                // one, the method returns without handing anything over.
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its item is the one playing. Otherwise
                    // the playing item is located in the new list, first by item and then by URI,
                    // and -1 means it was not found.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is invalid in the new list leaves that list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied over so rows show the same state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Works in the background to bring cache records into line with the files on disk and with the
     * player state; it reads the activity's fields through the activity reference. It returns
     * whether any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio87534 activity;

        @Override
        protected Boolean doInBackground(Void... voidParams) {
            boolean modified = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // ok gates every file-existence check, so with no storage every cached file counts
                // as missing. downloading gates queued downloads.
                boolean ok = NetworkState.isStorageAvailable();
                boolean downloading = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean found = false;
                    AudioItem currentItem;
                    // For a list other than the playing one, an empty placeholder stands in for
                    // the current item, so the comparisons below run without null checks.
                    boolean isPlaylistCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isPlaylistCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int max = activity.playlist.size();

                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {    // ignore if we don't even have record for file
                                    CacheItem cache = activity.audioCacheService.getCacheItem(url);
                                    // A record flagged as cached whose file is missing, or whose
                                    // file name is null or empty, has its flag cleared.
                                    if (cache.cached) {
                                        found = ok && activity.audioCacheService != null
                                                 && cache.fileName != null && cache.fileName.length() > 0
                                                 && new File(activity.audioCacheService.getCachedPath(cache.fileName)).exists();
                                        if (!found) {
                                            activity.audioCacheService.setItemFlag(url, false);
                                            modified = true;
                                        }
                                    } else if (cache.state == CacheState.DOWNLOADED) {
                                        found = ok && activity.audioCacheService != null
                                                && cache.fileName != null && cache.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachedPath(cache.fileName)).exists();
                                        if (found) {
                                            activity.audioCacheService.setItemFlag(url, found);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                        }
                                        modified = true;
                                    }

                                    CacheState state = cache.state;
                                    // Queued items start downloading only when downloads are
                                    // allowed, and only for downloadable tracks that are not live
                                    // streams.
                                    if (downloading && state == CacheState.QUEUED) {
                                    	if (item.isDownloadable() && !item.type.isLiveStream()) {
    	                                    activity.audioCacheService.downloadDefault(item.uri);
                                    	}
                                    } else if (state == CacheState.PLAYING
                                            || state == CacheState.STREAMING) {
                                        if (!isPlaylistCurrent || !current) {
                                            activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                            }
                            // The current track's record is set from the service on every pass:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isPlaylistCurrent && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {        // audioService is null
                    // Without a service, only the file checks run, and playback states are left as
                    // they are.
                    boolean found = false;
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {    // ignore if we don't even have record for file
                                    CacheItem cache = activity.audioCacheService.getCacheItem(url);
                                    if (cache.cached) {
                                        found = ok && activity.audioCacheService != null
                                                    && cache.fileName != null && cache.fileName.length() > 0
                                                    && new File(activity.audioCacheService.getCachedPath(cache.fileName)).exists();
                                        if (!found) {
                                            activity.audioCacheService.setItemFlag(url, false);
                                            modified = true;
                                        }
                                    } else if (cache.state == CacheState.DOWNLOADED) {
                                        found = ok && activity.audioCacheService != null
                                                    && cache.fileName != null && cache.fileName.length() > 0
                                                    && new File(activity.audioCacheService.getCachedPath(cache.fileName)).exists();
                                        if (found) {
                                            activity.audioCacheService.setItemFlag(url, found);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return modified;
        }


        @Override
        protected void onPostExecute(Boolean modified) {
            // A cancelled task, or one that changed nothing, leaves the rows alone.
            if (!isCancelled() && modified && activity.recyclerView != null) {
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


    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Holds the result of bindService, so onStop unbinds only after a bind that succeeded.
     */
    private boolean cacheBindRequested;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Before Android M there is no write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                writeAllowed = false;
            }
        }
        return writeAllowed;
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Records the pending sound type and track, then offers the system write-settings screen for
     * this package. The answer comes back through onActivityResult with SETTINGS_REQUEST_CODE.
     * Declining or cancelling clears the pending request.
     */
    private void showWriteSettingsDialog(final int whichSound, final int trackIndex) {
        pendingPermissionCode = whichSound;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener yesNoListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    	pendingPermissionCode = -1;
                    	pendingTrackIndex = -1;
                         break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	pendingPermissionCode = -1;
            	pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                yesNoListener, cancelListener);
    }

    /**
     * These codes double as permission request codes, so onRequestPermissionsResult can tell which
     * sound to set.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * -1 in both fields means no request is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;


    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id) {
        // Each menu item's id is the track index and its group id is the action, which lets
        // onContextItemSelected act without saving any extra state. Nothing is added for an
        // invalid index.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also requires phone service.
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(RINGTONE_REQUEST_CODE, id, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_REQUEST_CODE, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_REQUEST_CODE, id, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (shareAllowed) {
                menu.add(SHARE_REQUEST_CODE, id, 0, R.string.audio_context_menu_share);
            }
        }
    }


    private void setAsSoundWithPermission(int whichSound, int trackIndex) {
        // Check if we have write permission 
        this.pendingPermissionCode = whichSound;
        // Stored before any dialog, so the asynchronous answers can finish the request.
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, a rationale dialog is shown first when the platform suggests
        // one; otherwise permission is requested directly, with the sound code as the request
        // code.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user before asking again.
                DialogInterface.OnClickListener yesNoListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // Reads pendingPermissionCode when the button is clicked, so it
                                // uses whatever request is pending at that moment.
                                ActivityCompat.requestPermissions(Radio87534.this, permissions, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            	pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        yesNoListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, whichSound);
            }
        } else {
            // With permission already granted, the sound is set at once, and an unknown code does
            // nothing. The pending request is cleared either way.
            switch (whichSound) {
                case PERMISSION_REQUEST_RINGTONE:
                	setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                	setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                	setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        	pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * A grant sets the pending track as the matching sound type. Every result, whether granted,
     * denied or handled by super, clears the pending request afterwards.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    	pendingPermissionCode = -1;
        pendingTrackIndex = -1;
        return;
    }


    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundName;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundName;
    }


    /**
     * Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and phone
     * service for ringtones. Each failure shows a long toast. SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            String soundName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getSoundTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else { // start the ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service, and only an explicit
        // PHONE_TYPE_NONE means there is none.
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasService;
    }

    /**
     * Builds the share line as title plus the parts that are present. Title "Song" with artist "A"
     * and year "1999" gives "Song (A, 1999)"; with only album "B" it gives "Song (B)". Web links
     * get their uri appended after a space. With no title the uri alone is used, and an item with
     * neither, or a null item, gives an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String text = title;
                // Only the parts that are present go inside the parentheses, separated by ", ".
                // Artist, album and year together give "Song (A, B, 1999)", and a year alone gives
                // "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                	text = title + " (";
                	if (hasArtist) {
                		text += artist;
                		if (hasAlbum) {
                			text += ", " + album;
                			if (hasYear) {
                				text += ", " + year;
                			}
                		} else {
                        	if (hasYear) {
                        		text += ", " + year;
                        	}
                		}
                	} else {
                		if (hasAlbum) {
                			text += album;
                			if (hasYear) {
                				text += ", " + year;
                			}
                		} else {
                        	if (hasYear) {
                        		text += year;
                        	}
                		}
                	}
                	text += ")";
                }
                // For remote items the URI follows after a space; local tracks get no URI.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                    	text += " ";
                    }
                    text += item.uri;
                }
                listeningTo = text;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        // Non-empty text is passed as the argument of the listening_to string, so the examples in
        // the method comment are the inner part of the line that is returned.
        String listeningLine = listeningTo.length() == 0 ? "" : getString(R.string.listening_to, listeningTo);
        return listeningLine;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        String message;
        // An item id of -1 goes to super, and so does any group this switch does not know.
        if (id != -1) {
            int groupId = item.getGroupId();
            // Group 6 is the track-info item. It stores the item and shows the progress dialog,
            // whose onPrepareDialog starts the fetch.
            if (groupId != 6) {
                switch (groupId) {
                    case RINGTONE_REQUEST_CODE:
                        if (!ringtoneAllowed) {
                            break;
                        }
                        // On M and later, the write-settings grant is obtained first and storage
                        // permission second. Each group returns immediately if its option is
                        // turned off.
                        if (canWriteSettings()) {
                        	setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, id);
                        } else {
                            showWriteSettingsDialog(PERMISSION_REQUEST_RINGTONE, id);
                        }
                        break;
                    case NOTIFICATION_REQUEST_CODE:
                        if (!notificationAllowed) {
                            break;
                        }
                        if (canWriteSettings()) {
                        	setAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                        } else {
                            showWriteSettingsDialog(PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                        break;
                    case ALARM_REQUEST_CODE:
                    	if (!alarmAllowed) {
                            break;
    					}
                        if (canWriteSettings()) {
                        	setAsSoundWithPermission(PERMISSION_REQUEST_ALARM, id);
                        } else {
                            showWriteSettingsDialog(PERMISSION_REQUEST_ALARM, id);
                        }
    					break;
                    // Shares the track's listening line, or the app name when the line is empty,
                    // through the system chooser for text/plain.
                    case SHARE_REQUEST_CODE: {
                		if (!shareAllowed)  {
                			break;
                		}
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track =  playlist.getItem(id);
                            if (track != null) {
                                String listeningLine = buildListeningText(track);
                                if (listeningLine.length() == 0) {
                                    String subtitle =  AppUtils.getAppName(this, themeRes);
                                    listeningLine = getString(R.string.listening_to, subtitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningLine);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        break;
                    }

                    // Downloads the track and then plays it. The cache service receives a
                    // PendingIntent for AudioService carrying the track index, the player type,
                    // the playlist id, the manager prefix and the title, plus a nested
                    // PendingIntent that reloads the playlist file.
                    case 11:
                    	if (playlist != null) {
                    		AudioItem audioItem = playlist.getItem(id);
                    		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Ask the cache service to download and then play the track
	                            int requestId = RequestCodes.next();
	                            // Each of the two PendingIntents gets its own request code from
	                            // RequestCodes.
	                            Playlist tempPlaylist = playlist;
	                        	String title = audioItem.title;
	                            Intent playIntent = new Intent(AUDIO_SERVICE_PLAY_INTENT,
	    		        					null, this, AudioService.class);
	    		        		playIntent.putExtra(TRACK_INDEX, id);
	    			            playIntent.putExtra(AUDIO_PLAYER_TYPE, AudioManager.STREAM_MUSIC);
	                            if (tempPlaylist != null) {
	                            	playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", tempPlaylist.id);
	                            }
		                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
		                            	Radio87534_PlaylistManager.getActionPrefix());
	                            if (title != null && !title.isEmpty()) {
		                			playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
	                            }
	                    		Intent loadIntent = Radio87534_PlaylistManager.createLoadIntent(
	                    				this, PLAYLIST_FILENAME);
	                    		playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
	                    				PendingIntent.getService(this,
	                    						RequestCodes.next(), loadIntent, 0));
	        	        		PendingIntent playPendingIntent = PendingIntent.getService(this,
	        	        				requestId, playIntent, 0);
	                    		if (playPendingIntent != null) {
	                                // A bound cache service is called directly; otherwise the same
	                                // request goes out as a DOWNLOAD intent with the autoplay
	                                // extras.
	                                if (audioCacheService != null) {
	                                	audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
	                                } else {
	                                	Intent serviceIntent = (new Intent(CACHE_SERVICE_DOWNLOAD_INTENT, null,
	                                			getApplicationContext(), AudioCacheService.class));
	                                	serviceIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
	                                	serviceIntent.putExtra(AUTOPLAY_EXTRA, true);
	                                	serviceIntent.putExtra(AUTOPLAY_INTENT_EXTRA, playPendingIntent);
	                        	        startService(serviceIntent);
	                                }
	                                getAnalyticsEvent();
	                                getActivityTitleForAnalytics();
	                                Analytics.logEvent("Radio", "Play", "Radio87534");
	                    		} else {
        	        				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    		}
                    		}
                    	}
                    	break;

                    // Download only: no autoplay, and the same live-stream and downloadable checks
                    // as group 11.
                    case 12:
                    	if (playlist != null) {
                    		AudioItem audioItem = playlist.getItem(id);
                    		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                	Intent downloadIntent = (new Intent(CACHE_SERVICE_DOWNLOAD_INTENT, null,
                                			getApplicationContext(), AudioCacheService.class));
                                	downloadIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                	downloadIntent.putExtra(AUTOPLAY_EXTRA, false);
                                	startService(downloadIntent);
                                } else {
                                	audioCacheService.downloadDefault(audioItem.uri);
                                }
                    		}
                    	}
                    	break;

                    // Cancelling a download requires a bound cache service.
                    case 13:
                    	if (playlist != null && audioCacheService != null) {
                    		AudioItem audioItem = playlist.getItem(id);
                    		if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                    	}
                    	break;

                    // Groups 14 and 15 both start the chosen track.
                    case 14:
                    case 15:
                        playTrack(id);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87534");
                        break;

                    // Pause and stop (group 17) act only when the chosen row is the current track
                    // of the list the service is playing.
                    case 16:
                        if (audioService != null) {
                            boolean currentTrack = playlist != null
                                    && playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id);
                            if (currentTrack) {
                                audioService.playerType = AudioManager.STREAM_MUSIC;
                                audioService.setAutoPlay(false);
                                Intent intent2 = new Intent(audioService.getPauseAction(),
                                		null, this, audioService.getClass());
                                startService(intent2);
                            }
                        }
                        break;

                    case 17:
                        if (audioService != null) {
                            boolean currentTrack = playlist != null
                                    && playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id);
                            if (currentTrack) {
                                audioService.playerType = AudioManager.STREAM_MUSIC;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(),
                                		null, this, audioService.getClass()));
                            }
                        }
                        break;

                    // Resets the saved progress to 0. The current track is also stopped first;
                    // another track changes only when the cache service is bound.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean currentTrack = playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id);
                            boolean playlistChanged = false;
                            if (currentTrack) {
                                audioService.playerType = AudioManager.STREAM_MUSIC;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(id), 0);
                                }
                                playlistChanged = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(id), 0);
                                    playlistChanged = true;
                                }
                            }
                            if (playlistChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached file, falling back to a DELETE intent when no cache
                    // service is bound.
                    case 19:
                    	if (playlist != null) {
                    		AudioItem audioItem = playlist.getItem(id);
                    		if (audioItem != null) {
                                if (audioCacheService != null) {
                                	audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                	Intent deleteIntent = (new Intent(CACHE_SERVICE_DELETE_INTENT, null,
                                			getApplicationContext(), AudioCacheService.class));
                                	deleteIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                        	        startService(deleteIntent);
                                }
                        	}
                    	}
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            // Every group handled by the switch returns true, including those that stopped early
            // because their option was off.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The stream URL whose last info fetch failed; hasNewHtml skips a new fetch for it. It is
     * restored from the Bundle.
     */
    volatile String lastBadHtml;
    /**
     * Non-null only while a fetch is pending, and saved across recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Inflated in onCreateDialog and read by updateTrackInfoViews and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True from the moment details are ready until dialog 2 is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;


    /**
     * Can be called from a fetch callback, so the pending state is cleared at once and the UI work
     * is posted to handler. For an item titled "Station" with song "X", the title becomes
     * "Station", two line separators, then "X". Known info also builds the station lines: status,
     * listeners, peak, maximum and bitrate.
     */
    @SuppressWarnings("CheckStyle")
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoItem = null;
   		trackInfoTask = null;
        if (handler != null) {
        	handler.post(new Runnable() {
        		@Override
        		public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String newline = System.getProperty("line.separator");
                    // Missing info, or the unknown marker, shows only the item title and no
                    // station details.
                    if (info == null || info == StreamInfo.unknown()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder stationInfo = new StringBuilder();
                        String status = getString(R.string.metadata_status_offline);
                        // A status of 0 is shown as offline; any other value as online.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        stationInfo.append(status).append(newline);
                        stationInfo.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                        		info.uniqueListeners)).append(newline);
                        stationInfo.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline);
                        stationInfo.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline);
                        stationInfo.append(getString(R.string.metadata_bitrate, info.bitrate));
                    	trackInfoShoutcast = stationInfo.toString();
                    }
                    // Artist, album and year are cleared so details from an earlier track do not
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
        		}
    		});
        }
    };

    /** Ends a finished fetch, as showTrackInfo does first. */
    void clearTrackInfo() {
        trackInfoItem = null;
        trackInfoTask = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }


    /**
     * True for any non-null URL that differs from lastBadHtml, so a null lastBadHtml allows every
     * URL. A null URL gives false.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNewHtml = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
            	hasNewHtml = true;
            }
    	}
    	return hasNewHtml;
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog calls it for dialog 2. */
    void updateTrackInfoViews() {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    	titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, station, description) shows its heading,
                // divider and text only when its string is non-empty, and otherwise hides all
                // three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                    	artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                    	artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                    	artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                    	artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                    	artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                    	artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                    	albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                    	albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                    	albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                    	albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                    	albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                    	albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                    	yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                    	yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                    	yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                    	yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                    	yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                    	yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                    	shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                    	shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                    	shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                    	shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                    	shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                    	shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                    	descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                    	descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                    	descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can reach its target. It happens only when a description is shown.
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
                } else {
                    if (descriptionHeading != null) {
                    	descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                    	descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                    	descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Runs on every showDialog, so showing dialog 3 again starts a new fetch for the item that is
     * then pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            updateTrackInfoViews();
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Without a pending item, the progress dialog is removed through a post.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                	// A live stream is fetched as stream info, unless its URL is the last one that
                	// failed, in which case unknown info is shown at once.
                	if (hasNewHtml(item.uri)) {
                    	trackInfoItem = item;
                		StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio87534StreamInfoListener(this, item));
                		trackInfoTask = streamInfoTask;
            			streamInfoTask.execute(new String[] { item.uri });
            			return;
                	}
                	showTrackInfo(item, StreamInfo.unknown());
                	return;
                }
                trackInfoItem = item;
                // Copies the fields on the callback's thread, clears the pending state, then posts
                // the dialog swap to handler.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        final String title = (trackInfo != null) ? trackInfo.title : null;
                        final String album = (trackInfo != null) ? trackInfo.album : null;
                        final String artist = (trackInfo != null) ? trackInfo.artist : null;
                        final String year = (trackInfo != null) ? trackInfo.year : null;
                        trackInfoItem = null;
                        trackInfoTask = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read from the APK. For folder "music" and URI "a.mp3" the path
                // is "music/a.mp3", and an empty or null folder leaves "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio87534/radio_playlist_58";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                        	handler.post(new Runnable() {
                        		@Override
                        		public void run() {
                        			showTrackInfo(item, StreamInfo.unknown());
                        		}
                    		});
                        }
                        return;
                    }
                }
                // Any other track is fetched remotely by URI.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { item.uri });
                return;
            }
            if (handler != null) {
            	handler.post(new Runnable() {
            		@Override
            		public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
            		}
        		});
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case TRACK_INFO_DIALOG:
        	{
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
                // reach the fields in it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
        		.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Both the OK button and cancelling end the showing state, so recreation
                    	// does not reopen the dialog.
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
        	}
            break;
        case GET_TRACK_INFO_DIALOG:
        	{
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface dialog) {
                    	// Cancelling also removes the cached dialog, so the next showDialog
                    	// creates it fresh and prepares a new fetch.
                    	if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                    	}
                    }
                });
        	}
            break;
        default:
        	dialog = super.onCreateDialog(id);
    		break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            	// The list position and state are saved before the expansion replaces the list.
            	savePlaylistState();
            	// startRefreshAnimation() should be called by expandPlaylist
            	expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87534");
                handled = true;
                break;
            // The repeat options need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
            	{
                	String title = "";
                	// Prefers the service's now-playing text, ignoring the no_track text, with the
                	// URI added for remote items; this applies even when the service plays another
                	// list.
                	if (audioService != null && audioService.hasTrack()) {
                        String currentTitle = audioService.getNowPlayingText();
                        if (currentTitle != null && currentTitle.length() > 0
                        		&& !currentTitle.equals(getString(R.string.no_track))) {
	                        title = getString(R.string.listening_to, currentTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                        	if (title.length() > 0) {
                        		title += " ";
                        	}
                        	title += audioItem.uri;
                        }
                	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                		// Without a service track, the playlist's current item supplies the line.
                		title = buildListeningText(playlist.getCurrentItem());
                	}
                	// The app name is the last fallback, so the shared text is never empty.
                	if (title.length() == 0) {
                		title = getString(R.string.listening_to, AppUtils.getAppName(this, themeRes));
                	}
                    
            		Intent share = new Intent(Intent.ACTION_SEND);
            		share.setType("text/plain");
            		share.putExtra(Intent.EXTRA_TEXT, title);
            		startActivity(share);

            		handled = true;
            	}
                break;
            // The shuffle items leave handled false, so super also receives them.
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Scrolls to the list index saved by savePlaylistState, defaulting to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /** Save list position and playlist state */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is completely visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    // Needs a non-null playbackState, since name() is called on it.
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tell service to skip to particular track
     * @param trackIndex Index of the track to play.
     */
    private void playTrack(int trackIndex) {
        // The index is set on the list first. The item is then read through the adapter, so
        // nothing is sent without an adapter or when the index has no item.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
        	audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX, trackIndex);
            startService(intent);

            // Clearing the view reference makes updateNowPlaying take the title from the service.
            trackTitleView = null;
            // Without a connection, the play intent is used to bind, and updateNowPlaying runs
            // later from onServiceConnected.
            if (serviceBound) {
                updateNowPlaying();
            } else {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary of -1 means no color, and the bar is left as it is; the accent is passed on,
        // where -1 means it is resolved from the theme.
        if (primary != -1) {
            toolbarColor = primary;
            final LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and state each time the activity leaves the foreground.
        savePlaylistState();
        retainedInstance = false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, an expandable list that was last expanded is expanded again, and one
        // that was saved is reloaded with a one-day maximum age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio87534_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
	}


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


	@Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Written only in onCreate.
	 */
	private int lastRotation = -1;


	@Override
    public void onClick(View view) {
        if (view != null) {
            String message;
            // Computed once before the switch; prev and next use it to decide between service
            // actions and local moves.
            boolean thisPlaylist = isPlayingThisPlaylist();
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                    	audioService.setPlaylist(playlist);
                    	audioService.playerType = AudioManager.STREAM_MUSIC;
                        Intent intent = (new Intent(audioService.getPlayAction(), null, this, audioService.getClass()));
                        // Plays the list's current index, or 0 when there is no list.
                        intent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(AUDIO_PLAYER_TYPE, AudioManager.STREAM_MUSIC);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87534");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = (new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
            		// thisPlaylist already implies that the service is non-null.
            		if (thisPlaylist) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
		                // When another list is playing, the local selection moves and the rows are
		                // redrawn without touching playback.
		                playlist.previous();
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null) {
		                    adapter.notifyDataSetChanged();
		                }
                    } else {
            	        message = getString(R.string.error_no_playlist);
        	            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
            		if (thisPlaylist) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null) {
		                    adapter.notifyDataSetChanged();
		                }
                    } else {
            	        message = getString(R.string.error_no_playlist);
        	            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the resolved mode.
                case R.id.indicator_shuffle:
                    ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        shuffleMode = ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing mode counts
                    // as OFF.
                    RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                   }
                    break;
                default:
                    break;
            }
        }
    }

    private void applyToolbarColors(int accent) {
    	// With -1 the accent comes from the text color of the toolbar theme. If the theme
    	// attribute is missing, accentColor keeps its current value.
    	if (accent == -1) {
            final int defaultThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (defaultThemeAttr != 0) {
                Context context = ThemeUtils.getThemedContext(this, defaultThemeAttr);
                accent = ThemeUtils.getTextColor(context);
                accentColor = accent;
            }
        } else {
	    	accentColor = accent;
        }
    	secondaryColor = accentColor;
        // The secondary color comes from the theme accent, with accentColor as the fallback
        // argument.
        final int defaultThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (defaultThemeAttr != 0) {
        	Context context = ThemeUtils.getThemedContext(this, defaultThemeAttr);
        	secondaryColor = ThemeUtils.getAccentColor(context, accentColor);
        }
		ImageView playIcon;
        // The play, pause and stop icons are tinted, and the title and time texts colored, with
        // the same accent.
        playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle;
        trackTitle= (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent;
        timeCurrent= (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
        	timeCurrent.setTextColor(accentColor);
        }
        ImageView stopIcon;
        stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
        	stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87534_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


	@Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        boolean reachable = themeHelper.isReachable(this, "material");
        return reachable;
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
