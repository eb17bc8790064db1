/*
 * Shows a playlist of radio tracks and streams, and controls their playback through a bound
 * AudioService while a bound AudioCacheService keeps per-track cache state. onCreate either builds
 * the playlist from resource arrays or asks the playlist manager service to load or expand it; the
 * result comes back as a local broadcast, and applyPlaylist and setupAdapter then hand it to the
 * service and the list. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes each. Ringtone actions pass the write-settings screen and then the storage
 * permission, with the pending request code and track index carried in fields. Track info uses two
 * managed dialogs: the progress dialog 3 starts a metadata task, and its result fills the info
 * dialog 2.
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

public class Radio188165 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent can be
     * reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /** Cached toolbar color */
    private int toolbarColor;

    /**
     * Name of the private preferences file that holds the shuffle and repeat modes. Scroll
     * position and player state go to getPreferences instead, the per-activity file.
     */
    private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.AudioActivity";
    /**
     * Preference key for the shuffle mode, stored as the enum constant's name() and read back with
     * valueOf in currentShuffleMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Preference key for the repeat mode, stored as name(). The playlist receiver reads it with
     * OFF as the default when nothing is stored.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Set when the playback connection succeeds and cleared in onDestroy. Almost every path
     * null-checks it, because clicks and broadcasts can arrive before binding finishes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection. It says whether the cache service is connected now.
     */
    private boolean cacheBound;
    /**
     * Holds the return value of bindService, so onStop unbinds only a binding the system accepted,
     * and onStart asks only once per start.
     */
    private boolean cacheBindRequested;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background reconcile pass over the cache state. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of dialog 2's content, inflated in onCreateDialog. refreshViews fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved across recreation and reapplied after
     * the description is set. New info resets it to 0, so the dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed refreshViews. An empty or null value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /** The formatted SHOUTcast info. */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or null when no fetch runs. It is saved as a parcelable,
     * so after recreation dialog 3 can start the fetch again.
     */
    AudioItem trackInfoItem;
    /** An AsyncTask that collects track metadata */
    TrackInfoTask trackInfoTask;

    /**
     * Resource id of the app name used in share text when no track text exists. It stays -1 until
     * onCreate resolves it.
     */
    int fallbackTitleId = -1;

    /**
     * Ringtone request waiting on an asynchronous prompt: 1 ringtone, 2 notification sound, 3
     * alarm sound, -1 none. Every ending path (grant, refusal, cancel, completion) puts it back to
     * -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track the pending request targets, or -1. It is set and cleared
     * together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /** The player type from the podcast preferences */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new notice replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and the title and time text. applyToolbarColors replaces this
     * default from the toolbar theme or a swatch.
     */
    private int textColor = 0xdfffffff;

    /**
     * Derived from textColor and the toolbar theme in applyToolbarColors.
     */
    private int accentColor = 0xdfffffff;

    // True if service is bound.
    private boolean serviceBound = false;

    /**
     * True after bindService was called but before or without a connection. onStart then won't
     * bind twice, and onStop still unbinds.
     */
    private boolean bindPending = false;

    // True if tracks may be set as the ringtone.
    private boolean ringtoneAllowed = false;

    // True if tracks may be set as the notification sound.
    private boolean notificationAllowed = false;

    // True if tracks may be set as the alarm sound.
    private boolean alarmAllowed = false;

    // True if tracks may be shared.
    private boolean shareAllowed = true;

    // True to show share as an action icon instead of a menu item.
    private boolean shareIcon = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /** Text views */
    private TextView timeCurrent, trackTitle;
    /* The blinking state */
    private boolean blinkState = false;

    /**
     * Created on the thread that constructs the activity. Task callbacks post dialog changes
     * through it, so removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation. Whichever comes first, service connection or setupAdapter, uses it once and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True on a fresh launch that did not come from a notification. Track 0 then starts once if
     * the service is free; it is cleared after use.
     */
    private boolean autoPlay;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * URI of the last live stream whose info fetch gave nothing. isNewBadHtml compares against it
     * so the same stream is not fetched again. Volatile because posted runnables write it and
     * other methods read it.
     */
    volatile String lastBadHtml;

    /**
     * Refresh menu item, or null when the menu has not been created or refresh is removed. The
     * spinner methods expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * A spinner was requested before the menu existed. onCreateOptionsMenu starts it once
     * refreshItem is found.
     */
    private boolean progressWhenReady;

    /**
     * True while dialog 2 is up; its OK and cancel listeners clear it. It is saved across
     * recreation and gates refreshViews.
     */
    boolean showingTrackInfo;

    /**
     * True when the track resources describe an expandable playlist. Only then are the playlist
     * file loaded, saved on stop and refreshed on restart.
     */
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    /** The playlist shown by this activity */
    private Playlist playlist;
    private TrackInfoTask metadataTask;
    /** The title displayed in the player control */
    private String statusText;

    /**
     * Builds the "listening to" share text for an item. With a title, any album, artist and year
     * follow in parentheses, separated by commas: title "Intro", album "Live", artist "Band" gives
     * "Intro (Live, Band)". An item with details also gets its path, after a space. Without a
     * title the path alone is used. A null item, or one with neither title nor path, gives an
     * empty string.
     */
    private String describeItem(AudioItem item) {
        // Starts empty, so a null item, or one with no title and no path, reaches the empty return
        // below.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album, artist = item.artist, year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "Intro", no album, artist "Band", year "1999" goes through the
                // artist branch and gives "Intro (Band, 1999)". With none of the three, no
                // parentheses are added.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only a remote item gets its URI appended, after a space. A local asset keeps the
                // bare title and details.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // An empty description comes back unformatted, so callers can test its length and use the
        // app name instead.
        if (description.length() == 0) {
            return description;
        }
        // Wraps the text in the listening_to format string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on connection. Stores the service, refreshes the display, then reconciles the
        // playlists: an empty service gets this playlist; a matching one replaces the activity's
        // copy so both share one instance; a different one is left alone. Pending autoplay is then
        // handled once.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder myBinder = (ServiceBinder) binder;
            // Later checks allow the reference obtained here to be null.
            audioService = (AudioService) myBinder.serviceRef.get();
            serviceBound = true;
            // Refresh the now playing display
            updateNowPlaying();
            // A paused player leaves the time text steady, as the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // The service has no tracks, so it takes this playlist without starting playback.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(current)) {
                    // The service's instance is adopted, so its current index and state are the
                    // ones the list shows and edits.
                    playlist = current;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                // && binds before ||, so this is "stopped, or paused on another playlist". Paused
                // on this same playlist gives false, and autoplay will not override the user's
                // paused track.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track outranks autoPlay. Both flags are cleared even when playback
                // is not allowed, so they fire at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, then switches it to the shared cache file and loads this activity's
     * cache file if one exists, in that order. On disconnect the bound flag and metadataTask are
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder myBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) myBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio188165_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    // Blinks the elapsed time text
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips visibility from the state left by the last run, so successive runs
        // alternate shown and hidden. The Blinker decides when runs happen.
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkState) {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means the service has none; the time then reads "0:00". The
            // runnable posts itself again one second later only while playing, so pause or stop
            // ends the loop and updateNowPlaying restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    // With a seek bar present the loop runs on it; the code below serves layouts
                    // without one and posts on the time text instead.
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrent.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Stores the request before any prompt, because both the dialog and onRequestPermissionsResult
     * complete asynchronously and read the stored code and index. With the permission already
     * granted it acts at once, choosing the ringtone type from the code, then clears the pending
     * state.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // once the user accepts it.
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission, using the code stored
                        // above. Negative or any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio188165.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Back or an outside touch dismisses the rationale the same way as the
                        // negative button.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }

            // permission request is asynchronous
            return;
        }

        // The WRITE_EXTERNAL_STORAGE permission is granted
        switch (requestCode) {
            // These codes are the context menu's group ids 1 to 3, carried through the prompts.
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file with the given age
     * limit in milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver; the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.action.LOAD",
                null/*uri*/, Radio188165.this, Radio188165_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188165_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    }

    /**
     * Result callback of the stream info task. Clears the fetch state, then, on the handler's
     * thread, replaces the progress dialog (3) with the info dialog (2). The handler belongs to
     * the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared first, so the fetch counts as finished before the dialog switch is posted.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler !=null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamInfo.unknown() is a shared sentinel compared by identity; it and null
                    // both mean nothing was learned.
                    if (info != null && info != StreamInfo.unknown()) {
                        String CRLF = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item "Radio X" with song "Tune" gives "Radio X", a blank
                            // line, then "Tune".
                            trackInfoTitle = item.title + CRLF + CRLF + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online. The line is built from five formatted
                        // resource lines: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + CRLF +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + CRLF +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + CRLF +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + CRLF +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A stream has no album, artist or year, so these are emptied and refreshViews
                    // hides their rows.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Remembers the failing stream, so the next request for it skips the network
                    // and shows the unknown info directly.
                    if (info == null || info == StreamInfo.unknown()) {
                        lastBadHtml = item.uri;
                    }

                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first; the track info pieces call it. */
    void resetTrackState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the current shuffle mode.
     *
     * @param   shuffleMode
     *          The shuffle mode
     * @param   notice
     *          The notice to display
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notice) {
        // Set playlist shuffle mode
        if (playlist != null) {
            // The activity's playlist and the service's playlist may be different objects, so both
            // get the mode.
            playlist.shuffleMode = shuffleMode;
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }

        if (current != null) {
            current.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the mode is stored before this method returns.
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * Sets the current repeat mode.
     *
     * @param   repeatMode
     *          The repeat mode
     * @param   notice
     *          The notice to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice) {
        // Set playlist repeat mode
        if (audioService != null) {
            // The service and the activity's playlist are both updated. The stored name is used
            // the next time a playlist is loaded or expanded.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     */
    private void updateControls(boolean playing) {
        // The playing flag counts only when the service plays this playlist. While another
        // playlist plays, this screen shows play, not pause.
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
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
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from the last failed one. A null URI gives false,
     * and the caller then shows unknown info.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the current track if the service
     * plays the same playlist.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service holds a playlist that
        // differs from the activity's field (callers set that field to newPlaylist first), the new
        // one is handed over only if it matches. The service's current track is then carried into
        // it.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Called before the equality checks below.
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        // Another playlist is playing, so the service keeps it.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise that item is looked up in the new playlist by identity, then
                    // by URI. No current item gives -1.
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
                    // -1 or an index out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state so the list shows playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Request 50 is the write-settings screen opened by showWriteSettingsRationale. On return, if
     * the grant exists and a request is pending, it moves on to the storage permission step;
     * without the grant it drops the request. The superclass always gets the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writing system settings needs a user grant only from Android M (API 23); earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system's
     * write-settings screen for this package for result 50; cancel or back clears the pending
     * request.
     */
    private void showWriteSettingsRationale(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` argument. The cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show a toast message with the supplied text
     *
     * @param   text The text
     */
    private void showToast(String text) {
        // Null or empty text shows nothing. The toast is made once with empty text and then
        // retargeted each time.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio188165.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none: the text color then comes from the toolbar theme, and stays at
     * its previous value if the theme attribute is missing. The accent is derived from the theme
     * and that text color. Play, pause and stop icons get the text color as an SRC_IN tint, and
     * the title and time text get it as text color.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context wrapper = ThemeUtils.getThemedContext(this, attr);
                textColor = ThemeUtils.getTextColor(wrapper);
            }
        }
        else {
            textColor = swatchColor;
        }

        accentColor = textColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context wrapper = ThemeUtils.getThemedContext(this, attr);
            accentColor = ThemeUtils.getAccentColor(wrapper, textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone when the type is ringtone. It then hands the item, the playlist folder and the type
     * to SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs a phone.
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view lazily, because onCreate does not look it up. A layout without it makes
     * this a no-op.
     */
    private void setTimeText(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Sets the playlist's current index first, even when the adapter has no item there. Only with
     * an item and a service does it start the play action with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view reference makes updateNowPlaying set the title again from
            // the service's now-playing text; updateNowPlaying only sets it when the reference is
            // null.
            trackTitle = null;
            // Not bound yet: it binds with the same intent and returns. The connection callback
            // then refreshes the display.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Keeps the text in statusText as well, so it survives recreation and the Stopped and
     * now-playing handlers can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Maps the alarm, ringtone and notification types to display names for toasts. Any other type
     * throws IllegalArgumentException naming the value, for example "Invalid type: 7".
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Lowercases "Radio" and appends "_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist descriptor (fixed folder, AUTOMATIC source, current shuffle mode,
     * repeat off, class name as id) and sets it as the manager's current playlist. It then starts
     * EXPAND with the resource array ids and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio188165_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio188165/radio_playlist_126";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio188165_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio188165_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio188165_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio188165_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio188165_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188165_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll. Pending autoplay is resolved here too, under the same rule as the service
     * connection: start only when the service is stopped, or paused on another playlist.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio188165));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed whether or not it started playing.
                autoPlayTrack = -1;
            } else {
                if (!autoPlay) {
                    // Nothing pending; return before autoPlay is touched.
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playback broadcasts to this screen, but only while the service plays this playlist.
     * State changes set the title, buttons, blinker and progress, then refresh all rows. Position
     * and now-playing text go to the time and title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignoring everything else keeps another playlist's playback from changing this
            // screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // valueOf needs a non-null name that matches a PlaybackState constant; any other
                // value throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: the pause button and a blinking "0:00" show until
                    // position updates arrive.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        if (blinker != null && timeCurrent != null) {
                            blinker.start();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);

                        if (blinker != null && timeCurrent != null) {
                            blinker.start();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // Clears a track title on stop, but leaves the "no track" text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updateControls(true);

                        if (blinker != null && timeCurrent != null) {
                            blinker.start();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updateControls(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Each state change refreshes every row so the playing or paused mark moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * The private preferences file named by PREFS_NAME, for shuffle and repeat modes.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Returns the current shuffle mode
     * @return  The current shuffle mode
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // A stored mode wins, and a stored name that matches no constant throws from valueOf.
        // Without one, the order is: this playlist's mode, then the service's, then SEQUENTIAL
        // when neither exists.
        String savedMode = preferences().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls the list to the position saveScroll stored in the per-activity preferences, or to 0
     * if none is stored.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (an empty list, for example). It also
     * stores the playlist's playback state name and current index. It runs in onPause and before a
     * refresh.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                // No visible data (or data empty)
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Returns true if the current playlist is being played by the service, false otherwise.
     *
     * @return  Returns true if the current playlist is being played by the service
     */
    private boolean isPlayingThisPlaylist() {
        // Compares by matches(), not identity, so a reloaded copy of the same playlist still
        // counts.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * No telephony service is treated as having a phone. PHONE_TYPE_NONE, such as a Wi-Fi-only
     * tablet, is not.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that, it records the
     * request so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean delay;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delay = false;
        } else {
            delay = true;
        }
        progressWhenReady = delay;
    }

    /**
     * Collapses the spinner and drops any deferred request, so a menu created later will not start
     * it again.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the track title and time.
     */
    private void updateNowPlaying() {
        // Acts only while the service plays this playlist. The title is set only when the title
        // view reference is null, as after onStop or playTrack. The progress loop is removed
        // before it is posted again, so at most one loop runs on the time view.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String currentTime;
                if (position != -1) {
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    currentTime = "0:00";
                }
                setTimeText(currentTime);
                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.removeCallbacks(progressRunnable);
                    timeCurrent.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Makes the activity's playlist the manager's current one, then starts SAVE for the JSON file.
     * Completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.action.SAVE",
                null, this, Radio188165_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188165_playlist.json");
        Radio188165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs a background pass over the playlist that reconciles cache entries with files on disk
     * and with the service's playback. It returns a Boolean saying whether any entry changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute().
     */
    final class CacheSyncTask extends AsyncTask {

        Radio188165 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloaded;
                // downloaded holds any connectivity.
                downloaded = NetworkState.isConnected();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    String path;
                    // When another playlist plays, an empty item stands in as the current one when
                    // comparing paths.
                    boolean serviceSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (serviceSame) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so that onStop's cancel ends the pass early.
                        if (isCancelled()) {
                            // prohibit further updates
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            path = item.uri;
                            boolean samePath = item.isSameAs(currentItem);
                            // Only update items we have cached
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                CacheItem.CacheState state;
                                // A kept entry loses its keep flag unless the cached file exists on
                                // disk.
                                if (cacheItem.cached) {
                                    if (!(activity.cacheService != null && cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cacheItem.state;
                                // A queued item starts downloading only while connected, and only
                                // if it is downloadable and not a live stream.
                                if (downloaded && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!serviceSame || !samePath)) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED
                            // whether or not the cache tracks it. A stopped service leaves its
                            // mark unchanged.
                            if (serviceSame && samePath) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    String path;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            // prohibit further updates
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            path = item.uri;
                            // Only update items we have cached
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                CacheItem.CacheState state = cacheItem.state;
                                if (cacheItem.cached) {
                                    if (!(activity.cacheService != null && cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled pass never redraws, even
            // if it changed entries.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio188165");
    }

    /**
     * Menu item ids carry the track position and group ids carry the action, which
     * onContextItemSelected decodes. Track info (group 6) appears only when the item exists, and
     * ringtone (group 1) also needs a phone. With this class's field defaults, the menu holds
     * track info and share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = null;
                item = playlist.getItem(position);

                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (hasPhone()) {
                        contextMenu.add(1, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    contextMenu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188165_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the activity has detected the user's press of the back
     * key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param   view            The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Play sends the playlist's current index, or 0 without a playlist. Prev and next go to
        // the service while it plays this playlist; otherwise they only move the list's own
        // selection. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS and back to OFF.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio188165");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this playlist is not playing, the service is not disturbed; only the
                // selection moves, and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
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
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Item ids are track positions and group ids select the action, matching what
     * onCreateContextMenu adds. Group 6 is track info, 1 to 3 are ringtone, notification and alarm
     * sound, 4 is share, and 11 to 19 are cache and playback actions. An item id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // On M and later without the write-settings grant, the system screen
                            // comes first; its result in onActivityResult resumes at the storage
                            // permission step.
                            if (canWriteSettings()) {
                                ensureStoragePermission(1, itemId);
                            } else {
                                showWriteSettingsRationale(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(2, itemId);
                            } else {
                                showWriteSettingsRationale(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(3, itemId);
                            } else {
                                showWriteSettingsRationale(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String description = describeItem(audioItem);
                                    if (description.length() == 0) {
                                        // The item gave no text, so the share names the app
                                        // instead.
                                        description = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {
                                // A fresh request code per PendingIntent keeps each one distinct,
                                // instead of the system reusing an earlier one with the same code.
                                int requestCode = RequestCodes.next();
                                Playlist list = playlist;
                                String title = audioItem.title;

                                // The play request is prepared now and handed to the cache, so
                                // playback of this index starts after the download.
                                Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                        null/*uri*/, Radio188165.this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                                if (list != null) {
                                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", list.id);
                                }
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio188165_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                                }

                                // Included in the play request, so the player can load the
                                // playlist file when it acts on the request.
                                Intent loadIntent = Radio188165_PlaylistManager.createLoadIntent(
                                        Radio188165.this, "Radio188165_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(
                                        Radio188165.this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(Radio188165.this,
                                        requestCode, playIntent, 0);

                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audioItem.uri,
                                                false, true, pendingIntent);
                                    } else {
                                        // Start player AFTER caching has (successfully) completed
                                        Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                                null/*uri*/, Radio188165.this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio188165");
                                } else {
                                    Toast.makeText(Radio188165.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Downloads a downloadable, non-live item without playing it, through the
                    // bound service or else a DOWNLOAD intent.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadDefault(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                            null/*uri*/, Radio188165.this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;

                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Both groups play the selected position and log the same play event.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio188165");
                        break;

                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track.
                    case 16:
                        if (audioService != null) {
                            if (playlist != null &&
                                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = AudioManager.STREAM_MUSIC;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;

                    case 17:
                        if (audioService != null) {
                            if (playlist != null &&
                                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = AudioManager.STREAM_MUSIC;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;

                    // Resets the stored progress to 0; when the row is the current track of the
                    // playing playlist, playback also stops first.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean updateRecycler = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = AudioManager.STREAM_MUSIC;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                updateRecycler = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                updateRecycler = true;
                            }
                            if (updateRecycler) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not connected.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                            null/*uri*/, Radio188165.this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved track info and status, and decides on
     * autoplay. It then obtains the playlist by one of three routes: build it directly from
     * resources, ask the manager to load its file, or wait for a load or expansion already in
     * progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio188165_activity_title);

        // Inflates the radio control layout into the stub. If inflation yields nothing, the stub
        // is hidden.
        ViewStub musicControllerStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControllerStub != null) {
            musicControllerStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            musicControllerStub.setInflatedId(View.NO_ID);
            View inflated = musicControllerStub.inflate();
            if (inflated == null) {
                musicControllerStub.setVisibility(View.GONE);
            }
        }

        // ImageButton controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio188165.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio188165.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio188165.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize fallbackTitleId for the share text
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppUtils.getAppNameResId(this);
        }
        // True if the saved state shows track info was being shown or fetched
        boolean trackInfoRestored;

        // Keys must match onSaveInstanceState. A saved in-progress item counts as restored track
        // info, just like an open dialog.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoRestored = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }

        boolean autoStarted = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh creation, so a rotation does not restart the requested track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            autoStarted = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = savedInstanceState == null && !autoStarted;

        if (!Radio188165_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio188165_track_types,
                    R.array.Radio188165_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. When track info is open or being
                // fetched after recreation, the age limit is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoRestored ? (24L * 60L * 60L * 1000L) : 0L);
            }
            else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio188165/radio_playlist_126";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Radio188165_track_files,
                        R.array.Radio188165_track_titles,
                        R.array.Radio188165_track_descriptions,
                        R.array.Radio188165_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = currentShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                setupAdapter();
            }
        }
        else {
            // The manager is busy; the flags are computed only on a fresh creation (restored ones
            // are kept), and the playlist arrives later by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(this,
                        R.array.Radio188165_track_types,
                        R.array.Radio188165_track_files);
            }
            if (Radio188165_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Since we're playing audio, control volume stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine the rotation at activity startup
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info; its OK button and cancel both clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops a running fetch and removes the dialog,
     * so the next show builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
        switch(id) {
            case 2/*TRACK_INFO_DIALOG_ID*/:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3/*GETTING_TRACK_INFO_DIALOG_ID*/:
                // do the work to define the progress Dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Share becomes an always-shown icon when shareIcon is set, and is removed otherwise. Refresh
     * is kept only when needRefresh is set, and a spinner requested earlier is started once the
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Change share item to icon if shareIcon is true
        if (shareIcon) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only when the playlist can be refreshed
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Stops the fetch and blinker and drops the service reference before the superclass
        // destroys the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options that act are marked handled and return true. Unhandled ones, including the two
     * shuffle items and repeat items without a playlist, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Scroll is saved before the refresh, so setupAdapter can restore it when the
                // expanded playlist arrives.
                saveScroll();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188165");
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.share: {
                String message = "";
                // With a track in the service, the message is its now-playing text (unless "no
                // track") plus the URI for remote items. Otherwise the selected track's
                // description is used, and the app name when both give nothing.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        String description = describeItem(currentItem);
                        message = description;
                    }
                }
                if (message.length() == 0) {
                    // Nothing is playing and no track is selected, so share the app's name.
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state each time the activity loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainedInstance = false;
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog and the track info pieces call it. */
    void refreshViews() {
                // Runs only while dialog 2 is showing and its view exists. Each section follows
                // one rule: non-empty text shows its heading, divider line and text, empty hides
                // all three. A missing title shows the "no title" string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String trackTitle;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        }
                        else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        title.setText(trackTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The restored scroll is posted, so it runs after the new text is laid
                            // out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
     * Preparing dialog 3 starts the fetch for trackInfoItem. A live stream uses StreamInfoTask
     * unless its URI last failed, which shows unknown info at once. An asset uses AssetInfoTask on
     * its file descriptor, and anything else uses RemoteInfoTask on its URI. With no item, dialog
     * 3 is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2/*TRACK_INFO_DIALOG_ID*/:
                refreshViews();
                break;
            case 3/*GETTING_TRACK_INFO_DIALOG_ID*/: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String url = audioItem.uri;
                        if (isNewBadHtml(url)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask.ResultListener metadataListener = new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            StreamInfoTask infoTask = new StreamInfoTask(metadataListener);
                            trackInfoTask = infoTask;
                            infoTask.execute(url);
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.unknown());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoCallback metadataListener = new Radio188165TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(metadataListener);
                            trackInfoTask = infoTask;
                            try {
                                String path = audioItem.uri;
                                // Example: folder "Radio188165/radio_playlist_126" and uri "a.mp3"
                                // open "Radio188165/radio_playlist_126/a.mp3". An empty folder
                                // leaves the bare uri.
                                String folder = playlist != null ? playlist.folder : "Radio188165/radio_playlist_126";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                infoTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, StreamInfo.unknown());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(metadataListener);
                            trackInfoTask = infoTask;
                            infoTask.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // Removal is posted, so it runs after this prepare call returns.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 set the pending track as the matching sound once granted. An empty result
        // array, as when the request is interrupted, does nothing. Every outcome clears the
        // pending request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back from stopped with an expandable playlist: an EXPANDED status expands again,
     * a SAVED one reloads the file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus  status = Radio188165_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags the instance as retained for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info and status under keys that onCreate reads back. The info dialog's scroll is
     * read from its live view only while it is shown; otherwise the scroll key is left out and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember the scroll position of the track info
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity becomes visible to the user.
     */
    @Override
    public void onStart() {
        // Reads the player type, then binds to both services. The playback bind is skipped while
        // bound or pending, and the cache bind while already requested. Each receiver is
        // registered only if it does not exist yet, and onStop unregisters and nulls it. Finally
        // the display is refreshed.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to AudioService
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null/*uri*/,
                    Radio188165.this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel with the bind intent.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver to receive status updates
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache pass, unbinds both services, and unregisters all three receivers so
        // onStart can register them again. The title and seek bar references are dropped so they
        // are looked up again.
        super.onStop();

        if (playlistExpandable) {
            // Don't save while the playlist is being saved or expanded.
            if (!Radio188165_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service and FORGET about it
        if (serviceBound || bindPending) {
            // Unbinds even when the connection has not arrived yet, because bindService was
            // called.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitle = null;
        seekBar = null;

        // remove progress bar from menu item
        stopRefreshSpinner();
    }

    /**
     * A color of -1 leaves the controls' background unchanged. The second argument becomes the
     * swatch for applyToolbarColors, so icons and text take that color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored repeat mode and current shuffle mode, pass it to the service and
     * the list, and refresh the display. NOT_LOADED falls back to expanding, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean same = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Computed before the field is replaced: true when the service has no playlist
                    // or one matching the old playlist. It can be true only when audioService was
                    // non-null here.
                    same = servicePlaylist == null || servicePlaylist.matches(Radio188165.this.playlist);
                }

                // A loaded playlist starts with the stored repeat mode (off when none is stored)
                // and the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(preferences().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Radio188165_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    setupAdapter();
                    // Saves the loaded playlist back through the manager, along with the modes
                    // just applied.
                    savePlaylistFile();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is built by expansion
                // instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    same = servicePlaylist == null || servicePlaylist.matches(Radio188165.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(preferences().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Radio188165_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save follows expansion here; expandPlaylist already asked the manager to
                    // save after expanding.
                    applyPlaylist(playlist);
                    setupAdapter();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, ending the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    default:
                        break;
                    }
                }
            }
        }
    }
}
