/*
 * Runs a radio-style playlist screen. It builds a playlist from resource arrays or loads one
 * through Radio77634_PlaylistManager, shows it in a RecyclerView, and drives playback through a
 * bound AudioService, while a bound AudioCacheService handles downloads. The manager's results
 * come back through Radio77634_PlaylistManager.getCurrentPlaylist and local broadcasts, and
 * PlaylistManagerReceiver turns them into the shared playlist field, adapter updates and the
 * service's playlist. onStart binds both services and registers three local receivers, and onStop
 * saves the playlist and undoes each of these. Playback events reach the controls through
 * AudioServiceReceiver only while this screen's playlist matches the service's. Context and
 * options menus lead into ringtone setting gated by two permission steps, sharing, cache downloads
 * and a track info dialog fed by background lookup tasks.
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
 * Serves as the click listener for the control buttons and as PlaylistAdapter's item and
 * context-menu listener, so row taps arrive in onItemClick and row long-presses in
 * onCreateContextMenu(ContextMenu, int).
 */
public class Radio77634 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One stored file name is passed to the manager for load, expand and save, so all three
     * requests work on the same playlist file.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio77634_playlist.json";
    /**
     * The cache service loads this file when it connects, right after being switched to a fixed
     * cache file name.
     */
    private static final String CACHE_FILE_NAME = "Radio77634_cache.dat";
    /**
     * Age limit for playlist load requests, 24 hours in milliseconds; onCreate passes 0 instead
     * while track info is showing or being fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * The info dialog uses this id, and DIALOG_TRACK_INFO + 1 (3) is the progress dialog shown
     * while the info is fetched; onCreateDialog and onPrepareDialog switch on both.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Launch intent extra holding a track index to play at start; it is read only when there is no
     * saved state, and -1 means none.
     */
    static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * When true in the launch intent, the default auto-play of track 0 on a fresh launch is
     * suppressed.
     */
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Carries the playlist position in play intents sent to the audio service, both from playTrack
     * and from the play button.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev278432.app406510.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev278432.app406510.extra.FROM_URI";
    private static final String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    /**
     * Used when the cache service is not bound, so a download request still reaches it through
     * startService.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD";

    // Player type handed to the audio service for this activity
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * These codes are stored in permissionRequest and used as the permission request code, so
     * requestStoragePermission and onRequestPermissionsResult both map each one to a
     * RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for coming back from the system write-settings screen; onActivityResult
     * continues the ringtone chain on it.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS_PERMISSION = 50;

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * The group id selects the action in onContextItemSelected, while the item id carries the
     * row's playlist position, so these values must stay distinct from each other.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    private static boolean flagEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last toolbar swatch color, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Text last set as the track title; kept even when the view is missing, saved with instance
     * state, and compared with the no_track text when playback stops.
     */
    private String statusText;
    /**
     * Set by the audio connection and cleared in onDestroy; nearly every caller checks it for null
     * because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheConnected;
    /**
     * Holds the return value of bindService, so onStop only unbinds a binding that was actually
     * made and a failed bind is tried again on the next onStart.
     */
    private boolean cacheBindRequested;
    /**
     * Null until the cache connection arrives and again after onStop; callers that need it while
     * null send startService intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated view of the info dialog; refreshTrackInfoUi fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; saved with instance state and reapplied after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts feed the info dialog and are all saved and restored with instance state,
     * so a recreated activity can fill the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; onSaveInstanceState stores it, and its presence on
     * restore makes onCreate request the playlist with age 0.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose lookup gave no stream data; isNewBadHtml compares against
     * it so that same URL is not looked up again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand; it decides
     * between a background load and a direct build, and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification; the first point where
     * both the playlist and the service exist plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view serves as the busy indicator; null before the menu is
     * created and when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; also saved with instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK or cancel;
     * refreshTrackInfoUi fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; replaced by load and expand broadcasts, and replaced by the
     * service's own instance when the two match on connect.
     */
    private Playlist playlist;
    private CacheSession cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the app name resource id, which the share fallback text uses.
     */
    int themeResId = -1;
    /**
     * The pending ringtone request and its track index, kept across the permission dialogs and the
     * settings screen; -1 in both means nothing is pending, and every end path resets them.
     */
    private int permissionRequest = -1;
    private int permissionTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starts at a fixed default and is replaced by applyToolbarTheme, which tints the controls
     * with it.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Derived from the toolbar theme in applyToolbarTheme, falling back to toolbarThemeColor.
     */
    private int accentColor = -536870913;
    private boolean audioBound = false;
    /**
     * Stops a second bindService before the first connection arrives; onStop unbinds when either
     * audioBound or this flag is set and then clears both.
     */
    private boolean audioBindRequested = false;
    /**
     * With these false, onCreateContextMenu adds no ringtone, notification or alarm items and
     * onContextItemSelected ignores those groups.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays and is shown as a toolbar
     * action.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time text; each blinker tick applies it and then flips it.
     */
    private boolean titleVisibleToggle = false;
    /**
     * Created during construction on the main thread, so posted runnables run there; lookup
     * callbacks use it to show dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent, or -1; consumed once by whichever of onServiceConnected
     * and refreshPlaylistAdapter first finds both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * On binding it adopts the service and reconciles playlists: a service with no or an empty
     * playlist receives this one, a matching one replaces the local copy so both share one
     * instance, and a different one is left untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            Playlist audioPlaylist;
            // Refreshes title, time and buttons now that the service is known; it does nothing
            // unless the playlists match.
            updateNowPlayingUi();
            // A paused matching playlist should not keep blinking the time text, so the blinker is
            // stopped here.
            if ((audioService != null) && (isPlayingPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    && blinker != null) {
                blinker.stop();
            }
            if ((playlist != null) && (audioService != null)) {
                audioPlaylist = audioService.getPlaylist();
                // The service receives this playlist with auto-play off, so binding alone does not
                // start playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(audioPlaylist)) {

                    // Taking the service's instance means index and playback state changes made by
                    // the service show up in the list; the adapter is pointed at the same
                    // instance.
                    playlist = audioPlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Auto-play is allowed only when the service is stopped, or paused on another
                // playlist. Example: the service is paused on this playlist and autoPlayTrack is
                // 2, so mayPlay is false, nothing plays, and the request is still cleared.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit launch track takes precedence over the default track 0, and either
                // request is consumed once whether or not it played.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Binding callback for the cache service; onStop clears the reference and both flags itself,
     * since the disconnect callback only runs when the service dies.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            // The service is switched to a fixed file name first, and only then is this screen's
            // cache file loaded if present; the order matters because the load follows the switch.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable(CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheListener = null;
        }
    };

    /**
     * Blinks the time text by toggling its visibility on each tick; Preparing, Playing and Stopped
     * events start it, while Paused, onDestroy and a paused matching playlist stop it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if ((currentTimeView != null)) {
                currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and reposts itself; it stops
     * reposting as soon as the service is not playing. A position of -1 means no position and
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through the time view, the same view updateNowPlayingUi posts to and onStop
                    // removes from.
                    position = audioService.getPosition();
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
        }
    };

    /**
     * Builds the shared text from whatever metadata exists. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". Without a title it falls back to the URL. When
     * isRemote is true, the URL follows after a space. The result is wrapped in the
     * listening_to format string, and is empty when there is nothing to describe.
     */
    private String buildNowPlayingText(AudioItem track) {
        StringBuilder sb = new StringBuilder();
        if ((track != null)) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                sb.append(title);
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    // Commas go only between parts that are present. Example: no artist, album "B"
                    // and year "1999" give "Song (B, 1999)"; only a year gives "Song (1999)".
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        sb.append(year);
                    }
                    sb.append(')');
                }
                if (track.isRemote()) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(track.uri);
                }
            } else {
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    sb.append(track.uri);
                }
            }
        }
        // Returning an empty string when nothing was built lets callers swap in the app-name text
        // instead.
        return (sb.length() == 0) ? "" : getString(R.string.listening_to, sb.toString());
    }

    /**
     * Runs a pending ringtone action once storage writing is allowed: with the grant present it
     * calls setRingtone at once, otherwise it asks the system, showing an explanation dialog first
     * when the system says one is due, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int request, int trackIndex) {
        // Stored before any dialog so the later callbacks know which action and which track to
        // finish.
        permissionRequest = request;
        permissionTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored request code doubles as the permission request code,
                            // which onRequestPermissionsResult switches on.
                            ActivityCompat.requestPermissions(Radio77634.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequest);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining clears the pending request, so no later result acts on it.
                            permissionRequest = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission has already been granted
            switch (request) {
            case REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequest = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the age limit in
     * milliseconds; its PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast is handled by
     * PlaylistManagerReceiver, which expands from resources on NOT_LOADED.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.action.LOAD", null,
                Radio77634.this, Radio77634_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument, while back or
     * an outside tap goes to cancelListener; both callers reset the pending request on anything
     * but OK.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Ends a finished request: as showTrackInfo does first, so a saved state does not restart it. */
    void clearTrackInfoRequest() {
        pendingTask = null;
        pendingTrack = null;
    }

    /** New trackInfo fields are shown from the top, as the lookup results set them. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Called with a live stream's lookup result, or StreamInfo.unknown() when nothing is known; it
     * clears the pending request at once and posts the dialog swap to uiHandler, so the dialog
     * work runs on the main thread.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog first means only the info dialog remains, and
                    // it is created anew the next time it is shown.
                    removeDialog(DIALOG_TRACK_INFO + 1);
                    String description;
                    // unknown() is compared by identity, so only that shared instance counts as
                    // "no data".
                    if ((info != null) && (info != StreamInfo.unknown())) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A reported current song goes under the station title after a blank
                            // line. Example: title "Jazz FM" and song "Tune" give "Jazz FM", two
                            // line separators, then "Tune".
                            trackInfoTitle = track.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A status of 0 reads as offline and any other value as online, followed
                        // by listener, peak, maximum and bitrate lines, one per line.
                        description = getString(info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked, so refreshTrackInfoUi hides those
                    // sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog calls
                    // refreshTrackInfoUi, which fills nothing while the flag is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that returned no data has its URL recorded, so the next
                    // request for it skips the network lookup and shows the unknown result
                    // straight away.
                    if (track.type.isLiveStream() && ((info == null) || (info == StreamInfo.unknown()))
                            && isNewBadHtml(track.uri)) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    /**
     * Pause shows and play hides only when force is true and this playlist is the service's; in
     * every other case play shows. Both buttons are looked up lazily because they sit in the
     * inflated controls layout.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean isPlaying = force && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null URL other than the last one recorded as giving no stream data; a null
     * URL counts as not new, so no lookup starts for it.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (url.equals(lastBadHtml) == false);
    }

    /**
     * Explains why the write-settings grant is needed; OK opens the system settings screen for
     * this package, and onActivityResult continues with the storage step if the grant is then
     * present, while Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        permissionRequest = request;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                    startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS_PERMISSION);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequest = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen rather than queueing; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * With -1 the icon and text color is derived from the toolbar theme attribute, keeping the
     * previous toolbarThemeColor when the attribute is missing; any other value is taken as the
     * color. The accent color is then derived from the same theme, falling back to that color.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int templateResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (templateResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, templateResId));
                toolbarThemeColor = primaryColor;
            }
        } else {
            toolbarThemeColor = primaryColor;
        }

        accentColor = toolbarThemeColor;
        int templateResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (templateResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, templateResId), toolbarThemeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the chosen color.
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarThemeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarThemeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the chosen track to SetRingtoneService after a chain of checks, each ending in a long
     * toast when it fails: external storage mounted, a playlist, a valid index, a track that is
     * not a live stream, and for the ringtone type a phone radio. Notification and alarm sounds
     * skip the phone check.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (track != null) {
                    if (track.type.isLiveStream() == false){
                        boolean hasPhoneService = hasPhoneService();
                        if (hasPhoneService || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(Radio77634.this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio77634.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio77634.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio77634.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio77634.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio77634.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily and ignores the call when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes position current in the playlist, then asks the service to play it with this playlist
     * and player type. The item is fetched through the adapter, so nothing starts before the
     * adapter exists, when the position has no item, or while the service is unknown.
     */
    private void playTrack(int position) {
        if ((playlist != null)) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio77634.this, audioService.getClass());
            startIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(startIntent);
            // Clearing the cached view makes updateNowPlayingUi set the title again from the
            // service's text.
            trackTitleView = null;
            // If the binding is gone, it binds again with the play intent; the connection callback
            // then refreshes the screen.
            if (audioBound == false) {
                audioBindRequested = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {

        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service: a template with the
     * saved shuffle mode and repeat off is stored in the manager first, then the manager is asked
     * to expand it and save it afterwards. The refresh animation started here stops on the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77634_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio77634/radio_playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the same id onCreate gives the playlist it builds directly.
        builder.id = getClass().getName();
        Radio77634_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77634_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77634_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77634_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77634_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * back to the saved position, and then consumes any pending auto-play under the same rule as
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio77634));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameAudioPlaylist = playlist.matches(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist; the
                // request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAudioPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameAudioPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAudioPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved mode, then the playlist's, then the service's, else
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saved repeat mode, else OFF; unlike shuffle, the playlist and the service are not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * playback state and current index; runs on pause and before a refresh, and commit writes
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if ((playlist != null)) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and its playlist matches this one; it gates service
     * events, play/pause state and whether prev and next go to the service.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android 6 there is no runtime write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as phone service; only a device reporting PHONE_TYPE_NONE
     * is treated as unable to take a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as the busy indicator; before the menu exists it only
     * records the request, which onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the indicator and drops any recorded request, so a later menu creation does not
     * start it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs title, elapsed time and buttons with the service, but only for a matching playlist.
     * While playing it restarts progressUpdater, removing a queued run first so only one copy
     * runs.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasTrack()) {
                // The title is set here only after the view reference was cleared (by playTrack or
                // onStop); otherwise service broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeText;
                int position = audioService.getPosition();
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Passes isPlaying as force, so pause shows only while the service is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the current playlist in the manager and asks it to save to the playlist file;
     * PlaylistManagerReceiver takes no action on the resulting PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.action.SAVE", null,
                Radio77634.this, Radio77634_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        Radio77634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist, which may be the same
     * object, and persists it, so getPlaylistMode reads it back first next time; the toast appears
     * only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, the local playlist and the preferences, so
     * getRepeatMode returns it when a playlist is loaded or expanded later.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored, so no playlist index or service call is touched.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77634");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids the action, read back in
        // onContextItemSelected; an invalid position leaves the menu empty, and the ringtone item
        // also requires phone service.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((canSetRingtone) && hasPhoneService()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77634_activity_title);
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
     * Parent screen class names come from a string-array resource.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen's return is handled: with the grant now present and a request
     * pending, it moves on to the storage permission step, otherwise the request is dropped. The
     * result code is not used because canWriteSettings checks the actual grant.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        case REQUEST_MODIFY_SYSTEM_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
                if ((permissionRequest != -1) && (permissionTrackIndex != -1)) {
                    requestStoragePermission(permissionRequest, permissionTrackIndex);
                }
            } else {
                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar: play, pause and stop reach the service as intents; prev and next go
     * to the service only for a matching playlist and otherwise just move the local current index;
     * the shuffle and repeat indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service again and starts its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio77634.this, audioService.getClass());
                startIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                startService(startIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio77634");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio77634.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio77634.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio77634.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio77634.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio77634.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio77634.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
            // the playlist or its mode is missing.
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Dispatches on the group id with the item id as playlist position; items with id -1 and
     * unknown groups go to the superclass. Every handled group returns true, even when its checks
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int subId = item.getItemId();
        int menuId = item.getGroupId();

        if (subId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (menuId) {
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem track = playlist.getItem(subId);
                if (track != null) {
                    // Only the pending track is set here; showing the progress dialog runs
                    // onPrepareDialog, which starts the actual lookup.
                    pendingTrack = track;
                    showDialog(DIALOG_TRACK_INFO + 1);
                }
            }
            break;

        case MENU_GROUP_SET_RINGTONE:
            if (canSetRingtone) {
                // Ringtone chain: write settings first (the system screen on Android 6 and later),
                // then the storage permission, then setRingtone.
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_SET_RINGTONE, subId);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, subId);
                }
            }
            break;

        case MENU_GROUP_SET_NOTIFICATION_SOUND:
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, subId);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, subId);
                }
            }
            break;

        case MENU_GROUP_SET_ALARM_SOUND:
            if (canSetAlarmSound) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_SET_ALARM_SOUND, subId);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, subId);
                }
            }
            break;

        case MENU_GROUP_SHARE:
            if (canShare) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(subId);
                    if (track != null) {
                        String text = buildNowPlayingText(track);
                        // An item with nothing to describe falls back to the app name in the same
                        // listening_to format.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(Radio77634.this, themeResId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(Radio77634.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio77634.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Builds a play intent for this track, with playlist id, manager prefix, title and a
        // pending playlist load intent, and wraps it in a PendingIntent that goes to the cache
        // service with the download as its autoplay intent; live streams and tracks that are not
        // downloadable are skipped.
        case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem track = playlist.getItem(subId);
                if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {

                    // Each PendingIntent gets its own code from RequestCodes.next, so it is not
                    // matched with and replaced by an earlier one built from an equal intent.
                    final int requestCode = RequestCodes.next();
                    final Playlist currentPlaylist = playlist;
                    final String currentTitle = track.title;
                    Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
                            Radio77634.this, AudioService.class);
                    intent.putExtra(EXTRA_TRACK_INDEX, subId);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    if (currentPlaylist != null) {
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio77634_PlaylistManager.getPrefix());
                    if (currentTitle != null && !currentTitle.isEmpty()) {
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", currentTitle);
                    }
                    Intent loadIntent = Radio77634_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes as a startService intent with autoplay set.
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio77634");
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case MENU_GROUP_CACHE_DOWNLOAD:
            if (playlist != null) {
                AudioItem track = playlist.getItem(subId);
                if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                    // Same split as above, but with autoplay off, so the file is only downloaded.
                    if (cacheService != null) {
                        cacheService.downloadDefault(track.uri);
                    } else {
                        Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, track.uri);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; while it is unbound this does nothing.
            if (playlist != null && cacheService != null) {
                AudioItem track = playlist.getItem(subId);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }
            break;

        case MENU_GROUP_PLAY:
        case MENU_GROUP_RESUME:
            // Play and resume both go through playTrack, which starts the row from the service's
            // play action.
            playTrack(subId);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio77634");
            break;

        case MENU_GROUP_PAUSE:
            if ((audioService != null) && (playlist != null)) {
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(subId)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Radio77634.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case MENU_GROUP_STOP:
            if ((audioService != null) && (playlist != null)) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(subId)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio77634.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        case MENU_GROUP_RESTART:
            if ((audioService != null) && (playlist != null)) {
                // For the playing row it stops playback and, with the cache service bound, resets
                // the saved progress to 0; for another row only the progress reset happens. The
                // list is redrawn only when something changed.
                boolean shouldUpdate = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(subId)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(subId), 0);
                    }
                    shouldUpdate = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(subId), 0);
                        shouldUpdate = true;
                    }
                }
                if (shouldUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case MENU_GROUP_CACHE_DELETE:
            if (playlist != null) {
                AudioItem track = playlist.getItem(subId);
                if (track != null) {
                    // A bound service deletes directly; otherwise a DELETE intent carries the URL.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(track.uri);
                    } else {
                        Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, track.uri);
                        startService(intent);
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
     * Sets up controls and list, restores dialog and title state, reads the launch auto-play
     * request, then gets a playlist: through the manager when the resources need expanding, or
     * built at once from the resource arrays. When the manager is already busy it only restores
     * flags and the animation and waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77634_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub takes the radio controls layout before it is inflated; a null result hides
            // the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID lets the inflated layout keep its own id, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        // A fixed size lets RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored; the key names must match the ones used
            // there exactly.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a lookup was running, which makes the playlist load
            // below use age 0.
            gettingTrackInfo = pendingTrack != null;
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

        Intent intent = getIntent();
        boolean cameFromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                // The launch track is read only on a fresh start, so recreating the activity does
                // not play it again.
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            }
            cameFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // The default track 0 is queued only for a fresh launch that did not come from the
        // notification.
        autoPlayPending = (savedInstanceState == null) && (cameFromNotification == false);

        // When the manager is not loading, an expandable playlist is loaded in the background and the
        // refresh action is shown. A fixed one is built straight from the resource arrays.
        if (Radio77634_PlaylistManager.isLoadingOrExpanding(Radio77634.this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77634_track_types, R.array.Radio77634_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 is requested while track info is showing or being fetched; otherwise
                // stored playlists up to a day old are accepted.
                schedulePlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0L : PLAYLIST_MAX_AGE_MILLIS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio77634/radio_playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(Radio77634.this,
                        R.array.Radio77634_track_files,
                        R.array.Radio77634_track_titles,
                        R.array.Radio77634_track_descriptions,
                        R.array.Radio77634_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The built playlist gets the saved shuffle mode and repeat off, matching the
                // template expandPlaylist uses.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77634_track_types, R.array.Radio77634_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation again, or records it until the menu
            // exists.
            if (Radio77634_PlaylistManager.isExpanding(Radio77634.this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Radio77634.this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs: the info dialog, whose OK and cancel both clear
     * showingTrackInfo, and the indeterminate progress dialog, whose cancel stops a running lookup
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // The view is kept so onPrepareDialog can fill it each time the dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;

        case DIALOG_TRACK_INFO + 1:
            ProgressDialog progressDialog = new ProgressDialog(this);
            result = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Only a running task is cancelled and the dialog removed; with no task the
                    // cancel just closes it.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_TRACK_INFO + 1);
                    }
                }
            });
            break;

        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    /**
     * Keeps share as a toolbar action when enabled and keeps refresh only for reloadable
     * playlists, then hands the menu to the superclass.
     */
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
            // The refresh item is kept now that it exists, and a recorded animation request is
            // replayed on it.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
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
        AdManager.loadContentAd(Radio77634.this, adLayout);
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Shuffle items leave result false, so the superclass also sees them; repeat items count as
     * handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            // The list position is saved before the rebuild, so refreshPlaylistAdapter scrolls
            // back to it afterwards.
            saveListState();
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio77634");

            result = true;
            break;

        case R.id.goto_current_track:
            // This screen offers no jump to the current track; the item only shows a message.
            Toast.makeText(Radio77634.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Radio77634.this, audioService.getClass());
                startService(stopIntent);
            }
            result = true;
            break;

        // Prefers the service's current title unless it is the no_track placeholder, then the
        // playlist's current item, then the app name. When it isRemote, the current item's URL
        // is appended after a space.
        case R.id.share:
            String text = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        (title.equals(getString(R.string.no_track)) == false)) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if ((current != null) && current.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += current.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Without a service track, the playlist's current item is described in the same
                // format the context menu share uses.
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(Radio77634.this, themeResId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            result = true;
            break;

        default:
            break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position, playback state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /** Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void refreshTrackInfoUi() {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (heading, divider line, text) shows only for non-empty
                    // text, and all three parts hide together otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so it runs after
                            // the new text is laid out; it is restored only when a description
                            // exists.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
    }

    /**
     * For the info dialog it fills the view from the trackInfo fields; for the progress dialog it
     * starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case Radio77634.DIALOG_TRACK_INFO:
            refreshTrackInfoUi();
            break;

        // The progress dialog's prepare step starts the lookup for pendingTrack. Every path ends
        // in showTrackInfo or Radio77634TrackInfoCallback, which remove this dialog. With no
        // pending track, the dialog is removed on the next UI turn.
        case Radio77634.DIALOG_TRACK_INFO + 1:
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams get station data through StreamInfoTask, unless the URL already
                // gave nothing last time, in which case the unknown result is shown at once.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                showTrackInfo(track, (StreamInfo) result);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfo(track, StreamInfo.unknown());
                    }
                } else {
                    pendingTrack = track;
                    // Files get tag info instead: assets through AssetInfoTask on an asset file
                    // descriptor, other URIs through RemoteInfoTask, with results going to
                    // Radio77634TrackInfoCallback.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            new Radio77634TrackInfoCallback(Radio77634.this, track).onTrackInfo(result);
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String url = track.uri;
                            // Asset paths are resolved under the playlist folder, or the fixed
                            // folder without a playlist. Example: folder
                            // "Radio77634/radio_playlist_4" and uri "a.mp3" give
                            // "Radio77634/radio_playlist_4/a.mp3"; an empty folder leaves the uri
                            // as is.
                            String path = (playlist != null) ? playlist.folder : "Radio77634/radio_playlist_4";
                            if (path != null && !"".equals(path)) {
                                url = path + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(afd);
                        } catch (IOException e) {
                            // A missing asset clears the request and shows the dialog with title
                            // and description only; the call is posted, so the dialog swap runs on
                            // a later UI turn.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, StreamInfo.unknown());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // With no pending track there is nothing to fetch, so the progress dialog is
                // removed on the next UI turn.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO + 1);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the ringtone step for the code asked in requestStoragePermission, using the stored
     * track index; a denial or empty result does nothing, and the pending state is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist reloads it by the manager's last
     * status: EXPANDED expands again, SAVED loads within the age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio77634_PlaylistManager.readStatus(Radio77634.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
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
     * Records that the instance is being retained across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending lookup track, the last failed stream URL, the
     * dialog texts and scroll offset, the refresh flags and the title. The offset is read from the
     * live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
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

    /**
     * Binds the audio and cache services and registers the three local receivers, each guarded so
     * a second onStart without onStop does not repeat them; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if ((audioBound == false) && (audioBindRequested == false)) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                    Radio77634.this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // The return value of bindService is kept, so a failed bind is tried again next time
            // and onStop does not unbind it.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if ((serviceReceiver == null)) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if ((serviceReceiver != null)) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if ((ringtoneServiceReceiver == null)) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneServiceReceiver = new SetRingtoneReceiver();
            if ((ringtoneServiceReceiver != null)) {
                broadcastManager.registerReceiver(ringtoneServiceReceiver, filter);
            }
        }
        if ((playlistReceiver == null)) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ((playlistReceiver != null)) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date with a service that is already bound; on the first start
        // the connection callback does this instead.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task and progress updates, unbinds both services, unregisters the receivers and
     * drops cached views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (Radio77634_PlaylistManager.isSavingOrExpanding(Radio77634.this) == false)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheConnected = false;
            cacheService = null;
        }
        if ((serviceReceiver != null)) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if ((ringtoneServiceReceiver != null)) {
            broadcastManager.unregisterReceiver(ringtoneServiceReceiver);
            ringtoneServiceReceiver = null;
        }
        if ((playlistReceiver != null)) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next updateNowPlayingUi sets the title again and the next Stopped event
        // looks the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A color of -1 keeps the current controls background; the theme value goes to
     * applyToolbarTheme, where -1 means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int theme) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(theme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen state: LOADED and EXPANDED install the
     * manager's current playlist with the saved repeat and shuffle modes and sync it to the
     * service, NOT_LOADED falls back to expanding from resources, and an ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: the service is handed the new playlist
                // again below only if it had none or held a matching one.
                boolean audioPlaylistMatchesUiPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode templateRepeatMode = getRepeatMode();
                Playlist.ShuffleMode templateShuffleMode = getPlaylistMode();
                Playlist templatePlaylist = Radio77634_PlaylistManager.getCurrentPlaylist();
                if (templatePlaylist != null) {
                    playlist = templatePlaylist;
                    playlist.repeatMode = templateRepeatMode;
                    playlist.shuffleMode = templateShuffleMode;
                    // The current index is carried over before the adapter is updated, so the list
                    // shows the right row as current.
                    updateAudioPlaylist();

                    refreshPlaylistAdapter();

                    savePlaylist();

                    if (audioPlaylistMatchesUiPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updateNowPlayingUi();

                    // A paused matching playlist should not keep blinking, as on service connect.
                    if ((audioService != null) && (isPlayingPlaylist()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) &&
                            (blinker != null)) {
                        blinker.stop();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable stored playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean audioPlaylistMatchesUiPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode templateRepeatMode = getRepeatMode();
                Playlist.ShuffleMode templateShuffleMode = getPlaylistMode();
                Playlist templatePlaylist = Radio77634_PlaylistManager.getCurrentPlaylist();
                if (templatePlaylist != null) {
                    playlist = templatePlaylist;
                    playlist.repeatMode = templateRepeatMode;
                    playlist.shuffleMode = templateShuffleMode;
                    updateAudioPlaylist();

                    refreshPlaylistAdapter();

                    if (audioPlaylistMatchesUiPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The animation stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.mivorio.dev278432.app406510.Radio77634.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name that is not a PlaylistStatus constant makes valueOf throw.
                String statusText = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

        /**
         * Carries the playing position over into the freshly loaded playlist before handing it to
         * the service. If the service's playlist does not match the new one, it returns early and
         * the service keeps its own. If the old current index no longer points at the item the
         * service is playing, the index is searched for again, first by item and then by URL.
         * Example: the old index is 3, but the service's current item sits at 5 in the new list;
         * indexOf returns 5, and 5 becomes the current index. An index that isValidIndex rejects,
         * including -1, leaves the new playlist's index unchanged.
         */
        private void updateAudioPlaylist() {
            if ((audioService != null) && (playlist != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.prepare();
                    // Equal playlists need no index search; only the playback state is copied
                    // over.
                    if (!oldPlaylist.isEqualTo(playlist)) {
                        if (!oldPlaylist.matches(playlist)) {
                            return;
                        }
                        int currentTrackIndex = oldPlaylist.getCurrentIndex();
                        if ((currentTrackIndex == -1) ||
                                (AudioItem.areSame(oldPlaylist.getItem(currentTrackIndex),
                                        audioService.getCurrentItem()) == false)) {
                            AudioItem current = audioService.getCurrentItem();
                            if ((current != null)) {
                                currentTrackIndex = playlist.indexOf(current);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = playlist.indexOfUri(current.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentTrackIndex)) {
                            playlist.setCurrentIndex(currentTrackIndex);
                        }
                    }
                    // The service's playback state is copied into the new playlist whenever the
                    // service had a playlist and the early return above was not taken.
                    playlist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to the controls: state changes set title, buttons, blinker,
     * seek bar and time and then redraw the list, position changes update the time, text changes
     * update the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;         // Ignore external event (UI & Service mismatched).
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if ((blinker != null) && (currentTimeView != null)) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) {
                        // The seek bar is looked up again here because onStop clears the
                        // reference.
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if ((blinker != null) && (currentTimeView != null)) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Clears the title after a stop, unless it already shows the no_track text.
                    if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    if ((blinker != null) && (currentTimeView != null)) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.stop();
                    }
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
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
                if ((text != null) && (text.length() != 0)) {
                    // While stopped, a new text is blanked unless the title currently reads
                    // no_track; an empty or missing text becomes no_track.
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (statusText.equals(getString(R.string.no_track)) == false)) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the service's playback state, returning true when any record changed so onPostExecute
     * redraws the list; the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The task reads the playlist and both services through this reference.
         */
        Radio77634 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean playlistUpdated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean isNetworkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another playlist playing, each track is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentTrack = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);
                        if ((track != null)) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                // A pinned entry stays pinned only while its cached file exists.
                                // Otherwise the flag is cleared.
                                if (item.cached) {
                                    boolean isCached = (activity.cacheService != null) &&
                                        (item.fileName != null) && (item.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachedPath(item.fileName))).exists();
                                    if (isCached == false) {
                                        activity.cacheService.setItemFlag(url, false);
                                        playlistUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCopy = (activity.cacheService != null) &&
                                        (item.fileName != null) && (item.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachedPath(item.fileName))).exists();

                                    if (hasCopy) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued downloads start only with a network connection, and only
                                // for downloadable tracks that are not live streams.
                                if (isNetworkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(track.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        ((samePlaylist == false) || (isCurrentTrack == false))) {
                                    // A record still marked PLAYING or STREAMING for a track the
                                    // service is not playing from this playlist is set to STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistUpdated = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; any other state writes nothing.
                            if (samePlaylist && isCurrentTrack) {
                                AudioCacheService audioCacheService = activity.cacheService;
                                CacheItem.CacheState status = null;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                if (status != null) {
                                    audioCacheService.setItemStatus(url, status);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // as they are.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);
                        if ((track != null)) {
                            String url = track.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                if (item.cached) {
                                    boolean isCached = (activity.cacheService != null) &&
                                        (item.fileName != null) && (item.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachedPath(item.fileName))).exists();
                                    if (isCached == false) {
                                        activity.cacheService.setItemFlag(url, false);
                                        playlistUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCopy = (activity.cacheService != null) &&
                                        (item.fileName != null) && (item.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachedPath(item.fileName))).exists();

                                    if (hasCopy) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            return playlistUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean playlistUpdated = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (playlistUpdated && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
