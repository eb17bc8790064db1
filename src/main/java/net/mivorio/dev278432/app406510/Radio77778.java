/*
 * Runs a radio playlist screen: a list of tracks plus play, pause and stop controls, backed by a
 * bound AudioService for playback and a bound AudioCacheService for downloaded copies. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so service and receiver use sits between those two calls. The playlist field
 * is the shared state. It is built from resource arrays, or loaded and expanded by
 * Radio77778_PlaylistManager, whose broadcasts replace it, and it is handed to or taken from the
 * audio service when the two match. Context menu actions, a two-step permission flow for setting
 * sounds, and a track info dialog fed by background tasks all work from that same field.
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
 * Acts as the click listener for its own control buttons and, through PlaylistAdapter's two
 * listener interfaces, receives the row index of each tapped or long-pressed playlist row.
 */
public class Radio77778 extends MivorioActivity implements View.OnClickListener
        , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Intent extra naming a row to start playing on launch. onCreate reads it only when there is
     * no saved state, so a recreated activity does not start the track again; -1 means none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids for the managed dialogs. showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them to build and fill either the info dialog or the progress
     * dialog shown while info is fetched.
     */
    private static final int TRACKINFO_DIALOG_ID = 2;
    private static final int GETTING_INFO_DIALOG_ID = 3;

    /**
     * Context menu group ids. onCreateContextMenu puts the action in the group and the row index
     * in the item id, and onContextItemSelected switches on the group to act on that row. The
     * three sound values 1 to 3 also serve as runtime permission request codes, which is how
     * onRequestPermissionsResult knows which sound to set.
     */
    private static final int MENU_ITEM_SHOW_TRACK_INFO = 6;
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE_TRACK = 4;

    /**
     * Row actions for playback and the download cache. onContextItemSelected handles each under
     * its group id and takes the row index from the item id, as for the entries above.
     */
    private static final int MENU_ITEM_LIST_CACHE_URGENT = 11;
    private static final int MENU_ITEM_LIST_CACHE_DOWNLOAD = 12;
    private static final int MENU_ITEM_LIST_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_LIST_PLAY = 14;
    private static final int MENU_ITEM_LIST_SELECTED = 15;
    private static final int MENU_ITEM_LIST_PAUSE = 16;
    private static final int MENU_ITEM_LIST_STOP = 17;
    private static final int MENU_ITEM_LIST_CLEAR = 18;
    private static final int MENU_ITEM_LIST_CACHE_DELETE_FILE = 19;

    /**
     * Starting value of textColor and themeTextColor, kept until applyThemeColor stores a resolved
     * color.
     */
    private static final int TOOLBAR_TEXT_COLOR_UNSET_YET = -536870913;

    /**
     * Category string passed first to every Analytics.logEvent call in this class.
     */
    private static final String ANALYTICS_ACTIVITY_NAME = "Radio";

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while it is null, and is unregistered and nulled in onStop, so each start registers at most
     * one of each.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private static boolean defaultEnabled = true;

    /**
     * Resource id from AppUtils.getAppNameResId, filled in onCreate while still -1. The share
     * actions pass it to AppUtils.getAppName to build the fallback text when a track has no name.
     */
    int listenerColorIndex = -1;

    /**
     * Sound type (1 to 3) and row index waiting for a permission answer; -1 in both means nothing
     * is waiting. Each path of the permission flow resets them once it has acted or given up, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Static, so one checker serves every instance of the activity; isParentReachable asks it
     * whether the parent screen can be opened.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own object when
     * the two match, and each load or expansion broadcast replaces it with the manager's result,
     * so references to an older object go stale.
     */
    private Playlist playlist;
    private CacheSession pendingLoader;
    /**
     * audioCacheBound follows the cache connection callbacks. cacheBindRequested keeps the result
     * of bindService in onStart, so onStop unbinds only a bind the system accepted.
     */
    private boolean audioCacheBound;
    private boolean cacheBindRequested;
    private PlayerType audioPlayerType = PlayerType.STREAM;
    private String statusText;
    /**
     * One toast reused for every status message, so a new message replaces the text of the current
     * toast rather than stacking a second one.
     */
    private Toast statusToast = null;
    private SeekBar seekBar;
    private int textColor = TOOLBAR_TEXT_COLOR_UNSET_YET;
    private int themeTextColor = TOOLBAR_TEXT_COLOR_UNSET_YET;

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private TextView currentTimeView;
    /**
     * Null until the cache connection arrives and again after onStop; the cache actions fall back
     * to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * These flags gate the context menu entries and their handlers. With these starting values the
     * menu offers sharing and track info but not the three sound entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private int toolbarColor;

    /**
     * Cached title view. playTrack sets it back to null so that the next updateNowPlayingUi, which
     * writes the title only while this is null, picks up the new track's text.
     */
    private TextView trackTitleView;
    /**
     * Visibility flag that the blink runnable flips on each tick.
     */
    private boolean blinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioService audioService;

    /**
     * Created with the activity on the main thread, so work posted to it, such as showing the info
     * dialog from a task callback, runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Cancelled and cleared in onStop so its result is not applied after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog and filled by prepareTrackInfoDialog; onSaveInstanceState reads
     * its scroll offset back.
     */
    private View trackInfoView;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private int lastRotation = -1;

    /**
     * Content and scroll offset of the track info dialog. They are kept in fields and in the saved
     * state so the dialog can be rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved in the instance state while set, and onCreate
     * treats a restored item as a pending info request; showTrackInfoDialog and the cancel paths
     * clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Value stored by a stream info error of the no-page or bad-page kind. A later request whose
     * URI equals it skips the network task and shows the dialog with unknown stream info.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. It decides whether onCreate
     * loads through the manager, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for the first track to start once both the playlist and the service are
     * ready; autoPlayTrack names a specific row instead and takes priority. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both ready consumes them.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * refreshNeeded keeps the refresh menu item. refreshSpinning records that its progress view
     * should be shown once the menu exists.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;

    /**
     * Binding to the audio service. On connect it takes the service object from the binder, syncs
     * the playlist in one direction or the other, and then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from a reference held by the binder, and the code below checks the
            // result for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync, so it updates the bar only if the service already
            // plays a list that matches this one.
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty list matching ours, its object replaces
            // ours so both sides share one current index and state; when it holds nothing, ours is
            // given to it. A non-matching list on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // && binds tighter than ||, so auto-play is allowed when the service is stopped,
                // or when it is paused on some other playlist. Example: paused on this same
                // playlist gives false, leaving the resume to the user.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // A specific row wins over the default first track. Both requests are cleared even
                // when playback was not allowed, so a later reconnect does not try again.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it selects the cache's current file and then asks
     * the service to load this activity's own data file if one is present.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio77778_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Also drops pendingLoader, which belonged to the lost connection.
            pendingLoader = null;
        }
    };

    // Toggles the current time text while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        // Each tick flips between visible and invisible. stopBlinking ends the cycle and forces
        // the view visible so it is not left hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run posts itself again only if
     * isPlaying() is still true, so the loop ends by itself when playback stops;
     * updateNowPlayingUi removes any queued copy before posting, which keeps a single loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is then given -1 and the text
                    // shows 0:00.
                    if (position != -1) {
                        // Have a position to show
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // No position available
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Continue update loop
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // No seekbar; just show current position without the seekbar.
                int position = audioService.getPosition();
                if (position != -1) {
                    // Have a position to show
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // No position available
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Continue update loop
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". Remote items also get their URI appended.
     */
    private String describeItem(final AudioItem item) {
        String trackName = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String s = item.title;
            String artistName = item.artist;
            String albumName = item.album;
            String trackYear = item.year;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasYear = trackYear != null && trackYear.length() > 0;
            // Builds the parenthesised part from whichever of artist, album and year are present,
            // joined by comma and space. Example: album "B" and year "2001" with no artist give
            // "Song (B, 2001)"; the year alone gives "Song (1999)".
            if (hasArtist || hasAlbum || hasYear) {
                s += " (";
                if (hasArtist) {
                    s += artistName;
                    if (hasAlbum) {
                        s += ", " + albumName;
                        if (hasYear) {
                            s += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        s += ", " + trackYear;
                    }
                } else if (hasAlbum) {
                    s += albumName;
                    if (hasYear) {
                        s += ", " + trackYear;
                    }
                } else if (hasYear) {
                    s += trackYear;
                }
                s += ")";
            }
            // A remote item has its URI appended after a space, so "Song (A)" becomes "Song (A) "
            // followed by the URI.
            if (item.isRemote()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }
            trackName = s;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackName = item.uri;
        }
        // An empty name gives "", so callers fall back to the app name.
        return trackName.length() == 0 ? "" : getString(R.string.listening_to, trackName);
    }

    /**
     * Runs the storage permission step for setting a sound. The type and row are stored first
     * because the answer may arrive later in a dialog listener or in onRequestPermissionsResult.
     * If permission is already granted it sets the sound at once; otherwise it either explains
     * first or asks directly.
     */
    private void setRingtoneWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes
            // first. Only its OK button goes on to request; cancel, back or any other button drops
            // the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type (1 to 3) becomes the request code, so
                                        // onRequestPermissionsResult can tell which sound to set.
                                        ActivityCompat.requestPermissions(Radio77778.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission is already held: maps the menu type to the RingtoneManager type. Other values
        // set nothing but still clear the stored request.
        switch (type) {
            case MENU_ITEM_SET_RINGTONE:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_ITEM_SET_NOTIFICATION_SOUND:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ITEM_SET_ALARM_SOUND:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a saved copy no
     * older than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. The callers pass either 24 hours (1000 × 60 × 60 × 24
     * = 86,400,000 ms) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.action.LOAD", null, this,
                Radio77778_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77778_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener serves both buttons, so it has to branch on which one was pressed;
     * the cancel listener covers dismissal by back or by an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Result path of the info tasks. Pending state is cleared right away, so a save that happens
     * before the post runs no longer restarts the request. On the UI handler the progress dialog
     * is removed, the fields are filled, the scroll is reset to the top and the info dialog is
     * shown.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_INFO_DIALOG_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG_ID);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /** Ends a finished request, as showTrackInfoDialog does first, so a saved state does not restart it. */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** New trackInfo fields are shown from the top, as the request results set them. */
    void refreshTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the mode on this screen's list and on the service's list, which may be the same object,
     * and stores it under PLAYLIST_MODE, which getPlaylistMode reads before anything else. commit
     * writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Works like setShuffleMode, but the service is changed through its setter and the mode is
     * stored under REPEAT_MODE, which getRepeatMode reads when a loaded or expanded playlist
     * arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Fills the dialog fields from the item and, when real stream info is present, from that info
     * as well. The test against StreamInfo.unknown() compares references. Artist, album and year
     * are always cleared, so those sections of the dialog stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.unknown()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune". An empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Builds five lines separated by the system line separator: online or offline from
            // status (any non-zero value is online), current and unique listeners, peak, maximum,
            // and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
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

    /**
     * Shows exactly one of play and pause when both views exist. Pause shows only when playing is
     * true and the service is on this playlist; play shows otherwise. The views are looked up once
     * and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null URI and for one equal to lastBadHtml; true otherwise.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks the disk for the path the cache service maps this name to. Returns false while the
     * cache service is unbound or the name is empty.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * First step for setting a sound when the app cannot write system settings. After OK it opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * then re-checks the permission and resumes with the stored type and row. Any other answer
     * drops the stored request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages; the toast is created on first use.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Hands a new list to the service while keeping what it plays. If the service has no list, or
     * one equal to the current field, the new list is set directly. If the service plays a list
     * that matches neither, nothing changes. Otherwise the current index is carried over: the
     * service's index when it still points at the playing item, or else that item's position in
     * the new list, found by item and then by URI.
     */
    private void setCurrentPlaylistOnService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 no longer holds the playing item, and the item is
                    // found at 5 in the new list, so 5 becomes current. An item found nowhere
                    // gives -1, which isValidIndex rejects, leaving the new list's index
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, so the rows show
                // the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Resolves the bar's text color and tints the control icons and texts with it. -1 means take
     * the text color of the toolbar theme; if that theme attribute does not resolve, textColor
     * keeps its previous value. themeTextColor becomes the theme's accent derived from it, or the
     * text color itself when no theme resolves.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        themeTextColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the row is valid, the item
     * is not a live stream, and, for the ringtone type, the device has telephony. Each failure
     * shows its own toast. On success SetRingtoneService does the work and reports by broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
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
     * Marks the row current on this list. When the adapter has an item there and the service is
     * known, it gives the service the list and starts the service's play action with the row
     * index. If the connection is not up, binding with the same intent lets onServiceConnected
     * refresh the bar; otherwise the bar is refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updateNowPlayingUi to write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it still reaches the saved state
     * and the Stopped check in AudioServiceReceiver.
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
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event", the lowercased name plus a suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and to save it
     * to the playlist file afterwards. Before that, an empty list with this folder, this id and
     * the stored shuffle mode is registered as the manager's current list. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it. Repeat mode OFF here
     * is replaced by the stored mode when the result arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77778_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77778/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio77778_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77778_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77778_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77778_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77778_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77778_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the list to the view: the adapter is created on the first call and re-pointed
     * afterwards, then the saved scroll position is restored. When the service is known, pending
     * auto-play runs under the same rule as in onServiceConnected: the service is stopped, or it
     * is paused on a different list.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77778));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListState();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending it returns early, so autoPlayPending is left untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * File that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored. A stored name must be a RepeatMode constant, or valueOf
     * throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Order of precedence: the stored name, then this screen's list, then the service, then
     * SEQUENTIAL. Example: with nothing stored and no list yet but a bound service, the service's
     * mode is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * Uses the activity's own preferences file, separate from the audio modes, and scrolls to the
     * saved first row, or 0 if none is saved.
     */
    private void restoreListState() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the list's playback state and current
     * index. When no row is fully visible the position is -1 and is stored as 0.
     */
    private void saveListState() {
        if (playlistLayoutManager != null) {
            int position = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Acts only once the time view has been looked up, and leaves it visible.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses matches(), so an equal list counts even when it is a different object.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission needs no runtime grant, so the result is
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
     * without telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. If the menu is not built yet,
     * refreshSpinning is set so onCreateOptionsMenu calls this again.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet; start the progress once it is
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Also clears the pending spin request, so a later menu creation does not start it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Refreshes the bar only when the service is on this list. With a track it sets the title
     * (only while trackTitleView is null) and the time, and restarts the progress loop if playing;
     * without one, the time reads 0:00. Play or pause visibility follows isPlaying in both cases.
     */
    private void updateNowPlayingUi() {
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
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager takes the list through its static current-playlist slot, so the slot is set
     * before the service is started; the manager confirms with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.action.SAVE", null, this,
                Radio77778_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77778_playlist.json");
        Radio77778_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative row indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_ACTIVITY_NAME, "Play", "Radio77778");
    }

    /**
     * Each entry carries its action as the group id and the row as the item id. A non-null item
     * adds track info under its title; a null item only gets a generic header. The ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(MENU_ITEM_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_ITEM_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ITEM_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77778_activity_title);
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
     * Class names read from a string array resource.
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
     * Request 50 comes back from the write-settings screen. The permission is re-checked instead
     * of reading resultCode. When it is granted and a request is stored, the flow continues with
     * the storage step; otherwise the stored request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        boolean canWriteSettings;
        switch (requestCode) {
            case 50: // ## Write Settings requested ##
                canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingPermissionType != -1
                            && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionType,
                                pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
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
     * Handles the control bar. Play, pause and stop are sent to the service as start intents and
     * do nothing while the service is unknown. Previous and next go to the service when it plays
     * this list; otherwise they move this list's selection and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // With a list this is its current index, which can be -1 when none is set.
                    i.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 /* start with first track or saved track */);
                    i.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(i);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_ACTIVITY_NAME, "Play", "Radio77778");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the effective mode, so a stored PLAYLIST_MODE counts even if the
                // list holds another value.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no list or no mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:// Change from OFF to ONE_TRACK (Repeat Current Song)
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:// Change from ONE_TRACK to ALL_TRACKS (None -> Repeat All)
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:// Change from ALL_TRACKS to OFF (Repeat All -> None)
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The row index is the item id and the action is the group id, as set in onCreateContextMenu.
     * Handled groups return true; unknown groups and -1 ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent i;
            AudioItem audioItem;

            switch (item.getGroupId()) {
            // Setting a sound takes two steps: write-settings first, then storage through
            // setRingtoneWithPermission. Each step stores the type and row so that the answers can
            // resume the flow.
            case MENU_ITEM_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_ITEM_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_ITEM_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_ITEM_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case MENU_ITEM_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_ITEM_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_ALARM_SOUND, index);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch for pendingTrackItem.
            case MENU_ITEM_SHOW_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG_ID);
                    }
                }
                break;
            // Sends plain text built by describeItem, falling back to the app name when the item
            // yields an empty string.
            case MENU_ITEM_SHARE_TRACK:
                if (shareAllowed) {
                    i = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackName = describeItem(audioItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppUtils.getAppName(this, listenerColorIndex));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            case MENU_ITEM_LIST_PLAY:
            case MENU_ITEM_LIST_SELECTED:
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_ACTIVITY_NAME, "Play", "Radio77778");
                break;
            case MENU_ITEM_LIST_STOP:
                // Stop and pause act only when the service is on this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            case MENU_ITEM_LIST_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            // Resets the row's saved progress to 0. If the row is the service's current track on
            // this list, playback is stopped first. The rows are redrawn only when something
            // changed.
            case MENU_ITEM_LIST_CLEAR: {
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Queues a download of a downloadable, non-live item, through the bound cache service
            // when it is available or by starting the service with a DOWNLOAD intent otherwise.
            case MENU_ITEM_LIST_CACHE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            i = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            i.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            // Download-then-play. A PendingIntent for the audio service's play action is built
            // with this row, the player type, the list id, the manager's action prefix, an
            // optional title, and a nested PendingIntent that reloads the playlist file. It is
            // then handed to the cache service together with the download request.
            case MENU_ITEM_LIST_CACHE_URGENT:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(). The
                        // system reuses a PendingIntent when both the code and the intent match,
                        // so separate codes keep the play and load intents from replacing one
                        // another.
                        int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (playlistCopy != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77778_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77778_PlaylistManager.createLoadIntent(this, "Radio77778_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A null result is reported with a toast instead of starting anything.
                        PendingIntent startIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, startIntent);
                            } else {
                                i = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                i.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                i.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", startIntent);
                                startService(i);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(ANALYTICS_ACTIVITY_NAME, "Play", "Radio77778");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Requires the bound cache service; there is no intent fallback for cancelling.
            case MENU_ITEM_LIST_CACHE_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the cached copy through the bound service or, when it is unbound, with a
            // DELETE intent.
            case MENU_ITEM_LIST_CACHE_DELETE_FILE:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            i = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(i);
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
     * Builds the screen, restores dialog and menu state from the bundle, reads the auto-play
     * request, and then obtains the playlist. An expandable playlist goes through the manager;
     * otherwise it is built directly from resource arrays. A load already running in the manager
     * is not restarted.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77778_activity_title);

        // The controls layout is placed into the stub; a failed inflation hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);

            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (listenerColorIndex == -1) {
            listenerColorIndex = AppUtils.getAppNameResId(this);
        }

        // A restored pending item makes an info request count as pending, which later forces a
        // zero max age for the playlist load.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play extras apply only to a fresh start; after recreation autoPlayTrack stays
            // -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that does not come from a notification asks to start the first track once
        // everything is ready.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!Radio77778_PlaylistManager.isLoading(this)) {
            // Load the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77778_track_types,
                    R.array.Radio77778_track_files);
            if (playlistExpandable) {
                // First we load the saved playlist and then expand.
                refreshNeeded = true;
                // A saved copy up to 24 hours old is normally accepted; with the info dialog shown
                // or pending, the max age is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 1000L * 60L * 60L * 24L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77778/radio_playlist_14";
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Radio77778_track_files,
                        R.array.Radio77778_track_titles, R.array.Radio77778_track_descriptions,
                        R.array.Radio77778_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags come from the bundle. On a fresh start with a load
            // already running, they are worked out again from the resource arrays.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77778_track_types,
                        R.array.Radio77778_track_files);
            }
            if (Radio77778_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current display rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1); // Use default
    }

    /**
     * Both dialog ids are built here once, and showDialog reuses the result until removeDialog
     * discards it; onPrepareDialog fills the dialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case TRACKINFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops and forgets a running fetch, and
                        // discards the dialog so the next request rebuilds it.
                        if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Hides the share item when shareVisible is false and otherwise pins it to the bar. The
     * refresh item is kept only when refreshNeeded is set, and a spin requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running info fetch and drops the request and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Share, refresh, stop and goto_current_track report themselves
     * handled, and so do the repeat items when there is a list; the shuffle items and unknown ids
     * also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text comes, in order, from the service's now-playing text (plus the URI for a
            // remote item), from this list's current item via describeItem, or from the app name.
            case R.id.share: {
                String trackName = "";
                String msg;
                if (audioService != null && audioService.hasTrack()) {
                    msg = audioService.getNowPlayingText();
                    // The service's title is used unless it is empty or the no_track placeholder.
                    // Remote items get their URI appended.
                    if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) {
                        trackName = this.getString(R.string.listening_to, msg);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = describeItem(playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    trackName = this.getString(R.string.listening_to, AppUtils.getAppName(this, listenerColorIndex));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first so that refreshPlaylistView can restore it
                // when the expanded list arrives.
                saveListState();
                expandPlaylist(); // Add resources when done
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_ACTIVITY_NAME, "Refresh", "Radio77778");
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            }
            case R.id.goto_current_track:
                handled = true;
                // This entry only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and playback index each time the screen leaves the foreground.
        saveListState();

        // Cleared here and set again in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
     * TRACKINFO_DIALOG_ID.
     */
    void prepareTrackInfoDialog() {
            // Each of artist, album, year, stream and description shows its heading, divider and
            // text only when its field is non-empty. The title falls back to a placeholder string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Restore the scroll position after the layout pass
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the view has been laid out, so scrollTo applies
                            // to the full content height.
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACKINFO_DIALOG_ID:
            prepareTrackInfoDialog();
            break;
        case GETTING_INFO_DIALOG_ID:
            // The fetch is chosen by item type: live streams use StreamInfoTask, assets use
            // AssetInfoTask on a descriptor opened from the list folder, and other items use
            // RemoteInfoTask. Results reach the dialog through showTrackInfoDialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI matching lastBadHtml skips the network and shows the dialog at once
                    // with unknown stream info.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(final StreamInfo info) {
                                showTrackInfoDialog(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only the no-page and bad-page errors are remembered.
                                if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask loader = new StreamInfoTask(callback);
                        pendingTask = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamInfo.unknown());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new Radio77778TrackInfoDialogCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        pendingTask = loader;
                        try {
                            String fileName = item.uri;
                            // The asset path is folder + "/" + uri, or the uri alone when the
                            // folder is null or empty. Example: folder
                            // "Radio77778/radio_playlist_14" and uri "a.mp3" give
                            // "Radio77778/radio_playlist_14/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio77778/radio_playlist_14";
                            fileName = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            loader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG_ID);
                                    }
                                });
                            }
                            // No track info
                        }
                    } else {
                        RemoteInfoTask loader = new RemoteInfoTask(callback);
                        pendingTask = loader;
                        loader.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed after the current show
                // completes.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission, and a grant sets the stored row's
     * sound. Whatever the outcome, the stored request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ITEM_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ITEM_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Applies only to expandable lists: an EXPANDED status expands again, a SAVED status reloads
     * with the 24-hour limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77778_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info request, dialog content and menu flags that onCreate reads back. The scroll
     * offset is read from the live dialog and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already up or under way. It
     * also binds the cache service once per start, registers the receivers, and refreshes the bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Start and bind the AudioService
        audioPlayerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // bindService returns false when the service cannot be bound; keeping that result
            // means onStop does not unbind a failed bind.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77778.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register AudioServiceReceiver and save for later
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register SetRingtoneReceiver and save for later
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register PlaylistManagerReceiver and save for later
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update Playlist UI
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio77778_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopBlinking();

        // Only the connection is released; audioService keeps its reference until onDestroy clears
        // it.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            audioCacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release any references to views, they will be recreated in onStart()
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any pending spin request.
        hideRefreshAction();
    }

    /**
     * A -1 color leaves the control background unchanged. The item color goes to applyThemeColor,
     * where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int itemColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(itemColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's result broadcasts; it is registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Nothing to do for either result.
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the list with the manager's
     * current one, apply the stored repeat and shuffle modes, pass it to the service and redraw;
     * LOADED also saves and refreshes the bar, and EXPANDED ends the spinner. NOT_LOADED starts an
     * expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load results from PlaylistManager
                boolean playingThis = true;
                // Worked out before the list is replaced: true when the service exists and either
                // has no list or one matching the old list, in which case the service is then
                // given the new object.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playingThis = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio77778_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistOnService(playlist);
                    refreshPlaylistView();
                    // Saved right after the stored modes are applied, so the saved file carries
                    // them.
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist has been saved, so expand it
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playingThis = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio77778_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistOnService(playlist);
                    refreshPlaylistView();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING triggers a reaction, which stops the spinner. The status
                // must be a PlaylistStatus name, or valueOf throws.
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    /**
     * Updates the control bar from the audio service's broadcasts, ignoring all of them unless the
     * service is on this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant for valueOf. Stopped resets
                // progress and clears the title unless it already shows the placeholder; Preparing
                // shows the new title and zero time; Playing refreshes the bar; Paused starts the
                // blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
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
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, since the rows show per-row state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position in the extra drives both the bar and the time text; a missing
                // extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While playback is stopped, any other
                // new text blanks a title that is not already the placeholder.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackText = "";
                }
                setTrackTitle(trackText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reflected through the state and text broadcasts
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the service's
     * playback on a background thread, and returns whether any row changed. The activity field
     * must be set before execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Context, Integer, Boolean> {

        Radio77778 activity;

        @Override
        protected final Boolean doInBackground(Context... args) {
            boolean updateUi = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean audioListsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem = audioListsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matchesAudioService = item.isSameAs(audioItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry stays pinned only with its file still on disk;
                                // otherwise it is unpinned.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded, but not yet pinned
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the network allows it.
                                // An item still marked playing or streaming that is not the
                                // service's current item is marked stopped.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Check if download can be started
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!audioListsMatch || !matchesAudioService)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused. In any other state the item is left as it is.
                            if (audioListsMatch && matchesAudioService) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    newStatus = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newStatus);
                                updateUi = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run. Pinned entries lose the
                    // pin when the file is gone; downloaded entries are pinned when the file
                    // exists or reset to NONE when it does not.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Downloaded, but not yet pinned
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            return updateUi;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updateUi) {
            // Redraws only for an uncancelled run that changed something, and only while the list
            // view exists.
            if (!isCancelled() && updateUi && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
