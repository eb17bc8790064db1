/*
 * Shows a fixed list of radio tracks built from resource arrays and controls their playback
 * through a bound AudioService. On creation it either builds the playlist directly or asks
 * Radio188170_PlaylistManager to load or expand it. That manager replies through local broadcasts
 * that PlaylistManagerReceiver turns into the list behind a RecyclerView and PlaylistAdapter.
 * onStart binds the playback and cache services and registers three local receivers; onStop saves
 * the list, unbinds and unregisters. Title, time, play/pause buttons and a blinking time while
 * paused follow AudioService broadcasts and a one-second progress runnable. Row context menus
 * route by group id to ringtone setting through a two-step permission flow, sharing, track info
 * dialogs and cache actions.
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
import android.content.res.Resources;
import android.graphics.Color;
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
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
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
 * The activity is the click listener for the play, pause and stop buttons, and the item-click and
 * context-menu listener for PlaylistAdapter rows. Every user action therefore lands in onClick,
 * onItemClick or onContextItemSelected here.
 */
public class Radio188170
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set only by playbackConnection when a bind completes and cleared in onDestroy. It is null
     * before binding, so every use checks it first.
     */
    private AudioService audioService;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView, built from resource arrays or replaced by what the
     * playlist manager broadcasts. It is compared with the service's list through matches to tell
     * whether the service is playing this screen's tracks.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when Playlist.isExpandable says the track resources need expanding. Only then does the
     * activity load, save and refresh the list through Radio188170_PlaylistManager in onCreate,
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only while refresh is offered in the options menu; showRefreshAction expands its action
     * view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it; saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; saved in instance state.
     */
    private boolean refreshNeeded;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Holds the result of bindService, so onStop unbinds the cache connection only after a bind
     * was accepted, and onStart does not bind twice.
     */
    private boolean cacheBindRequested;
    private CacheSyncTask cacheSyncTask;
    private CacheSession pendingAd;

    private int swatchColor;
    private View trackInfoView;

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it. It is saved
     * so the dialog's state is restored after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Text that prepareTrackInfoDialog puts in the dialog. Each field is filled by a lookup result
     * and saved in instance state; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info lookup is under way; non-null means the progress dialog belongs on screen.
     * It is saved as a Parcelable so onCreate can resume the lookup after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once a result arrives.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * isNewHtml compares each stream URL with this value; a match sends the track straight to
     * showTrackInfo with unknown stream info instead of starting a StreamInfoTask. Volatile makes
     * a write from any thread visible to readers on others.
     */
    volatile String lastBadHtml;

    /**
     * Keys under which onSaveInstanceState stores the track info dialog state and onCreate reads
     * it back; each key must be the same in both places.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Keys for the refresh menu state, saved and restored together with the track info keys.
     */
    private final static String START_PROGRESS = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch intent extras: AutoPlayTrack carries a track index to start on first creation, and
     * fromNotification suppresses the automatic start.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * These keys go to the activity's getPreferences store, not the instance Bundle, so the list
     * position outlives the activity.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";

    private static final String ZERO_TIME = "0:00";
    /**
     * File name the playlist manager loads from and saves to. loadPlaylist, expandPlaylist,
     * savePlaylist and the cache-and-play reload intent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Radio188170_playlist.json";

    /**
     * Ids for the showDialog API; onCreateDialog builds each dialog and onPrepareDialog fills it
     * every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Permission request codes. Each one also selects the sound type, mapped to a RingtoneManager
     * type in setRingtoneWithPermission and again in onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;

    /**
     * Context menu group ids. Each item's id is the track position, so onContextItemSelected reads
     * the row from getItemId and the action from getGroupId. onCreateContextMenu here adds the
     * track info, ringtone, notification, alarm and share groups. onContextItemSelected also
     * handles the cache, play, pause, stop, cancel and delete groups.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int CACHE_AND_PLAY_GROUP_ID = 11;
    private static final int CACHE_TRACK_GROUP_ID = 12;
    private static final int UNCACHE_TRACK_GROUP_ID = 13;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int PLAY_TRACK_NOCACHE_GROUP_ID = 15;
    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int STOP_TRACK_GROUP_ID = 17;
    private static final int CANCEL_TRACK_GROUP_ID = 18;
    private static final int DELETE_TRACK_GROUP_ID = 19;

    int appNameResId = -1;
    /**
     * -1 in both means no ringtone request is pending; they are always set together and cleared
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on first use and reused, with its text replaced for each message.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls with Color.WHITE and
     * onToolbarSwatchReady calls again with the swatch's foreground colour.
     */
    @ColorInt
    private int toolbarColor = 0xDFFFFFFF;
    @ColorInt
    private int activeColor = 0xDFFFFFFF;

    /**
     * serviceBound is set when the connection reports in; serviceBinding is set when bindService
     * is called. onStart therefore does not bind again while a bind is pending, and onStop unbinds
     * if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These gate both the context menu entries and their handling in onContextItemSelected; a
     * false flag hides the entry and ignores the action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    protected RecyclerView recyclerView;
    /**
     * Toggled on each blinker run; it tells the next run which visibility to apply.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the activity's thread; lookup
     * callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the launch intent, or -1 when none. It is consumed once, by whichever of
     * onServiceConnected or setupAdapter first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch not opened from a notification; it starts track 0 when no index
     * was given.
     */
    private boolean autoStartPending;
    private TextView trackTitleView;

    /**
     * When the bind completes, reconciles the activity's playlist with the service's and runs any
     * pending automatic start.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // get service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Title, time and buttons are refreshed before the paused check, since a paused track
            // also needs the blinking time started.
            syncPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();

                if (state == AudioService.PlaybackState.Paused) {
                    // blink time
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // If the service already holds a non-empty list that matches this one, the activity
            // adopts the service's copy, with its current index and state, and gives it to the
            // adapter. If the service holds none or an empty list, it receives this activity's
            // list. A non-empty list that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        // The value STREAM_MUSIC is the same player type set everywhere this activity hands
                        // the service a playlist and sent as the PLAYER_TYPE extra; keep them
                        // equal.
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // && binds tighter than ||, so play is allowed when the service is stopped, or
                // paused on a different playlist. Example: the service paused on this same list
                // gives false, so the pending start is dropped instead of restarting that track.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit index wins over the default start at track 0. Both flags are cleared
                // even when play is not allowed, so the automatic start happens at most once.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // The cache service switches its current file before it loads this activity's own
            // cache file.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio188170_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingAd = null;
        }
    };
    /**
     * Each run flips the time text between visible and invisible, so the time flashes while
     * playback is paused. The Paused state starts the blinker; Preparing, Playing and Stopped stop
     * it and leave the text visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for a track: the title, then the non-empty artist, album and year in
     * parentheses, then the URL if it is shareable. Example: title "Song", artist "Band", year
     * "1999" gives "Song (Band, 1999)". With no title only the URL is used, shareable or not. A
     * non-empty result goes through the listening_to string; an empty one stays empty.
     */
    private String describeTrack(@NonNull AudioItem track) {

        String title = "";

        if (track != null) {
            String trackTitle = track.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String trackPlus = trackTitle + " (";

                    // Parts are joined with ", " in the order artist, album, year, led by the
                    // first present. Example: album "Live" and year "2001" with no artist gives
                    // "Song (Live, 2001)".
                    if (hasArtist) {
                        trackPlus += artist;
                        if (hasAlbum) {
                            trackPlus += ", " + album;
                        }
                        if (hasYear) {
                            trackPlus += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackPlus += album;
                        if (hasYear) {
                            trackPlus += ", " + year;
                        }
                    } else if (hasYear) {
                        trackPlus += year;
                    }
                    trackPlus += ")";
                    trackTitle = trackPlus;
                }

                // Remote tracks get a space and their URI after the title part.
                if (track.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }

                title = trackTitle;

            } else {
                String url = track.uri;

                if (url != null && url.length() > 0) {
                    title = track.uri;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external-storage write permission
     * is held. requestCode (1 to 3) selects the sound type and doubles as the permission request
     * code, so onRequestPermissionsResult can tell the types apart. pendingTrackPosition holds the
     * track position while a request is outstanding; both pending values are -1 when nothing is
     * pending.
     */
    private void setRingtoneWithPermission(int requestCode, int trackPosition) {

        // Stored before any branch, so the rationale dialog and onRequestPermissionsResult can
        // find the request after the asynchronous prompt.
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // On OK the rationale dialog requests the permission with pendingRequestCode;
                // Cancel, any other button or dismissal drops the pending request instead.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Prompt the user once the explanation has been shown
                                ActivityCompat.requestPermissions(Radio188170.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // A code other than 1 to 3 matches no case, so nothing is set, but the pending
                // values are still cleared below.
                case RINGTONE_PERMISSIONS_REQUEST:
                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSIONS_REQUEST:
                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSIONS_REQUEST:
                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks Radio188170_PlaylistManager to load the saved playlist file, passing maxExpandInterval
     * as the max-age extra. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the list from resources.
     */
    private void loadPlaylist(long maxExpandInterval) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.action.LOAD", null, this,
                Radio188170_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpandInterval);
        startService(intent);
    }

    private void showConfirmDialog(@NonNull String message, @NonNull DialogInterface.OnClickListener listener,
                                   @NonNull DialogInterface.OnCancelListener cancelListener) {
        // One listener serves OK and Cancel and tells them apart by which. The cancel listener
        // covers back presses and outside touches, which trigger neither button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Shows stream details from a StreamInfo, or only the track's title and description when the
     * info is null or StreamInfo.unknown(). Pending lookup state is cleared at once. The dialog
     * work is posted to the handler so it runs on the activity's thread, whichever thread calls
     * this.
     */
    void showTrackInfo(@NonNull final AudioItem track, final StreamInfo trackInfo) {

        pendingTrackTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String info;

                    // unknown() is compared by identity, so only that shared instance counts as
                    // having no information.
                    if (trackInfo != null && trackInfo != StreamInfo.unknown()) {
                        String separator = System.getProperty("line.separator");

                        // With a song title, the dialog title is the track title, two line
                        // separators, then the song title; otherwise it is the track title alone.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? track.title + separator + separator + trackInfo.getSongTitle() : track.title;
                        // Five lines joined by the line separator: online or offline from a
                        // non-zero status, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        info = getString(trackInfo.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;

                    // Streams carry no tag data, so these fields are emptied and
                    // prepareTrackInfoDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog leads to onPrepareDialog, which fills the view through
                    // prepareTrackInfoDialog from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(track.uri);
                }
            });
        }
    }

    /** Ends a finished lookup, as showTrackInfo does first; the track info pieces call it. */
    void clearTrackInfo() {
        pendingTrackTask = null;
        gettingTrackItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Writes the shuffle mode to the local playlist, the service's playlist and the PLAYLIST_MODE
     * preference, which getPlaylistMode reads first, so the mode survives reloads. commit writes
     * synchronously. The toast appears only for a non-empty message; the options menu passes null.
     */
    private void setPlaylistMode(@NonNull Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist manager = null;
        if (audioService != null) {
            manager = audioService.getPlaylist();
        }
        if (manager != null) {
            manager.shuffleMode = mode;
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
     * Follows the setPlaylistMode pattern: the service, the local playlist and the REPEAT_MODE
     * preference, which PlaylistManagerReceiver applies to every loaded list. The service is told
     * through setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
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
     * Exactly one of play and pause is visible. Pause shows only when asked and the service is
     * playing this activity's playlist, so playback started elsewhere leaves the play button
     * showing here. Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean show = showPause && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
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
     * A null URL gives false; any other URL gives true unless it equals lastBadHtml. Example: with
     * lastBadHtml null, every non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = false;

        if (url != null && !url.equals(lastBadHtml)) {
            newHtml = true;
        }

        return newHtml;
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * for a file at the path the cache service gives for that name; CacheSyncTask uses it to check
     * cache records against the disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * The time view is looked up once and kept for later calls.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * On Android M and later, changing system sounds needs write-settings access, which is granted
     * only through the system settings screen. The pending request is kept while that screen is
     * open, and onActivityResult then continues through setRingtoneWithPermission, which still
     * checks storage permission. Refusing or dismissing the prompt clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {

        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // grant permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than a
                        // general list.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Color.WHITE means no swatch colour, so the toolbar theme's text colour is used; if the theme
     * attribute does not resolve, toolbarColor keeps its previous value. activeColor is the
     * theme's accent derived from toolbarColor, or toolbarColor itself when no theme resolves. The
     * colour then tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColors(@ColorInt int color) {

        if (color == Color.WHITE) {
            int themeColorRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeColorRes != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeColorRes));
            }
        } else {
            toolbarColor = color;
        }

        activeColor = toolbarColor;

        int themeColorRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeColorRes != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeColorRes), toolbarColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(toolbarColor);
        }
        trackView = (TextView) findViewById(R.id.time_current);
        if (trackView != null) {
            trackView.setTextColor(toolbarColor);
        }
        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and telephony when the type is ringtone. The first failure shows a
     * long toast. On success, SetRingtoneService does the work with the item, the playlist folder
     * and the type, and reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setRingtone(int trackPosition, int type) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    track = playlist.getItem(trackPosition);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // launch service to set ringtone
                        final Intent ringtoneServiceIntent;
                        ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneServiceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneServiceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneServiceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneServiceIntent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved and compared text stays
     * current.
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
     * The local current index moves first, so the list shows the choice even when nothing plays.
     * The track is read through the adapter, so recyclerView must exist. Nothing is sent unless
     * both the track and the service are present.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            track = adapter.getItem(index);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();

            // Starting the service as well as binding it keeps it running after onStop unbinds.
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes the next syncPlaybackUi look it up again and set the
            // title, since that method sets the title only while the reference is null.
            trackTitleView = null;

            // Bind to Service
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent, and the connection callback finishes
                // the UI sync.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service's list matches
     * this one.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist service = audioService.getPlaylist();
            playing = playlist.matches(service);
        }

        return playing;
    }


    /**
     * Before Android M there is no runtime grant, so it always reports true.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(result);
    }

    /**
     * Defaults to true when no TelephonyManager is returned. Only an explicit PHONE_TYPE_NONE
     * reports no telephony, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The template playlist reaches the manager through a static setter before the EXPAND intent
     * starts. Folder, source, repeat mode and id match the list onCreate builds directly, and the
     * shuffle mode comes from getPlaylistMode. The intent carries the four resource array ids and
     * asks for a save after expanding. Refresh progress stays shown until hideRefreshAction runs
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // start service to expand list
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio188170_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio188170/radio_playlist_132";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio188170_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio188170_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio188170_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio188170_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio188170_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once, with this activity as its listeners; later calls only swap in
     * the current playlist. The saved scroll position is applied afterwards.
     */
    private void setupAdapter() {

        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this,
                    this,
                    playlist, R.layout.audio_list_row_radio188170);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        // position list
        restoreScrollPosition();

        // Uses the same automatic-start rule as onServiceConnected. Whichever of the two first has
        // both playlist and service plays the pending track, but only when the service is stopped
        // or paused on another list, and then clears both flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }

                autoStartPending = false;
            }
        }
    }

    /**
     * Shared store under a fixed name that holds PLAYLIST_MODE and REPEAT_MODE. List position and
     * playback state go to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {

        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Falls back in order: the stored PLAYLIST_MODE, the local playlist's mode, the service's
     * mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant is caught and
     * treated as absent.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            try {
                result = Playlist.ShuffleMode.valueOf(storedMode);
            } catch (IllegalArgumentException e) {
                result = null;
            }
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Scrolls to the LIST_INDEX saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. When a playlist exists
     * it also saves the playback state name and current index. Runs in onPause and before a
     * refresh.
     */
    private void saveListState() {

        if (layoutManager == null) {
            return;
        }

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(LIST_INDEX, firstVisible);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * With the menu item present, its action view is expanded and progressWhenReady becomes false.
     * Without it, progressWhenReady records the request so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        boolean wantRefresh = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            wantRefresh = true;
        }
        progressWhenReady = wantRefresh;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Before the service gets a newly loaded list, the service's current index and playback state
     * are carried over. When the service's list equals this activity's, only the state is copied.
     * When it differs and does not match the new list either, the service keeps its own list.
     * Otherwise the current index is checked against the item the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist manager = audioService.getPlaylist();

            if (manager != null) {
                // Called before the isEqualTo and matches comparisons below.
                Playlist.prepare();
                if (!manager.isEqualTo(playlist)) {
                    if (!manager.matches(newPlaylist)) {
                        return;
                    }
                    int current = manager.getCurrentIndex();
                    // The index is trusted only if the service's list has an item there that is
                    // the service's current item. Otherwise that item is searched in the new list,
                    // first as an object, then by URI. Example: the service plays item X, which
                    // sits at index 2 of the new list, so index 2 is used.
                    if (current == -1 || !AudioItem.areSame(manager.getItem(current), audioService.getCurrentItem())) {
                        // the index may need fixing up
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            current = newPlaylist.indexOf(track);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Acts only when the service is playing this activity's list. A position of -1 shows "0:00".
     * While playing, any queued progressUpdater is removed before a new one is posted a second
     * later, so only one update chain runs.
     */
    private void syncPlaybackUi() {

        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // set track after creating UI
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int timeCurrent = audioService.getPosition();

                if (timeCurrent != -1) {
                    setTimeText(TimeFormatter.format(timeCurrent));
                } else {
                    setTimeText(ZERO_TIME);
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText(ZERO_TIME);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reposts itself every second while the service is playing and stops once it is not. Each run
     * moves the seek bar, when one is known, and updates the time text.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeCurrent = audioService.getPosition();

                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        setTimeText(TimeFormatter.format(timeCurrent));
                    } else {
                        seekBar.setProgress(timeCurrent);
                        setTimeText(ZERO_TIME);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int timeCurrent = audioService.getPosition();

                    if (timeCurrent != -1) {
                        setTimeText(TimeFormatter.format(timeCurrent));
                    } else {
                        setTimeText(ZERO_TIME);
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager receives the current list through the static setter before the SAVE intent
     * starts; the reply comes back as PLAYLIST_SAVED, which needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.action.SAVE", null, this,
                Radio188170_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio188170_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio188170");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            // Without an item only a generic header is shown, but the sound and share entries are
            // still added for that position.
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID,
                        position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setRingtone makes.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_GROUP_ID,
                        position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP_ID,
                        position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP_ID,
                        position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP_ID,
                        position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188170_activity_title);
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

        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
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
     * Only the write-settings return is handled. With access granted and both pending values set,
     * the flow goes on to the storage permission step; without access the pending request is
     * dropped. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle return from permission activity
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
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

        int viewId = view.getId();

        // Play gives the service this list and starts the service's play action at the current
        // index, or 0 with no playlist. Unlike playTrack, it does not bind.
        if (viewId == R.id.play) {
            // start playback
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;

                String action = audioService.getPlayAction();

                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio188170");
            }

        } else if (viewId == R.id.pause) {
            // pause playback
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the local current index moves and the list is redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
                // go to previous track
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                // go to next track
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {

            // SEQUENTIAL switches to SHUFFLE; any other mode, including one read from preferences,
            // switches to SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            Playlist.ShuffleMode newMode = null;
            String toastMessage = null;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }

            setPlaylistMode(newMode, toastMessage);
        } else if (viewId == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step; no playlist counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track position set in onCreateContextMenu. An id of -1 marks an
        // item not built there, which goes to super.
        int trackPosition = item.getItemId();

        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;
        int group = item.getGroupId();

        switch (group) {
            case RINGTONE_GROUP_ID:
                // set track as ringtone
                if (ringtoneAllowed) {
                    // Write-settings access is checked before storage permission. Without it the
                    // user is sent to the system screen first, and the flow resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSIONS_REQUEST, trackPosition);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, trackPosition);
                    }
                }
                break;
            case NOTIFICATION_GROUP_ID:
                // set track as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSIONS_REQUEST, trackPosition);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, trackPosition);
                    }
                }
                break;
            case ALARM_GROUP_ID:
                // set track as alarm sound
                if (alarmAllowed) {

                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSIONS_REQUEST, trackPosition);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, trackPosition);
                    }
                }
                break;
            case SHARE_GROUP_ID:
                // share track
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackPosition);

                        if (track != null) {
                            // describeTrack returns empty text when the track has neither title
                            // nor URI; the app name then fills the listening_to text.
                            String text = describeTrack(track);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);

                    if (trackItem != null) {
                        // The progress dialog starts the lookup in onPrepareDialog, which reads
                        // gettingTrackItem.
                        gettingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CACHE_AND_PLAY_GROUP_ID:
                // Downloads the track and plays it when the download finishes. The play request is
                // a PendingIntent for AudioService carrying the track index, playlist id, manager
                // action prefix and optional title. It also carries a second PendingIntent that
                // reloads the playlist file. Live streams and tracks that are not downloadable are
                // skipped.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackPosition);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // a new one is not matched to an earlier one with an equal intent.
                        int callbackRequestCode = RequestCodes.next();
                        Playlist tempPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (tempPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio188170_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent load = Radio188170_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadIntent = PendingIntent.getService(this,
                                RequestCodes.next(),
                                load, 0);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent callbackIntent = PendingIntent.getService(this, callbackRequestCode, playIntent, 0);
                        if (callbackIntent != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download goes out as a DOWNLOAD intent, with autoplay on and the
                            // callback attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri, false, true, callbackIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", callbackIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio188170");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CACHE_TRACK_GROUP_ID:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackPosition);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Caches the track without playing it; the fallback intent sets autoplay
                        // off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(track.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case UNCACHE_TRACK_GROUP_ID:
                // Cancelling a download needs the bound cache service; while it is unbound the
                // action is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case DELETE_TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Both play groups start the row through playTrack in the same way.
            case PLAY_TRACK_GROUP_ID:
            case PLAY_TRACK_NOCACHE_GROUP_ID:
                playTrack(trackPosition);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio188170");
                break;
            case PAUSE_TRACK_GROUP_ID:
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track; for any other row they do nothing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_TRACK_GROUP_ID:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CANCEL_TRACK_GROUP_ID:
                // For the current track, playback stops and the cache progress resets to 0. For
                // another row only the progress resets, which needs the bound cache service. The
                // list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a guard let nothing happen.
        return true;
    }

    /**
     * Order matters here. Controls are inflated before buttons are wired, and saved state is read
     * before the launch intent. The playlist source is chosen last because it depends on
     * showingTrackInfo and trackInfoPending.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio188170_activity_title);

        // Inflates the radio controls into the music_controls stub. NO_ID lets the inflated root
        // keep the id from its own layout, and the stub is hidden when nothing is inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            int controlsResId = R.layout.radio_controls;

            stub.setLayoutResource(controlsResId);
            stub.setInflatedId(View.NO_ID);

            View container = stub.inflate();

            if (container == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only after the stub is inflated, since they live in the inflated
        // controls.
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

        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept so saveListState and restoreScrollPosition can read and set
        // the first row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name resource is not resolved yet; it is resolved once here.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean fromNotification = false;
        boolean trackInfoPending = false;

        // trackInfoPending becomes true when the dialog was open or a lookup was under way at save
        // time; the load below then passes a max age of 0.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedState.getString(LAST_BAD_HTML);
            gettingTrackItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedState.getBoolean(START_PROGRESS);
            refreshNeeded = savedState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The automatic-start index is read only on first creation, so a rotation does not
            // start the track again.
            if (savedState == null) {
                autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            }
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        // Recreated activities and notification launches never start playback on their own.
        autoStartPending = savedState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is made. Only the flags
        // are set, plus the progress when expanding, and the running job's broadcast delivers the
        // list.
        if (!Radio188170_PlaylistManager.isLoadingOrExpanding(this)) {
            // expand playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio188170_track_types,
                    R.array.Radio188170_track_files);
            if (playlistExpandable) {
                // start service to get list
                refreshNeeded = true;
                loadPlaylist((!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L));
            } else {

                // Lists that need no expanding are built at once from the four resource arrays and
                // shown. The manager is not involved, so onStop saves nothing and refresh stays
                // hidden.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio188170/radio_playlist_132";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Radio188170_track_files,
                        R.array.Radio188170_track_titles, R.array.Radio188170_track_descriptions,
                        R.array.Radio188170_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                setupAdapter();

            }
        } else {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio188170_track_types,
                        R.array.Radio188170_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio188170_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // On this screen the volume keys adjust the music stream, the same stream used for
        // playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // track rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so prepareTrackInfoDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while the lookup runs. Cancelling it cancels the
                // task and removes the dialog, so the next showDialog builds a fresh one; with no
                // task pending, cancelling only dismisses it.
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is forced into the action bar with an icon; otherwise it is removed.
        if (shareVisible) {
            // share
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refresh
        if (refreshNeeded) {
            // The refresh item stays only while refreshNeeded. Its reference lets
            // showRefreshAction expand it, and a progress request made before the menu existed is
            // replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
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

    @Override
    public void onDestroy() {
        // Lookup and blinking are stopped here; unbinding from the services already happened in
        // onStop.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        gettingTrackItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        switch (item.getItemId()) {
            // audio options
            case R.id.shuffle_mode_off:
                // Shuffle entries leave handled false, so super also receives them. Repeat entries
                // act only when a playlist exists.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                // This option always reports that there is no current track.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // refresh playlist
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188170");

                handled = true;
                break;

            case R.id.share:
                StringBuilder textBuffer = new StringBuilder();

                // The share text prefers the service's now-playing text, unless it is the no_track
                // text, followed by the current item's URI when remote. Without a track in the
                // service, it describes the local list's current item. With neither, it names the
                // app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        textBuffer.append(getString(R.string.listening_to, title));
                    }
                    AudioItem playthrough = audioService.getCurrentItem();
                    if (playthrough != null) {
                        if (playthrough.isRemote()) {
                            if (textBuffer.length() > 0) {
                                textBuffer.append(" ");
                            }
                            textBuffer.append(playthrough.uri);
                        }
                    }
                } else if (playlist != null) {
                    int current = playlist.getCurrentIndex();

                    if (current != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        textBuffer.append(describeTrack(track));
                    }
                }

                String text = textBuffer.toString();

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

        }
        // When handled is false, whatever super returns is passed on.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position so restoreScrollPosition can use it when the list is shown
        // again.
        saveListState();

        retainingInstance = false;
    }

    void prepareTrackInfoDialog() {
        // Fills the track info dialog from the trackInfo* fields, which onSaveInstanceState keeps,
        // so a recreated dialog shows the same text. Each optional section (artist, album, year,
        // stream statistics, description) has its heading, divider and text set to GONE when its
        // field is null or empty. onPrepareDialog and the track info pieces call it.
            if (showingTrackInfo && trackInfoView != null) {
                TextView aView;

                aView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (aView != null) {
                    // A null or empty title shows the track_has_no_title string, so the title line
                    // is never hidden.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);

                    aView.setText(title);
                }

                View aLabel;
                View aLine;

                aLabel = trackInfoView.findViewById(R.id.artist_heading);
                aLine = trackInfoView.findViewById(R.id.artist_line);
                aView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (aLabel != null) {
                        aLabel.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (aView != null) {
                        aView.setText(trackInfoArtist);
                        aView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (aLabel != null) {
                        aLabel.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.GONE);
                    }
                }

                aLabel = trackInfoView.findViewById(R.id.album_heading);
                aLine = trackInfoView.findViewById(R.id.album_line);
                aView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (aLabel != null) {
                        aLabel.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (aView != null) {
                        aView.setText(trackInfoAlbum);
                        aView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (aLabel != null) {
                        aLabel.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.GONE);
                    }
                }

                aLabel = trackInfoView.findViewById(R.id.year_heading);
                aLine = trackInfoView.findViewById(R.id.year_line);
                aView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (aLabel != null) {
                        aLabel.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (aView != null) {
                        aView.setText(trackInfoYear);
                        aView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (aLabel != null) {
                        aLabel.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.GONE);
                    }
                }

                aLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                aLine = trackInfoView.findViewById(R.id.shoutcast_line);
                aView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (aLabel != null) {
                        aLabel.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (aView != null) {
                        aView.setText(trackInfoShoutcast);
                        aView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (aLabel != null) {
                        aLabel.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.GONE);
                    }
                }

                aLabel = trackInfoView.findViewById(R.id.description_heading);
                aLine = trackInfoView.findViewById(R.id.description_line);
                aView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (aLabel != null) {
                        aLabel.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (aView != null) {
                        aView.setText(trackInfoDescription);
                        aView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out.
                        // trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation. Only a shown description restores it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (aLabel != null) {
                        aLabel.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (aView != null) {
                        aView.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            prepareTrackInfoDialog();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for gettingTrackItem when the progress dialog is prepared, which
            // also happens when that dialog is restored after recreation. Live streams use
            // StreamInfoTask unless isNewHtml rejects the URL; other tracks read tags through
            // TrackInfoCallback.
            final AudioItem track = gettingTrackItem;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        gettingTrackItem = track;
                        StreamInfoTask task = new StreamInfoTask(new Radio188170StreamInfoListener(this, track));

                        pendingTrackTask = task;
                        task.execute(track.uri);
                    } else {
                        // use unknown info
                        showTrackInfo(track, StreamInfo.unknown());
                    }
                } else {
                    gettingTrackItem = track;

                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            // Pending state is cleared on the calling thread; the dialog swap is
                            // posted to the handler.
                            pendingTrackTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        String album = metadata != null ? metadata.album : null;
                                        String artist = metadata != null ? metadata.artist : null;
                                        String year = metadata != null ? metadata.year : null;

                                        // Missing tag fields become empty strings so their
                                        // sections hide, and files never show the stream
                                        // statistics section.
                                        trackInfoTitle = track.title;
                                        trackInfoArtist = artist != null ? artist : "";
                                        trackInfoAlbum = album != null ? album : "";
                                        trackInfoYear = year != null ? year : "";

                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset files are opened through AssetManager, under the playlist's folder
                    // when it has one. Example: folder "music" and url "a.mp3" open "music/a.mp3".
                    if (track.isAsset()) {
                        // local file
                        String localPath = track.uri;
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTrackTask = task;
                        try {
                            // Without a playlist, the folder of the built-in list is used.
                            String directory = playlist != null ? playlist.folder : "Radio188170/radio_playlist_132";

                            if (directory != null && !"".equals(directory)) {
                                localPath = directory + "/" + localPath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(localPath);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // An asset that cannot be opened falls back to the dialog with title
                            // and description only.
                            e.printStackTrace();
                            pendingTrackTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(track, StreamInfo.unknown());
                                    }
                                });
                            }
                        }
                    } else {
                        // remote file
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTrackTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // With no track, such as a progress dialog restored without one, the dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code selects the sound type for the position stored by
        // setRingtoneWithPermission. Pending values are cleared afterwards in every case,
        // including codes passed to super.
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackPosition holds the track position stored by
                    // setRingtoneWithPermission.
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // download or reload list here
        if (playlistExpandable) {
            // Only expandable lists are checked on restart, and the ad is refreshed with them.
            AdManager.refresh();

            // An EXPANDED status expands again from resources; a SAVED status reloads the file
            // with a 24-hour max age. Any other status leaves the list as it is.
            PlaylistStatus status = Radio188170_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);     // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup track is saved only while a lookup runs; onCreate uses its presence to resume
        // the lookup.
        if (gettingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, progressWhenReady);
        outState.putBoolean(NEED_REFRESH, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start, so a preference changed elsewhere applies on return.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, so a repeated onStart while the first bind is
        // outstanding or complete does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
                    AudioService.class);

            // Player type STREAM_MUSIC, as everywhere else this activity talks to the service.
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The result of bindService is stored, so a refused bind is tried again on the next
        // onStart.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register BroadcastReceiver to receive events from our service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null. onStop unregisters and
            // clears all three, which keeps registrations paired.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");

            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Catches up with playback that changed while the activity was stopped, if the service is
        // already bound.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved unless the manager reports it is saving or expanding.
        if (playlistExpandable && !Radio188170_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache check is cancelled; its loop checks isCancelled for each item, and
        // onPostExecute then skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again after a restart, and a null trackTitleView
        // makes syncPlaybackUi set the title again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int toolbarFgColor) {

        // Color.WHITE means no swatch: the controls keep their background, but the foreground
        // colour is still applied.
        if (mainColor != Color.WHITE) {
            swatchColor = mainColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarFgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playlist manager's replies and installs each loaded or expanded list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it records whether the service followed
                // the old list or had none; only in that case is the service handed the new list
                // directly below.
                boolean inSync = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // A loaded list starts with the stored repeat mode (off when none is stored) and
                // takes its shuffle mode from getPlaylistMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio188170_PlaylistManager.getPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries over the service's index and state before the
                    // adapter shows the list, and the list is then saved back through the manager.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    savePlaylist();
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    syncPlaybackUi();
                    // A track that is still paused restarts the blinking time.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved list, the list is expanded from resources, which ends with a
                // PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for PLAYLIST_LOADED, but without saving here, since the expand
                // request already asked for a save, and without the blink check. Afterwards the
                // refresh progress ends.
                boolean inSync = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio188170_PlaylistManager.getPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Only ERROR_EXPANDING ends the refresh progress; other statuses are ignored.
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone has been set
            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
                // ringtone could not be set
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service plays a list other than this activity's, so
     * playback started elsewhere does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean audioPlaylist = isPlayingPlaylist();

            if (!audioPlaylist) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // The state extra is the name of a PlaybackState constant.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                switch (playerState) {
                    // Preparing shows the pause button, stops the blink with the time visible, and
                    // resets the seek bar and time for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(ZERO_TIME);
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up on a stop, so later resets and position
                        // updates can reach it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(ZERO_TIME);
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi also restarts the one-second progress updater.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // update seek time
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int seek = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setTimeText(TimeFormatter.format(seek));
                } else {
                    int seek = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seek));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update title
                String playingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped and a title other than no_track is shown blanks the title
                // instead.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                }

                setTrackTitle(playingText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * In the background, checks each playlist item's cache record against files on disk and
     * against playback state, and reports whether any record changed; onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio188170 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, playThrough is AudioItem.empty(), which
                    // isSameAs compares with each item below.
                    AudioItem playThrough = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        // isCancelled is checked for each item, so a cancel in onStop ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.isSameAs(playThrough);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A cached record whose file is missing, or whose storage is
                                // unavailable, loses its cached flag. A record marked DOWNLOADED
                                // but not flagged is flagged when its file exists and reset to
                                // NONE otherwise; both cases count as a change.
                                if (cacheItem.cached) {
                                    boolean cacheExists = cacheAllowed && activity.cacheFileExists(cacheItem.fileName);

                                    if (!cacheExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // does file exist?
                                    boolean cacheExists = cacheAllowed && activity.cacheFileExists(cacheItem.fileName);

                                    if (cacheExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued downloads resume only when downloads are allowed and the
                                // item is downloadable and not live. PLAYING or STREAMING on any
                                // item other than the one being played becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;

                                // resume downloading
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // playing should only be current track
                                    if (!isCurrent || !isPlaying) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item the service is playing gets PLAYING, STREAMING when the
                            // service streams, or PAUSED; any other service state leaves the
                            // record as it is.
                            if (isCurrent && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    activity.audioCacheService.setItemStatus(url, status);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the file checks run.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    boolean cacheExists = cacheAllowed && activity.cacheFileExists(cacheItem.fileName);

                                    if (!cacheExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // does file exist?
                                    boolean cacheExists = cacheAllowed && activity.cacheFileExists(cacheItem.fileName);

                                    if (cacheExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged
            // cache leaves the list as it is.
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
