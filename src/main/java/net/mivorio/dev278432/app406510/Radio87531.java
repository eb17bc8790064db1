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

public class Radio87531 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static helper shared by every instance of the screen; isParentReachable is its only caller
     * here, passing this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Holds the swatch color from onToolbarSwatchReady, which paints it as the background of the
     * music_controls layout; a swatch of -1 leaves the previous value and the background
     * untouched.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText" and re-applied in onCreate, and the Stopped state and the now-playing handler
     * compare it to the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and nulled only in onDestroy; it stays set after
     * onServiceDisconnected and after onStop, so serviceBound, not this field, tells whether the
     * binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound follows the cache connection callbacks, while cacheBindRequested stores the value
     * bindService returned and decides in onStop whether unbindService must be called for the
     * cache connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Set when the cache connection comes up and nulled in onStop; while it is null the download
     * and delete actions fall back to starting AudioCacheService with intents, and cancel does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so they only
     * see broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog state: the scroll offset and the section texts below are filled by
     * setTrackInfo or restored from the bundle in onCreate, and prepareTrackInfoDialog copies them
     * into the views of dialog 2.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching; set by the context menu's info action, saved as
     * "GettingTrackInfo", and cleared when the result arrives, the asset cannot be opened, the
     * progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrack;
    /**
     * Background task running the current info lookup; cancelling dialog 3 and onDestroy cancel it
     * through this reference.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info came back missing or unknown; isNewTrackInfo compares
     * against it so the same URI is not fetched again. It survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * Result of Playlist.isExpandable for the resource arrays; it chooses between loading through
     * the playlist manager and building the playlist at once, and enables saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh create that was not opened from a notification; it is consumed once,
     * by onServiceConnected or refreshList, to play track 0 when the service is free.
     */
    private boolean startPlaybackOnStart;
    private boolean retainingInstance;
    /**
     * Created in onCreate; the layout manager also provides the first visible row that
     * saveListPosition stores and restoreListPosition scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded while the playlist is expanding; it is null
     * before the menu is built and after the item is removed because needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
     * the refresh action once the item is found; it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only in
     * that case.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be on screen; its OK and cancel handlers clear it, and
     * onSaveInstanceState samples the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It can be replaced by the service's own instance on connect or by
     * the shared playlist in the manager's broadcasts, so code compares it with the service's list
     * through matches.
     */
    private Playlist playlist;
    private TrackInfoTask trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int accentColor;
    /**
     * Ringtone request waiting for a permission: code 1 is ringtone, 2 notification and 3 alarm,
     * with the playlist index in pendingTrackIndex. Both hold -1 when nothing is pending and are
     * reset after each answer, granted or not.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType streamType;
    /**
     * Single Toast reused by showToast, created on first use.
     */
    private Toast toast;
    /**
     * Color that tints the play, pause and stop icons and colors the title and time text; it keeps
     * the constructor's fixed value until applyToolbarColors resolves another.
     */
    private int themeColor;
    private int toolbarTextColor;
    /**
     * serviceBound is true between the playback connection's connected and disconnected callbacks;
     * bindRequested is set as soon as bindService is called, so onStart and playTrack do not bind
     * twice before the callback arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Feature flags for the context menu; onCreateContextMenu adds the ringtone, notification,
     * alarm and share entries only when the matching flag is on, and onContextItemSelected checks
     * them again.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Phase of the blinking time label, flipped on each blinker tick.
     */
    private boolean blinkState;
    /**
     * Created on the thread running the constructor, which for an activity is the main thread, so
     * runnables posted from the info callbacks change dialogs on the UI thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Playlist index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed by
     * whichever of onServiceConnected and refreshList runs with both a playlist and a service, and
     * then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private Blinker progressTimer;
    private Runnable progressUpdater;

    /**
     * Sets the defaults and builds the two service connections, the blink runnable and the
     * progress runnable; they reach fields through Radio87531.this, so they see later changes to
     * audioService, playlist and the cached views.
     */
    public Radio87531() {
        // -1 means not resolved yet, and onCreate replaces it with AppUtils.getAppNameResId.
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // themeColor and toolbarTextColor start at the same fixed color and are replaced when
        // applyToolbarColors runs from onCreate.
        this.themeColor = -536870913;
        this.toolbarTextColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        // Only sharing is on by default, so the context menu offers track info (when the item
        // exists) and share, and the ringtone, notification and alarm entries stay hidden.
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceRef resolved, so this
                // connection only works with a service returning that binder; a cleared reference
                // leaves audioService null and the guarded blocks below are skipped.
                Radio87531.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio87531.this.serviceBound = true;
                Radio87531.this.updateNowPlaying();
                // Playback already paused on this playlist resumes the blinking time label when
                // the screen binds again.
                if (Radio87531.this.audioService != null && Radio87531.this.isPlaylistPlaying() && Radio87531.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio87531.this.startTimeBlink();
                }
                // Reconciles the two playlists: an empty or missing service list receives this
                // one, a matching list is adopted so the adapter shows the service's current index
                // and state, and a different non-empty list is left as it is.
                if (Radio87531.this.playlist != null && Radio87531.this.audioService != null) {
                    final Playlist playlist = Radio87531.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Radio87531.this.playlist.matches(playlist)) {
                            Radio87531.this.playlist = playlist;
                            // Each handover also sets the player type to STREAM_MUSIC and turns
                            // the service's auto-play off, the same pair that playTrack and the
                            // context menu's pause and stop actions set.
                            Radio87531.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                            Radio87531.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Radio87531.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Radio87531.this.audioService.setPlaylist(Radio87531.this.playlist);
                        Radio87531.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        Radio87531.this.audioService.setAutoPlay(false);
                    }
                    // Playback may only start when the service is stopped, or paused on another
                    // playlist. Example: the service paused on this same playlist gives isPaused
                    // true and matches true, so mayPlay is false and reopening the screen does not
                    // restart the track.
                    final boolean mayPlay = Radio87531.this.audioService.isStopped() || (Radio87531.this.audioService.isPaused()
                            && !Radio87531.this.playlist.matches(Radio87531.this.audioService.getPlaylist()));
                    // A launch index wins over the start-on-launch flag, and both flags are
                    // cleared whether or not anything played, so a later reconnection does not
                    // start playback again.
                    if (Radio87531.this.autoPlayTrack >= 0) {
                        if (mayPlay) {
                            Radio87531.this.playTrack(Radio87531.this.autoPlayTrack);
                        }
                        Radio87531.this.autoPlayTrack = -1;
                        Radio87531.this.startPlaybackOnStart = false;
                        return;
                    }
                    if (Radio87531.this.startPlaybackOnStart) {
                        if (mayPlay) {
                            Radio87531.this.playTrack(0);
                        }
                        Radio87531.this.startPlaybackOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps the last instance until onDestroy.
                Radio87531.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio87531.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio87531.this.cacheBound = true;
                // The cache service is first switched to "audio_cache.dat", then this screen's own
                // cache file is loaded if it is present, in that order on every connection.
                Radio87531.this.audioCacheService.switchCurrentFile("audio_cache.dat");
                Radio87531.this.audioCacheService.loadFileIfAvailable("Radio87531_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio87531.this.cacheBound = false;
                Radio87531.this.trackInfoLoader = null;
            }
        };
        // Toggles the visibility of the elapsed time to make it blink
        this.progressTimer = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until the time view has been looked up by setTimeText. Since
                // blinkState starts false, the first tick hides the label and the second shows it
                // again.
                if (Radio87531.this.currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (Radio87531.this.blinkState) {
                        view = Radio87531.this.currentTimeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        view = Radio87531.this.currentTimeView;
                        // INVISIBLE rather than GONE, so the label keeps its space and
                        // the layout does not jump on each blink.
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Radio87531.this.blinkState = !Radio87531.this.blinkState;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Runs once per second while the service plays: it shows the position and reposts
                // itself, and it stops rescheduling as soon as isPlaying is false, so a pause or
                // stop ends the loop without an explicit cancel.
                if (Radio87531.this.audioService != null) {
                    if (Radio87531.this.seekBar != null) {
                        final int position = Radio87531.this.audioService.getPosition();
                        // A position of -1 means none, and the label then shows 0:00.
                        if (position != -1) {
                            Radio87531.this.seekBar.setProgress(position);
                            Radio87531.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio87531.this.seekBar.setProgress(position);
                            Radio87531.this.setTimeText("0:00");
                        }
                        if (Radio87531.this.audioService.isPlaying()) {
                            Radio87531.this.seekBar.postDelayed(Radio87531.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int position2 = Radio87531.this.audioService.getPosition();
                        if (position2 != -1) {
                            Radio87531.this.setTimeText(TimeFormatter.format(position2));
                        }
                        else {
                            Radio87531.this.setTimeText("0:00");
                        }
                        if (Radio87531.this.audioService.isPlaying()) {
                            Radio87531.this.currentTimeView.postDelayed(Radio87531.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text such as "Song (Artist, Album, 1999)", leaving out empty parts; remote
     * items get their URI appended after a space, and an item without a title uses its URI alone.
     * A non-empty result is wrapped in the listening_to string, and an empty one is returned as ""
     * so callers can fall back to the app name.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of artist, album and year is
                // non-empty, so a bare title stays unbracketed. Example: title "Song", no artist,
                // album "A" and year "1999" take the album branch and give "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        // With an artist, the album and the year follow after commas; artist "B"
                        // and year "2001" without an album give "(B, 2001)".
                        final String withArtist = text + artist;
                        text = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    }
                    else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // isRemote alone decides whether the URI is appended after the built title.
                if (audioItem.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    description = title;
                }
            }
            else {
                // Without a title, the URL alone is used. When both are empty, the result is empty.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return description.length() == 0 ? "" : this.getString(R.string.listening_to, description);
    }

    /**
     * Runs the storage step of ringtone setting. The code and index are stored first because the
     * rationale dialog, onRequestPermissionsResult and onActivityResult read them back; with the
     * permission already held the sound is set at once and the pending values are cleared.
     */
    private void ensureStoragePermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request goes through a
            // confirmation dialog first, and OK asks for the permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any answer other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio87531.this.pendingRequestCode = -1;
                                Radio87531.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio87531.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, Radio87531.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio87531.this.pendingRequestCode = -1;
                                Radio87531.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio87531.this.pendingRequestCode = -1;
                        Radio87531.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is the pending code itself, so cases 1 to 3 in
            // onRequestPermissionsResult map the answer back to the ringtone type.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, pendingRequestCode);
            return;
        }
        // Permission already held: dispatch directly. An unknown code sets nothing but still
        // clears the pending values below.
        switch (pendingRequestCode) {
            case 1: {
                this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * the playlist from resources instead. maxAgeMillis is passed through unchanged: onCreate and
     * onRestart give 86400000 (24 hours), and onCreate gives 0 while a track info dialog is
     * involved.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.action.LOAD", null, this, Radio87531_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87531_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Callers pass one click listener that tells buttons apart by their id, handling BUTTON_POSITIVE
     * and BUTTON_NEGATIVE and treating anything else like BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener and cancelling goes to the cancel listener, so each of
        // the three outcomes reaches one of the two callbacks.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Result entry point for the info lookups: the pending lookup is cleared at once, and the
     * dialog changes are posted to the handler so they run after the current callback returns, on
     * the UI thread.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 drops the progress dialog along with its cached instance;
                    // dialog 2 is then shown with the fields set just before, scrolled to the top.
                    Radio87531.this.removeDialog(3);
                    Radio87531.this.setTrackInfo(track, info);
                    Radio87531.this.trackInfoScrollY = 0;
                    Radio87531.this.showingTrackInfo = true;
                    Radio87531.this.showDialog(2);
                    // A live stream whose info is missing or unknown has its URI recorded in
                    // lastHtml, so opening info for the same URI again skips the network fetch and
                    // shows the title and description only.
                    if (track.type.isLiveStream() && (info == null || info == StreamInfo.unknown()) && Radio87531.this.isNewTrackInfo(track.uri)) {
                        Radio87531.this.lastHtml = track.uri;
                    }
                }
            });
        }
    }

    /** Clears the pending lookup first, as showTrackInfo does. */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingTrack = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does once they are set. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Builds the text for dialog 2. StreamInfo.unknown() is compared by identity and treated like
     * null.
     */
    private void setTrackInfo(final AudioItem track, final StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.unknown()) {
            // Example: track title "Station" with song title "Tune" gives "Station", two line
            // separators, then "Tune"; an empty song title leaves just the track title.
            final String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                this.trackInfoTitle = track.title;
            }
            // The stream section has five lines: online or offline depending on whether status is
            // nonzero, current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each formatted by a string resource.
            shoutcast = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator + this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator + this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            this.trackInfoTitle = track.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so prepareTrackInfoDialog hides those
        // three sections for any track shown through this method.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be the same object, and stores the enum name under PLAYLIST_MODE for getPlaylistMode to read
     * back with valueOf. A toast appears only for a non-empty message; the options menu passes
     * null to stay silent.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Works like setPlaylistMode, but the service is told through setRepeatMode. The name stored
     * under REPEAT_MODE is what the playlist manager receiver applies to each newly loaded or
     * expanded playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private void updatePlayPauseButtons(final boolean playingMode) {
        // Pause is shown only when the service is playing this screen's playlist, and exactly one
        // of play and pause is visible.
        final boolean playing = playingMode && this.isPlaylistPlaying();
        // Buttons are looked up lazily and cached; a missing view just leaves that button alone.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastHtml. A null URI counts as not new, so
     * onPrepareDialog shows unknown info without fetching.
     */
    private boolean isNewTrackInfo(final String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * A file counts as available only with a bound cache service and a non-empty name whose cached
     * path exists on disk.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * First permission step on devices where canWriteSettings is false, which happens only from
     * API 23 on. The pending code and index are stored, OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then continues with
     * ensureStoragePermission if the right was granted.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio87531.this.pendingRequestCode = -1;
                        Radio87531.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        Radio87531.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio87531.this.pendingRequestCode = -1;
                        Radio87531.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio87531.this.pendingRequestCode = -1;
                Radio87531.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The toast is created lazily and reused, so a new message replaces the text of the same
     * toast; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Prepares a freshly loaded or expanded playlist before it goes to the service: the service's
     * current index and playback state are carried into it so the list shows what is playing, and
     * then it is set on the service with the STREAM_MUSIC type.
     */
    private void syncWithServicePlaylist(final Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            final Playlist current = this.audioService.getPlaylist();
            // With no playlist on the service, the loaded list is handed over unchanged.
            if (current != null) {
                Playlist.prepare();
                // When the service's list is neither our own instance nor matches the loaded one,
                // the service's playlist is left alone.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.matches(loaded)) {
                        return;
                    }
                    // The service playlist's own index is used only when the item there is the
                    // service's current item; otherwise that item is looked up in the loaded list,
                    // first as an item and then by URI. Example: the service plays URI U and the
                    // loaded list holds U at position 4, so the loaded index becomes 4; a result
                    // is only applied when isValidIndex accepts it.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it is this screen's own instance.
                loaded.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * A value of -1 asks for the text color of the theme's toolbar_theme; if that attribute does
     * not resolve, themeColor keeps its previous value, and any other value is used directly.
     * onCreate calls this with -1 and onToolbarSwatchReady with the swatch's fallback color.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            final int resolveAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveAttr));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }
        // toolbarTextColor starts as themeColor and is replaced by the themed accent color when
        // the attribute resolves, with themeColor as that lookup's fallback.
        this.toolbarTextColor = this.themeColor;
        final int resolveAttr2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resolveAttr2 != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resolveAttr2), this.themeColor);
        }
        // The icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color
        // with themeColor.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.themeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * trackIndex is a playlist index and ringtoneType a RingtoneManager type. Other types make
     * the error toasts throw in ringtoneTypeName.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, index valid, item
        // not a live stream, and for TYPE_RINGTONE a device with telephony; each failure shows a
        // long toast. On success SetRingtoneService receives the item, the playlist folder and the
        // type.
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and cached; onStop leaves this cache in place,
     * unlike the title and seek bar.
     */
    private void setTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The index is set on the playlist even if nothing is started. Playback starts only when the
     * adapter has an item at index and the service is bound.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlaying look it up again and take the
            // title from the service, since it sets the title only when this field is null.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent and the
            // connection callback refreshes the now-playing views; otherwise they are refreshed at
            // once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so it is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. A
     * playlist carrying only folder, source, shuffle mode, repeat OFF and this class name as id
     * goes into the manager's shared slot before the service is started, and the intent carries
     * the ids of the four track arrays, the file name and a flag to save after expanding.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio87531_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio87531/radio_playlist_44";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio87531_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87531_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87531_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87531_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87531_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87531_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        this.showRefreshAction();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use with this activity as
     * click and context-menu listener and the radio row layout, then scrolls back to the saved
     * row. The play-on-open logic mirrors onServiceConnected, so whichever of the service
     * connection and the playlist arrives second starts playback.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio87531));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // A launch index is played only if the service is stopped or paused on another
            // playlist, and is cleared either way.
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Neither a launch index nor start-on-launch is pending, so there is nothing to
                // start.
                if (!this.startPlaybackOnStart) {
                    return;
                }
                final boolean sameAs2 = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                    this.playTrack(0);
                }
            }
            this.startPlaybackOnStart = false;
        }
    }

    /**
     * Preferences file with a fixed name, separate from the activity's own getPreferences file
     * that holds the list position; the shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE name wins; without it the mode comes from this playlist, then from
     * the service, then SEQUENTIAL. Only names written by setPlaylistMode belong there, since
     * valueOf throws IllegalArgumentException on any other string.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved under listIndex, or to the top when nothing is saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1, plus the playlist's playback state name and current index. commit writes
     * synchronously, and nothing is stored before the layout manager exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int intValue;
            if ((intValue = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                intValue = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", intValue);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The label is forced visible, since the blinker may have stopped in its hidden phase.
     */
    private void stopTimeBlink() {
        if (this.progressTimer != null && this.currentTimeView != null) {
            this.progressTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped; the receivers and controls use it to tell whether the service is working on this
     * screen's list.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the result is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Seek bar and label both go back to zero; the seek bar is looked up and cached on first use.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private boolean isPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtone setting requires external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows progress on the refresh item by expanding its action view; before the menu exists it
     * sets progressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean progressWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Collapses the refresh action and cancels any deferred request to show it.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void startTimeBlink() {
        if (this.progressTimer != null) {
            this.progressTimer.start();
        }
    }

    /**
     * Refreshes the title, the elapsed time and the play/pause buttons from the service, but only
     * while it holds this screen's playlist.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                // The title is taken from the service only when the cached view is null, such as
                // after playTrack or onStop; in between, the now-playing broadcasts keep it
                // current.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }
                else {
                    text = "0:00";
                }
                this.setTimeText(text);
                // While playing, any queued progress runnable is removed before a new one is
                // posted, so repeated calls keep a single once-per-second loop.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands this playlist to the manager through the shared slot and asks it to write
     * Radio87531_playlist.json; the slot is filled before startService so the SAVE action finds
     * this playlist.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.action.SAVE", null, this, Radio87531_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87531_playlist.json");
        Radio87531_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87531");
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        // The row index becomes the menu item's id and the group id names the action, and
        // onContextItemSelected reads both back. Group 6 opens track info, 1 to 3 set the
        // ringtone, notification and alarm sounds, and 4 shares.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs a device with telephony, matching the check in
            // setRingtone.
            if (this.ringtoneEnabled && this.isPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio87531_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // right is now granted and a request is pending, the storage permission step follows; if
        // it was refused, the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service and plays from its current index, or from
            // index 0 without a playlist; nothing happens while the service is not connected.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87531");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are sent to it; otherwise
                // only the playlist's own index moves and the list redraws, without starting
                // playback.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL; the current
                // mode is read through getPlaylistMode, so a stored preference counts.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // a null mode counts as OFF, so the first tap then selects ONE_TRACK.
                final Playlist.RepeatMode off = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (off) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the playlist index set in onCreateContextMenu; -1 marks items that
        // are not track actions, and those go to the superclass.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info: the item is stored as pendingTrack and dialog 3 is shown, and
        // onPrepareDialog then starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(trackIndex);
                if (item != null) {
                    this.pendingTrack = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound actions first need the write-settings right and then storage permission; each
            // step stores the code and index so the chain can resume after the system screens.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(1, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(2, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(3, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                if (!this.shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        String text;
                        // An item with neither title nor URI falls back to the app name inside the
                        // listening_to text.
                        if ((text = this.describeTrack(item)).length() == 0) {
                            text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                        }
                        final Intent sendIntent = shareIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra("android.intent.extra.TEXT", text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;
            }
            // Download, then play: a PLAY intent for AudioService with the index, player type,
            // playlist id, manager prefix, title and a pending load intent for the saved playlist
            // is wrapped in a PendingIntent and given to the cache service as the autoplay intent.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(trackIndex);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }
                // Separate request codes from RequestCodes.next keep the load and play
                // PendingIntents distinct, since PendingIntents with the same request code and an
                // equivalent intent are shared by the system.
                final int nextId = RequestCodes.next();
                final Playlist playlist = this.playlist;
                final String title = item.title;
                // This intent plays the track at trackIndex once the download finishes, and it carries the
                // playlist id and a load intent for the saved playlist.
                final Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                if (playlist != null) {
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio87531_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                }
                final Intent loadIntent = Radio87531_PlaylistManager.createLoadIntent(this, "Radio87531_playlist.json");
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, nextId, intent, 0);
                if (service != null) {
                    // With the cache service bound the download starts directly; otherwise a
                    // DOWNLOAD intent starts the service with the URI, autoplay on and the
                    // PendingIntent.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadFile(item.uri, false, true, service);
                    }
                    else {
                        final Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", service);
                        this.startService(downloadIntent);
                    }
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87531");
                    break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }
            // Plain download without autoplay, limited to downloadable items that are not live
            // streams.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(trackIndex);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadDefault(item.uri);
                    break;
                }
                final Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
            // Cancelling needs a bound cache service and does nothing otherwise.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both groups play the track at the index the same way a row tap does.
            case 14:
            case 15: {
                this.playTrack(trackIndex);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87531");
                break;
            }
            case 16: {
                // Pause and stop reach the service only when it is on this playlist and owns the track
                // at trackIndex.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            // Resets the saved progress of the track at trackIndex to 0 and redraws the list if
                            // anything changed.
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file for the item, directly through the bound service or by a
            // DELETE intent when it is not bound.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(trackIndex);
                if (item == null) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(item.uri);
                    break;
                }
                final Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                this.startService(deleteIntent);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the screen in order: controls inflated into the music_controls stub, button
     * listeners, the recycler, saved state, launch extras, and then the playlist, which is either
     * loaded through the manager or built from resources at once.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio87531_activity_title);
        // The stub takes the radio_controls layout, and NO_ID keeps the inflated root's own id
        // instead of replacing it.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Saved state restores the track info dialog flag and texts, the title and the refresh
        // flags; a pending info lookup also counts as restoring the dialog.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch index is read only on a fresh create, so recreation after a rotation does
            // not replay it.
            if (bundle == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Start-on-launch is set only for a fresh create that was not opened from a notification.
        this.startPlaybackOnStart = bundle == null && !fromNotification;
        // While the manager is already loading, no new request is made; on a fresh create the
        // expandable and refresh flags are computed here, because there is no bundle to restore
        // them from.
        if (!Radio87531_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87531_track_types, R.array.Radio87531_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Expandable playlists are loaded from the saved file with a 24-hour maximum age,
                // or with 0 when a track info dialog is shown or being restored.
                this.requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Otherwise the playlist is built synchronously from the four resource arrays and
                // shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio87531/radio_playlist_44";
                final Playlist.PlaylistExpander resources = builder.addTracks(this, R.array.Radio87531_track_files, R.array.Radio87531_track_titles, R.array.Radio87531_track_descriptions, R.array.Radio87531_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = this.getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = this.getClass().getName();
                this.playlist = resources.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87531_track_types, R.array.Radio87531_track_files);
            }
            if (Radio87531_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys change media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation time.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog show;
        switch (id) {
            case 2: {
                // Dialog 2 keeps its inflated view in trackInfoView so prepareTrackInfoDialog and
                // onSaveInstanceState can reach its sections and scroll view; OK and cancel both
                // clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                show = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio87531.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio87531.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
                // task, clears the lookup and removes the dialog, so the next showDialog(3) builds
                // a new one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                show = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio87531.this.pendingTask != null) {
                            Radio87531.this.pendingTask.cancel(true);
                            Radio87531.this.pendingTask = null;
                            Radio87531.this.pendingTrack = null;
                            Radio87531.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                show = super.onCreateDialog(id);
                break;
            }
        }
        return show;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its own icon, or removed when
        // showShareAction is false.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; if a refresh started before the
        // menu was built, its progress is shown now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info lookup and drops the references to the pending track and to the
        // service.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This screen has no current-track jump, so the item only shows the no_current_track
            // toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so refreshList can
                // scroll back to it.
                this.saveListPosition();
                this.refreshPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87531");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            // Share text prefers the service's now-playing text unless it is the no_track string,
            // followed by the current item's URI for remote items; without a service track it
            // describes the playlist's current item. Example: now playing "Tune" on a remote item
            // gives the listening_to text for "Tune", a space and the URI, and an empty result
            // falls back to the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText;
                if ((shareText = text).length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items return false, so the superclass handler also runs after the mode
            // is set.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and the playlist's state are stored each time the screen pauses.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void prepareTrackInfoDialog() {
            // All fields come from setTrackInfo or the saved bundle. Each section whose text is
            // null or empty hides its heading, line and text.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                // An empty or null title shows the track_has_no_title string instead.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    // The stored scroll offset is applied in a post, after the new text is in
                    // place; it is restored only when a description section is present.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio87531.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            prepareTrackInfoDialog();
        }
        else if (id == 3) {
            // The local copy is captured by the callbacks below, so later changes to the field do
            // not change which track they report.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                // Stream info is fetched again only when the URL differs from lastHtml. Otherwise
                // StreamInfo.unknown() is shown at once, and setTrackInfo then shows only the
                // title and description.
                if (pendingTrack.type.isLiveStream()) {
                    if (this.isNewTrackInfo(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        final StreamInfoTask pendingTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onStreamInfo(final StreamInfo trackInfo2) {
                                Radio87531.this.showTrackInfo(pendingTrack, trackInfo2);
                            }
                        });
                        this.pendingTask = pendingTask;
                        pendingTask.execute(new String[] {
                            pendingTrack.uri
                        });
                        return;
                    }
                    this.showTrackInfo(pendingTrack, StreamInfo.unknown());
                    return;
                }
                this.pendingTrack = pendingTrack;
                // Non-live tracks report through a TrackInfoCallback that passes the result to a
                // new Radio87531TrackInfoCallback for this activity and track.
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        new Radio87531TrackInfoCallback(Radio87531.this, pendingTrack).onTrackInfo(trackInfo);
                    }
                };
                // Asset tracks are read from the app's assets at folder/uri, using the class's
                // default folder when there is no playlist and the bare URI when the folder is
                // empty. Example: folder "Radio87531/radio_playlist_44" and URI "a.mp3" open
                // "Radio87531/radio_playlist_44/a.mp3".
                if (pendingTrack.isAsset()) {
                    final AssetInfoTask pendingTask2 = new AssetInfoTask(listener);
                    this.pendingTask = pendingTask2;
                    try {
                        final String url = pendingTrack.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : "Radio87531/radio_playlist_44";
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        pendingTask2.execute(new AssetFileDescriptor[] {
                            this.getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (final IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio87531.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is looked up remotely by its URI.
                final RemoteInfoTask pendingTask3 = new RemoteInfoTask(listener);
                this.pendingTask = pendingTask3;
                pendingTask3.execute(new String[] {
                    pendingTrack.uri
                });
                return;
            }
            // Without a pending track, for example after recreation with no lookup saved, the
            // progress dialog is removed again.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio87531.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as with an interrupted request, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after any result, granted or not, including codes handled
        // by the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react here: ads refresh, an EXPANDED status triggers a new
        // expand, and a SAVED status reloads the file with a 24-hour maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio87531_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // The keys written here are read back in onCreate. The dialog's scroll offset is sampled
        // only while it is showing; otherwise the key is absent and onCreate falls back to 0.
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binds to AudioService with a START intent unless already bound or requested; the
        // connection callback then reconciles the playlists and may start playback.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBindRequested) {
            // The result of bindService is stored, so onStop unbinds the cache connection only
            // when binding actually began.
            this.cacheBindRequested = this.bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop, which nulls the
        // field so the next onStart registers it again.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Uses the last known service, if any, to refresh the views before the new connection
        // reports.
        this.updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (this.playlistExpandable && !Radio87531_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Stops the blinker and the progress loop and leaves the time label visible.
        if (this.progressTimer != null) {
            this.progressTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // Unbinds whenever a bind was requested, even if the callback has not arrived yet, and
        // clears both flags so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached title and seek bar views makes later calls look them up again;
        // updateNowPlaying relies on the null title view to refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int fallbackColor) {
        // A swatch of -1 means no color: the background stays as it is, but the tints are still
        // applied with the fallback color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(fallbackColor);
    }

    /**
     * An empty override, so the superclass's version of this callback does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates the shared audio_main layout, which holds the stub, the recycler and the ad
        // container that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's broadcasts: LOADED and EXPANDED adopt the shared playlist,
         * NOT_LOADED falls back to expanding from resources, and an ERROR with status
         * ERROR_EXPANDING stops the refresh progress, while SAVED needs no action.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean attach = true;
            if ("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attach is decided against the old playlist, before it is replaced: it is false
                // when there is no service or when the service holds a playlist that does not
                // match this screen's.
                if (Radio87531.this.audioService == null || Radio87531.this.audioService.getPlaylist() != null && !Radio87531.this.audioService.getPlaylist().matches(Radio87531.this.playlist)) {
                    attach = false;
                }
                // The stored repeat mode, OFF by default, and the current shuffle mode are applied
                // to the adopted playlist before it is synced and shown.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio87531.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode playlistMode = Radio87531.this.getPlaylistMode();
                final Playlist sharedPlaylist = Radio87531_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio87531.this.playlist = sharedPlaylist;
                    Radio87531.this.playlist.repeatMode = repeatMode;
                    Radio87531.this.playlist.shuffleMode = playlistMode;
                    Radio87531.this.syncWithServicePlaylist(Radio87531.this.playlist);
                    Radio87531.this.refreshList();
                    // Loaded playlists are saved back after syncing; expanded ones are not saved
                    // here, as refreshPlaylist's expand request carries the save-after-expanding
                    // flag.
                    Radio87531.this.savePlaylist();
                    if (attach) {
                        Radio87531.this.audioService.setPlaylist(Radio87531.this.playlist);
                        Radio87531.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    Radio87531.this.updateNowPlaying();
                    // A service already paused on this playlist resumes the blinking time label
                    // once the playlist arrives.
                    if (Radio87531.this.audioService != null && Radio87531.this.isPlaylistPlaying() && Radio87531.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio87531.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio87531.this.refreshPlaylist();
                return;
            }
            if ("net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio87531.this.audioService == null || Radio87531.this.audioService.getPlaylist() != null && !Radio87531.this.audioService.getPlaylist().matches(Radio87531.this.playlist)) {
                    attach = false;
                }
                final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.valueOf(Radio87531.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode playlistMode2 = Radio87531.this.getPlaylistMode();
                final Playlist sharedPlaylist2 = Radio87531_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist2 != null) {
                    Radio87531.this.playlist = sharedPlaylist2;
                    Radio87531.this.playlist.repeatMode = repeatMode2;
                    Radio87531.this.playlist.shuffleMode = playlistMode2;
                    Radio87531.this.syncWithServicePlaylist(Radio87531.this.playlist);
                    Radio87531.this.refreshList();
                    if (attach) {
                        Radio87531.this.audioService.setPlaylist(Radio87531.this.playlist);
                        Radio87531.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The refresh progress is hidden even when no shared playlist came back.
                Radio87531.this.hideRefreshAction();
                return;
            }
            if (!"net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Radio87531.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every broadcast is ignored while the service holds another playlist, so the views
            // only follow playback of this screen's list.
            final String action = intent.getAction();
            if (!Radio87531.this.isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and resets the time to 0:00;
                // Stopped resets progress and blanks the title unless it already reads no_track;
                // Playing refreshes from the service; Paused starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Radio87531.this.audioService != null) {
                            Radio87531.this.setTrackTitle(Radio87531.this.audioService.getNowPlayingText());
                        }
                        Radio87531.this.updatePlayPauseButtons(true);
                        Radio87531.this.stopTimeBlink();
                        if (Radio87531.this.seekBar != null) {
                            Radio87531.this.seekBar.setProgress(0);
                        }
                        Radio87531.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio87531.this.resetProgress();
                        Radio87531.this.updatePlayPauseButtons(false);
                        Radio87531.this.stopTimeBlink();
                        if (Radio87531.this.statusText != null && !Radio87531.this.statusText.equals(Radio87531.this.getString(R.string.no_track))) {
                            Radio87531.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio87531.this.updateNowPlaying();
                        Radio87531.this.updatePlayPauseButtons(true);
                        Radio87531.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Radio87531.this.updatePlayPauseButtons(false);
                        Radio87531.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after each state change so they reflect the new playback
                // state.
                final RecyclerView.Adapter adapter = Radio87531.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio87531.this.seekBar != null) {
                    // The seek position extra defaults to 0 when it is missing.
                    final int intExtra2 = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio87531.this.seekBar.setProgress(intExtra2);
                    Radio87531.this.setTimeText(TimeFormatter.format(intExtra2));
                }
                else {
                    final int intExtra3 = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio87531.this.setTimeText(TimeFormatter.format(intExtra3));
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is blanked while the
                // service is stopped and the title is not already no_track, matching the Stopped
                // handling above.
                if (stringExtra2 != null && stringExtra2.length() != 0) {
                    if (Radio87531.this.audioService != null && Radio87531.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio87531.this.statusText != null && !Radio87531.this.statusText.equals(Radio87531.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                }
                else {
                    stringExtra2 = Radio87531.this.getString(R.string.no_track);
                }
                Radio87531.this.setTrackTitle(stringExtra2);
            }
            else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Radio87531.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the service's playback, returning whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Activity whose playlist and services the task reads.
         */
        Radio87531 owner;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Boolean doInBackground(final Object... params) {
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    final AudioCacheService audioCacheService = owner.audioCacheService;
                }
                return false;
            }
            final boolean canDownload = NetworkState.isDownloadAllowed();
            boolean changed;
            if (owner.audioService != null) {
                // The service's current item counts only when the service plays this playlist;
                // otherwise an empty item stands in, so no row is treated as the current track.
                final boolean sameAs = owner.playlist.matches(owner.audioService.getPlaylist());
                AudioItem audioItem;
                if (sameAs) {
                    audioItem = owner.audioService.getCurrentItem();
                }
                else {
                    audioItem = AudioItem.empty();
                }
                final int size = owner.playlist.size();
                changed = false;
                for (int i = 0; i < size && !this.isCancelled(); ++i) {
                    final AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        final String url = item.uri;
                        final boolean sameTrack = item.isSameAs(audioItem);
                        if (owner.audioCacheService.isTracked(url)) {
                            final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                // A downloaded flag survives only when the cached file exists.
                                // Otherwise the flag is cleared.
                                if (!owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // A QUEUED item starts downloading when the network allows it and the
                            // item is downloadable and not live; a row still marked PLAYING or
                            // STREAMING that is no longer the current track on this playlist is
                            // marked STOPPED.
                            final CacheItem.CacheState state = cacheItem.state;
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadDefault(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the current track on this playlist continues: its status becomes
                        // STREAMING or PLAYING while the service plays, PAUSED while it is paused,
                        // and stays unchanged otherwise.
                        if (!sameAs || !sameTrack) {
                            continue;
                        }
                        AudioCacheService audioCacheService2;
                        CacheItem.CacheState cacheState;
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                audioCacheService2 = owner.audioCacheService;
                                cacheState = CacheItem.CacheState.STREAMING;
                            }
                            else {
                                audioCacheService2 = owner.audioCacheService;
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else {
                            if (!owner.audioService.isPaused()) {
                                continue;
                            }
                            audioCacheService2 = owner.audioCacheService;
                            cacheState = CacheItem.CacheState.PAUSED;
                        }
                        audioCacheService2.setItemStatus(url, cacheState);
                        changed = true;
                    }
                }
            }
            else {
                // Without a playback service only the file checks run, so the play states are left
                // alone.
                final int size = owner.playlist.size();
                changed = false;
                for (int i = 0; i < size && !this.isCancelled(); ++i) {
                    final AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        final String url = item.uri;
                        if (owner.audioCacheService.isTracked(url)) {
                            final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // A cancelled task, or one that found nothing to change, does not redraw the list.
            if (!this.isCancelled() && changed && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
