/*
 * Shows a fixed set of radio tracks in a list with play, pause and stop controls, drives playback
 * through a bound AudioService, and lets a bound AudioCacheService track downloads. The playlist
 * is built straight from resource arrays, or, when expandable, is loaded or expanded by
 * Radio188169_PlaylistManager, whose results arrive as local broadcasts in
 * PlaylistManagerReceiver. Player state reaches the screen through AudioServiceReceiver broadcasts
 * and a once-a-second progressUpdater. onStart binds both services and registers three receivers;
 * onStop saves the playlist, unbinds and unregisters them. Context menu items carry the track
 * position as item id and a MENU_GROUP constant as group, and track info is fetched in the
 * background behind a progress dialog, then shown from fields kept in the saved state bundle.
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
 * The activity is its own listener for the control buttons and for the PlaylistAdapter's row
 * clicks and context menus, so the adapter built in updatePlaylistAdapter calls straight back into
 * onItemClick and onCreateContextMenu.
 */
public class Radio188169 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them, so each value must stay unique within the activity.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Showing this progress dialog is what starts a track info fetch, because onPrepareDialog
     * reads pendingTrackItem and launches the matching task.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the menu group values 1 to 3, which are used as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Written into audioService.playerType and into the PLAYER_TYPE extra each time this screen
     * hands its playlist to the service or asks it to play.
     */
    private static final int RADIO_PLAYER_TYPE = 3;
    /**
     * 24 * 60 * 60 * 1000 milliseconds, sent to the playlist manager as the MAX_AGE_MILLISECS
     * extra when loading the saved playlist.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    /**
     * One JSON file name shared by the load, save and expand requests and by the load intent
     * packed into download-and-play callbacks, so all of them read and write the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio188169_playlist.json";

    // Context menu groups:
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm groups (1, 2, 3) also serve as permission request
     * codes, so onRequestPermissionsResult can tell from the code alone which sound type was asked
     * for.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 act on the download cache and the player; onContextItemSelected handles each
     * of them, and the menu item's id is always the playlist position it applies to.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    private static boolean isEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color from the last onToolbarSwatchReady call, also painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under StatusText and compared with the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until binding completes,
     * which is why nearly every use is null-checked first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Holds the result of bindService, so onStop unbinds the cache connection only when the bind
     * was accepted and onStart retries when it was refused.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheTask;
    /**
     * Root view of the track info dialog, inflated anew each time dialog 2 is created;
     * prepareTrackInfoDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields are the whole content of the track info dialog; they are written by
     * the fetch callbacks, saved in onSaveInstanceState and restored in onCreate, so the dialog
     * can be refilled after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only while a fetch is under way, and saved as
     * GettingTrackInfo so a fetch interrupted by recreation is restarted.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a stream item's uri in isNewHtml; volatile, so a write made on any thread
     * is seen by the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; then the playlist is
     * loaded, saved and refreshed through the manager rather than built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it is cleared after the
     * first auto-play attempt so playback starts at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the activity is being kept across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start asked for before the menu existed; onCreateOptionsMenu replays it
     * and the saved state keeps it across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; OK and cancel clear it, and it is saved so the
     * dialog returns after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask metadataTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, resolved once in onCreate; -1 means not yet resolved. The share
     * actions use the name when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Sound type and track position chosen from the context menu, held while permission dialogs or
     * the settings screen are open; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one.
     */
    private Toast toast = null;

    // Set some default colors:
    private int tintColor = 0xdfffffff;
    private int highlightColor = 0xdfffffff;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; together with serviceBound it keeps onStart
     * from binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * The ringtone, notification and alarm flags start false, so those context menu entries are
     * added and acted on only when they are set to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Share starts enabled, so the share entry appears in every track's context menu.
     */
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility the time view gets on the next blink tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; the info fetch
     * callbacks post through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent; it takes precedence over
     * autoPlayOnStart and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen's playlist with the one the service already holds, then runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; its get result can be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused player on this playlist is shown by blinking the time display.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // When the service holds a non-empty playlist that matches this one, the service's
            // object is adopted so both sides share index and state; when it holds none or an
            // empty one, this screen's playlist is handed over; a non-matching service playlist is
            // left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        // The playlists are functionally the same, but different objects.
                        playlist = servicePlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no tracks, so this screen's playlist becomes the service's,
                    // with auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                // Auto-play only starts when the player is idle: stopped, or paused on another
                // playlist. For example a player paused on this same playlist gives idle false, so
                // opening the screen does not restart the track.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track beats play-from-start; both flags are cleared so auto-play
                // happens once. When the playlist is still null the flags stay, and
                // updatePlaylistAdapter applies them once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // With no explicit track, a fresh launch starts from the first track.
                if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * The cache service connection; audioCacheService stays null until it connects and again after
     * onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at its shared file first and then loads this screen's
            // own cache file when one exists.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio188169_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The metadata task is dropped once the cache service is gone.
            metadataTask = null;
        }
    };

    // Blinks the current time display while playback is paused.
    private Blinker blinkTimer = new Blinker(
            new Runnable() {
                // Each tick flips the time view between visible and invisible; blinkVisible holds
                // the value for the next tick, so it alternates while the blinker runs.
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the player position each second while playing. It re-posts itself only while isPlaying
     * is true, so it stops by itself on pause or stop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none, so the text shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is queued on the seek bar when one exists.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is queued on
                // the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from the non-empty parts. For example "Song", "A", "",
     * "1999" gives "Song (A, 1999)", and only a year gives "Song (1999)". Remote items get a space
     * and item.url appended. With no title the URL alone is used, and a null item gives an empty
     * name. A non-empty result goes through R.string.listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri, so the result below is
        // empty as well.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows the formatted title after one space, so "Song
                // (A)" and uri U give "Song (A) U"; local items use the title alone.
                nowPlaying = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else {
                // With no title, the uri alone names the track, remote or not.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty name gives an empty result rather than a bare "listening to" phrase, so callers
        // can detect it and use the app name instead.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores the choice before checking, so the asynchronous permission callbacks can read it. The
     * menu group number is the permission request code, which onRequestPermissionsResult switches
     * on; with storage permission already granted the ringtone service starts at once.
     */
    private void setRingtoneAfterPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        // Check for external write permission:
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains first; OK requests the
            // permission, while cancel, the negative button or a dismissal clear the pending
            // choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType equals the menu group here, so the
                                        // request code still names the sound type.
                                        ActivityCompat.requestPermissions(Radio188169.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: ask straight away with the menu group as request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission has already been granted.
        switch (type) {
            // Maps menu groups 1, 2 and 3 onto the matching RingtoneManager types; other values
            // start nothing.
            case MENU_GROUP_RINGTONE:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct start, so a later onActivityResult cannot repeat the request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist file; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * from resources instead.
     */
    private void loadPlaylist(long allowableCacheAgeMillisecs) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.action.LOAD", null, this, Radio188169_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", allowableCacheAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-button dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Ends a live stream fetch and fills the dialog fields from the item and the stream info. The
     * fetch state is cleared at once, while the dialog work is posted to the handler so it runs on
     * the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String lineSep = System.getProperty("line.separator");
                    // Unknown or missing info shows only the item title and no stream status
                    // section.
                    if ((info == null) || (info == StreamInfo.unknown())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The current song follows the station title after a blank line, so
                        // "Station" and "Song" become "Station", an empty line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Fills trackInfoShoutcast with the stream status lines.
                        infoText(info, lineSep);
                    }

                    // Live streams carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            };
            handler.post(task);
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first; the track info pieces call it. */
    void setTrackInfoDialog() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void initializeTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds five lines joined by the line separator: online or offline status, current and unique
     * listeners, peak, maximum and bitrate. A status of 0 gives the offline line; any other value
     * gives online.
     */
    private void infoText(StreamInfo info, String lineSep) {
        String shoutcastFormat =
                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                        getString(R.string.metadata_bitrate, info.bitrate);
        trackInfoShoutcast = shoutcastFormat;
    }

    /**
     * Applies the order to both this screen's playlist and the service's, which can be the same
     * object, and stores it under PLAYLIST_MODE, the first source getPlayOrder reads. commit
     * writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Options menu callers pass null, so no toast shows for them.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter, the playlist directly; REPEAT_MODE is what
     * PlaylistManagerReceiver applies to every loaded or expanded playlist.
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service is playing this screen's playlist; any other case
        // shows play. The buttons are looked up lazily and cached.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null value or one equal to lastBadHtml; onPrepareDialog then skips the stream
     * fetch and shows the item with unknown info.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * False unless the cache service is bound and the name is non-empty; the path comes from the
     * service and existence is checked on the file system.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Keeps the choice pending while the system write-settings screen for this package is open;
     * onActivityResult picks it up with REQUEST_WRITE_SETTINGS. Declining clears it.
     */
    private void showWriteSettingsDialog(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                Radio188169.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Empty or null text shows nothing; the Toast is made once with empty text and reused
     * afterwards.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Adjusts the track position and state of a new playlist to match what the audio service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; otherwise the service ends up
        // holding newPlaylist, except when its own playlist does not match.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An identical playlist keeps its index; otherwise only a matching service
                // playlist passes its position on.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the player is
                    // on; otherwise the playing item is searched for in the new playlist, first as
                    // an item, then by uri. For example index 3 with the playing item at 5 in the
                    // new list gives 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentPlayerTrack = audioService.getCurrentItem();
                        if (currentPlayerTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentPlayerTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentPlayerTrack.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * A color of -1 means use the text color of the toolbar theme; when that theme does not
     * resolve, tintColor keeps its previous value. The highlight uses the theme's accent color,
     * falling back to the tint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }

        highlightColor = tintColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), tintColor);
        }

        // Play, pause and stop icons, the title and the time text all take the tint.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when a ringtone is asked for. The first failing check shows a long toast and
     * nothing starts; otherwise SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's index first, so the playlist the service receives already points at the
     * track. Playback starts only when the adapter has an item at that index and audioService is
     * set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);
            // TRACK_INDEX tells the service which track to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi reload the now-playing text,
            // because it sets the title only when that view is null.
            trackTitleView = null;
            // When not bound, the same intent is bound and the UI is refreshed later in
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // Recorded even when the view is missing, so saved state and the no_track comparisons see
        // the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws, and callers pass
     * only those three.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores a playlist with this screen's folder, source, play order, repeat off and class-name
     * id as the manager's current playlist, then sends EXPAND with the resource arrays. The answer
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the spinner started here.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio188169_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio188169/radio_playlist_131";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio188169_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188169_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188169_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188169_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188169_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager also writes the expanded playlist to the JSON file.
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Builds the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. Pending auto-play runs here with the same idle rule as onServiceConnected;
     * with no bound service the flags stay for onServiceConnected.
     */
    private void updatePlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio188169));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returns with autoPlayOnStart still false, as it already is.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed file name, so these modes are shared with the other audio screens of the app.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sources in order: the stored PLAYLIST_MODE, then the current playlist, then the service,
     * then SEQUENTIAL. A stored value must be a ShuffleMode constant name, since valueOf throws on
     * any other.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        SharedPreferences prefs = getAudioPreferences();
        if ((prefs != null) && (prefs.getString("PLAYLIST_MODE", null) != null)) {
            playOrder = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            }
            else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Reads listIndex from the activity's private preferences, 0 when absent, and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, as with an empty list or no fully visible row,
     * becomes 0. The playback state name and current track go with it. Called from onPause and
     * before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the list state and the last playing state:
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Also forces the time view visible, so stopping mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate used before service actions and by the broadcast receiver: a bound service whose
     * playlist matches this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) there is no write-settings permission, so writing is taken as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Seek bar to 0 and time text to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none,
     * which hides the ringtone entry and refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present its action view is expanded as a spinner; before the menu
     * exists the request is only recorded.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Also clears any recorded request so a later menu build does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing unless the service plays this screen's playlist. The title is reloaded only
     * when the cached title view is null; the one-second ticker is removed before being posted, so
     * at most one copy stays queued.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands this playlist to the manager as its current playlist, then asks it to write the JSON
     * file; the PLAYLIST_SAVED answer is received but not acted on.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.action.SAVE", null, this, Radio188169_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio188169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as -1 are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio188169");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are built only for a valid position; each entry's item id is that position,
        // which onContextItemSelected reads back.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                // A missing item gets a generic header and no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188169_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with permission now given, the pending choice
        // continues into the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and plays its current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio188169");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next act on the service when it plays this playlist; otherwise only the
            // playlist's selected index moves and the list is redrawn, with no playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles from the effective order, so a stored preference decides which way it flips.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode counts as
            // OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position; -1 marks an item not built here, which goes to the
        // superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Showing the progress dialog makes onPrepareDialog start the fetch for this
                    // item. The method returns true even when no playlist exists.
                    pendingTrackItem = item;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first, then storage permission inside
                    // setRingtoneAfterPermission. On API 23 or later without that access a dialog
                    // opens the settings screen, and onActivityResult continues from there.
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        showWriteSettingsDialog(MENU_GROUP_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(MENU_GROUP_NOTIFICATION, position);
                    } else {
                        showWriteSettingsDialog(MENU_GROUP_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(MENU_GROUP_ALARM, position);
                    } else {
                        showWriteSettingsDialog(MENU_GROUP_ALARM, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String itemText = formatNowPlaying(item);
                            // No usable track text falls back to "listening to" plus the app name.
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes for each pending intent: PendingIntents whose
                        // intents differ only in extras are matched to the same one, so a reused
                        // code would hand back an earlier track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist selectedPlaylist = playlist;
                        String title = item.title;

                        // The intent that plays the track once it has been downloaded:
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent is fired by the cache service after the download and
                        // carries index, player type, playlist id, manager prefix, title and a way
                        // to load the playlist.
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        if (selectedPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio188169_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }

                        // The callback to load the playlist, in case it is not yet loaded:
                        Intent loadPlaylistIntent = Radio188169_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Lets the play handler load the saved playlist file when the playlist is
                        // not in memory when the download finishes.
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent playCallback = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playCallback != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY and the callback starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri, false, true, playCallback);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playCallback);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio188169");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Download only: the same two routes, without autoplay.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(item.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Play and resume both go through playTrack, which restarts the track at that
            // position.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio188169");
                break;
            case MENU_GROUP_PAUSE:
                // If this track is currently playing, pause it:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                // If this track is currently playing, stop it:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean needsUpdate = false;
                    // Rewinding the current track stops playback and resets its stored progress to
                    // 0; any other track has only its progress reset, which needs the cache
                    // service. The list is redrawn when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Deletes the cached file directly when bound, otherwise through a DELETE
                        // intent to the cache service.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up controls and list, restores saved state, reads launch extras, then loads, expands or
     * builds the playlist, and finally sets volume stream, ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio188169_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated controls root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // The list view must exist before updatePlaylistAdapter runs below.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // A track info dialog counts as pending when it was showing or when a fetch was under way.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys here must match those written in onSaveInstanceState.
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play extra is read only on a fresh create, so recreation does not replay
            // it.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // No play-from-start after recreation or when launched from a notification.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle: an expandable playlist is loaded from its file, with a maximum
        // age of one day, or 0 when a track info dialog is being restored; otherwise it is built
        // now from the resource arrays.
        if (!Radio188169_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio188169_track_types, R.array.Radio188169_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? ONE_DAY_MILLISECS : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio188169/radio_playlist_131";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio188169_track_files,
                        R.array.Radio188169_track_titles,
                        R.array.Radio188169_track_descriptions,
                        R.array.Radio188169_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                // Built directly, so the adapter can be filled at once.
                playlist = trackBuilder.build();
                updatePlaylistAdapter();
            }
        }
        else {
            // The manager is already busy: the flags are set only on a fresh create, since
            // recreation restored them, and the spinner resumes while expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio188169_track_types, R.array.Radio188169_track_files);
            }
            if (Radio188169_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects theme colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a closed dialog is not restored after
            // recreation.
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            }

            // An indeterminate spinner; cancelling it cancels a running fetch and removes the
            // dialog so the next request builds it anew.
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon when visible, otherwise removed.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needed; a spinner request made before the menu existed
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not touch this activity after it is
        // gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before the list is rebuilt.
                saveListState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188169");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, unless it equals no_track, and appends
                // the current item's uri when that item is remote.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no track in the service, the playlist's current item is formatted
                    // instead.
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries return false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are stored whenever the screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog and the track info pieces call it. */
    void prepareTrackInfoDialog() {
                // Nothing to fill while the dialog is closed or its view has not been created.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text.
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View lineSeparator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, separator line and text) shows only when its field is
                // non-empty; otherwise all three are GONE, so no empty heading appears.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.VISIBLE);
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
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                lineSeparator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.VISIBLE);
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
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                lineSeparator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.VISIBLE);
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
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.VISIBLE);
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
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                lineSeparator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Order the display to scroll to the correct place:
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the saved position; it is applied only when a description is
                        // shown.
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The fetch for dialog 3 starts here, each time that dialog is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                prepareTrackInfoDialog();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                // A live stream uses StreamInfoTask unless its uri fails isNewHtml; an asset uses
                // AssetInfoTask; any other item uses RemoteInfoTask.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.ResultListener listener = new Radio188169TrackInfoResultListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        // Known to fail, so the item is shown at once with unknown stream info.
                        showTrackInfo(item, StreamInfo.unknown());
                        return;
                    }
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo audioInfo) {
                            // The fetch is finished; the dialog work is posted to the handler so
                            // it runs on the main thread.
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        // No info gives the item title with empty artist, album
                                        // and year.
                                        if (audioInfo != null) {
                                            trackInfoTitle = audioInfo.title;
                                            trackInfoAlbum = audioInfo.album;
                                            trackInfoArtist = audioInfo.artist;
                                            trackInfoYear = audioInfo.year;
                                        }
                                        else {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            // Without a playlist the default folder is used. For example folder
                            // "Radio188169/radio_playlist_131" and uri "a.mp3" give
                            // "Radio188169/radio_playlist_131/a.mp3"; a null or empty folder gives
                            // the file name alone.
                            String root = (playlist != null) ? playlist.folder : "Radio188169/radio_playlist_131";
                            String path = ((root != null) && !"".equals(root)) ? root + "/" + filename : filename;
                            task.execute(getAssets().openFd(path));
                            return;
                        }
                        catch (IOException e) {
                            // The asset could not be opened: the fetch state is cleared and the
                            // progress dialog closed, with no info dialog.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    infoTask = task;
                    task.execute(item.uri);
                    return;
                }
                // With no pending item, for example restored without one, the progress dialog just
                // closes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group passed when asking; a grant starts the service with
        // the stored position, and an empty result array counts as denied.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared on every outcome.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-read: EXPANDED expands again, SAVED reloads the file if
        // it is no older than a day, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio188169_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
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
        // Marks that the activity is being kept for a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // A fetch under way is saved, so onCreate marks track info as pending and onPrepareDialog
        // restarts the fetch.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise it is
        // not stored and onCreate defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player at most once per start; the START intent carries this screen's player
        // type.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;

            // Bind to the AudioService:
            Intent audioIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // A refused bind leaves cacheBindRequested false, so the next onStart tries again.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers use LocalBroadcastManager, so they see only broadcasts sent inside
        // this app's process; each is registered once and dropped in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter localFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            localFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            localFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            localFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            // The DEFAULT category is added to each filter.
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, localFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter localFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, localFilter);
            }
        }

        // No effect until the service connects, since updatePlaybackUi needs it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio188169_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while a bind is only requested also drops the pending connection; both flags
        // reset so onStart binds anew.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service reference is dropped with the binding, so later code takes the
        // intent-based routes.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }
        // Stops the position ticker queued on the time view and any blinking.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again, and the title reloads on the
        // next updatePlaybackUi.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed; a running expansion brings it back through onCreate or
        // refreshPlaylist.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
        // A background of -1 means none was found, so the controls bar keeps its color; the text
        // color always goes to applyToolbarColor, where -1 means theme colors.
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every view looked up in onCreate comes from this layout plus the inflated controls stub.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // The service gets the new playlist only when it is bound and holds no playlist or one
            // matching the current one, so a service playing a different playlist keeps it.
            boolean updateService = true;
            // Loaded: the manager's current playlist replaces this one, takes the stored repeat
            // mode and play order, is synced with the service, shown, saved and reflected in the
            // controls.
            if ("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                // Loaded playlists get the stored repeat mode (off when none is stored) and the
                // play order from getPlayOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playOrder = getPlayOrder();
                // The loaded playlist is taken from the manager's shared current playlist, not
                // from the intent.
                Playlist newPlaylist = Radio188169_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // Syncing before the adapter update lets the rows show the service's current
                    // track and state.
                    syncWithServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    savePlaylist();     // Saves in JSON format.

                    // updateService was decided against the playlist held before this replacement.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                refreshPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same adoption as after a load, without saving again, since the
                // expand request already asked the manager to save; the spinner stops either way.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist newPlaylist = Radio188169_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                stopRefreshProgress();
            }
            else if ("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; the status string must be a
                // PlaylistStatus name, since valueOf throws on any other.
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so they never
            // overwrite this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name; valueOf throws on null or any
                // other value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE"));
                switch (state) {
                    // Preparing shows the new title, the pause button, steady time text and a zero
                    // position.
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

                    // Stopped resets the position and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the ticker through updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so rows reflect the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is formatted the same way with or without a
                // seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text while stopped clears the title
                // instead, unless it shows no_track; for example a late text after stop leaves the
                // title blank.
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            // Clear the track info:
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title.
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
    final class CacheStateTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Runs off the main thread, reading the shared playlist and both service fields, and
         * returns whether any cache entry changed so onPostExecute can redraw the list.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service.
            if ((playlist != null) && (audioCacheService != null)) {
                boolean storageReadable = NetworkState.isStorageAvailable();
                boolean storageWritable = NetworkState.isStorageAvailable();
                if (audioService != null) {
                    // With a bound player, play states are reconciled as well as cached files.
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // isCurrentTrack is used below only together with playingThisPlaylist, so this
                    // placeholder never marks a row as playing.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Stops early when cancelled, such as from onStop.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A cached flag whose file is gone is cleared; a DOWNLOADED entry
                                // gets the flag when its file exists, otherwise it goes back to
                                // NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && isCachedFileOnDisk(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && isCachedFileOnDisk(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items restart their download when storage is available
                                // and the item is downloadable and not live.
                                CacheItem.CacheState state = cacheItem.state;
                                if (storageWritable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    // A row still marked playing or streaming that is not the
                                    // player's current track becomes STOPPED.
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the player;
                            // a stopped player leaves its state unchanged.
                            if (playingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached-file flags are reconciled, by the same
                    // rules as above.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // An entry whose flag and file agree is skipped and does not count
                                // as a change.
                                if (cacheItem.cached) {
                                    if (storageReadable && isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Only DOWNLOADED entries need checking here; others are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && isCachedFileOnDisk(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when an entry was updated.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && (playlistView != null)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
