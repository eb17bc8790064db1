/*
 * Shows one radio playlist in a RecyclerView and drives AudioService through start-service
 * intents, keeping the controls in step with broadcasts from that service and from the playlist
 * manager. onStart binds the audio and cache services and registers three local receivers, and
 * onStop undoes this, so audioService and cacheService stay null until their connections fire. The
 * playlist is either built at once from resource arrays or loaded or expanded by
 * Radio77781_PlaylistManager, whose broadcasts replace the field and pass it on to the service.
 * Context menu entries encode an action as group id and the list position as item id.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener of PlaylistAdapter; refreshAdapter passes this activity to the adapter in all three
 * roles.
 */
public class Radio77781 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it about this activity with the key
     * material.
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

    /**
     * Resource id of the app name used in share text; it stays -1 until onCreate asks AppUtils for
     * it.
     */
    int themeId = -1;

    /**
     * Background of the music_controls panel, set only when onToolbarSwatchReady receives a swatch
     * other than -1.
     */
    private int swatchColor;
    // Pending permission request and the track it applies to
    private int pendingRequestCode = -1;
    /**
     * Holds the list position that onContextItemSelected passed in; the permission callbacks hand
     * it to startRingtoneService as the playlist index. A value of -1 means no request is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Last text given to setTitleText, kept even when the title view cannot be found. The receiver
     * compares it with R.string.no_track to decide whether a stopped state blanks the title, and
     * it is saved under StatusText.
     */
    private String statusText;

    /**
     * Set from the binder in playerConnection; it is null before the first connection and again
     * after onDestroy, and uses of it guard against null.
     */
    private AudioService audioService;
    /**
     * The list the adapter shows. It is replaced by the service's own instance when the two match,
     * by the manager's loaded or expanded list, or built directly in onCreate.
     */
    private Playlist playlist;
    private CacheSession cacheBinding;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; serviceBindRequested
     * separately marks a bind call that may not have connected yet.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The control views are looked up by id on first use; onStop resets titleView and seekBar to
     * null so they are found again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Created on the first showToast call and reused for every later message.
     */
    private Toast toast = null;

    /**
     * Null until cacheConnection connects and again after onStop; the download and delete context
     * actions fall back to start-service intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Defaults used until applyThemeColors resolves colors from the toolbar theme.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Prevents a second bindService call in the gap between a request and its connection; onStop
     * resets it so the next onStart binds again.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound = false;
    /**
     * Holds the return value of bindService, so a failed bind is tried again on the next onStart
     * and only a successful one is undone in onStop.
     */
    private boolean cacheBindRequested;

    /**
     * Gets its adapter in refreshAdapter; layoutManager is used to save and restore the first
     * visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The ringtone, notification and alarm context entries are offered only while these flags are
     * true, and onContextItemSelected checks the same flags again when an entry is picked.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Gates the Share entry of the context menu.
     */
    private boolean shareAllowed = true;
    /**
     * Keeps the share item in the options menu, shown as an action with its icon; when false the
     * item is removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * The visibility the blinker applies on its next tick; it is inverted after each tick.
     */
    private boolean timeVisible = false;

    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item. Saved under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it when the playlist is
     * expandable, and it is saved under NeedRefreshAction.
     */
    private boolean needRefresh;

    /**
     * Created with the thread that constructs the activity; showTrackInfo and onPrepareDialog post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Content of dialog 2, inflated in onCreateDialog and filled by prepareTrackInfoDialog.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is up; its OK and cancel handlers clear it, and it is saved under
     * ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, read from its ScrollView in onSaveInstanceState and
     * applied again after layout in prepareTrackInfoDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null while a fetch is pending. It is saved as
     * GettingTrackInfo, so onPrepareDialog for dialog 3 finds it again after the activity is
     * recreated.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item URI by isNewHtml; a live stream whose URI equals this value skips the
     * fetch and is shown with StreamInfo.unknown().
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list can be expanded by the playlist manager; then onStop saves
     * the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch that did not come from a notification. Whichever of playerConnection
     * and refreshAdapter first sees both a playlist and a service plays track 0 and clears the
     * flag.
     */
    private boolean autoPlayOnStart;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh start; it takes precedence over
     * autoPlayOnStart and is reset to -1 once handled.
     */
    private int autoPlayIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Null while the menu has no refresh item or has not been built; showRefreshAction defers its
     * progress request in that case.
     */
    private MenuItem refreshMenuItem;

    // Toggles the elapsed time text while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // Does nothing until setTimeText has found the time view.
            if (timeView != null) {
                // Applies the state left by the previous tick and then inverts it, so successive
                // ticks alternate visible and invisible, starting with invisible.
                if (timeVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run writes the position to the seek bar
     * when there is one and to the time text, then posts itself again only if isPlaying() still
     * holds, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known; the time text then reads 0:00 instead
                    // of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The next tick is scheduled only while playing; updateNowPlaying starts the
                    // loop again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Runs on each connection to AudioService: it takes the service from the binder, refreshes the
     * now-playing controls, reconciles the activity's playlist with the service's and then carries
     * out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The null checks that follow allow audioService to be null after this assignment.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateNowPlaying();

            // A service that is already paused on this playlist gets the blinking time display
            // here, since the receiver starts blinking only on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playlistService = audioService.getPlaylist();

                // An idle service, with no playlist or an empty one, is given this activity's list
                // without auto-play.
                if (playlistService == null || playlistService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a matching playlist, the activity adopts the
                    // service's instance so both share one object, and the adapter is pointed at
                    // it; a different playlist in the service is left alone.
                    if (playlist.matches(playlistService)) {
                        playlist = playlistService;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistService);
                        }
                    }
                }

                // The && binds tighter than ||, so play may start when the service is stopped, or
                // when it is paused on a different playlist; a paused track of this playlist is
                // not restarted.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // A launch index takes precedence over autoPlayOnStart, and both flags are cleared
                // whether or not playback began, so a later reconnection does not play again.
                // Example: AutoPlayTrack 2 with the service stopped plays track 2.
                if (autoPlayIndex >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to audio_cache.dat and then asked to load
     * Radio77781_cache.dat when that file is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio77781_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself stays set here; onStop clears it.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Builds the share text. Title "Song", album "A" and channel "C" give "Song (A, C)". A title
     * alone gives "Song", and a remote item appends a space and its URI. A non-empty result is
     * wrapped in R.string.listening_to; otherwise "" is returned.
     */
    private String describeItem(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            // Without a title the item's URI alone becomes the text, still wrapped in
            // listening_to, and the remote URI is not appended a second time in that branch.
            if (title == null || title.length() <= 0) {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    status = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                // The year field fills the third slot inside the parentheses.
                String channel = item.year;

                boolean albumAvailable = (album != null && album.length() > 0);
                boolean artistAvailable = (artist != null && artist.length() > 0);
                boolean channelAvailable = (channel != null && channel.length() > 0);

                if (albumAvailable || artistAvailable || channelAvailable) {
                    status = title + " (";

                    // The first present value opens the parentheses and later ones follow a comma.
                    // Example: title Song, no album, artist B and channel C give Song (B, C).
                    if (albumAvailable) {
                        status += album;
                        if (artistAvailable) {
                            status += ", " + artist;
                        }
                        if (channelAvailable) {
                            status += ", " + channel;
                        }
                    } else if (artistAvailable) {
                        status += artist;
                        if (channelAvailable) {
                            status += ", " + channel;
                        }
                    } else if (channelAvailable) {
                        status += channel;
                    }
                    status += ")";
                } else {
                    status = title;
                }
                // For a remote item with URI u, Song (B) becomes Song (B) u.
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            }
        }
        // An empty result stays empty so callers can substitute the app-name text.
        return status.length() > 0 ? getString(R.string.listening_to, status) : "";
    }

    private boolean canWriteSettings() {

        // Before Android 6.0 writing system settings needs no runtime grant, so the check passes
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {

            return true;
        }
    }

    /**
     * Runs the sound step for request code 1, 2 or 3 (ringtone, notification, alarm) once
     * WRITE_EXTERNAL_STORAGE is held. Otherwise it asks for the permission, directly or after a
     * rationale dialog, and leaves the request in the pending fields for
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {

        // Stored first so that the rationale dialog and the permission callback can both find the
        // request.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Check the permissions state
        int status = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean showPermissionRationale = false;

        if (status != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial; the dialog
            // below then explains before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale = true;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                // The second argument, the list position from onContextItemSelected, goes on as
                // the playlist index, and the case picks the RingtoneManager type; any other code
                // starts nothing.
                case 1:
                    startRingtoneService(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only on this direct path; the asynchronous paths clear the pending values in
            // their own callbacks.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }

        if (showPermissionRationale) {

            String message = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                // OK repeats the system request with the stored code, so
                                // onRequestPermissionsResult sees 1, 2 or 3.
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Request the permission
                                    ActivityCompat.requestPermissions(Radio77781.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                // Cancel drops the pending request, as does any other button in
                                // the default branch.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    };

            // Dismissing the dialog with back or a touch outside also drops the request.
            DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    };

            showConfirmDialog(message, clickListener, cancelListener);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Explains and then opens the system screen that grants WRITE_SETTINGS to this package. The
     * result comes back to onActivityResult under request code 50, which runs
     * setRingtoneWithPermission again with the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Explanation required
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent;
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI limits the settings screen to this app's
                                // package name.
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                // The code 50 must match the one onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index holds an item, the
     * item is not a live stream, and the device has telephony or the type is not the phone
     * ringtone. Each failure shows its own long toast; only full success starts SetRingtoneService
     * with the item, the playlist folder and the type.
     */
    private void startRingtoneService(int playlistIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {

            if (this.playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }
                if (item != null) {
                    // Live streams are refused with a message that names the sound type from
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else  {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the phone ringtone needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneSvc = new Intent(this, SetRingtoneService.class);
                            setRingtoneSvc.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneSvc.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneSvc.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneSvc);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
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
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk, the
     * network state and the current playback, in doInBackground. It returns true when any record
     * changed, so onPostExecute redraws the list once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground dereferences it for the playlist and
         * both services.
         */
        Radio77781 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist tracks = activity.playlist;
            boolean result = false;
            if (tracks != null && activity.cacheService != null) {
                // Read once per run so every item is judged against the same storage and network
                // state.
                boolean offlineEnabled = NetworkState.isStorageAvailable();
                boolean networkAllowed = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // current is true when the service plays this playlist; otherwise each item is
                    // compared with AudioItem.empty().
                    boolean current = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // scan between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(path)) {
                                CacheItem existingItem = activity.cacheService.getCacheItem(path);
                                // Refresh offline availability
                                if (existingItem.cached) {
                                    // A record marked cached loses the flag when storage is
                                    // unavailable or its file is gone.
                                    if (!(offlineEnabled && activity.isCachedFileAvailable(existingItem.fileName))) {
                                        // Saved file no longer available
                                        activity.cacheService.setItemFlag(path, false);
                                        result = true;
                                    }
                                } else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download without the cached flag gets the flag if
                                    // its file exists and is reset to NONE otherwise; both count
                                    // as a change.
                                    if (offlineEnabled && activity.isCachedFileAvailable(existingItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Refresh network status
                                CacheItem.CacheState state = existingItem.state;
                                // Queued downloads start once the network is connected, and only
                                // for downloadable items that are not live streams.
                                if (networkAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!current || !itemIsCurrent)) {
                                    // A record still PLAYING or STREAMING for an item the service
                                    // is not on is set to STOPPED.
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's record then takes STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves it unchanged through
                            // continue.
                            if (current && itemIsCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(path, playState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file availability part runs; play states
                    // are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem existingItem = activity.cacheService.getCacheItem(path);
                                // Refresh offline availability
                                if (existingItem.cached) {
                                    // The continue skips result = true, so an item whose cached
                                    // file is present counts as unchanged.
                                    if (offlineEnabled && activity.isCachedFileAvailable(existingItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(path, false);
                                } else {
                                    if (existingItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineEnabled && activity.isCachedFileAvailable(existingItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // The redraw is skipped after a cancel, when nothing changed, or without a list view;
            // otherwise every row is redrawn once.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it tests
     * whether the path the service gives for the name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Clears the pending fetch at once and posts the rest through the handler, which closes
     * progress dialog 3, fills the trackInfo fields and shows dialog 2. A null or unknown
     * StreamInfo gives only the item title and description.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";

                    // The comparison with StreamInfo.unknown() uses ==, so only that same instance
                    // is treated as having no data.
                    if (info != null && info != StreamInfo.unknown()) {

                        String eol = System.getProperty("line.separator");

                        // A current song title goes under the station title after a blank line:
                        // Station and Song give Station, two line separators, Song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; the listener, peak, max and bitrate
                        // lines follow, each ended by the separator except the last.
                        status += getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol;
                        status += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + eol;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are emptied so prepareTrackInfoDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the view from the fields set
                    // above.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch: as showTrackInfo does first, so a later save does not restart it. */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null URI other than lastBadHtml; null counts as not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int n;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                n = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                n = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                n = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(n);
    }

    /**
     * The view is looked up on first use and then cached; without it in the layout the call does
     * nothing.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Negative positions are ignored; otherwise the tapped row plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77781");
    }

    /**
     * Builds the long-press menu: each entry's group id is the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the list position, which
     * onContextItemSelected decodes. An invalid position gives no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info entry is offered only for a row that holds an item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Only add ringtone option if (1) this feature is enabled,
                // and (2) this device can place phone calls
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    // True if the phone is telephony-capable
    private boolean hasTelephony() {

        // A missing TelephonyManager counts as capable; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        TelephonyManager tm =  (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text on screen instead
     * of queueing another toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The pause button shows only when playing is true and the service is on this playlist; in
     * every other case the play button shows. Both buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean playing) {

        boolean pausing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pausing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pausing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * statusText is updated even when the title view cannot be found.
     */
    private void setTitleText(String titleText) {

        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Applies the mode to the service and to the shown playlist, stores its enum name under
     * REPEAT_MODE, where getRepeatMode reads it when a list loads, and shows the toast if one is
     * given. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the playlist repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Sets the mode on the shown playlist and on the service's playlist, which may be the same
     * object, stores the name under PLAYLIST_MODE for getPlaylistMode, and then shows the toast if
     * any.
     */
    private void setPlayOrder(Playlist.ShuffleMode playlistMode, String toastString) {

        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        Playlist playlistService = null;
        if (audioService != null)
            playlistService = audioService.getPlaylist();
        if (playlistService != null) {
            playlistService.shuffleMode = playlistMode;
        }

        // Save the playlist shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track in sync
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistService = audioService.getPlaylist();
            if (playlistService != null) {
                Playlist.prepare();
                // When the service's list is not the shown one, it must match the new list or the
                // service keeps its own; when it is the shown one, the index carry-over is
                // skipped.
                if (!playlistService.isEqualTo(playlist)) {
                    if (!playlistService.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by URI. Example: the current item at index 4 of the old list
                    // and 2 of the new gives 2.
                    int currentIndex = playlistService.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(playlistService.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Check if the current file is still in the playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list inherits the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // playerType is set to STREAM_MUSIC here and wherever this activity hands a playlist to the
            // service, matching the PLAYER_TYPE extra it sends.
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, so a blink that ended mid-cycle does not leave it
     * hidden; this needs timeView to have been found.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors audio service broadcasts in the controls; every broadcast is dropped unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {

                // Ignore
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (playState) {
                    // Preparing shows the service's title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time blinking.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // The seek bar is looked up here because onStop clears it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // Clear the title unless it is the "No Track" prompt
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Refresh track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {

                // Update seekbar
                if (seekBar != null) {
                    // The position extra defaults to 0 and is written to the seek bar, when there
                    // is one, and to the time text.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the No Track prompt; a non-empty one is blanked while the
                // service is stopped, unless the title currently shows that prompt.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, keep the title blank unless it is the "No Track" prompt
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list becomes the playlist field with the
     * stored modes, goes to the adapter and possibly to the service; NOT_LOADED starts an
     * expansion, and an expansion error ends the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it tells whether the service
                // was idle or on the old list.
                boolean isActive = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // A loaded playlist starts with the repeat mode stored under REPEAT_MODE.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the list through a static slot rather than in the intent.
                Playlist loadedPlaylist = Radio77781_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // A loaded list is saved back at once; the expanded branch skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // An active service gets the new list again, including when
                    // syncServicePlaylist returned early.
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    // Update now playing text and playback time, if appropriate
                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Falls back to building the list from the resource arrays through the manager.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isActive = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio77781_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Runs even when no list came back, so every expansion broadcast ends the progress
                // action.
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // There's nothing to do here
            } else if ("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Cancel the progress indicator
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
     * A swatch of -1 means none, and the panel keeps its background; the text color is applied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, final int toolbarTextColor) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    /**
     * A color of -1 takes the text color of the toolbar theme; a theme id of 0 leaves textColor at
     * its last value. The play, pause and stop icons and both texts then take textColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {

            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // The icon tint follows the text color unless the toolbar theme provides one
        tintColor = textColor;

        // With a toolbar theme the tint becomes the theme's accent color, with textColor passed as
        // the fallback.
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * start-service intents using the action names it reports; prev and next move only the local
     * highlight when the service is on another playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    // Play first makes this list the service's list and then asks for the
                    // highlighted track; with no playlist the index is 0, and getCurrentIndex
                    // gives -1 when nothing is highlighted.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;

                    Intent playIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null, // no URI
                                    this,
                                    audioService.getClass()
                            );

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77781");
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null, // no URI
                                    this,
                                    audioService.getClass()
                            );
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null, // no URI
                                    this,
                                    audioService.getClass()
                            );
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {

                // When the service is on this list it handles previous itself.
                if (isPlayingThisPlaylist()) {

                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, // no URI
                            this,
                            audioService.getClass()
                    );

                    startService(prevIntent);

                } else {

                    // Go to the previous track in the playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {

                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null, // no URI
                            this,
                            audioService.getClass()
                    );

                    startService(nextIntent);

                } else {

                    // Go to the next track in the playlist
                    if (playlist != null) {
                        // Without playback here the highlight moves one track forward through a
                        // MANUAL advance and the list redraws.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // Check if the list is sequential or shuffled
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Toggle shuffle state
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The stored mode, not the playlist field, decides the toggle.
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(repeatMode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Toggle repeat state
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only with a service and a playlist that matches the service's list; matches is used,
     * not identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Highlights the position, then, if the adapter has an item there and the service exists,
     * gives the service this list and sends a play intent for that index. When the service is not
     * yet bound, the same intent is used to bind and the now-playing update waits for the
     * connection.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the view makes updateNowPlaying look it up again and write the new title.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Asks the manager service to expand the resource track list. An empty list with folder, mode
     * and id is placed in the manager's static slot first, and the intent names the resource
     * arrays and the JSON file to save to. The answer comes as PLAYLIST_EXPANDED or ERROR, with
     * the refresh action showing progress meanwhile.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio77781_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77781/radio_playlist_41";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF; the PLAYLIST_EXPANDED handler then applies the stored repeat mode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id.
        expander.id = getClass().getName();

        Radio77781_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77781_track_files);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77781_track_titles);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77781_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77781_track_types);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio77781_playlist.json");
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age limit is passed
     * through as given: one day, 86400000 ms, from onCreate and onRestart, or 0 while track info
     * is shown or restored.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.action.LOAD", null,
                this, Radio77781_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio77781_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shared preference file holding the repeat and shuffle modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gives radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call and afterwards swaps its playlist, restores the scroll
     * position and then runs pending auto-play the same way playerConnection does; without a list
     * view nothing happens.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio77781));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {

                boolean isActive = playlist.matches(audioService.getPlaylist());

                // Plays only when the service is stopped or is paused on another list.
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrack(autoPlayIndex);
                }
                // The index path also clears autoPlayOnStart after the branch.
                autoPlayIndex = -1;
            } else if (autoPlayOnStart) {

                boolean isActive = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrack(0);
                }
            } else {
                // No auto-play is pending, so the method returns before the flag is touched.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Returns the stored name as a mode, or OFF when none is stored; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Fallback order: the stored PLAYLIST_MODE, then the shown list's mode, then the service's
     * mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none is stored.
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
     * Stores the first fully visible row, 0 when none is, together with the playlist's playback
     * state name and current index, in the activity-private preferences.
     */
    private void saveListPosition() {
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
     * Share is shown as an always-visible action with its icon; refresh stays only while
     * needRefresh holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // A progress request made before the menu existed is replayed here on the fresh refresh
        // item.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter returns to it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77781");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Repeat items count as handled only with a playlist; otherwise they reach the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle items apply the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share text: with a loaded track, the service's now-playing text in listening_to
                // plus the URI of a remote item; otherwise describeItem of the highlighted item.
                String status = "";

                if (audioService != null && audioService.hasTrack()) {

                    // Share currently playing item
                    String nowPlayingText =  audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (status.length() > 0) {
                                status += " ";
                            }
                            status += item1.uri;
                        }
                    }
                } else {
                    // Nothing is being played - use the highlighted item in the playlist, if any
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        status = describeItem(item1);
                    }
                }
                // Failing both, the text names the app through listening_to.
                if (status.length() == 0)
                    status = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        boolean result =  handled || super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
     * dialog 2.
     */
    void prepareTrackInfoDialog() {
            // Does nothing unless the dialog is marked as showing and its view exists. Each of the
            // five optional sections (artist, album, year, stream status, description) shows its
            // heading, rule and text when its field is non-empty and hides all three otherwise;
            // the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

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
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // before layout the ScrollView has no content height to scroll in.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
     * Runs each time dialog 2 or 3 is shown. For progress dialog 3 it starts the fetch that fits
     * the item: a StreamInfoTask for a live stream with a new URI, an AssetInfoTask on the asset
     * file, or a RemoteInfoTask on the URI.
     */
    @Override
    protected void onPrepareDialog(int dlg, Dialog dialog) {
        super.onPrepareDialog(dlg, dialog);

        if (dlg == 2) {
            prepareTrackInfoDialog();
        } else if (dlg == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio77781StreamInfoListener infoListener = new Radio77781StreamInfoListener(this, item);
                        StreamInfoTask infoTask = new StreamInfoTask(infoListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        // A live stream whose URI equals lastBadHtml skips the fetch and is shown
                        // without stream data.
                        showTrackInfo(item, StreamInfo.unknown());
                    }
                } else {
                    // Non-streaming
                    trackInfoItem = item;
                    Radio77781TrackInfoCallback infoListener = new Radio77781TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        // Asset file
                        AssetInfoTask infoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = infoTask;
                        try {
                            String fileName = item.uri;
                            // Assets sit under the playlist's folder, or the default folder when
                            // there is no playlist; an empty folder leaves the name as given.
                            // Example: folder F and URI a.mp3 open F/a.mp3.
                            String audioDir = playlist != null ? playlist.folder : "Radio77781/radio_playlist_41";
                            if (audioDir != null && !"".equals(audioDir)) {
                                // Assets in the playlist's audio folder
                                fileName = audioDir + '/' + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException fnf) {
                            // On a missing asset the fetch state is cleared and
                            // Radio77781ShowTrackInfoRunnable is posted for the item.
                            fnf.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Radio77781ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(infoListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item to fetch, Radio77781TrackInfoErrorRunnable is posted.
                if (handler != null)
                    handler.post(new Radio77781TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77781_activity_title);
    }

    /**
     * Uses audio_main; onCreate then fills its music_controls stub with radio_controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.action.SAVE", null,
                this, Radio77781_PlaylistManager.class);
        saveIntent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio77781_playlist.json");
        // The manager reads the list from its static slot, so the slot is set before the SAVE
        // intent is sent.
        Radio77781_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets up the controls and the list, restores dialog and menu state from the bundle, decides
     * auto-play from the launch intent and then either starts an asynchronous load or builds the
     * playlist at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77781_activity_title);

        // The music_controls stub is filled with radio_controls. With NO_ID the inflated
        // root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // If the stub is not there, inflation is skipped and the controls are looked up by id as
        // before.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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

        // Use a RecyclerView to render the list of tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppNameResId(this);
        }

        // restoringTrackInfo becomes true when dialog 2 was showing or a fetch was pending; it
        // forces an age limit of 0 on the load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean notificationTap = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            if (savedInstanceState == null) {
                // Only a fresh start reads AutoPlayTrack, so a rotation does not play the track
                // again.
                autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            }
            notificationTap = startIntent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch from a notification does not auto-play track 0.
        autoPlayOnStart = (savedInstanceState == null && !notificationTap);

        // When the manager is already loading, its coming broadcast supplies the list; otherwise
        // an expandable list is loaded from its JSON file and a fixed one is built now from the
        // four resource arrays.
        if (!Radio77781_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77781_track_types,
                    R.array.Radio77781_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Normally one day, 24 × 60 × 60 × 1000 = 86400000 ms; 0 while track info is shown
                // or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77781/radio_playlist_41";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio77781_track_files,
                        R.array.Radio77781_track_titles,
                        R.array.Radio77781_track_descriptions,
                        R.array.Radio77781_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Computed only on a fresh start; a recreated activity took both flags from the
                // bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77781_track_types,
                        R.array.Radio77781_track_files);
            }
            if (Radio77781_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * When the menu item does not exist yet, progressPending records the request and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean deferred = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            deferred = true;
        }
        progressPending = deferred;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the running fetch; dialog 2
     * shows the track info view; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id) {
            case 3:
                ProgressDialog loading = new ProgressDialog(this);
                dialog = loading;
                int message = R.string.getting_track_info;
                loading.setMessage(getString(message));
                loading.setIndeterminate(true);
                loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // removeDialog discards the dialog, so the next showDialog(3) builds
                            // and prepares it again.
                            removeDialog(3);
                        }
                    }
                }) ;
                break;
            case 2:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Hide dialog
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // Hide dialog
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Cancels a running info fetch and stops the blinker before the activity goes away.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;

        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }

        // Dropped so callbacks that arrive later find no service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * When the list is expandable, a manager whose last status is EXPANDED is asked to expand
     * again and one whose status is SAVED is asked to load with the one-day limit; other states
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus pmStatus = Radio77781_PlaylistManager.getStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service once, binds the cache service when no bind is held, registers the
     * three local receivers that are not yet registered, and refreshes the now-playing controls.
     */
    @Override
    public void onStart() {

        super.onStart();

        // Update this value every time the activity re-starts
        playerMode = PodcastPreferences.getPlayerType(this);
        // The two flags keep a pending bind from being repeated before its connection arrives.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            Intent intent =
                    new Intent(
                            "net.mivorio.dev278432.app406510.audio.action.START",
                            null, // no URI
                            this,
                            AudioService.class
                    );

            // The player type extra matches the STREAM_MUSIC type set on the service elsewhere in
            // this activity.
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // The bind result is stored, so a failed bind is retried at the next start and only a
            // successful one is undone in onStop.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77781.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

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

        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77781.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless a save is already
     * running, cancels the cache task, unbinds both services, unregisters the receivers, forgets
     * the cached title and seek bar views and ends the refresh progress.
     */
    @Override
    public void onStop() {

        super.onStop();

        // An expandable list already being saved by the manager is not sent again.
        boolean isSaving = playlistExpandable
                && Radio77781_PlaylistManager.isSaving(this);

        if (playlistExpandable && !isSaving) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed or pending binding is undone. Both flags reset so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are looked up again on their next use.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Acts only when the service is on this list. The title is written only when titleView is
     * null, which playTrack and onStop arrange; the time shows the position or 0:00, and while
     * playing the one-second poll restarts.
     */
    private void updateNowPlaying() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing first leaves a single pending poll even when this method runs
                        // several times.
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                // Nothing is playing now
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the list position each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * The keys here must match those onCreate reads, including the spelling LastBad7Html. The
     * scroll offset is read from the dialog's ScrollView at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending, so onCreate finds null otherwise.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Decodes a context entry: the item id is the list position and the group id is the action. An
     * id of -1 and unknown groups go to the superclass; every other group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem v) {

        int position = v.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(v);
        }

        int action = v.getGroupId();

        if (action == 6) {
            // Track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                    // reads it to start the fetch.
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (action) {
            // Sound entries first need WRITE_SETTINGS from Android 6.0 on and then storage
            // permission; the list position travels as the second value.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String status = describeItem(item);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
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
            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                        // Separate codes from RequestCodes.next() keep the play and load pending
                        // intents distinct.
                        int requestCode = RequestCodes.next();

                        Playlist playlistRef = playlist;

                        String title = item.title;

                        // The play intent is wrapped in a PendingIntent that the cache service
                        // receives with the download; it carries the track, playlist id, manager
                        // prefix, title and a pending load intent for the playlist file.
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (playlistRef != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77781_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77781_PlaylistManager.createLoadIntent(this, "Radio77781_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent reader = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (reader != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, reader);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", reader);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio77781");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Same fallback as the play-after-download entry, with AUTOPLAY false and
                        // no pending intent.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadDefault(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio77781");
                break;
            case 16:
                // Pause and stop entries act only on the row the service is currently on in this
                // list.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Stop the track and rewind its saved position
                if (audioService != null && playlist != null) {
                    // Rewinds the saved position of the row to 0, stopping playback first when the
                    // row is the one playing; the list redraws only when something changed.
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    // Deletes the cached file for the row, directly through the bound service or
                    // by a DELETE intent when it is not bound.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(v);
        }
        return true;
    }

    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService between onStart
     * and onStop.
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
     * Request code 50 is the return from the write-settings screen: a granted setting resumes the
     * pending sound request and a refused one drops it. Every code then reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            // Ringtone, notification or alarm sound

            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers the storage request made with code 1, 2 or 3: a grant starts the matching sound type
     * for the pending position, while a denial or an empty result starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every code, including ones handed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
}
