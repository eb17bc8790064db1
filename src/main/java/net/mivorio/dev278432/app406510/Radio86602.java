/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through AudioService and downloads through AudioCacheService, both bound in onStart and unbound
 * in onStop. The playlist is either built straight from resource arrays or loaded and expanded by
 * Radio86602_PlaylistManager. The manager's results arrive as local broadcasts that replace the
 * playlist field, hand it to the service and redraw the list. Playback state comes back through
 * AudioService broadcasts and a one-second position poll, and these update the title, time, seek
 * bar and play/pause buttons only while the service holds a playlist matching this one. Context
 * menu items set a track as a ringtone, notification or alarm sound after a permission flow, share
 * it, manage its download or open a track info dialog filled by a background metadata task. Dialog
 * contents, pending fetches and refresh state are kept in fields and carried across recreation
 * through the saved instance state.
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
 * The activity is its own listener for the player buttons (onClick), for row taps (onItemClick)
 * and for row long-presses (onCreateContextMenu), so the adapter and the inflated controls call
 * straight back into the methods below.
 */
public class Radio86602 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them, so each value must stay distinct from any id the superclass uses.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request after the user returns.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it is null
     * before the first bind completes and nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound follows the live connection, while cacheBindRequested holds what bindService
     * returned in onStart; onStop unbinds only when the request succeeded.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the bound cache
     * service it reads.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track info dialog, replaced each time onCreateDialog builds that
     * dialog; refreshTrackInfoView fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are the contents of the track info dialog; they are stored here rather
     * than in the view so onSaveInstanceState can save them and onCreate can restore them after
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null means the progress dialog is waiting, and
     * it is saved as "GettingTrackInfo" so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared whenever a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of a stream whose metadata fetch failed; isNewHtml compares against it so
     * onPrepareDialog skips a repeat fetch. Declared volatile so a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Radio86602_PlaylistManager instead of being built from
     * resources; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create that did not come from a notification; cleared once
     * onServiceConnected or refreshPlaylistView has decided whether to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is retained for a configuration change and reset in onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The Refresh menu item, or null when the menu is not built yet or refresh is not offered;
     * startRefreshSpinner and stopRefreshSpinner act on it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it; it is also saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides in onCreateOptionsMenu whether the Refresh item is kept or removed; it is true only
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; its buttons and cancel clear it, and a
     * restored true value lets refreshTrackInfoView refill the dialog after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. It may be the same instance the service holds, so shuffle,
     * repeat and current index changes made through either are visible to both.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession cacheFetcher;
    /**
     * The seek bar and text views are looked up lazily; onStop nulls the seek bar and title view
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved yet; onCreate fills it so share text can fall back to the app name.
     */
    int appNameResId = -1;

    /**
     * -1 in both means no set-as-sound request is waiting; they carry the request code (1
     * ringtone, 2 notification, 3 alarm) and the row position across permission dialogs and
     * results.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from the player-type preference in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is kept and its text replaced, so a quick series of mode changes shows only the
     * latest message.
     */
    private Toast toast = null;

    /**
     * Default text and icon tint until applyThemeColor derives a color from the toolbar theme or
     * the toolbar swatch.
     */
    private int titleTextColor = 0xdfffffff;
    private int controlsTextColor = 0xdfffffff;

    /**
     * serviceBound follows the live connection and bindRequested marks a bind in flight; onStart
     * binds only when both are false, and onStop unbinds when either is true because a pending
     * bind must be undone too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Toggled by progressTicker on every run, giving the on/off phases of the paused-time blink.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction, so posts run on the thread that built the activity; dialog work
     * is posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed by
     * onServiceConnected or refreshPlaylistView, whichever finds both the playlist and the service
     * ready first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles this activity's playlist with the
     * service's and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a reference to the service; reading it here gives direct method
            // calls for the rest of the connection.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The service may already be playing this playlist, so the title, time and buttons are
            // brought up to date at once.
            updateNowPlayingUi();

            // A paused track on this playlist resumes its time blink after the activity
            // reconnects.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // With an empty service playlist ours is handed over; with a matching one the
            // service's instance is adopted so the list and the service share the same current
            // index and state. A service holding a different playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    // The adapter is switched to the service's instance so row highlights follow
                    // what the service plays.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // The condition reads as stopped, or paused on a different playlist, because &&
                // binds tighter than ||. For example, service paused on this same playlist means
                // no auto-play, service stopped means play. The return keeps the plain auto-play
                // below from also starting track 0.
                if (autoPlayTrack >= 0) {
                    //Auto-selecting a track.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // With no chosen track, auto-play starts track 0 under the same
                // stopped-or-paused-elsewhere rule; the flag is cleared either way so it fires at
                // most once.
                if (autoPlayPending) {
                    //Auto-playing without selecting a track.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it points the service at its cache file and
     * loads this activity's saved cache data if present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The current file is switched before the load so the loaded data goes into
            // "audio_cache.dat".
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio86602_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Both the flag and the fetcher go, but audioCacheService itself is only nulled in
            // onStop.
            cacheBound = false;
            cacheFetcher = null;
        }
    };

    /**
     * Blinks the current-time text while paused: each run flips titleBlinkVisible, so two runs
     * make one full on/off cycle. startBlinking and stopBlinking drive it.
     */
    private Blinker progressTicker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily and may not exist yet, so a tick before that does
            // nothing.
            if (currentTimeView == null) {
                return;
            }

            // The flag is applied before it flips: a false flag hides the view and becomes true,
            // so the next run shows it again.
            if (titleBlinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleBlinkVisible = !titleBlinkVisible;
        }
    });

    /**
     * Polls the service position once a second and shows it on the seek bar (when present) and the
     * time text; it reposts itself only while the service reports playing, so pause or stop ends
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none, and the time is then shown as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String safeTimeDisplay = TimeFormatter.format(currentPosition);
                    setCurrentTime(safeTimeDisplay);
                } else {
                    seekBar.setProgress(currentPosition);
                    String safeTimeDisplay = "0:00";
                    setCurrentTime(safeTimeDisplay);
                }

                //If we are in the actively playing state then set up the next iteration.
                if (audioService.isPlaying()) {
                    // Reposting on the view ties the next tick to the UI thread;
                    // updateNowPlayingUi removes pending callbacks before posting so calls do not
                    // stack parallel loops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    String safeTimeDisplay = TimeFormatter.format(currentPosition);
                    setCurrentTime(safeTimeDisplay);
                } else {
                    String safeTimeDisplay = "0:00";
                    setCurrentTime(safeTimeDisplay);
                }

                //If we are in the actively playing state then set up the next iteration.
                if (audioService.isPlaying()) {
                    // Without a seek bar the loop continues on the time view instead.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, year)" with only the parts that are present,
     * followed by the uri for remote items, then wraps it in the listening_to string. Example:
     * title "Morning", artist "Band", no album or year gives "Morning (Band)". An empty result
     * returns "" so callers can fall back to the app name.
     */
    private String formatNowPlaying(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            String title = item.title;
            // With no title only the uri is used, and the remote-uri suffix below is skipped so
            // the uri is not added twice.
            if ((title == null) || (title.length() == 0)) {
                if (item.uri != null && item.uri.length() > 0) {
                    sb.append(item.uri);
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                // The third part shown in parentheses is the item's year value.
                String genre = item.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveGenre = (genre != null) && (genre.length() > 0);
                // Parentheses are added only when at least one of the three parts is present;
                // otherwise the bare title is used.
                if (haveAlbum || haveArtist || haveGenre) {
                    sb.append(title).append(" (");
                    if (haveAlbum) {
                        sb.append(album);
                        if (haveArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (haveGenre) {
                            sb.append(", ").append(genre);
                        }
                    } else if (haveArtist) {
                        sb.append(artist);
                        if (haveGenre) {
                            sb.append(", ").append(genre);
                        }
                    } else if (haveGenre) {
                        sb.append(genre);
                    }
                    sb.append(")");
                } else {
                    sb.append(title);
                }

                // Remote items get their uri after a space so the shared text carries a playable
                // address.
                if (item.isRemote()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            }
        }
        String nowPlaying = sb.toString();
        // getString fills the listening_to format with the built text; an empty build returns ""
        // without formatting.
        return (nowPlaying.length() == 0) ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Requests permission to write external storage if necessary, then sets the item as the sound
     * that belongs to the request code. The request code and item index are kept in members until
     * the request has been handled, after which both are reset to -1.
     */
    private void setAsSound(int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        // WRITE_EXTERNAL_STORAGE is checked here even after write-settings was granted, so a
        // set-as-sound request can pass through two separate permission steps.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                //Explain why we need the user's permission first.
                final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingPermissionRequest is used as the request code
                                // so onRequestPermissionsResult can map 1, 2 or 3 back to the
                                // sound type.
                                ActivityCompat.requestPermissions(Radio86602.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                //Clear the requested permission and item since we are not going forward with this now.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        //Clear the requested permission and item since we are not going forward with this now.
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            } else {

                //No explanation is needed; request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing but still clears the pending values below.
            switch (requestCode) {

                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. Callers
     * pass 86,400,000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.action.LOAD", null, this,
                Radio86602_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86602_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button value, while back
     * or an outside tap goes to the cancel listener; callers rely on this to clear their pending
     * state on every path except OK.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * Shows the track info dialog for a stream. The work is posted to the handler so it runs on
     * the UI thread even when called from a task callback. Stream stats become extra lines, and
     * artist, album and year are cleared because a stream supplies none; showDialog then fills the
     * view through onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // StreamInfo.unknown() is compared by identity because onPrepareDialog passes
                    // that exact instance when it skips the fetch for a stream that failed before.
                    if ((info != null) && (info != StreamInfo.unknown())) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title is shown under the station title with a blank
                        // line between them, for example "Station", an empty line, then "Song".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + info.getSongTitle()
                                : item.title;
                        // A non-zero status selects the online text; the remaining lines list
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        shoutcast = getString((info.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Marks the fetch as done, as showTrackInfo does first. */
    void dismissTrackInfoProgress() {
        pendingTask = null;
        pendingItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does once they are set. */
    void loadTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the mode on both the local and the service playlist (they may be the same object), then
     * stores its name under PLAYLIST_MODE, where getPlaylistShuffleMode reads it back. Menu
     * callers pass a null message, so only the shuffle button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }

        //Save the mode preference.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getPlaylistShuffleMode already sees
                // the new value.
                editor.commit();
            }
        }

        //Let the user know what happened.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the service's repeat mode, the local playlist and the REPEAT_MODE preference that
     * PlaylistManagerReceiver applies to every loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        //Save the mode preference for repeat.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        //Let the user know what happened.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * False for a null uri or for the uri that last failed, so a stream whose fetch failed is not
     * queried again until lastBadHtml changes.
     */
    private boolean isNewHtml(String htmlText) {
        return (htmlText != null) && !htmlText.equals(lastBadHtml);
    }

    /**
     * True only while the cache service is bound and a file exists at the path it gives for the
     * name; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is visible when both views exist: pause only when the service
     * is playing and holds this playlist. For example, the service playing another station leaves
     * play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisTrack = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisTrack == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisTrack == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String safeText) {
        if ((safeText != null) && (safeText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(safeText);
                toast.show();
            }
        }
    }

    /**
     * Stores the request and item, then asks before opening the system write-settings screen for
     * this package. onActivityResult handles the return under REQUEST_SYSTEM_SETTINGS and calls
     * setAsSound when the permission is now present.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        //Clear the requested permission and item since we are not going forward with this now.
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                //Clear the requested permission and item since we are not going forward with this now.
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Finds the time view on first use; before the controls are inflated the text is dropped.
     */
    private void setCurrentTime(String currentTimeDisplay) {
        String safeText = currentTimeDisplay;
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(safeText);
        }
    }

    /**
     * A color of -1 means derive the title color from the toolbar theme attribute; if that
     * attribute is missing, titleTextColor keeps its earlier value. The play, pause and stop icons
     * and the title and time texts are tinted with the title color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            //Derive the title color from the toolbar theme.
            int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
                titleTextColor = color;
            }
        } else {
            titleTextColor = color;
        }

        //The controls start out the same as the title.
        controlsTextColor = titleTextColor;

        // The controls color starts as the title color and becomes the theme's accent color when a
        // toolbar theme exists, with the title color passed as the fallback.
        int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            controlsTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarResId),
                    titleTextColor);
        }

        //Apply the colors to the various widgets on the activity.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(titleTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(titleTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(titleTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(titleTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(titleTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has telephony; each failure
     * shows a long toast. Otherwise SetRingtoneService does the work with the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {

        //Check that external storage is mounted
        if (!Radio86602.isExternalStorageMounted()) {
            // getSoundTypeName puts the type's name into the message, such as the alarm sound name
            // for TYPE_ALARM.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem track = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (track != null) {

                if (track.type.isLiveStream()) {
                    //This is a stream, no file to set as ringtone.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only the ringtone
                // type is refused.
                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                //Set the ringtone in a service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local playlist to the track, then starts and, if needed, binds AudioService with
     * that index. Nothing starts when the adapter has no item at the index or the service is not
     * bound yet, although the local index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is set in onCreate, before any caller of this method can run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackInfo = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((trackInfo != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            //Start the AudioService if not already running.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the title view makes updateNowPlayingUi fetch it again and reset the title
            // to the service's now-playing text.
            trackTitleView = null;

            //If we are not bound to the service yet then bind to it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText mirrors the shown title so it can be saved across recreation and compared against
     * the no_track text when playback stops.
     */
    private void setTrackTitle(String safeText) {
        statusText = safeText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(safeText);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; callers pass only those three.
     */
    private String getSoundTypeName(int soundTypeID) {
        int resID;
        switch (soundTypeID) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundTypeID)));
        }
        return getString(resID);
    }

    private void startBlinking() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Stopping also forces the time visible so it is not left hidden mid-blink; nothing happens
     * before the time view has been found.
     */
    private void stopBlinking() {
        if ((progressTicker != null) && (currentTimeView != null)) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00, looking up the seek bar first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands the given playlist to the AudioService. When the service holds another version of the same
     * playlist, the current track position is carried over.
     */
    private void syncServicePlaylist(Playlist targetPlaylist) {
        if ((audioService != null) && (targetPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // When the service's playlist is not equal to the current one but matches the
                // target, the position is carried over. The service's current index is used when
                // its slot still holds the service's current item; otherwise the target is
                // searched by item and then by uri. Example: index 3 no longer holds the playing
                // item and indexOf finds it at 5, so the target's current index becomes 5.
                Playlist.prepare();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // A service holding a different playlist keeps it, and the target is not
                    // handed over.
                    if (!svcPlaylist.matches(targetPlaylist)) {
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = targetPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = targetPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(trackIndex)) {
                        targetPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The target takes the service's playback state so the rows show playing or paused
                // correctly; with no service playlist the target is handed over without this.
                targetPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio86602");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row position;
        // onContextItemSelected decodes both. Group 6 (track info) is added only when the row has
        // an item, and group 1 (ringtone) only on devices with telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86602_activity_title);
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
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the system write-settings screen returns, a granted permission resumes the stored
     * request through setAsSound, which may still ask for storage permission; a refusal clears the
     * pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            //This is the return from requesting Write Settings permissions.
            if (canWriteSettings() == true) {
                if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1)) {
                    setAsSound(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                //Clear the requested permission and item since we are not going forward with this now.
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index (0
     * without a playlist). Previous and next go to the service while it holds this playlist;
     * otherwise they only move the local pointer and redraw. Shuffle toggles between two modes,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vID = v.getId();
            if (vID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;

                    //Start the AudioService if not already running.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio86602");
                }
            } else if (vID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vID == R.id.prev) {
                // isPlayingThisPlaylist being true also guarantees audioService is not null here.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    //Move the playlist's track pointer back and update the UI.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (vID == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (vID == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                // Any mode other than SEQUENTIAL counts as on and switches back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vID == R.id.indicator_repeat) {

                // A missing playlist or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the row position as the item id.
        int position = item.getItemId();
        //If we cannot determine the position then let the superclass handle it.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound: with write-settings permission they go straight to
            // setAsSound, otherwise the user is asked first. Each group is still checked against
            // its allowed flag.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings() == true) {
                        setAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings() == true) {
                        setAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings() == true) {
                        setAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed == true) {

                    //Show the chooser dialog for the share provider.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(position);
                        if (trackInfo != null) {
                            //Construct the text to be shared for the selected track.
                            String tempTextToShare = formatNowPlaying(trackInfo);
                            String textToShare = (tempTextToShare.length() == 0) ? getString(R.string.listening_to,
                                    AppUtils.getAppName(this, appNameResId)) :
                                    tempTextToShare;

                            //Construct and start the Intent.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    //If there was a problem, then we didn't build a valid Intent and shouldn't call startActivity().
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 6 stores the item and shows the progress dialog; onPrepareDialog for that
            // dialog starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null) {
                        pendingItem = trackInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Group 11 downloads a non-stream track and plays it when the download finishes. A
            // PLAY intent for AudioService, carrying the index, player type, playlist id, manager
            // prefix, optional title and a PendingIntent that reloads the playlist file, is
            // wrapped in a PendingIntent passed to the download.
            case 11:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if ((trackInfo != null) && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                        //Download the track and play it once the download is done.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackInfo.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio86602_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio86602_PlaylistManager.createLoadIntent(this, "Radio86602_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // When the cache service is not bound, the same request goes out as a
                            // DOWNLOAD intent with the autoplay PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackInfo.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackInfo.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio86602");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without playing afterwards, by direct call when the cache service
            // is bound or by intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if ((trackInfo != null) && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackInfo.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadDefault(trackInfo.uri);
                        }
                    }
                }
                break;

            // Group 13 cancels a download, and only while the cache service is bound.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null) {
                        audioCacheService.cancelDownload(trackInfo.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row like a tap.
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio86602");
                break;

            // Groups 16 and 17 pause or stop the service only when this row is the current track
            // of the playlist the service holds.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingThis) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingThis) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Group 18 stops the service if this row is playing and then sets the row's stored
            // progress to 0; for other rows only the progress is reset, and only while the cache
            // service is bound.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingThis) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file, directly through the bound service or with a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackInfo.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(trackInfo.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true even when its guards skipped the action, so the
        // superclass never sees those groups.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers registered in onStart go through this local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86602_activity_title);

        //Inflate the playback controls.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // The list is assumed present in the layout; other methods call recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        //Restore state after screen rotation
        boolean gettingTrackInfo = false;
        // A non-null bundle means recreation: dialog contents, the pending fetch item, the
        // failed-stream uri, title text and refresh flags come back under the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the progress dialog was open; onPrepareDialog for that
            // dialog starts the fetch again.
            gettingTrackInfo = (pendingItem != null);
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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //Check for an auto-play Intent. Also capture its fromNotification value.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh start, so a rotation does not select it
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        //Determine whether or not to auto-play.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, no second load is started; its
        // broadcast will deliver the playlist. The spinner is shown only for an expansion.
        if (Radio86602_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86602_track_types,
                        R.array.Radio86602_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio86602_PlaylistManager.isExpanding(this)) {
                //Make sure the refresh item is in the same state as PlaylistManager.
                startRefreshSpinner();
            }
        } else {
            //See if the playlist is expandable. If it is, then load it through PlaylistManager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86602_track_types,
                    R.array.Radio86602_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A showing or pending track info dialog passes a maximum age of 0 instead of
                // 86,400,000 ms (24 hours).
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                //The playlist is not expandable, so just build it from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio86602/radio_playlist_52";
                builder = builder.addTracks(this, R.array.Radio86602_track_files, R.array.Radio86602_track_titles,
                        R.array.Radio86602_track_descriptions, R.array.Radio86602_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        //Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Initialize the ads.
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the progress dialog
     * is removed after each fetch so later requests build a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and clears both pending
                // fields so no result dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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

        // The share item is forced into the action bar with its icon when enabled, and removed
        // from the menu otherwise.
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

        // The refresh item is kept only when needed; a spinner requested before the menu existed
        // starts now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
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

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancelling the task keeps its result from reaching this destroyed instance, and dropping
     * audioService stops later calls to the service from here.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist so
                // refreshPlaylistView can return to it.
                savePlaylistState();

                //Import the latest playlist by expanding it again.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio86602");
                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists; otherwise the
            // superclass also gets them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                //Show the chooser dialog for the share provider.
                Intent shareIntent = null;
                {
                    String shareText = "";
                    AudioItem item1 = null;
                    // While the service has a track, the share text is its now-playing text
                    // (unless empty or equal to the no_track text) plus the item's uri when
                    // remote. Otherwise the playlist's current item is formatted; with neither,
                    // the app name is used.
                    if ((audioService != null) && audioService.hasTrack()) {
                        //We're playing some audio; figure out what information we can share.
                        String trackTitle = audioService.getNowPlayingText();
                        if ((trackTitle != null) && (trackTitle.length() > 0) &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                        item1 = audioService.getCurrentItem();
                        if ((item1 != null) && item1.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item1.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        item1 = playlist.getCurrentItem();
                        shareText = formatNowPlaying(item1);
                    }

                    final String textToShare = (shareText.length() == 0) ? getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId)) : shareText;

                    //Construct and start an Intent.
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Stop sends the service its stop action and is handled even without a service.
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

    @Override
    public void onPause() {
        super.onPause();

        // The list position and playlist state are saved on every pause so they survive the
        // activity being killed.
        savePlaylistState();

        retainedForConfigChange = false;
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog does it for DIALOG_TRACK_INFO. */
    void refreshTrackInfoView() {
            // Does nothing unless the dialog is showing and its view exists. Each field's heading,
            // divider line and text are shown only for a non-empty value; the title falls back to
            // track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set the text and visibility for each field of the dialog. Null and zero-length fields are hidden.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String safeText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(safeText);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        String safeText = trackInfoArtist;
                        textView.setText(safeText);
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        String safeText = trackInfoAlbum;
                        textView.setText(safeText);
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        String safeText = trackInfoYear;
                        textView.setText(safeText);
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        String safeText = trackInfoShoutcast;
                        textView.setText(safeText);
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        String safeText = trackInfoDescription;
                        textView.setText(safeText);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // scrolling before layout would have no content height to move
                            // through. The offset is applied only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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

    /**
     * For the track info dialog the view is refilled from the fields. For the progress dialog the
     * fetch starts here: a live stream uses StreamInfoTask unless its uri last failed, an asset
     * uses AssetInfoTask on the opened file, and any other item uses RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfoView();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    //Only ask the stream for metadata if it is not the one that last failed.
                    boolean fetchHtml = isNewHtml(item.uri);
                    if (fetchHtml) {
                        pendingItem = item;

                        StreamInfoTask task = new StreamInfoTask(new Radio86602StreamInfoListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // A stream that failed before skips the network and shows its known title
                        // with no stats.
                        showTrackInfo(item, StreamInfo.unknown());
                    }
                } else {
                    pendingItem = item;
                    // Shared by the asset and remote tasks: it clears the pending state, removes
                    // the progress dialog and shows the result dialog. The tag title is used when
                    // present, otherwise the item's own title.
                    TrackInfoCallback retrieveListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // A null trackInfo (tags not readable) leaves the item's title and no
                            // album, artist or year.
                            String title = (trackInfo != null) ? trackInfo.title : null;
                            String album = (trackInfo != null) ? trackInfo.album : null;
                            String artist = (trackInfo != null) ? trackInfo.artist : null;
                            String year = (trackInfo != null) ? trackInfo.year : null;
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(retrieveListener);
                        pendingTask = task;
                        try {
                            String fileSpec = item.uri;
                            // Asset paths are relative to the playlist folder, falling back to the
                            // same folder onCreate uses; for example uri "a.mp3" opens
                            // "Radio86602/radio_playlist_52/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio86602/radio_playlist_52";
                            if ((folder != null) && !"".equals(folder)) {
                                fileSpec = folder + "/" + fileSpec;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileSpec);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened the dialog still appears with the
                            // item's own data; the call is posted so it runs after this prepare
                            // finishes.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            //The asset could not be opened, so show what we know about the item.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(retrieveListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                //There is no pending track, so close the progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the ones setAsSound uses; an empty result array means the request was
        // cancelled. Both pending values are cleared whatever the outcome, other codes included.
        switch (requestCode) {
            case 1:
                //If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //Permission has been granted, now set the selected item as the ringtone.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                //If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //Permission has been granted, now set the selected item as the notification sound.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                //If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //Permission has been granted, now set the selected item as the alarm sound.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: ads refresh, an EXPANDED status triggers a new
        // expansion, and SAVED reloads the file with a 24-hour maximum age. Any other status
        // leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio86602_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when present, so its absence on restore means no fetch
        // was running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog shows; otherwise no offset is
        // saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService so that we can get notification of playback events.
        if (serviceBound == false && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // The stored value is what bindService returned, so a failed bind is never unbound in
            // onStop.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when not yet registered, and onStop unregisters and
        // nulls it, keeping one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        //Update UI controls.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        //Save the playlist if it is expandable and PlaylistManager is not already saving or expanding it.
        if (playlistExpandable && !Radio86602_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a bind still in flight; both flags are cleared so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }
        stopBlinking();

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

        // Cached views are dropped so they are looked up again after restart, and the title is
        // refreshed from the service then.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A back color of -1 leaves the controls background unchanged; the text color is applied
     * either way, with -1 deriving it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int color) {
        if (backColor != -1) {
            toolbarColor = backColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist with no tracks added, carrying the folder, saved shuffle mode,
     * repeat OFF and class-name id, then sends EXPAND with the resource array ids and file name
     * and asks it to save afterwards. The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING
     * broadcast or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86602_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio86602/radio_playlist_52";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio86602_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86602_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86602_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86602_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86602_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86602_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls swap its playlist so the existing list
        // view is reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86602));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play runs only when both the playlist and the service are ready; otherwise the
        // flags stay set for onServiceConnected. The rule matches that method: play when the
        // service is stopped, or paused on another playlist.
        if ((playlist != null) && (audioService != null)) {
            //If we are supposed to auto-play a track, then select it now.
            if (autoPlayTrack >= 0) {
                //Play the track if the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean selectTrack = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (selectTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here, before clearing the flag.
                if (!autoPlayPending) {
                    return;
                }
                //Play from the start if the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean doAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (doAutoPlay) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared file holding the PLAYLIST_MODE and REPEAT_MODE names; the list position goes to the
     * activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode name wins, then the local playlist's mode, then the service's, and
     * SEQUENTIAL last. Enum valueOf throws IllegalArgumentException for a stored name that is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With no saved index the list starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1 when no row is fully visible is saved as
            // 0. The playlist's playback state name and current index are stored alongside it.
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1) {
                trackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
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
     * True whenever the service's playlist matches this one, whether the service is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
        // result is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE means
     * no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Puts the Refresh menu item into its in-progress state, or remembers to do so once the item exists.
     */
    private void startRefreshSpinner() {
        boolean startProgressWhenReady;
        if (refreshItem != null) {
            // With the item present the action view expands now and no request is remembered;
            // without it the pending flag makes onCreateOptionsMenu start it later.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
        startProgressPending = startProgressWhenReady;
    }

    /**
     * Takes the Refresh menu item out of its in-progress state.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    private void updateNowPlayingUi() {
        // Returns without changes unless the service holds this playlist. The title is reset only
        // when the title view has been dropped, so a title set by a broadcast is not overwritten
        // on every call.
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            String safeText = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
            setCurrentTime(safeText);

            // Removing pending callbacks before posting keeps a single progress loop even when
            // this runs repeatedly.
            if (audioService.isPlaying() && (currentTimeView != null)) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.action.SAVE", null, this,
                Radio86602_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86602_playlist.json");
        Radio86602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean autoPlayNow = true;
            if ("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is handed to the service afterwards only when the service is bound
                // and holds no playlist or a matching one.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    autoPlayNow = false;
                }

                // Repeat is read back from REPEAT_MODE, OFF when none is stored. Shuffle is taken
                // from getPlaylistShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio86602_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's current track into the new playlist
                    // before the list is drawn from it.
                    syncServicePlaylist(playlist);

                    //Populate the list UI.
                    refreshPlaylistView();

                    //Store the result back into the same file.
                    savePlaylist();

                    if (autoPlayNow) {
                        // autoPlayNow being true implies audioService is not null, so no further
                        // check is needed.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updateNowPlayingUi();

                    // A track paused on this playlist blinks again once the new playlist is in
                    // place.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Expand from the source after loading fails.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without saving, since the expansion was requested with
                // save-after-expanding; the spinner stops whether or not a playlist arrived.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    autoPlayNow = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio86602_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    //Populate the list UI.
                    refreshPlaylistView();

                    if (autoPlayNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                //The refresh has completed.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev278432.app406510.Radio86602.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING has an effect,
                // stopping the spinner.
                String statusText = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps AudioService broadcasts to the player controls, ignoring all of them unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            //Ignore broadcasts while another playlist is playing.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {

                //Update the UI associated with the play state.
                String stateText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant, because
                // valueOf throws otherwise.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateText);
                switch (playState) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zero position, so the
                        // controls react before audio starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateNowPlayingUi restarts the one-second progress loop for the playing
                        // track.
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

                // Every state change redraws the whole list so the row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0 and shows 0:00.
                    int currentPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);

                    String safeTimeDisplay = TimeFormatter.format(currentPosition);
                    setCurrentTime(safeTimeDisplay);
                } else {
                    int currentPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    String safeTimeDisplay = TimeFormatter.format(currentPosition);
                    setCurrentTime(safeTimeDisplay);
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String safeTitle = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. While the service is stopped, a
                // non-empty text is blanked unless the current title is already no_track; for
                // example a late station name after stop shows as "".
                if ((safeTitle == null) || (safeTitle.length() == 0)) {
                    String noTrackText = getString(R.string.no_track);
                    safeTitle = noTrackText;
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        safeTitle = "";
                    }
                }
                setTrackTitle(safeTitle);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text; a missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files and the AudioService.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it with no null check.
         */
        Radio86602 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updateUI = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean wifiPrefs = NetworkState.isWifi();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item stands in as
                    // current, so isSameAs never marks a row of this list as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged cached whose file has gone loses the flag; a
                                // DOWNLOADED record without the flag gains it when the file exists
                                // and drops to NONE when it does not.
                                if (cacheItem.cached) {
                                    //The file is gone, so the item is no longer downloaded.
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On Wi-Fi a QUEUED downloadable non-stream item starts
                                // downloading. A record left PLAYING or STREAMING for anything
                                // other than the service's current item is set to STOPPED.
                                if (wifiPrefs && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                //A track marked as playing or streaming that is not the current one is stopped.
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            //If the AudioService is handling this track, then sync with its state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; records already consistent are
                    // skipped by continue and leave updateUI unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boolean is boxed and cast back in onPostExecute.
            return updateUI;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean updateUI = (Boolean) object;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (isCancelled() || !updateUI) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
