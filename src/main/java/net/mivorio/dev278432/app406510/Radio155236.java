/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with a second bound AudioCacheService for downloaded copies of tracks. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved by the
 * Radio155236_PlaylistManager service, whose results come back as local broadcasts that install
 * the new list, hand it to the audio service and refresh the adapter. Player state changes arrive
 * as further local broadcasts that drive the play/pause buttons, the time text, the paused blink
 * and the title line. Binding and receiver registration happen in onStart and are undone in
 * onStop, so service-dependent fields only hold live objects between those calls. Context menu
 * actions cover ringtone setting behind two permission checks, sharing, downloads and a track info
 * dialog filled by background tasks.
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks;
 * updateList passes this activity three times to the adapter constructor so row taps reach
 * onItemClick and long presses reach onCreateContextMenu.
 */
public class Radio155236 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Kept in a field so saveListState can read the first fully visible row and
     * restoreListPosition can scroll back to it under the "listIndex" preference key.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Assigned from the binder in audioConnection.onServiceConnected and set to null in onDestroy;
     * unbinding in onStop leaves the reference in place, so most callers test it for null and
     * isPlayingThisPlaylist before using it.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * when this is false.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * issue a second bind; onStop unbinds when either this or audioServiceBound is set.
     */
    private boolean bindingRequested = false;
    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered and nulled in onStop;
     * the null test in onStart prevents a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Holds the boolean returned by bindService for the cache service; a false result lets the
     * next onStart try again, and only a true value makes onStop unbind.
     */
    private boolean cacheBindRequested;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheLoader;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the playlist resource arrays need expanding by the playlist manager; restored from
     * the saved state, and it decides whether onStop saves the list and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Background colour last applied to the control bar in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Starting tint for the control icons and texts until applyThemeColor replaces it; when the
     * theme attribute cannot be resolved and -1 is passed, this value is kept.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * True while the track info dialog is meant to be open; set by showTrackInfo, cleared by the
     * dialog's OK button or cancel, and saved across recreation so the dialog can be refilled.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackTitle to trackDescription fields are the text shown by prepareTrackInfoDialog; each
     * is saved in onSaveInstanceState and read back in onCreate so the dialog survives rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied after layout by prepareTrackInfoDialog; showTrackInfo resets it to 0 for new
     * content.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a request is pending, and onCreate then
     * uses a zero max age when loading the playlist.
     */
    AudioItem trackInfoItem;
    /**
     * Background lookup started in onPrepareDialog; cancelled by the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup produced no stream info; onPrepareDialog compares
     * against it so a repeat request for the same uri shows the unknown result at once instead of
     * querying again.
     */
    volatile String lastBadHtml;

    /**
     * String resource id of the app name, resolved once in onCreate and used as the fallback text
     * when sharing.
     */
    int appNameId = -1;

    private static boolean defaultEnabled = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about
     * "material".
     */
    private static MivorioActivity.ParentChecker featureChecker = new MivorioActivity.ParentChecker();
    private Playlist playlist;
    private Toast toast = null;

    /**
     * The ringtone, notification and alarm flags start false, so onCreateContextMenu adds no items
     * for them and onContextItemSelected ignores their groups unless they are switched on; sharing
     * starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text passed to setTrackTitle; stored even when the title view is missing, saved in the
     * instance state, and compared with the no_track string before the title is blanked.
     */
    private String statusText;
    /**
     * Visibility the blink runnable applies next; it flips on every run so the time text
     * alternates between visible and invisible while paused.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity, so runnables posted here run on the UI thread that built it;
     * showTrackInfo and the track info error paths post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Blinker drives the runnable below to flash the elapsed time while playback is paused; it is
     * started on Paused and stopped on Playing, Stopped, Preparing and in onStop, each time with
     * the view forced visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * List position to start playing once both the playlist and the service are ready; -1 means
     * none. It is read from the "AutoPlayTrack" extra only on a fresh creation and consumed by
     * whichever of onServiceConnected or updateList sees both first.
     */
    private int autoPlayTrack = -1;

    /** Clears the pending request, as showTrackInfo does first (the track info pieces call it). */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New track fields are shown from the top, as showTrackInfo does once they are set. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs as the StreamInfoTask result listener in onPrepareDialog and also when a known bad uri
     * is requested again with StreamInfo.unknown().
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The pending request is cleared immediately, before the UI work below is queued, so the
        // progress dialog's cancel listener no longer finds a task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Dialog changes are posted to the handler so they run on the handler's thread after
            // the current callback returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(GET_TRACK_INFO_DIALOG) builds a new one and onPrepareDialog
                    // starts a new lookup.
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // Identity comparison with the StreamInfo.unknown() value is how a failed
                    // lookup is told apart; in that case only the item title is shown and
                    // trackShoutcast is emptied, which hides that section in
                    // prepareTrackInfoDialog.
                    if (info == null || info == StreamInfo.unknown()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // The platform line separator is used to break the dialog text into lines.
                        String lineSep = System.getProperty("line.separator");
                        // With item title "Station" and song title "News" the text becomes
                        // "Station", two line separators, then "News"; an empty song title leaves
                        // just "Station".
                        trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                        // Builds five lines: online or offline chosen by status (0 means offline),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each through a formatted string resource.
                        trackShoutcast = new StringBuilder()
                                .append(getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online))
                                .append(lineSep)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                    }
                    // Stream results carry no artist, album or year, so those fields are emptied
                    // and their dialog sections hide; the description comes from the playlist item
                    // itself.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // New content starts at the top instead of at a scroll offset left by a
                    // previous dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog routes through onPrepareDialog, which calls
                    // prepareTrackInfoDialog to copy the fields just set into the views.
                    showDialog(TRACK_INFO_DIALOG);
                    // Only a failed lookup on a new uri is remembered; a later request for this
                    // uri goes straight to the unknown result in onPrepareDialog.
                    if ((info == null || info == StreamInfo.unknown()) && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for any non-null path that differs from lastBadHtml, including when nothing has been
     * recorded yet; a null path gives false.
     */
    private boolean isNewBadHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * True on a fresh launch that did not come from the notification; the first of
     * onServiceConnected or updateList to see both playlist and service then plays track 0 and
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotationIndex = -1;
    /**
     * Set when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs or when the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * pendingRequestCode and pendingRingtoneType carry a ringtone request across the permission
     * prompts: the request code (1 to 3) and the list position of the item; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Selects the track in the activity's playlist, then asks the service to play it by starting
     * the service's play action with the index as an extra; when the service is not yet bound it
     * binds with the same intent and syncPlayerState waits for onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even when the service is missing below, so the row stays marked as
            // current.
            playlist.setCurrentIndex(position);
        }

        // Assumes recyclerView was set in onCreate; the item is taken from the adapter's list,
        // which normally is the same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;

        // Without a connected service nothing is started, since the play action and service class
        // come from the service instance.
        if (track != null && audioService != null) {
            // The service is handed this activity's playlist first so the index in the intent
            // refers to the right list, and autoplay is switched off before the explicit play
            // request.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the view makes syncPlayerState look it up again and write the now-playing
            // text, because it only sets the title when trackTitleView is null.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindingRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Gates most UI updates and the service broadcast receiver: true only when both objects exist
     * and the activity's playlist matches the one the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * These three request codes double as selectors: setRingtoneWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for use with startActivityForResult(), used when the user requested
     * to modify system settings.
     */
    static final int REQUEST_MANAGE_SYSTEM_SETTINGS = 50;

    /**
     * Pulls the service's state into the controls, only when the service is playing this playlist;
     * the title is rewritten only after trackTitleView was nulled by playTrack or onStop.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows "0:00"; any other value is formatted by TimeFormatter.
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing callbacks first keeps a single one-second progress chain even when
                    // this runs several times in a row.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // The button swap runs whether or not a track is loaded.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Copies the service's current track position into a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list; with a service that has no
        // playlist the new list is simply handed over at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not isEqualTo the activity's current playlist, the
                // service must be playing a matching list or the method returns without handing
                // anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's index; if that slot no longer holds the service's
                    // current item, the current item is searched in the new list by item, then by
                    // uri, and -1 results when the service has no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 holding the current item keeps 3; if index 3 now
                    // holds another item and the current item sits at 5 in the new list, index
                    // becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // the lists were equal and no index was copied.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service ends up holding the new list object, so later changes to the activity's
            // playlist are seen by the service too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * path the cache service reports for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED; setRingtone refuses to proceed
     * otherwise.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Turns a RingtoneManager type into its label for the toasts in setRingtone.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any type other than the three handled ones throws, so callers only pass the
                // ringtone, notification or alarm type.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only a reported
        // PHONE_TYPE_NONE returns false, which hides and blocks the ringtone option.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted storage, a loaded playlist, a valid position, a non-live item and,
     * for the ringtone type only, phone service; each failure shows a long toast, and passing all
     * checks hands the work to SetRingtoneService.
     */
    private void setRingtone(final int position, final int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the type as extras;
                        // its outcome is broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request so onActivityResult can resume after the system settings screen;
     * the dialog's cancel and its negative button both clear it.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        // The result comes back to onActivityResult under
                        // REQUEST_MANAGE_SYSTEM_SETTINGS, which rechecks canWriteSettings there.
                        startActivityForResult(intent, REQUEST_MANAGE_SYSTEM_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value it
     * receives.
     */
    private void showPermissionDialog(final String text, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Separate preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position lives in
     * the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.AudioActivity";

    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A stored name is turned back into the enum with valueOf, which throws for a name the enum
     * does not contain; no stored value gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSettingsPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Fallback order: saved preference, the activity playlist's mode, the service's mode, then
     * SEQUENTIAL. Once setPlaylistMode has saved a value, the preference always wins.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getSettingsPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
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
     * Applies the mode to both the activity's and the service's playlist, then stores it; the menu
     * items pass null, so only the shuffle button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String messageText) {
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
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service receives the mode through setRepeatMode
     * instead of through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * A single Toast is reused so rapid toggles replace the shown text instead of queueing several
     * toasts; empty or null text shows nothing.
     */
    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }

    }

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate namespace from
     * the permission request codes that share the same numbers.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event"; the analytics call sites
     * evaluate it and discard the result.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated first so the text is saved and restored even when the title view
     * cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time view on first use; both this and setTrackTitle tolerate a layout without
     * those views.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Connection for AudioService; the binder is a ServiceBinder whose serviceRef yields the
     * service instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // Refresh the controls first, then start blinking when this playlist is the one the
            // service has paused.
            syncPlayerState();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles lists: a service with no or an empty list receives the activity's
            // playlist; a service holding a matching list keeps its own, and the activity and
            // adapter switch to that same object so both show the service's current index.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // new connected audio service may not have playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    // audio service maintains our playlist
                    playlist = serviceList;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist; a service paused on this playlist is left alone.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit autoplay track wins over the generic start at track 0; both flags
                // are cleared after one attempt whether or not playback started.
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect the service switches to its shared current file
     * before loading this activity's own cache file, if present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio155236_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clears cacheLoader together with the bound flag.
            cacheLoader = null;
        }
    };

    /**
     * Passing -1 resolves the text colour from the toolbar_theme attribute; if that attribute is
     * missing, themeColor keeps its previous value. The accent colour starts as themeColor and is
     * replaced when the theme resolves, then the play, pause and stop icons are tinted and the
     * title and time texts recoloured.
     */
    void applyThemeColor(int themeColorArg) {
        if (themeColorArg == -1) {
            // get the theme color
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColorArg = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = themeColorArg;
            }
        } else {
            themeColor = themeColorArg;
        }

        // get the accent color
        accentColor = themeColor;
        // The theme attribute is resolved again here because the branch above may have been
        // skipped for a caller-supplied colour.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in themeColor.
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }

        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(themeColor);
        }

        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * While playing, reads the position each second and reschedules itself; once isPlaying is
     * false it stops rescheduling, so the chain ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar both bar and time are updated and the bar carries the next post;
                // without one only the time text is updated.
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 puts -1 into the bar and shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // setTimeText just above looked up timeCurrentView, which is the view used
                        // to schedule the next run here.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Listens to AudioService broadcasts registered in onStart; every broadcast is ignored unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean mine = isPlayingThisPlaylist();
            if (!mine) {
                // ensure that we are not listening to anyone else
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                // update UI
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");

                // valueOf turns the STATE extra into a PlaybackState; a missing or unknown extra
                // would throw here.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing: pull position and title from the service, show the pause button,
                    // and stop any blink with the time left visible.
                    case Playing:
                        syncPlayerState();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: show the play button and flash the elapsed time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped: reset the bar and time, stop blinking, and blank the title unless
                    // it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: show the now-playing text and the pause button early, and reset
                    // the position because the new track starts at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // reset the seek value now
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the adapter can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as the formatted zero time.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; while stopped, a non-empty text
                // blanks the title unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update on track change
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // notify user
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                // An error message replaces the title line; a broadcast without one changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles replies from Radio155236_PlaylistManager: loaded or expanded lists are installed, a
     * missing list triggers expansion, and errors end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no list
                // or holds one matching the old playlist.
                boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // A loaded playlist takes its repeat mode from getRepeatMode and its shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the list over through a static field rather than through the
                // intent.
                Playlist newList = Radio155236_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service's current index is copied into the new list
                    // first, then the adapter shows it, then it is saved back to file.
                    syncServicePlaylist(playlist);
                    updateList();

                    savePlaylist();

                    // A service that was on the old list is moved to the new object so both keep
                    // referring to the same list.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    syncPlayerState();
                    // After a reload the blink is restarted if the service is paused on this
                    // playlist, since the controls were just resynced.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources; the manager answers
                // with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED without the save, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio155236_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The spinner is hidden even when no list came back.
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once saved
            } else if ("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name the enum lacks; only ERROR_EXPANDING ends
                    // the spinner, other statuses are ignored.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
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

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the playlist into the existing one; then restores the scroll position and runs any
     * pending autoplay.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio155236));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolling happens after the adapter has the list so the saved row index refers to loaded
        // rows.
        restoreListPosition();

        // Same rule as onServiceConnected: play when the service is stopped or paused on another
        // list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed after one attempt, and autoPlayPending is also
                // cleared below.
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return without touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to the first row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first completely visible row (NO_POSITION becomes 0), plus the playlist's
     * playback state name and current index; called from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Background pass that reconciles the cache service's per-item flags with files on disk and
     * with what the audio service is playing; it returns whether anything changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Activity whose fields doInBackground reads from the worker thread; it must be assigned
         * before execute.
         */
        Radio155236 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... dummy) {
            Playlist currentPlaylist = activity.playlist;
            boolean anyChange = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state is sampled once per run.
                boolean wifiConnected = NetworkState.isWifi();
                if (activity.audioService != null) {
                    // When the service is on another list, AudioItem.empty() stands as the current
                    // item, so no row counts as current.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only uris the cache service already tracks have their flags synced;
                            // untracked items can still get a playing status below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when the file is missing.
                                if (cacheItem.cached) {
                                    // sync flags
                                    boolean exists = activity.cachedFileExists(cacheItem.fileName);
                                    // A cached flag whose file is gone is cleared.
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        anyChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // sync downloaded items
                                    boolean exists = activity.cachedFileExists(cacheItem.fileName);
                                    // A DOWNLOADED item without the flag gets the flag if its file
                                    // exists, otherwise its state drops to NONE; either way the
                                    // list needs a redraw.
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChange = true;
                                }
                                // State is read from the cacheItem object fetched above, so the
                                // updates made just before may not be reflected here.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only on wifi and only when
                                // downloadable and not a live stream.
                                if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is not the service's
                                    // current item is set to STOPPED.
                                    if (!playingThis || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyChange = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; other service states leave it
                            // unchanged.
                            if (playingThis && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk flags are synced; playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // sync flags
                                    boolean exists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        anyChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // sync downloaded items
                                    boolean exists = activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChange = true;
                                }
                            }
                        }
                    }
                }
            }

            return anyChange;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the run was not cancelled and reported a change; recyclerView is
            // null-checked because the activity may have moved on.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Publishes the current playlist through the manager's static field, then asks it to write the
     * file; the manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.action.SAVE", null, this, Radio155236_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio155236_playlist.json");
        Radio155236_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return featureChecker.isReachable(this, "material");
    }

    /**
     * Returns an array of parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio155236_activity_title);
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
    protected void setContentView() {
        // The layout must supply the recycler, music_controls stub, track_title, time_current and
        // contentAdLayout ids that onCreate and the helpers look up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Despite the parameter names, type is a request code (1 to 3) and position is the list row,
     * stored in pendingRingtoneType. Without storage permission it explains or asks, reusing the
     * code as the permission request code; with permission it maps the code to a RingtoneManager
     * type and sets the ringtone at once.
     */
    void setRingtoneWithPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingRingtoneType = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        // The result of the request comes back to onRequestPermissionsResult under the same code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Explain to the user why we need to write the permission.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals type here, so the result arrives under
                                // the same code as the direct request below.
                                ActivityCompat.requestPermissions(Radio155236.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission has been granted
            switch (type) {
                // An unknown code matches no case and nothing is set, but the pending values are
                // still cleared.
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * For the three ringtone codes a first granted result sets the ringtone for the stored row;
     * the pending values are cleared in every case, including the default branch.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the system write-settings screen: with the grant and a full pending request,
        // the flow restarts at the storage permission check; without it the request is dropped.
        if (requestCode == REQUEST_MANAGE_SYSTEM_SETTINGS) {
            // Returning from the 'Modify system settings' activity
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control buttons: play, pause and stop become service intents; previous and next go to
     * the service when it is playing this list, otherwise they move the local index; shuffle and
     * repeat cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    service.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(service);

                    // The event name and title are evaluated but not passed on; the logged event
                    // uses fixed strings.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio155236");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this list only the selection moves, and rows are
                    // redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // SEQUENTIAL turns into SHUFFLE; any other mode turns into SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // playlist's mode or OFF when none is known.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Inflates the control bar, wires its buttons and the list, restores saved state, reads
     * autoplay extras and then obtains the playlist: from the manager when it is loading or the
     * list is expandable, or built directly from resources otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio155236_activity_title);

        // The control layout is chosen at runtime through the stub; if inflation returns no view
        // the stub is hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            controls.setInflatedId(View.NO_ID);
            View v = controls.inflate();
            if (v == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after inflation, since they only exist once the stub is replaced.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets the RecyclerView skip relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameResId(this);
        }

        // Keys mirror onSaveInstanceState; "LastBad7Html" is the key under which lastBadHtml is
        // stored.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is redrawn at once so the line is not blank while the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // The autoplay extra is read only on a fresh creation, so rotation does not replay it.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: launched normally gives true, launched from the notification gives false,
        // recreated after rotation gives false.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;
        // When the manager is already loading, its broadcast will deliver the list, so no new
        // request is made.
        if (!Radio155236_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio155236_track_types, R.array.Radio155236_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // try to load playlist from file; a pending track info request forces a fresh load
                long expiration = showingTrackInfo || trackInfoItem != null ? 0 : 1000 * 60 * 60 * 24;
                // An expiration of 0 forces a fresh load; otherwise 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, one day, the same age onRestart uses.
                loadPlaylist(expiration);
            } else {
                // playlist is explicit and we do not have to worry about updating data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio155236/radio_playlist_108";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio155236_track_files, R.array.Radio155236_track_titles, R.array.Radio155236_track_descriptions,
                        R.array.Radio155236_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // This assignment comes last, so the built playlist's id is the class name rather
                // than the value set above.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // The list is built synchronously, so the adapter can be filled at once.
                updateList();
            }
        } else {
            // Only a fresh creation recomputes expandability; a recreated activity keeps the saved
            // flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio155236_track_types, R.array.Radio155236_track_files);
                needRefreshAction = playlistExpandable;
            }
            // check if we are in the middle of expanding
            if (Radio155236_PlaylistManager.isExpanding(this)) {
                // An expansion already running restarts the spinner; its broadcast will hide it.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the main banner, if available
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }
        // Initial tint from the theme; onToolbarSwatchReady may replace it later.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container once the delayed load is allowed.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished lookup so its result is not delivered after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shows pause while playing and play otherwise, never both; a service playing another playlist
     * counts as not playing.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and playback snapshot are saved whenever the activity leaves the
        // foreground.
        saveListState();
        retainingConfig = false;
    }

    /**
     * With the menu item available the spinner expands now; otherwise progressPending makes
     * onCreateOptionsMenu expand it later.
     */
    void showRefreshAction() {
        boolean waitForReady;
        if (refreshMenuItem != null) {
            // ready to show icon
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForReady = false;
        } else {
            waitForReady = true;
        }
        progressPending = waitForReady;
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an EXPANDED status re-runs expansion and
        // a SAVED status reloads the file if it is at most 86,400,000 ms (one day) old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio155236_PlaylistManager.readStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is retained across the configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending lookup is saved, under the same key onCreate reads.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's ScrollView only while the dialog is showing;
        // otherwise the previous offset is kept in the field but not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three broadcast receivers with the LocalBroadcastManager
     * and resyncs the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The START action binds without playing; the connection callback does the syncing and
        // autoplay.
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio155236.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            // Categories on the filter must all be matched by a broadcast's categories, so
            // broadcasts without DEFAULT are still delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is held; the fresh connection resyncs again when it
        // arrives.
        syncPlayerState();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file cannot be
     * used within the given age.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.action.LOAD", null, this, Radio155236_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio155236_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with a list built from an empty expander carrying the current shuffle mode
     * and the class name as id, then passes the resource array ids so the manager fills the
     * tracks, saves the file and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio155236_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio155236/radio_playlist_108";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The seed list must be set before the intent starts the manager, which reads it from the
        // same static field.
        Radio155236_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155236_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155236_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155236_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155236_track_types);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio155236_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless a save is already running.
        if (playlistExpandable && !Radio155236_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Blinking and the progress chain stop, with the time left visible for the next start.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Unbinds whenever a bind was issued, even if the connection never arrived; audioService
        // itself is not cleared here.
        if (audioServiceBound || bindingRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
            // The cache service reference is cleared on unbind, unlike audioService.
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

        // Dropping the views makes the next setTrackTitle look up the view again and the next
        // syncPlayerState rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar background unchanged; the text colour is applied
        // either way, and -1 there means resolve from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        AudioItem item;
        Intent intent;
        String text;
        // The menu item id carries the playlist row and the group id selects the action; an id of
        // -1 goes to the superclass.
        final int index = menuitem.getItemId();
        if (index != -1) {
            switch (menuitem.getGroupId()) {
                // Remembers the row's item and opens the progress dialog, whose onPrepareDialog
                // starts the lookup.
                case 6:
                    // track info
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a ringtone needs the write-settings grant first and the storage
                        // permission second.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                // An item without title or uri gives an empty description, which
                                // falls back to the app name.
                                text = describeItem(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Download, then play: the PLAY intent for the service carries the row, player
                // type, playlist id, manager prefix and title, plus a PendingIntent that reloads
                // the saved playlist; the cache service fires it once the download completes.
                case 11:
                    // download, then play when complete
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null && (item.isDownloadable() && !item.type.isLiveStream())) {
                            // Each PendingIntent gets a fresh request code from RequestCodes.next
                            // so requests for different rows are not merged into one
                            // PendingIntent.
                            final int sessionId = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item.title;

                            final Intent completedIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
                                    Radio155236.this, AudioService.class);
                            completedIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                            completedIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                completedIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            completedIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio155236_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                completedIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio155236_PlaylistManager.createLoadIntent(this, "Radio155236_playlist.json");
                            completedIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent completed = PendingIntent.getService(this, sessionId, completedIntent, 0);
                            if (completed != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the completion intent as an extra.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri, false, true, completed);
                                } else {
                                    intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", completed);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio155236");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download without playing
                    if (playlist != null) {
                        // Download without playing, only for downloadable items that are not live
                        // streams, through the bound service or a DOWNLOAD intent.
                        item = playlist.getItem(index);
                        if (item != null && (item.isDownloadable() && !item.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadDefault(item.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio155236");
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause applies only when the service holds this list and the row is its
                        // current index.
                        boolean playingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playingThis) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent sIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(sIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playingThis) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent sIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(sIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Resets the row's stored progress to 0; the current item is also stopped
                        // first. The list is redrawn when progress was reset.
                        boolean playingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean stillInList = false;
                        if (playingThis) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            stillInList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            stillInList = true;
                        }
                        if (stillInList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // Deletes the cached file through the bound service or a DELETE intent
                            // when it is not bound.
                            if (audioCacheService == null) {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuitem);
            }

        } else {
            return super.onContextItemSelected(menuitem);
        }
        // Every handled group reports true, even when its checks let nothing happen.
        return true;
    }

    /**
     * Builds share text: the title, optionally followed by album, artist and year in parentheses,
     * then the uri for remote items; without a title only the uri. Example: title "T", album "A",
     * year "Y" gives "T (A, Y)"; the result is wrapped in the listening_to string unless empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            description = item.title;
            if (hasAlbum || hasArtist || hasYear) {
                description += " (";
                if (hasAlbum) {
                    description += album;
                    if (hasArtist) {
                        description += ", " + artist;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasArtist) {
                    description += artist;
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            }

            if (item.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            description = item.uri;
        }

        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Items are added only for a valid row; group ids match the cases in onContextItemSelected
        // and the row becomes the item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentSong = playlist.getItem(position);
            if (currentSong != null) {
                menu.setHeaderTitle(currentSong.title);
                // track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs both the flag and phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row plays and logs the play event.
        if (position >= 0) {
            playTrack(position);

            /* analytics */
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio155236");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon, or removed when sharing from the menu
        // is off.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                //noinspection ConstantConditions
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument variant finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Shuffle items leave result false, so the superclass also sees them; the repeat items
        // only count as handled with a playlist loaded.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the list and updateList
                // scrolls back.
                saveListState();
                expandPlaylist();

                /* analytics */
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio155236");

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
            case R.id.share:
                String playTrackName = "";
                // With a loaded track the share text is the now-playing text unless it is
                // no_track, followed by the uri for remote items; otherwise the selected playlist
                // item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playTrackName = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playTrackName.length() > 0) {
                            playTrackName += " ";
                        }
                        playTrackName += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playTrackName = describeItem(playlist.getCurrentItem());
                }
                // Falls back to the listening_to text with the app name when nothing else applies.
                if (playTrackName.length() == 0) {
                    playTrackName = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playTrackName);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                result = true;
                break;
        }

        // Unhandled items, and handled ones that returned false, go on to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so prepareTrackInfoDialog and onSaveInstanceState can
                // reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag so the dialog is not reopened
                                // after recreation.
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
                break;
            case GET_TRACK_INFO_DIALOG:
                // An indeterminate progress dialog shown while a lookup runs; cancelling it stops
                // the task and removes the dialog so a fresh one is built next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(GET_TRACK_INFO_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // The track info dialog is refilled every time it is shown, from the current field
            // values.
            case TRACK_INFO_DIALOG:
                prepareTrackInfoDialog();
                break;
            case GET_TRACK_INFO_DIALOG:
                // Each showing of the progress dialog starts a lookup for trackInfoItem: live
                // streams use StreamInfoTask unless their uri is the last failed one, assets use
                // AssetInfoTask, and other items use RemoteInfoTask.
                final AudioItem junkItem = trackInfoItem;
                if (junkItem != null) {
                    if (junkItem.type.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the lookup and goes straight to the
                        // unknown result.
                        if (isNewBadHtml(junkItem.uri)) {
                            trackInfoItem = junkItem;
                            final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(junkItem, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(junkItem.uri);
                        } else {
                            showTrackInfo(junkItem, StreamInfo.unknown());
                        }
                    } else {
                        trackInfoItem = junkItem;
                        // Non-stream lookups report through Radio155236TrackInfoCallback for this
                        // item.
                        final TrackInfoCallback listener = new Radio155236TrackInfoCallback(this, junkItem);
                        if (junkItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = junkItem.uri;
                                String asset = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed; folder "music" and uri
                                // "a.mp3" give "music/a.mp3".
                                if (asset != null && ! "".equals(asset)) {
                                    fileName = asset + "/" + fileName;
                                }
                                assetInfoTask.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(junkItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // Without an item there is nothing to fetch, so the dialog removal is posted.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;

        }
    }

    /** The track info dialog is filled from the track fields (onPrepareDialog and the track info pieces). */
    void prepareTrackInfoDialog() {
                // Nothing is filled unless the dialog is meant to show and its view has been
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View heading;
                    View line;
                    TextView info;
                    // Each of the five sections below is shown with heading, divider and text when
                    // its field is non-empty, and all three are hidden with GONE otherwise.
                    final boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                    final boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                    final boolean hasYear = trackYear != null && trackYear.length() > 0;
                    final boolean hasShoutcast = trackShoutcast != null && trackShoutcast.length() > 0;
                    final boolean hasDescription = trackDescription != null && trackDescription.length() > 0;

                    // show-hide artist info as needed
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    info = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (hasArtist) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackArtist);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    // show-hide album info as needed
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    info = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (hasAlbum) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackAlbum);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    // show-hide year info as needed
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    info = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (hasYear) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackYear);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }


                    // show-hide shoutcast info as needed
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (hasShoutcast) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackShoutcast);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    // show-hide description info as needed, scroll as needed
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    info = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (hasDescription) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackDescription);
                            info.setVisibility(View.VISIBLE);


                            // The saved scroll offset is applied after layout through post, and
                            // only in the branch that shows the description.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                }
    }

}
