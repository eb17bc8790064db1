/*
 * Runs a radio playlist screen: it lists tracks from the activity's resource arrays or a saved
 * JSON playlist, plays them through a bound AudioService, tracks downloads through a bound
 * AudioCacheService and offers per-row tone, share, download and info actions. onCreate builds the
 * playlist itself or asks the PlaylistManager service to load or expand it, and the answer returns
 * as a local broadcast that PlaylistManagerReceiver installs, hands to the audio service and
 * shows. onStart binds both services and registers three receivers; onStop undoes each and saves
 * an expandable playlist. AudioServiceReceiver updates title, time, seek bar and buttons only
 * while the service plays this playlist.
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

public class Shoutcastradio_1584021193_9082ed876f extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the tag "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * True while the track info dialog (id 2) should be on screen: set when its fields are filled,
     * cleared by its OK button or by cancelling it. It is saved across recreation, gates
     * unlockOrientationIfAllowed, and in onCreate turns the playlist load's age limit to 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view, and unlockOrientationIfAllowed posts a scrollTo with it; every fresh
     * fill resets it to 0 so new info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, one per section. unlockOrientationIfAllowed hides a section
     * whose text is null or empty, so an empty string here means that section is not shown. All
     * six survive recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). onPrepareDialog reads
     * it to pick and start a fetch task, and it is saved as a parcelable so a fetch that was
     * running when the activity was recreated starts again. It is cleared once a result arrives,
     * the dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; null when nothing is being fetched.
     */
    TrackInfoTask pendingTask;
    /**
     * Starts at -1, meaning unset; onCreate fills it from AppUtils.getAppNameResId, and both share
     * paths pass it to AppUtils.getAppName to build their fallback text.
     */
    int accentColor;
    /**
     * Value reported by the last stream-info error of the no-page or bad-page kind. isNewHtml
     * compares a stream's uri with it, and a match makes onPrepareDialog skip the query and show
     * unknown stream info. volatile makes each write visible to reads on any thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Bound audio service, set in audioConnection and dropped in onDestroy. Nearly every path
     * null-checks it, because until the binding completes the activity only has its own playlist.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and an unbind or disconnect. Together with bindRequested it
     * keeps onStart and playTrackAt from binding twice and tells onStop whether to unbind.
     */
    private boolean audioServiceBound;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshItem;
    private PlayerType playerType;
    private CacheSession cacheStatus;
    /**
     * Pending tone request: the menu type 1 (ringtone), 2 (notification) or 3 (alarm), paired with
     * the row in permissionTrackIndex. Both stay set while a permission dialog or the
     * write-settings screen is open and return to -1 together when the request completes, is
     * refused or is cancelled.
     */
    private int permissionRequestCode;
    /**
     * Whether the track resource arrays call for expansion through the PlaylistManager service
     * rather than a direct build. It decides whether onStop saves the playlist and onRestart
     * reloads it, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * True on a launch that is neither a restore nor from a notification. The first track is
     * played once a playlist and the service are both present, then the flag is cleared whether or
     * not playback started, so it acts at most once.
     */
    private boolean needsAutoPlay;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh action it missed.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; without it refreshItem stays null and the
     * refresh progress calls leave the menu alone.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    private SetRingtoneReceiver ringtoneReceiver;
    private int permissionTrackIndex;
    private boolean retaining;
    private int swatchColor;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Row to play on start, taken from the AutoPlayTrack intent extra on a fresh launch only; -1
     * means none. It takes precedence over needsAutoPlay and is consumed on first use.
     */
    private int autoPlayTrack;
    /**
     * cacheBound follows the connection callbacks, while cacheBindRequested holds what bindService
     * returned, so onStop unbinds the cache service only after a bind that was accepted.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when a bind of the audio service has been asked for but may not yet have connected, so
     * onStart does not bind again and onStop still unbinds.
     */
    private boolean bindRequested;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast;
    /**
     * Tint for the play, pause and stop buttons and the title and time text, set by
     * applyThemeColor; secondaryColor is derived from it there.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Fixed in the constructor; each flag gates both the context menu entry and the action taken
     * when that entry is chosen.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    private int displayRotation;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Blink phase for the time view: the next blinker tick shows the view when true and hides it
     * when false, then flips the value.
     */
    private boolean titleVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; info fetch results pass through it before they touch dialogs and fields.
     */
    private final Handler handler;
    /**
     * Makes the time view blink by running the tick runnable repeatedly; started on Preparing,
     * Playing and Stopped, stopped on Paused, when a connect or load finds the service paused, and
     * in onDestroy.
     */
    private Blinker blinker;

    /**
     * Callbacks for the audio service binding; the body in the constructor reconciles playlists
     * and handles any pending auto-play.
     */
    private ServiceConnection audioConnection;

    /**
     * Callbacks for the cache service binding; on connect the service is pointed at its cache
     * files, on disconnect the bound flag is dropped.
     */
    private ServiceConnection cacheConnection;

    /**
     * Refreshes the time text and seek bar once a second while the service is playing, by
     * reposting itself after each run.
     */
    private Runnable progressUpdater;

    static {
        Shoutcastradio_1584021193_9082ed876f.enabled = true;
        Shoutcastradio_1584021193_9082ed876f.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets the sentinels the rest of the class tests: -1 for the accent color, permission state,
     * rotation and auto-play row, and false for the binding flags. The connections and runnables
     * are created here as inner objects so they can reach the activity's fields.
     */
    public Shoutcastradio_1584021193_9082ed876f() {
        this.accentColor = -1;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.audioServiceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service; the checks below still test
                // audioService for null before using it.
                ServiceBinder serviceBinder = (ServiceBinder) service;
                Shoutcastradio_1584021193_9082ed876f.this.audioService = (AudioService) serviceBinder.serviceRef.get();
                Shoutcastradio_1584021193_9082ed876f.this.audioServiceBound = true;
                // Refreshes title, time and buttons from the service as soon as it is known; this
                // does nothing unless the service already holds a playlist matching this one.
                Shoutcastradio_1584021193_9082ed876f.this.syncPlaybackUi();
                // When the service is paused on this playlist the clock must stand still, so any
                // blinking is stopped.
                if (Shoutcastradio_1584021193_9082ed876f.this.audioService != null && Shoutcastradio_1584021193_9082ed876f.this.isPlayingThisPlaylist() &&
                        Shoutcastradio_1584021193_9082ed876f.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Shoutcastradio_1584021193_9082ed876f.this.blinker != null) {
                    Shoutcastradio_1584021193_9082ed876f.this.blinker.stop();
                }
                // Reconciles playlists: an empty or missing service playlist is replaced by this
                // activity's; a matching one is adopted, so the activity and the adapter share the
                // service's instance with its current index and state. A different, non-empty
                // playlist is left in the service.
                if (Shoutcastradio_1584021193_9082ed876f.this.playlist != null && Shoutcastradio_1584021193_9082ed876f.this.audioService != null) {
                    Playlist servicePlaylist = Shoutcastradio_1584021193_9082ed876f.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Shoutcastradio_1584021193_9082ed876f.this.audioService.setPlaylist(Shoutcastradio_1584021193_9082ed876f.this.playlist);
                        Shoutcastradio_1584021193_9082ed876f.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        Shoutcastradio_1584021193_9082ed876f.this.audioService.setAutoPlay(false);
                    }
                    else if (Shoutcastradio_1584021193_9082ed876f.this.playlist.matches(servicePlaylist)) {
                        Shoutcastradio_1584021193_9082ed876f.this.playlist = servicePlaylist;
                        Shoutcastradio_1584021193_9082ed876f.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        Shoutcastradio_1584021193_9082ed876f.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1584021193_9082ed876f.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // && binds tighter than ||, so auto-play is allowed when the service is
                    // stopped, or paused on some other playlist. Example: paused on this playlist
                    // gives false; stopped gives true whatever it holds.
                    final boolean canAutoPlay = Shoutcastradio_1584021193_9082ed876f.this.audioService.isStopped()
                            || Shoutcastradio_1584021193_9082ed876f.this.audioService.isPaused() && !Shoutcastradio_1584021193_9082ed876f.this.playlist.matches(Shoutcastradio_1584021193_9082ed876f.this.audioService.getPlaylist());
                    // An explicit AutoPlayTrack row wins over the generic first-track auto-play.
                    // Either request is cleared even when playback was not allowed, so a later
                    // reconnect does not act on it.
                    if (Shoutcastradio_1584021193_9082ed876f.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Shoutcastradio_1584021193_9082ed876f.this.playTrackAt(Shoutcastradio_1584021193_9082ed876f.this.autoPlayTrack);
                        }
                        Shoutcastradio_1584021193_9082ed876f.this.autoPlayTrack = -1;
                        Shoutcastradio_1584021193_9082ed876f.this.needsAutoPlay = false;
                    }
                    else if (Shoutcastradio_1584021193_9082ed876f.this.needsAutoPlay) {
                        if (canAutoPlay) {
                            Shoutcastradio_1584021193_9082ed876f.this.playTrackAt(0);
                        }
                        Shoutcastradio_1584021193_9082ed876f.this.needsAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Shoutcastradio_1584021193_9082ed876f.this.audioServiceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder service) {
                ServiceBinder serviceBinder = (ServiceBinder) service;
                // The cache service is set to its shared file first and then loads this activity's
                // own cache file when one is there.
                Shoutcastradio_1584021193_9082ed876f.this.cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                Shoutcastradio_1584021193_9082ed876f.this.cacheBound = true;
                Shoutcastradio_1584021193_9082ed876f.this.cacheService.switchCurrentFile("audio_cache.dat");
                Shoutcastradio_1584021193_9082ed876f.this.cacheService.loadFileIfAvailable("Shoutcastradio_1584021193_9082ed876f_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Shoutcastradio_1584021193_9082ed876f.this.cacheBound = false;
                Shoutcastradio_1584021193_9082ed876f.this.cacheStatus = null;
            }
        };
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the time view between VISIBLE and INVISIBLE. INVISIBLE
                // keeps the view's layout space, so the controls beside it do not shift while it
                // blinks.
                if (Shoutcastradio_1584021193_9082ed876f.this.timeView != null) {
                    int visibility;

                    if (Shoutcastradio_1584021193_9082ed876f.this.titleVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }

                    Shoutcastradio_1584021193_9082ed876f.this.timeView.setVisibility(visibility);
                    // Because titleVisible starts false, the first tick hides the time and the
                    // next shows it again; the Preparing, Playing and Stopped handlers set it
                    // VISIBLE right after starting the blinker.
                    Shoutcastradio_1584021193_9082ed876f.this.titleVisible = !Shoutcastradio_1584021193_9082ed876f.this.titleVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Does nothing without the service. Since it only reposts while playing, a pause
                // or stop ends the loop after one more update.
                if (Shoutcastradio_1584021193_9082ed876f.this.audioService != null) {
                    if (Shoutcastradio_1584021193_9082ed876f.this.seekBar != null) {
                        int position = Shoutcastradio_1584021193_9082ed876f.this.audioService.getPosition();
                        // getPosition gives -1 when there is no position; the text then shows
                        // 0:00.
                        if (position != -1) {
                            Shoutcastradio_1584021193_9082ed876f.this.seekBar.setProgress(position);
                            Shoutcastradio_1584021193_9082ed876f.this.setTimeText(TimeFormatter.format(position));

                        }
                        else {
                            Shoutcastradio_1584021193_9082ed876f.this.seekBar.setProgress(position);
                            Shoutcastradio_1584021193_9082ed876f.this.setTimeText("0:00");
                        }

                        // Reposted through whichever view exists, one second (1000 ms) later, only
                        // while playing; syncPlaybackUi starts the loop again when playback
                        // resumes.
                        if (Shoutcastradio_1584021193_9082ed876f.this.audioService.isPlaying()) {
                            Shoutcastradio_1584021193_9082ed876f.this.seekBar.postDelayed(Shoutcastradio_1584021193_9082ed876f.this.progressUpdater, 1000L);
                        }

                        return;
                    }

                    // Without a seek bar only the time text is updated.
                    int position = Shoutcastradio_1584021193_9082ed876f.this.audioService.getPosition();
                    if (position != -1) {
                        Shoutcastradio_1584021193_9082ed876f.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Shoutcastradio_1584021193_9082ed876f.this.setTimeText("0:00");
                    }

                    if (Shoutcastradio_1584021193_9082ed876f.this.audioService.isPlaying()) {
                        Shoutcastradio_1584021193_9082ed876f.this.timeView.postDelayed(Shoutcastradio_1584021193_9082ed876f.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share line for one track. A title with details becomes title (artist, album,
     * year), keeping only the parts present; a remote item then gets its uri after a space; an
     * item without a title falls back to its uri alone. Example: title Song, artist A, year 1999,
     * local file gives Song (A, 1999) inside the listening_to text. A null item, or no title and
     * no uri, gives an empty string, which callers replace with their own fallback.
     */
    private String buildShareText(AudioItem item) {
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
                // Punctuation depends on which parts exist: with no artist the album starts the
                // brackets, and with neither the year stands alone. Example: album B and year 1999
                // only give Song (B, 1999); year only gives Song (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = (new StringBuilder()).append(details).append(year).toString();
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                    }

                    title = details + ")";
                }

                // Remote items carry their address in the shared text, such as Song (A) followed
                // by a space and the uri; local ones share the title alone.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                // No title: the uri is the only thing to show, if there is one.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to format string unless text is "".
        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a tone, after the write-settings check: makes sure external storage
     * may be written, then calls setAsRingtone. The type and row are stored first because the
     * rationale dialog and the permission result arrive later and read them from the fields.
     * Without permission it either explains first, when the platform says to, or asks at once with
     * the type as request code; with permission it sets the tone now and clears the pending state.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // showPermissionRationale gives the same listener to OK and
                                // Cancel, so the button id decides: OK asks for the permission,
                                // anything else drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Shoutcastradio_1584021193_9082ed876f.this.permissionRequestCode = -1;
                                        Shoutcastradio_1584021193_9082ed876f.this.permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type doubles as request code so
                                        // onRequestPermissionsResult knows which tone to set.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1584021193_9082ed876f.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1584021193_9082ed876f.this.permissionRequestCode);
                                        break;
                                    default:
                                        Shoutcastradio_1584021193_9082ed876f.this.permissionRequestCode = -1;
                                        Shoutcastradio_1584021193_9082ed876f.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Shoutcastradio_1584021193_9082ed876f.this.permissionRequestCode = -1;
                                Shoutcastradio_1584021193_9082ed876f.this.permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            // Type 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm; any other
            // type sets nothing but still clears the pending request.
            switch (type) {
                case 1: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load this activity's saved JSON playlist, passing an age
     * limit in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter falls back to expanding from resources.
     * Callers pass 86400000 ms (24 hours), or 0 from onCreate when the track info dialog was open
     * or being fetched.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1584021193_9082ed876f_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584021193_9082ed876f_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows a two-button explanation. Both buttons share one listener, so it must switch on the
     * button id, and dismissing the dialog with back reaches only cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Clears the fetch state, as showTrackInfo does first. */
    void unregisterTrackInfoCallback() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does once it has set them. */
    void registerShowLogo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Shows the info dialog for a live stream from its StreamInfo result. The fetch state is
     * cleared at once; the rest is posted through handler, so dialogs and fields change only on
     * the handler's thread whatever thread the result came from. The progress dialog (3) is
     * removed, the fields are set, and showDialog(2) makes onPrepareDialog fill the views through
     * unlockOrientationIfAllowed. A null or unknown info gives the bare title and no stream
     * section.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1584021193_9082ed876f.this.removeDialog(3);
                    String shoutcastText;
                    // unknown() is compared by reference; in that case, as with null, only the
                    // title and description are shown.
                    if (info != null && info != StreamInfo.unknown()) {
                        String separator = System.getProperty("line.separator");
                        // The current song goes under the station title after a blank line.
                        // Example: title Radio X and song Tune give Radio X, a blank line, then
                        // Tune.
                        if (info.getSongTitle().length() > 0) {
                            Shoutcastradio_1584021193_9082ed876f.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            Shoutcastradio_1584021193_9082ed876f.this.trackInfoTitle = item.title;
                        }

                        StringBuilder stringBuilder = new StringBuilder();
                        // Any non-zero status reads as online. The stream section has five lines:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        int statusRes = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastText = stringBuilder.append(Shoutcastradio_1584021193_9082ed876f.this.getString(statusRes)).append(separator)
                                .append(Shoutcastradio_1584021193_9082ed876f.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                                .append(Shoutcastradio_1584021193_9082ed876f.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                                .append(Shoutcastradio_1584021193_9082ed876f.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                                .append(Shoutcastradio_1584021193_9082ed876f.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                    }
                    else {
                        Shoutcastradio_1584021193_9082ed876f.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Shoutcastradio_1584021193_9082ed876f.this.trackInfoShoutcast = shoutcastText;
                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and hidden rather than left over from the previous track.
                    Shoutcastradio_1584021193_9082ed876f.this.trackInfoArtist = "";
                    Shoutcastradio_1584021193_9082ed876f.this.trackInfoAlbum = "";
                    Shoutcastradio_1584021193_9082ed876f.this.trackInfoYear = "";
                    Shoutcastradio_1584021193_9082ed876f.this.trackInfoDescription = item.description;
                    // New info starts at the top of the scroll view.
                    Shoutcastradio_1584021193_9082ed876f.this.trackInfoScrollY = 0;
                    Shoutcastradio_1584021193_9082ed876f.this.showingTrackInfo = true;
                    Shoutcastradio_1584021193_9082ed876f.this.showDialog(2);
                    Shoutcastradio_1584021193_9082ed876f.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Play and pause share one slot: exactly one is VISIBLE and the other GONE. Pause shows only
     * when playing is true and the service is on this activity's playlist, so a service playing
     * some other playlist still leaves play showing here. Buttons are looked up lazily because the
     * controls come from a ViewStub.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when a stream should be queried: str is non-null and differs from lastBadHtml. Example:
     * while lastBadHtml is null any non-null uri counts as new; once lastBadHtml equals X, X is no
     * longer new until the field changes. Null is never new.
     */
    private boolean isNewHtml(String str) {
        boolean isNew;
        if (str != null && !str.equals(this.lastBadHtml)) {
            isNew = true;
        }
        else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * reused, so repeated taps replace the message rather than stack toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * First step of setting a tone when the app may not change system settings. It stores the
     * pending type and row, explains why, and on OK opens the system screen for this package with
     * request code 50; onActivityResult then checks again and continues with
     * requestRingtonePermission. Any other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Shoutcastradio_1584021193_9082ed876f.this.permissionRequestCode = -1;
                                Shoutcastradio_1584021193_9082ed876f.this.permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:" + "net.mivorio.dev278432.app406510"));
                                Shoutcastradio_1584021193_9082ed876f.this.startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                Shoutcastradio_1584021193_9082ed876f.this.permissionRequestCode = -1;
                                Shoutcastradio_1584021193_9082ed876f.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Shoutcastradio_1584021193_9082ed876f.this.permissionRequestCode = -1;
                        Shoutcastradio_1584021193_9082ed876f.this.permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Applies the order to the local playlist and, when bound, to the service's, then stores the
     * constant's name under PLAYLIST_MODE so getPlaylistOrder can restore it with valueOf. commit
     * writes before returning. A null or empty message shows no toast, which is how the options
     * menu variants stay silent.
     */
    private void setPlaybackOrder(final Playlist.ShuffleMode order, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = order;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaybackOrder for repeat: the service gets the mode through
     * setRepeatMode, the local playlist directly, and REPEAT_MODE stores the name that
     * getRepeatMode reads back when a new playlist is installed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String mess) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (mess != null && mess.length() > 0) {
            this.showToast(mess);
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist target) {
        if (this.audioService != null && target != null) {
            Playlist source = this.audioService.getPlaylist();
            if (source != null) {
                Playlist.prepare();
                // When the service already holds an equal playlist no index work is needed.
                // Otherwise the service's playlist must match the target, or the target is not
                // handed over at all.
                if (!source.isEqualTo(this.playlist)) {
                    if (!source.matches(target)) {
                        return;
                    }

                    // Keeps the service's index if it still points at the item the service is
                    // playing; otherwise looks the playing item up in the target, first as an item
                    // and then by uri, ending at -1 if neither finds it. Example: the service at
                    // index 2 playing a track that sits at row 5 of the target gives 5.
                    int index = source.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(source.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = target.indexOf(currentItem);
                            if (index == -1) {
                                index = target.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index the target cannot hold leaves its current index unchanged.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied whenever it has a playlist, so the new
                // list shows the same playing or paused state.
                target.playbackState = this.audioService.getPlaybackState();
            }

            // With no playlist in the service, the target is handed over as it is.
            this.audioService.setPlaylist(target);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise true only when a
     * file exists at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String cacheName) {
        return this.cacheService != null && cacheName != null && cacheName.length() > 0
                && new File(this.cacheService.getCachedPath(cacheName)).exists();
    }

    /**
     * Colors the player controls. -1 means no color was given: the toolbar theme's text color is
     * used when the theme attribute resolves, otherwise primaryColor keeps its previous value. The
     * secondary color is the theme's accent derived from primaryColor, or primaryColor itself when
     * there is no theme. Views missing from the layout are skipped.
     */
    private void applyThemeColor(int primaryColorInt) {
        if (primaryColorInt == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColorInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.primaryColor = primaryColorInt;
            }
        }
        else {
            this.primaryColor = primaryColorInt;
        }

        int secondary = this.primaryColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondary = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.primaryColor);
        }
        this.secondaryColor = secondary;

        ImageView playView = ((ImageView) this.findViewById(R.id.play));
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = ((ImageView) this.findViewById(R.id.pause));
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = ((TextView) this.findViewById(R.id.track_title));
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView time = ((TextView) this.findViewById(R.id.time_current));
        if (time != null) {
            time.setTextColor(this.primaryColor);
        }

        ImageView stopView = ((ImageView) this.findViewById(R.id.stop));
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands one row's track to SetRingtoneService with the playlist folder and tone type. Checks
     * run in order and each failure shows a long toast and stops: no mounted storage, no playlist,
     * no item at that row, a live stream, or a ringtone on a device without telephony. Only
     * TYPE_RINGTONE needs the phone check. ringtoneTypeLabel throws for other types, and every
     * call in this class passes one of the three constants.
     */
    private void setAsRingtone(int position, int toneType) {
        if (!Shoutcastradio_1584021193_9082ed876f.isStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeLabel(toneType)),
                    Toast.LENGTH_LONG).show();
        }
        else {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeLabel(toneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.isPhoneCapable() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", toneType);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * The time view is looked up on first use and then kept; if it is missing the text is dropped.
     */
    private void setTimeText(String text) {
        if (this.timeView == null) {
            this.timeView = ((TextView) this.findViewById(R.id.time_current));
        }

        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * Plays one row: the local playlist's current index moves to it, the service is given this
     * playlist and a play intent with the row index, and the controls are synced. If the service
     * is not bound yet, the same intent binds it, and onServiceConnected syncs once it connects.
     * Nothing is sent without an adapter item or a service.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The adapter is the source of the row's item; recyclerView itself is set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(index) : null;

        if (selected != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes syncPlaybackUi look the view up again and write the
            // now-playing text, which it only does when titleView is null.
            this.titleView = null;
            if (this.audioServiceBound) {
                this.syncPlaybackUi();
            }
            else {
                // bindRequested keeps onStart from binding a second time while this bind is
                // pending.
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it survives recreation
     * through onSaveInstanceState.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = ((TextView) this.findViewById(R.id.track_title));
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Text naming the tone type for the error toasts; only the three RingtoneManager types have
     * one.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return label;
    }

    /**
     * Returns radio_event: the lower-cased word Radio followed by _event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the activity's resource arrays through the PlaylistManager
     * service. A template with folder, source, stored order, repeat OFF and this class's name as
     * id is published with setCurrentPlaylist before the EXPAND intent goes out; the intent names
     * the four resource arrays and asks for the result to be saved to the JSON file. The refresh
     * action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast collapses it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Shoutcastradio_1584021193_9082ed876f_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Shoutcastradio_1584021193_9082ed876f/radio_playlist_148";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Shoutcastradio_1584021193_9082ed876f_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1584021193_9082ed876f_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1584021193_9082ed876f_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1584021193_9082ed876f_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1584021193_9082ed876f_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584021193_9082ed876f_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter with this activity as click and
     * context-menu listener on first call and swapping the playlist afterwards, then restores the
     * saved scroll position. If the service is bound, pending auto-play requests are handled here;
     * otherwise they wait for onServiceConnected.
     */
    private void refreshPlaylistUi() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, this.playlist,
                                R.layout.audio_list_row_shoutcastradio_1584021193_9082ed876f));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListScroll();
            if (this.playlist != null && this.audioService != null) {
                // Auto-play from the intent happens only while the service is stopped, or paused
                // on a different playlist. The request is consumed either way.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                }
                else {
                    // No request pending: needsAutoPlay is already false, so there is nothing to
                    // clear.
                    if (!this.needsAutoPlay) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }
                }
                this.needsAutoPlay = false;
            }
        }
    }

    /**
     * Named preference file for the stored shuffle and repeat modes; list position and track go to
     * getPreferences instead, which belongs to this activity class alone.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored name wins; valueOf throws IllegalArgumentException for a name that is not a
     * ShuffleMode constant. With nothing stored the local playlist's order is used, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        final String savedOrder = this.getPrefs().getString("PLAYLIST_MODE", null);
        if (savedOrder != null) {
            order = Playlist.ShuffleMode.valueOf(savedOrder);
        }

        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * The stored repeat name as a constant, or OFF when none was stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final String savedMode = this.getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row that savePlaybackState recorded as first fully visible, or row 0 when
     * nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the list position and, with a playlist, its playback state name and current index in
     * this activity's own preferences. Called on every onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for instance with an empty
            // list; 0 is stored instead.
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The service counts as playing this screen's playlist when both exist and the playlists
     * match; most playback UI and every AudioServiceReceiver update hinge on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThis;
        if (this.audioService != null && this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist())) {
            isThis = true;
        }
        else {
            isThis = false;
        }

        return isThis;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE makes this false; the ringtone entry and
     * action depend on it.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService("phone");
        boolean isPhone;
        if (telMgr == null) {
            isPhone = true;
        }
        else {
            isPhone = true;
            int phoneType = telMgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }

        return isPhone;

    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu is built it
     * records startProgressWhenReady instead, so onCreateOptionsMenu can catch up.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }

        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh action and drops any deferred request to expand it.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings title, time and play/pause buttons in line with the service, but only for this
     * activity's playlist. The title is written only when titleView is null, so it happens once
     * after each lookup reset by playTrackAt or onStop. While playing it schedules progressUpdater
     * one second later.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (this.audioService.isPlaying() && this.timeView != null) {
                    // Posted only when the time view exists, since the post goes through it.
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }

            this.updateControlButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist and asks the PlaylistManager
     * service to write it to the JSON file; completion arrives as PLAYLIST_SAVED, which the
     * receiver takes no action on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.action.SAVE", null, this,
                Shoutcastradio_1584021193_9082ed876f_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584021193_9082ed876f_playlist.json");
        Shoutcastradio_1584021193_9082ed876f_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A tap on a row plays it and logs a play event; negative indexes such as NO_POSITION are
     * ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584021193_9082ed876f");
    }

    /**
     * Builds the row's long-press menu. Each entry's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row index, which is how
     * onContextItemSelected finds both. Rows outside the playlist get no menu; a null item still
     * gets the tone and share entries under a generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int id) {
        if (this.playlist != null && this.playlist.isValidIndex(id)) {
            AudioItem item = this.playlist.getItem(id);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs telephony, so that entry is left out on devices without it.
            if (this.ringtoneAllowed && this.isPhoneCapable()) {
                contextMenu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                contextMenu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                contextMenu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                contextMenu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1584021193_9082ed876f_activity_title);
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
        return Shoutcastradio_1584021193_9082ed876f.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the app may now write settings and a request is still
     * pending, it moves on to the storage permission step; if not, the pending request is dropped.
     * Every code, 50 included, then goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 &&
                        this.permissionTrackIndex != -1) {
                    this.requestRingtonePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this activity's playlist to the service and starts its current
                    // row, or row 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    this.startService(intent);
                    Shoutcastradio_1584021193_9082ed876f.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584021193_9082ed876f");
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go to the service when it is playing this playlist; otherwise
                // only the local cursor moves and the list is redrawn, so nothing starts playing.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles against the stored order read through getPlaylistOrder, so the toggle
                // follows what was last saved.
                if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist or mode. Example: ONE_TRACK now becomes ALL_TRACKS
                // with the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries out a context-menu action for one row: the group id picks the action and the item id
     * is the row index. Tone actions 1 to 3 go through the write-settings step first when needed;
     * 4 shares, 6 fetches track info, 11 to 13 drive downloads, 14 and 15 play, 16 and 17 pause or
     * stop the playing row, 18 resets stored progress, 19 deletes the cached file. Unknown groups,
     * and an id of NO_POSITION, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            // canWriteSettings decides the first step; requestRingtonePermission
                            // then handles the storage permission before the tone is set.
                            this.requestRingtonePermission(1, id);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }

                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, id);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }

                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, id);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }

                    break;
                }
                case 4: {
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(id);
                            if (track != null) {
                                String shareMessage = this.buildShareText(track);
                                // An empty share text is replaced by listening_to with the app
                                // name.
                                String shareableMessage = shareMessage.length() == 0 ?
                                        this.getString(R.string.listening_to, AppUtils.getAppName(this,
                                                this.accentColor)) :
                                        shareMessage;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareableMessage);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {

                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(id);
                        if (infoItem != null) {
                            // The item is left in pendingItem for onPrepareDialog, which starts
                            // the fetch when dialog 3 is shown.
                            this.pendingItem = infoItem;
                            this.showDialog(3);
                        }
                    }

                    break;
                }
                case 11: {

                    if (this.playlist != null) {
                        final AudioItem downloadItem = this.playlist.getItem(id);
                        if (downloadItem != null && downloadItem.isDownloadable() &&
                                !downloadItem.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same
                            // one, so each gets a fresh request code from RequestCodes.next() to
                            // keep its own extras.
                            final int requestId = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            String trackTitle = downloadItem.title;
                            // The intent to run after the download: play this row, carrying the
                            // playlist id, the manager's action prefix, the title and a pending
                            // load intent for the saved playlist file.
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", id);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (playlist != null) {

                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1584021193_9082ed876f_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Shoutcastradio_1584021193_9082ed876f_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1584021193_9082ed876f_playlist.json");
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent,
                                            0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the uri, the
                                // auto-play flag and the same pending play intent.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(downloadItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", downloadItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(cacheIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584021193_9082ed876f");
                                // Logs only when a download was requested; without a PendingIntent
                                // an error toast is shown instead.
                                break;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {

                    if (this.playlist != null) {
                        AudioItem queueItem = this.playlist.getItem(id);
                        if (queueItem != null && queueItem.isDownloadable() &&
                                !queueItem.type.isLiveStream()) {
                            // Queues the download without auto-play, through the bound service or
                            // a DOWNLOAD intent; live streams and items that can't be downloaded
                            // are skipped.
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", queueItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);

                            }
                            else {
                                this.cacheService.downloadDefault(queueItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {

                    // Cancelling works only through a bound cache service.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(id);
                        if (cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {

                    this.playTrackAt(id);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584021193_9082ed876f");
                    break;
                }
                case 16: {

                    // Acts only when this row is the current item of the playlist the service
                    // holds.
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(pauseIntent);
                    }

                    break;
                }
                case 17: {

                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(stopIntent);
                    }

                    break;
                }
                case 18: {

                    // The playing row is stopped first; in both cases a bound cache service's
                    // stored progress for the uri is set to 0 and the list redrawn. Without a
                    // cache service only the playing row is affected, by the stop.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = false;
                        boolean dataChanged = false;

                        if (this.playlist.matches(this.audioService.getPlaylist())) {
                            if (this.playlist.isCurrentIndex(id)) {
                                isCurrentPlaylist = true;
                            }
                        }

                        if (isCurrentPlaylist) {
                            this.audioService.playerType = AudioManager.STREAM_MUSIC;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(id),
                                        0);
                            }

                            dataChanged = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(id),
                                    0);
                            dataChanged = true;
                        }

                        if (dataChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case 19: {

                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(id);
                        if (deleteItem != null) {
                            // Deletes the cached file through the bound service or, when unbound,
                            // by starting the service with a DELETE intent.
                            if (this.cacheService == null) {
                                Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            }
                            else {
                                this.cacheService.deleteCachedFile(deleteItem.uri);
                            }
                        }
                    }

                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen, then restores dialog and progress state from savedInstanceState, reads
     * auto-play requests from the launch intent, and gets a playlist in one of three ways: ask the
     * manager to load the saved file, build it here from resource arrays, or wait for a load or
     * expansion already running. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1584021193_9082ed876f_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons come from the just-inflated controls, and all of them route taps to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows are laid out by one LinearLayoutManager kept in layoutManager, which the scroll
        // save and restore use.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameResId(this);
        }

        boolean infoDialogOpen = false;
        // infoDialogOpen records whether the info dialog was showing or a fetch was pending;
        // either sets the load's age limit to 0 below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoDialogOpen = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                infoDialogOpen = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service binds.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh start, so recreation does not play the row again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is skipped on recreation and when the screen was opened from a notification.
        this.needsAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is idle: an expandable playlist is loaded from the saved file;
        // otherwise the playlist is built here from the resource arrays and shown at once. Both
        // builds use the same folder and this class's name as id.
        if (!Shoutcastradio_1584021193_9082ed876f_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1584021193_9082ed876f_track_types,
                    R.array.Shoutcastradio_1584021193_9082ed876f_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start gives 86400000; a recreation with the info dialog open
                // gives 0.
                long maxAge = !this.showingTrackInfo && !infoDialogOpen ? 86400000L : 0L;
                this.requestPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Shoutcastradio_1584021193_9082ed876f/radio_playlist_148";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1584021193_9082ed876f_track_files,
                        R.array.Shoutcastradio_1584021193_9082ed876f_track_titles,
                        R.array.Shoutcastradio_1584021193_9082ed876f_track_descriptions,
                        R.array.Shoutcastradio_1584021193_9082ed876f_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistUi();
            }
        }
        else {
            // The manager is already busy, so the result will arrive as a broadcast. On a fresh
            // start expandability is worked out here, since there is no saved value; if an
            // expansion is running the refresh action is expanded.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1584021193_9082ed876f_track_types,
                        R.array.Shoutcastradio_1584021193_9082ed876f_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Shoutcastradio_1584021193_9082ed876f_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor for theme-derived colors; onToolbarSwatchReady may recolor
        // later.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog: its inflated view is kept in trackInfoView so
     * unlockOrientationIfAllowed can fill it, and OK or cancel clears showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog for the fetch. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Shoutcastradio_1584021193_9082ed876f.this.showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Shoutcastradio_1584021193_9082ed876f.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only while a task is pending; removeDialog makes the next
                        // showDialog(3) build a new dialog.
                        if (Shoutcastradio_1584021193_9082ed876f.this.pendingTask != null) {
                            Shoutcastradio_1584021193_9082ed876f.this.pendingTask.cancel(true);
                            Shoutcastradio_1584021193_9082ed876f.this.pendingTask = null;
                            Shoutcastradio_1584021193_9082ed876f.this.pendingItem = null;
                            Shoutcastradio_1584021193_9082ed876f.this.removeDialog(3);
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

    /**
     * Inflates the radio menu, keeps the share action always visible when showShareAction is set,
     * and keeps the refresh item only when needRefreshAction is set, remembering it in
     * refreshItem. A refresh expansion requested before the menu existed happens here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch, stops the blinker and drops the service reference before the
     * activity goes; unbinding was already done in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; handled reports whether the action was taken here, and super gets
     * the item otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {

                handled = true;
                // Refresh stores the list position and current track, then rebuilds the playlist
                // from resources through the manager.
                this.savePlaybackState();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584021193_9082ed876f");
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items are handled only with a playlist.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {

                handled = true;
                String title = "";
                // Share: with no track in the service, the local current track's share text is
                // used. Otherwise the service's now-playing text, unless empty or no_track, is
                // wrapped in listening_to, and a remote item's uri is appended after a space.
                // Example: Tune playing from a remote uri gives the listening_to text for Tune, a
                // space, then the uri. Anything still empty becomes listening_to with the app
                // name.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        title = this.buildShareText(currentItem);
                    }
                }
                else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }

                        title = title + currentItem.uri;
                    }
                }

                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground, so
     * restoreListScroll returns to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retaining = false;
    }

    /**
     * Fills the track info dialog (dialog 2) from the trackInfo fields; onPrepareDialog does it for
     * dialog 2, and the track info pieces call it before showing the dialog.
     */
    void unlockOrientationIfAllowed() {
            // Nothing is done unless the dialog is meant to show and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a separator line and a text: all three are shown when
                // the section's text is non-empty and all three are GONE otherwise, so empty
                // sections take no space. The album, year, stream and description sections below
                // follow the same rule.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the new text has
                        // been laid out; it is restored only when the description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1584021193_9082ed876f.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                    // The description is the last section, so returning here skips nothing.
                    return;
                }
                else {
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
     * Refreshes dialog 2 from the fields each time it is shown, and for dialog 3 starts the info
     * fetch for pendingItem. Live streams query stream info when isNewHtml allows and otherwise
     * show unknown info; asset items are read from the asset file; any other item is fetched by
     * uri. Results arrive in showTrackInfo or the TrackInfoCallback, which remove dialog 3 and
     * show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            this.unlockOrientationIfAllowed();
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streams are queried with StreamInfoTask only while isNewHtml returns
                    // true. Otherwise the dialog opens at once with unknown stream info.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                Shoutcastradio_1584021193_9082ed876f.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only the no-page and bad-page errors record their html in
                                // lastBadHtml.
                                if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                    Shoutcastradio_1584021193_9082ed876f.this.lastBadHtml = html;
                                }
                            }
                        });
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StreamInfo.unknown());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // A null result leaves all four null, so the dialog shows the item's own
                        // title and hides artist, album and year.
                        final String title = (trackInfo != null) ? trackInfo.title : null;
                        final String album = (trackInfo != null) ? trackInfo.album : null;
                        final String artist = (trackInfo != null) ? trackInfo.artist : null;
                        final String year = (trackInfo != null) ? trackInfo.year : null;
                        Shoutcastradio_1584021193_9082ed876f.this.pendingTask = null;
                        Shoutcastradio_1584021193_9082ed876f.this.pendingItem = null;
                        // Posted through handler so the dialog and fields change on its thread.
                        Shoutcastradio_1584021193_9082ed876f.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Shoutcastradio_1584021193_9082ed876f.this.removeDialog(3);
                                Shoutcastradio_1584021193_9082ed876f.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                Shoutcastradio_1584021193_9082ed876f.this.trackInfoAlbum = album;
                                Shoutcastradio_1584021193_9082ed876f.this.trackInfoArtist = artist;
                                Shoutcastradio_1584021193_9082ed876f.this.trackInfoYear = year;
                                Shoutcastradio_1584021193_9082ed876f.this.trackInfoShoutcast = "";
                                Shoutcastradio_1584021193_9082ed876f.this.trackInfoDescription = item.description;
                                Shoutcastradio_1584021193_9082ed876f.this.trackInfoScrollY = 0;
                                Shoutcastradio_1584021193_9082ed876f.this.showingTrackInfo = true;
                                Shoutcastradio_1584021193_9082ed876f.this.showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Shoutcastradio_1584021193_9082ed876f/radio_playlist_148";
                        // Assets are opened as folder/uri, or uri alone when the folder is null or
                        // empty. Example: folder f and uri t.mp3 open f/t.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset can't be opened the fetch state is cleared and the dialog
                        // shows the item's title and description only.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Shoutcastradio_1584021193_9082ed876f.this.removeDialog(3);
                                    Shoutcastradio_1584021193_9082ed876f.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                this.pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // No item to fetch: the progress dialog is removed in a post, after onPrepareDialog
            // returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Shoutcastradio_1584021193_9082ed876f.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types, mapped to tone types 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The tone is set only when the first result is a grant; an empty array, which an
                // interrupted request gives, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending state is cleared for every request code, even those passed to super.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist: after a finished expansion the
     * playlist is expanded again, after a save it is reloaded with a 24-hour limit, and other
     * manager states leave it as is. The ad is refreshed only on this path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1584021193_9082ed876f_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys. A pending fetch is saved so it starts
     * again after recreation. The dialog's scroll offset is read from the live view only while the
     * dialog shows; otherwise no offset is written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service and the cache service, registers the three local receivers, then
     * syncs the controls. Each step is guarded so a repeated onStart does not bind or register
     * twice, and onStop undoes each of them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.bindRequested) {
            // The flag is set before bindService so playTrackAt and onStop see the request even
            // before the connection arrives.
            this.bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        if (!this.cacheBindRequested) {
            // The result of bindService is stored: a refused bind leaves it false, so the next
            // onStart tries again and onStop does not unbind.
            this.cacheBindRequested = this.bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Shoutcastradio_1584021193_9082ed876f.this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Brings the controls in line with a service that was already bound.
        this.syncPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the services, unregisters the receivers and
     * clears cached views and the refresh action.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Shoutcastradio_1584021193_9082ed876f_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A requested bind is undone as well as a completed one, so a connection that had not yet
        // arrived is not left behind.
        if (this.audioServiceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // titleView and seekBar are looked up again after restart; clearing titleView also makes
        // the next syncPlaybackUi rewrite the title.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Colors the controls from the toolbar swatch: a background other than -1 paints the
     * music_controls bar, and colorId goes to applyThemeColor, where -1 again means theme-derived
     * colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int colorId) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColor(colorId);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent data) {
            String action = data.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the PlaylistManager service's results. LOADED and EXPANDED install the manager's
     * current playlist with the stored repeat mode and order, hand it to the audio service and
     * redraw; a LOADED playlist is also saved back and the controls synced. NOT_LOADED falls back
     * to expanding from resources. An ERROR with status ERROR_EXPANDING collapses the refresh
     * action, as EXPANDED does; SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service holds no playlist or
                // one matching the old one, in which case it is given the new one further down.
                boolean audioSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Each loaded playlist gets the stored repeat mode and the current shuffle order.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Shoutcastradio_1584021193_9082ed876f_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistUi();
                    savePlaylist();
                    if (audioSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    syncPlaybackUi();
                    // Paused on this playlist: the clock is stopped.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Shoutcastradio_1584021193_9082ed876f_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistUi();
                    if (audioSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
            } else if (!"net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584021193_9082ed876f.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from audio service broadcasts, ignoring every broadcast while
     * the service is not playing this activity's playlist. STATE_CHANGED switches buttons,
     * blinking and title by state and then redraws the list; POSITION_CHANGED moves the seek bar
     * and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(currentState);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so pause shows
                        // before sound starts.
                        updateControlButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updateControlButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and stops the blinker.
                        updateControlButtons(false);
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
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a new text is blanked when the
                // title currently shows something other than no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            } else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }

        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist row with the
     * files on disk and, when the audio service is bound, with playback. activity must be set
     * before execute. The result says whether anything changed, and onPostExecute redraws the list
     * in that case. onStop cancels the task, and the loops stop early once isCancelled is true.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1584021193_9082ed876f activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean onNetwork = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistEquals = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds some other playlist no row counts as current: rows
                    // are compared with an empty item.
                    AudioItem currentItem = playlistEquals ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean itemEquals = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                                // A flagged item keeps its flag only when its cached file is on disk.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads are started only while connected, and never for
                                // live streams or items that can't be downloaded.
                                if (onNetwork && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playlistEquals || !itemEquals)) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // alone.
                            if (playlistEquals && itemEquals) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(fileName, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int playlistCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass reported a change and was not cancelled.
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
