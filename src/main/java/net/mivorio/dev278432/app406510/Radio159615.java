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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list, which is why refreshList passes this same object three times
 * when it creates the PlaylistAdapter.
 */
public class Radio159615 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one instance is shared by every Radio159615 activity; isParentReachable asks it
     * whether the parent screen can be reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Holds the toolbar background colour last received in onToolbarSwatchReady; it is only
     * overwritten when that callback passes a colour other than -1.
     */
    private int toolbarColor;
    /**
     * The last text handed to setTrackTitle, kept even when no title view exists. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set only by audioConnection once the bind completes and cleared in onDestroy, so every use
     * before the first connection, and after destruction, must check it for null, as the code does
     * throughout.
     */
    private AudioService audioService;
    /**
     * Each of the three receiver fields is created and registered in onStart and unregistered and
     * nulled in onStop; a null value therefore means the receiver is not registered, and the null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when the cache service connects and cleared on disconnect or in
     * onStop.
     */
    private boolean cacheBound;
    /**
     * Holds the boolean that bindService returned in onStart. onStop unbinds the cache connection
     * only when it is true, so a bind that was refused is never unbound.
     */
    private boolean cacheBindRequested;
    /**
     * The bound cache service, or null before it connects. Several context-menu actions call it
     * directly when present and otherwise start AudioCacheService with an intent carrying the same
     * request.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered on this local
     * manager, so they only see broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A background reconciliation of cache records; onStop cancels it and clears the field.
     */
    private Radio159615.CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills its child views from the
     * trackInfo fields and onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState, restored in onCreate, applied by a posted scrollTo in onPrepareDialog,
     * and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields feed the rows of the info dialog; an empty or null value hides
     * that row together with its heading and divider. showTrackInfo clears artist, album and year,
     * and all six are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. The context menu's info entry sets it before showing
     * dialog 3, onPrepareDialog starts the lookup for it, and it is cleared when the lookup ends,
     * is cancelled or fails. onSaveInstanceState keeps it under "GettingTrackInfo", so a recreated
     * activity treats a pending lookup like a shown dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri equal to this value makes hasNewHtml return false, so a live stream with that uri
     * skips the stream-info fetch. The volatile modifier makes a write from any thread visible to
     * later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than being built directly; it
     * controls loading in onCreate, reloading in onRestart and saving in onStop, and it is saved
     * as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. refreshList or the
     * service connection starts track 0 once, and then clears it.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu, or null when the menu has not been created yet or has
     * no refresh action; the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it once the menu is built; it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true only when the
     * playlist is expandable, and it survives recreation as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen. It is set when info is shown and
     * cleared by the dialog's OK button or cancel; onPrepareDialog fills the dialog only while it
     * is true.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. It is replaced by the service's own instance when the two
     * match, and by the manager's result after a load or expand.
     */
    private Playlist playlist;
    private CacheSession playlistLoadTask;
    /**
     * Looked up lazily in the Stopped branch of the state receiver and nulled in onStop; while it
     * is null the progress paths update only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset. onCreate fills it with the value returned by AppUtils.getAppNameResId, and
     * the share paths pass it to AppUtils.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * A pending ringtone-type request, with -1 meaning none. The code is 1, 2 or 3 for ringtone,
     * notification or alarm, the value is the playlist position, and both are cleared once the
     * request is carried out, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, created on the first message.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColor, which onCreate calls and onToolbarSwatchReady
     * calls again; secondaryColor starts equal to primaryColor there and may then be changed by
     * ThemeUtils.getAccentColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and disconnect or onStop; serviceBinding is
     * true from a bindService call until onStop. onStart binds only when both are false, and
     * onStop unbinds when either is true, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blinker tick, so consecutive ticks alternate the time text between VISIBLE
     * and INVISIBLE.
     */
    private boolean statusBlinkOn = false;
    /**
     * Created when the activity object is constructed on the main thread, so runnables posted to
     * it run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start only,
     * with -1 meaning none. It takes precedence over shouldAutoPlay and is reset to -1 after one
     * use.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio service bind completes. It records the service, refreshes the
        // controls, reconciles the two playlists and then performs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the service is paused on this playlist the blinker is stopped, so a paused
            // track leaves the time text as it is rather than blinking.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already has a non-empty playlist that matches this one, the
                // activity adopts the service's instance, so current index and playback state are
                // read from the same object the service uses. A non-matching service playlist is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // Computed after the hand-over above. If the service was just given this playlist
                // and is paused, matches now holds, so canAutoPlay is false and a pause on this
                // playlist is not overridden.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // The explicit track index wins over the plain auto-play flag. Both flags are
                // cleared whether or not playback starts, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service is switched to "audio_cache.dat" and then asked to load
     * "Radio159615_cache.dat"; the disconnect callback clears the bound flag and playlistLoadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio159615_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };
    /**
     * Each firing of statusBlinker toggles the time text between VISIBLE and INVISIBLE.
     * INVISIBLE keeps the view's space, so the control row does not shift while it blinks.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (statusBlinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    /**
     * Polls the service position once per second while it is playing. Each run updates the seek
     * bar if one is known and the time text, then reposts itself after 1000 ms only while
     * isPlaying holds, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 is shown as "0:00"; ProgressBar.setProgress clamps the -1
                    // passed to it up to 0.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the repost goes through currentTimeView instead, which
                    // keeps the one-second loop going with only the time text.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title with album, artist and year becomes "Song
     * (Album, Artist, 1999)". Empty parts and their commas are dropped, so an artist alone gives
     * "Song (Artist)". A shareable item gets its url appended after a space. With no title the url
     * alone is used; with neither, or with a null item, the result is empty.
     */
    private String describeTrack(AudioItem item) {
        // Two layers of formatting are applied: the title is optionally extended with details and
        // a url, then any non-empty result is wrapped by the listening_to string resource.
        String outString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = false;
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                boolean showArtist = false;
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                boolean showYear = false;
                if (year != null && year.length() > 0) {
                    showYear = true;
                }
                if (showAlbum || showArtist || showYear) {
                    String titleWithDetails = String.valueOf(title) + " (";
                    if (showAlbum) {
                        titleWithDetails = String.valueOf(titleWithDetails) + album;
                        if (showArtist) {
                            titleWithDetails = String.valueOf(titleWithDetails) + ", " + artist;
                        }
                        if (showYear) {
                            titleWithDetails = String.valueOf(titleWithDetails) + ", " + year;
                        }
                    } else if (showArtist) {
                        titleWithDetails = String.valueOf(titleWithDetails) + artist;
                        if (showYear) {
                            titleWithDetails = String.valueOf(titleWithDetails) + ", " + year;
                        }
                    } else if (showYear) {
                        titleWithDetails = String.valueOf(titleWithDetails) + year;
                    }
                    title = String.valueOf(titleWithDetails) + ")";
                }
                // The url is appended only in the branch that has a title, and only when isRemote
                // holds; the title-less branch below uses the uri without checking isRemote.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = String.valueOf(title) + " ";
                    }
                    title = String.valueOf(title) + item.uri;
                }
                outString = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    outString = item.uri;
                }
            }
        }
        // Empty stays empty so callers can detect it and fall back to the app-name share text.
        // Example: title "Song" with only artist "Artist" becomes "Song (Artist)" and is then
        // passed as the argument of listening_to.
        return outString.length() == 0 ? "" : getString(R.string.listening_to, outString);
    }

    /**
     * Stores the request first so the rationale dialog and onRequestPermissionsResult can find it
     * later. With the permission already granted the action runs at once; otherwise the user is
     * asked, either after a rationale dialog or directly, using requestCode as the permission
     * request code.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks the system, reusing
                        // pendingRequestCode so onRequestPermissionsResult can map the answer
                        // back. The negative button and any other value drop the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio159615.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
                return;
            }
            // This direct request returns immediately; the answer arrives in
            // onRequestPermissionsResult, which reads the position from pendingRequestValue rather
            // than from this call.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the same
        // mapping used by the context-menu groups and by onRequestPermissionsResult. Any other
        // code does nothing but still clears the pending request.
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }

    /**
     * Starts the playlist manager with a LOAD action for "Radio159615_playlist.json" and the given
     * age in milliseconds as an extra; callers pass 0 when track info is being shown and 86400000
     * (24 hours) otherwise. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.action.LOAD", null, this, Radio159615_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio159615_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so it must tell them apart by the which argument;
        // back-press or outside-touch cancellation goes only to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the lookup fields first, because the lookup is finished once this is called, then
     * posts the UI work to handler so it runs on the UI thread whichever thread the lookup
     * finished on.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    // Removing dialog 3 drops the progress dialog, so the next showDialog(3)
                    // builds a fresh one.
                    removeDialog(3);
                    // StreamInfo.unknown() is compared by identity. Any other stream info adds the
                    // song after two line separators, for example "Station", separator, separator,
                    // "Song", and builds a five-line block: online or offline by whether status is
                    // non-zero, current and unique listeners, peak listeners, maximum listeners
                    // and bitrate.
                    if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
                        String separator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = String.valueOf(audioItem.title) + separator + separator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcast = String.valueOf(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows for
                    // this item; the scroll offset goes to 0 so the new info starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends a finished lookup, as showTrackInfo does first, so a rotation does not restart it. */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The mode goes to this playlist and to the service's playlist, which may be the same object
     * after the service connection, and is persisted by enum name under "PLAYLIST_MODE", where
     * getPlaylistMode reads it back with valueOf. commit writes synchronously before the toast is
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by setting a
     * field on its playlist. The mode is persisted under "REPEAT_MODE" for getRepeatMode and for
     * the next loaded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Returns false for a null uri or one equal to lastBadHtml, otherwise true; onPrepareDialog
     * uses it to decide whether to run the stream-info lookup.
     */
    private boolean hasNewHtml(String url) {
        if (url == null || url.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Needs the bound cache service to turn a cached file name into a path; with no service, or a
     * null or empty name, the file counts as absent without touching the disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only while playing is true and the
     * service's playlist matches this one. GONE frees the hidden button's space.
     */
    private void updatePlayPauseButtonsInternal(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first call creates the Toast with empty text; later calls only replace its text and show
     * it again, so messages share one Toast object. Null or empty messages are ignored.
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
     * Records the request, then explains why settings access is needed. The positive button opens
     * the system screen that manages write-settings access for this package with request code 50;
     * onActivityResult picks it up there and continues with the storage check.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * The view is found once and cached; it is re-found only after the field is cleared. With no
     * time view in the layout the call does nothing.
     */
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * A color of -1 means the toolbar theme's text colour is used; if the theme attribute does not
     * resolve, primaryColor keeps its previous value. Play, pause and stop icons are tinted with
     * SRC_IN, which keeps each icon's shape and replaces its colour, and the title and time texts
     * take the same colour.
     */
    private void applyThemeColor(int color) {
        int themeColor;
        if (color != -1) {
            this.primaryColor = color;
        } else {
            int themeIdentifier = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeIdentifier != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIdentifier));
                this.primaryColor = themeColor;
            }
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid position with an
     * item, not a live stream, and not a ringtone on a device without a phone radio. Each failure
     * shows a long toast naming the cause; success starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The playlist index is set first, but playback only starts when the adapter has an item at
     * that position and the service reference exists; otherwise the call just moves the current
     * index.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi call setTrackTitle again,
            // because it only sets the title when trackTitleView is null, so the new track's text
            // replaces the old one.
            this.trackTitleView = null;
            // If the service is not bound yet the same play intent is used to bind it, and the
            // connection callback then refreshes the controls; otherwise the refresh happens here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event", the lower-cased "Radio" plus "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist shell, with folder, automatic source, saved shuffle mode, repeat
     * off and the class name as id, in the manager's static slot, then starts the manager with an
     * EXPAND action naming the four resource arrays and asking it to save afterwards. The refresh
     * animation runs until the PLAYLIST_EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio159615_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio159615/radio_playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio159615_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio159615_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio159615_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio159615_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio159615_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio159615_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and afterwards only given the new playlist. Scroll
     * position is restored from preferences each time, and any pending auto-play is carried out
     * once both playlist and service exist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio159615));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Playback starts only when the service reports isStopped, or when it is paused on
                // another playlist. A pause on this same playlist is left for the user to resume.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.shouldAutoPlay) {
                    return;
                }
                boolean playingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            // Both auto-play flags are cleared only when playlist and service are present; if
            // either is missing they stay set so the service connection callback can act on them
            // later.
            this.shouldAutoPlay = false;
        }
    }

    /**
     * Opens the preference file named "net.mivorio.dev278432.app406510.AudioActivity", which holds
     * PLAYLIST_MODE and REPEAT_MODE; any code opening the same file name sees the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved name wins; Playlist.ShuffleMode.valueOf throws IllegalArgumentException if the
     * stored text is not a constant name. Without a saved value the mode comes from this playlist,
     * then from the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing value gives OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, written by savePlaybackState,
     * defaulting to 0, and scrolls the list to that row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, so 0 is stored instead. The playlist's playback state name and current
     * index are written alongside when a playlist exists; nothing is written while there is no
     * layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service's playlist matches this one, whatever the playback state, so it
     * also holds while the service is paused or stopped on this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant exists for system settings, so true is
     * returned; from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as "not a phone". A missing TelephonyManager is treated as a
     * phone.
     */
    private boolean isCellularPhone() {
        boolean isPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        return isPhone;
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED; read-only or removed
     * storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item available the action view is expanded at once; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts the animation once the item
     * exists.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Runs only while the service works on this playlist. The title is fetched only when the
     * cached title view is null; a known position becomes the time text, and during playback the
     * one-second progress loop is started. The play/pause pair is always updated.
     */
    void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int progress = this.audioService.getPosition();
                if (progress != -1) {
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    setCurrentTime("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtonsInternal(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE action starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.action.SAVE", null, this, Radio159615_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio159615_playlist.json");
        Radio159615_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track position.
    private void alignPlaylist(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist oldList = this.audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // When the service's playlist is equal to the activity's current one, the index is
                // left alone and only the playback state is copied; otherwise the service's
                // playlist must at least match the new list or nothing is handed over.
                if (!oldList.isEqualTo(this.playlist)) {
                    if (!oldList.matches(newList)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item the
                    // service is playing; otherwise the playing item is searched in the new list
                    // by identity and then by uri. Example: old index 3, but the playing item sits
                    // at 5 in the new list, so 5 becomes the current index.
                    int trackIndex = oldList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldList.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index untouched.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                newList.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for an item that is no longer bound, are
     * ignored; any other click starts that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio159615");
    }

    /**
     * Each entry stores the action in its group id and the list position in its item id;
     * onContextItemSelected decodes both. Nothing is added for an invalid position, the info entry
     * appears only for a real item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio159615_activity_title);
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
     * Returns the class names from the activity_000_classes array resource.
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
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and a request is pending, it
     * continues with the storage check; if not, the pending request is dropped. Other codes only
     * reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestValue != -1) {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingRequestValue);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop always go through the service; previous and next
     * fall back to moving only the activity's own playlist when the service is not on it; shuffle
     * and repeat change modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play resumes from the playlist's current index, or 0 without a playlist,
                    // after making this playlist the service's playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio159615");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without the service on this playlist only the highlighted index moves and the
                // rows are redrawn; no playback starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode via getPlaylistMode rather than the playlist
                // field, so it follows what was last persisted.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                // playlist or a null mode counts as OFF.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id carries the list position and the group id selects the action, matching
     * onCreateContextMenu; an item id of -1 and unknown groups go to super, and every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm first need write-settings access, then storage
                // permission; with both already granted ensureStoragePermission applies the sound
                // immediately.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem choice = this.playlist.getItem(position);
                        if (choice != null) {
                            String shareString = describeTrack(choice);
                            // An item whose description comes out empty is shared as the
                            // listening_to text with the app name instead.
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareString);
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
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the lookup for it.
            case 6:
                if (this.playlist != null) {
                    AudioItem choice = this.playlist.getItem(position);
                    if (choice != null) {
                        this.pendingTrackItem = choice;
                        showDialog(3);
                    }
                }
                break;
            // Downloads and then plays a non-live downloadable track. The play intent carries
            // index, player type, playlist id, manager prefix, title and a nested PendingIntent
            // that reloads the playlist file. Two separate RequestCodes.next() values keep the two
            // PendingIntents apart, since PendingIntents with equal intents and request codes are
            // shared.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio159615_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio159615_PlaylistManager.createLoadIntent(this, "Radio159615_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the same uri, auto-play flag and PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(track.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio159615");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    // A plain download without auto-play, again only for downloadable, non-live
                    // tracks.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadDefault(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio159615");
                break;
            // Pause and stop only act when the row is the current track of the playlist the
            // service is playing; for any other row the entry is ignored but still reported as
            // handled.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets a track's saved progress to 0. If it is the track being played, playback
            // stops first; the rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent to
            // AudioCacheService when not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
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
     * Order matters here: the control stub is inflated before the buttons are looked up, the list
     * is set up before any playlist is shown, and saved state is restored before the playlist load
     * is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio159615_activity_title);
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id it has in radio_controls.
            controlStub.setInflatedId(View.NO_ID);
            // ViewStub.inflate throws when the stub has no layout; this null check covers the
            // remaining case and hides the stub.
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; setHasFixedSize is set because its size does
        // not depend on the adapter's contents.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameResId(this);
        }
        boolean showInfo = false;
        // A recreated activity restores track-info, title, refresh and expandable state. A
        // restored pending lookup counts as showing info, which makes the load below use a maximum
        // age of 0.
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is honoured only on a fresh start, so a rotation does not start
            // the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, no new request is sent; the expandable
        // flag is recomputed only on a fresh start, and the spinner is shown only while expanding.
        if (Radio159615_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio159615_track_types, R.array.Radio159615_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio159615_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio159615_track_types, R.array.Radio159615_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Showing or restoring track info passes 0, any other start passes 86400000
                // milliseconds, which is 24 hours.
                if (this.showingTrackInfo || showInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio159615/radio_playlist_8";
                expander = expander.addTracks(this, R.array.Radio159615_track_files, R.array.Radio159615_track_titles, R.array.Radio159615_track_descriptions, R.array.Radio159615_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        // The volume keys adjust media volume in this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Applies the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows the track-info layout; both its OK button and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup and
     * removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancel while no task is running changes nothing, so pendingTrackItem
                        // stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item becomes an always-visible action when allowed; the refresh item is kept only
     * when needRefreshAction is set, and a deferred animation starts as soon as that item is
     * found. The final call uses the base class's overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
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
     * Cancels any lookup, stops the blinker and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if (this.statusBlinker != null) {
            this.statusBlinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // goto_current_track always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position before asking the manager to expand the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio159615");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Sharing prefers the service's now-playing text, skipping the no_track placeholder
            // and adding the uri for remote items; without a service track it describes the
            // playlist's current item, and the app name is the last fallback.
            case R.id.share:
                String shareString = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareString = describeTrack(this.playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareString);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so after changing the mode they are also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves scroll and playback state each time the activity leaves the foreground, so
     * restoreScrollPosition finds them later.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Id 2 fills the info views from the trackInfo fields. Id 3 starts the lookup for
     * pendingTrackItem: stream info for live items, asset metadata for bundled files, and a remote
     * lookup otherwise. Dialog 3 without a pending item posts Radio159615TrackInfoErrorRunnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem audioItem;
        super.onPrepareDialog(id, dialog);
        // Anything other than dialog 2 with showingTrackInfo set and a view present falls to this
        // branch; in it, only id 3 does any work.
        if (id != 2 || !this.showingTrackInfo || this.trackInfoView == null) {
            if (id == 3 && (audioItem = this.pendingTrackItem) != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams are queried for stream info unless their uri equals
                    // lastBadHtml, in which case the dialog is shown right away with unknown
                    // stream info.
                    if (hasNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        StreamInfoTask.ResultListener streamCallback = new Radio159615StreamInfoListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.unknown());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoCallback assetCallback = new Radio159615TrackInfoCallback(this, audioItem);
                // Bundled assets are opened from the playlist folder, or the default folder
                // without a playlist. Example: folder "Radio159615/radio_playlist_8" and uri
                // "a.mp3" open "Radio159615/radio_playlist_8/a.mp3"; a null or empty folder uses
                // the uri alone.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String filename = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Radio159615/radio_playlist_8";
                        if (!(folder == null || (folder != null && "".equals(folder)))) {
                            filename = String.valueOf(folder) + "/" + filename;
                        }
                        assetTask.execute(getAssets().openFd(filename));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio159615ShowTrackInfoRunnable(this, audioItem));
                            return;
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up remotely by uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(assetCallback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(audioItem.uri);
            } else if (id == 3 && this.handler != null) {
                this.handler.post(new Radio159615TrackInfoErrorRunnable(this));
            }
        } else {
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A missing or empty title shows the track_has_no_title text instead.
                textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View border = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional section hides its heading, divider and text with GONE when empty, so
            // no blank rows remain; a non-empty value shows all three again, since a reused dialog
            // may have hidden them before.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (border != null) {
                    border.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (border != null) {
                    border.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(this.trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumBorder = this.trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumBorder != null) {
                    albumBorder.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumBorder != null) {
                    albumBorder.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(this.trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearBorder = this.trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearBorder != null) {
                    yearBorder.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearBorder != null) {
                    yearBorder.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(this.trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastBorder = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastBorder != null) {
                    shoutcastBorder.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastBorder != null) {
                    shoutcastBorder.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(this.trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionBorder = this.trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionBorder != null) {
                    descriptionBorder.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionBorder != null) {
                descriptionBorder.setVisibility(View.VISIBLE);
            }
            if (description != null) {
                description.setText(this.trackInfoDescription);
                description.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after layout, when the scroll view has content
                // height and scrollTo can reach the saved offset.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 apply the sound for the stored position only when the first result is granted;
     * an empty result array counts as not granted. The pending request is cleared for every code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }

    /**
     * For an expandable playlist the ads are refreshed and the manager's saved status decides what
     * to redo: EXPANDED triggers a new expand, SAVED a load with a 24-hour maximum age, and any
     * other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio159615_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Marks that the instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is captured only while
     * that dialog is showing, otherwise the last stored value is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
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
     * Reads the player type, binds the audio service with a START action unless a bind is active
     * or in progress, binds the cache service once, registers the three local receivers for their
     * actions, and finally refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter plf = new IntentFilter("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plf.addAction("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plf.addAction("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plf.addAction("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plf.addAction("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.ERROR");
            plf.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, plf);
            }
        }
        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Both
     * services are unbound, receivers unregistered, cached views dropped so they are looked up
     * again, and the refresh animation stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio159615_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background colour of -1 leaves the control bar as it is; the text colour is always applied
     * to the icons and texts through applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
     * Handles manager results. A load or expand swaps in the manager's playlist with the saved
     * repeat and shuffle modes, aligns it with the service and redraws the list; a failed load
     * starts an expand; an ERROR whose status is ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, because matches must compare
                // the service's playlist with the old one; a service without a playlist also
                // counts.
                boolean playingOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio159615_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    alignPlaylist(playlist);
                    refreshList();
                    // Only a load saves right away; the expand request already asked the manager
                    // to save after expanding.
                    savePlaylist();
                    if (playingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio159615_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    alignPlaylist(playlist);
                    refreshList();
                    if (playingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name, otherwise valueOf throws
                    // IllegalArgumentException.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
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
     * Ignores every service broadcast unless the service is on this playlist. State changes update
     * title, buttons, blinker and time and then redraw the rows; position changes update the time;
     * text changes update the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant, otherwise
                // valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtonsInternal(true);
                        if (statusBlinker != null && currentTimeView != null) {
                            statusBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stop resets the seek bar and time, shows the play button and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtonsInternal(false);
                        if (statusBlinker != null && currentTimeView != null) {
                            statusBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole control area, which also starts the one-second
                    // progress loop, and restarts the blinker.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtonsInternal(true);
                        if (statusBlinker != null && currentTimeView != null) {
                            statusBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtonsInternal(false);
                        if (statusBlinker != null) {
                            statusBlinker.stop();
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
                // A missing SEEK_POSITION extra counts as 0, shown as the formatted time and as
                // seek-bar progress when a seek bar is known.
                int progress = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                    return;
                }
                setCurrentTime(TimeFormatter.format(progress));
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and a real title was shown; example: stopped with statusText "Song A",
                // new text "Song B" sets the title to "".
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (!(audioService == null || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings cache records in line with files on disk and with the service's playback. It runs in
     * the background, returns whether any record changed, and onPostExecute redraws the list only
     * for a changed, uncancelled run. Each loop checks isCancelled so a cancel from onStop ends it
     * early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio159615 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.host.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.host.audioCacheService != null) {
                // When downloads are allowed, records still QUEUED start downloading, again only
                // for downloadable, non-live items.
                boolean downloadNonWifi = NetworkState.isDownloadAllowed();
                if (this.host.audioService != null) {
                    boolean playing = this.host.playlist.matches(this.host.audioService.getPlaylist());
                    // When the service is not on this playlist a placeholder item is used, so
                    // isSameTrack is expected to be false for every row.
                    AudioItem currentItem = playing ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);
                            if (this.host.audioCacheService.isTracked(itemUrl)) {
                                CacheItem existing = this.host.audioCacheService.getCacheItem(itemUrl);
                                // Kept records stay kept only with the file present. Unkept
                                // DOWNLOADED records become kept under that condition and drop to
                                // NONE otherwise.
                                if (existing.cached) {
                                    if (!this.host.isCachedFilePresent(existing.fileName)) {
                                        this.host.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (existing.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.host.isCachedFilePresent(existing.fileName)) {
                                        this.host.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        this.host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = existing.state;
                                if (downloadNonWifi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.host.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playing || !isSameTrack)) {
                                    this.host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is set to STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (playing && isSameTrack) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file-presence part runs: kept records lose
                    // their flag when the file is gone, and DOWNLOADED ones become kept or NONE.
                    int count = this.host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (this.host.audioCacheService.isTracked(itemUrl)) {
                                CacheItem existing = this.host.audioCacheService.getCacheItem(itemUrl);
                                if (existing.cached) {
                                    if (this.host.isCachedFilePresent(existing.fileName)) {
                                        continue;
                                    }
                                    this.host.audioCacheService.setItemFlag(itemUrl, false);
                                } else {
                                    if (existing.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.host.isCachedFilePresent(existing.fileName)) {
                                        this.host.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        this.host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.host.playlist != null) {
                AudioCacheService service = this.host.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; the rows are redrawn only when it is true, the
            // task was not cancelled and the list still exists.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
