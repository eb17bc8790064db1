/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with an AudioCacheService bound alongside for downloads and cached files. In onCreate the
 * playlist is either built directly from string-array resources or requested from
 * Radio240455_PlaylistManager, whose broadcasts, handled by PlaylistManagerReceiver, later install
 * the loaded or expanded playlist, merge it with the service's state and refresh the list. onStart
 * binds both services and registers three local broadcast receivers, and onStop unregisters them,
 * unbinds and saves the playlist, so the service fields are only dependable between those two
 * calls. Player broadcasts update the title, elapsed time, seek bar and play/pause buttons. The
 * context menu routes track actions to ringtone setting behind permission checks, sharing, track
 * info dialogs and cache operations.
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

public class Radio240455
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession cacheSession;
    /**
     * Resource id of the app name, used in share text when no track text can be built; -1 means it
     * has not been looked up yet, and onCreate fills it in on the first pass.
     */
    int fallbackTitleId = -1;
    /**
     * The ringtone request type (1 ringtone, 2 notification sound, 3 alarm sound) and its track
     * index are parked here while a permission dialog, the system permission prompt or the
     * write-settings screen is open. Both are -1 when nothing is pending, and every outcome
     * (grant, deny, cancel) resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private int toolbarSwatch;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * These track fields hold what the track info dialog (id 2) shows. showTrackInfo fills them,
     * prepareTrackInfoDialog reads them, and onSaveInstanceState and onCreate carry them across a
     * recreation, so an open dialog reappears with the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean trackInfoShowing;
    /**
     * A live stream's uri is compared with this value by isNewHtml to decide whether
     * onPrepareDialog starts a StreamInfoTask or shows unknown stream info at once. It is saved
     * and restored under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * The item whose info the progress dialog (id 3) is fetching. It is non-null only while a
     * fetch is requested or running, and when it is restored in onCreate the playlist load uses a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshList first has both a playlist and a service consumes it and
     * resets it to -1, so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources call for expansion through the playlist manager. It gates
     * loading in onCreate and onRestart, saving in onStop, and the refresh menu item.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu checks it and applies the progress once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept in the options menu; it is saved in the instance state
     * so the menu looks the same after recreation.
     */
    private boolean refreshNeeded;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    private SetRingtoneReceiver ringtoneReceiver;
    private Radio240455.CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    /**
     * True on a fresh launch that did not come from the notification. Track 0 then plays once a
     * playlist and a service are both present, but only when the service is stopped or is paused
     * on another playlist.
     */
    private boolean autoPlayPending;
    private boolean serviceBinding = false;
    private Toast toast = null;

    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private LocalBroadcastManager localBroadcast;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Both colours start at this literal and are replaced by applyThemeColors, which onCreate
     * calls with -1 and onToolbarSwatchReady calls with the swatch's accent colour.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Each flag decides whether onCreateContextMenu adds the matching entry, and
     * onContextItemSelected checks the same flag again before acting, so a flag that is false
     * blocks the action both ways.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Blink phase for the paused time text; the blinker runnable shows the text when this is true,
     * hides it when false, and flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so its posts run on that thread's looper. It is
     * used to remove the progress dialog after onPrepareDialog has returned and to show track info
     * after a fetch.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it syncs the UI, shares the playlist with the service
     * in whichever direction fits, and then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; everything below checks audioService
            // for null before using it, which also covers a reference that yields nothing.
            Radio240455.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio240455.this.serviceBound = true;
            // The UI is synced first, so title, time and buttons reflect what the service was
            // already doing before this screen bound.
            Radio240455.this.updateNowPlaying();
            // A Paused broadcast sent while this screen was unbound never reached it, so the
            // blinker is started here when the service is paused on this screen's playlist.
            if (Radio240455.this.audioService != null && Radio240455.this.isPlaylistPlaying()
                    && Radio240455.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio240455.this.blinker != null) {
                    Radio240455.this.blinker.start();
                }
            }
            if (Radio240455.this.playlist != null && Radio240455.this.audioService != null) {
                Playlist servicePlaylist = Radio240455.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches this one, this
                // screen adopts the service's instance so both share the current index and state.
                // If the service holds nothing, it gets this screen's playlist. A non-empty
                // playlist that does not match is left in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio240455.this.playlist.matches(servicePlaylist)) {
                        Radio240455.this.playlist = servicePlaylist;
                        Radio240455.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        Radio240455.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio240455.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio240455.this.audioService.setPlaylist(Radio240455.this.playlist);
                    Radio240455.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Radio240455.this.audioService.setAutoPlay(false);
                }
                // && binds tighter than ||, so this reads "stopped, or (paused and on another
                // playlist)". Example: the service is paused on this same playlist, so the result
                // is false and auto-play does not interrupt it; paused on a different playlist, it
                // is true.
                boolean canAutoPlay = Radio240455.this.audioService.isStopped() || Radio240455.this.audioService.isPaused() && !Radio240455.this.playlist.matches(Radio240455.this.audioService.getPlaylist());
                // An explicit track from the intent takes priority over the default track 0. Both
                // markers are cleared even when canAutoPlay is false, so a later reconnect never
                // replays them.
                if (Radio240455.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) Radio240455.this.playTrack(Radio240455.this.autoPlayTrack);
                    Radio240455.this.autoPlayTrack = -1;
                    Radio240455.this.autoPlayPending = false;
                    return;
                }
                if (Radio240455.this.autoPlayPending) {
                    if (canAutoPlay) Radio240455.this.playTrack(0);
                    Radio240455.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio240455.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder scheme as the player connection. Unlike there, cacheService is used
            // right away without a null check.
            Radio240455.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio240455.this.cacheServiceBound = true;
            // The service is switched to the shared cache file first, and then this screen's own
            // cache file is loaded when it is available.
            Radio240455.this.cacheService.switchCurrentFile("audio_cache.dat");
            Radio240455.this.cacheService.loadFileIfAvailable("Radio240455_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio240455.this.cacheServiceBound = false;
            // The cache session belongs to a bound service, so it is dropped when the binding
            // goes.
            Radio240455.this.cacheSession = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio240455.this.timeText != null) {
                // INVISIBLE keeps the text's space, so the controls do not shift while it blinks.
                Radio240455.this.timeText.setVisibility(Radio240455.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                // The phase flips after each use. Starting from false, the first tick hides the
                // text, the next shows it, and so on, until stop is called and the caller forces
                // the text visible.
                Radio240455.this.blinkOn = !Radio240455.this.blinkOn;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop reschedules itself only while the service reports playing, so it ends on
            // its own at pause or stop. updateNowPlaying and the Playing broadcast start it again.
            if (Radio240455.this.audioService != null) {
                if (Radio240455.this.seekBar != null) {
                    int position = Radio240455.this.audioService.getPosition();
                    // -1 means the service has no position yet; the text then shows "0:00".
                    if (position != -1) {
                        Radio240455.this.seekBar.setProgress(position);
                        Radio240455.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio240455.this.seekBar.setProgress(position);
                        Radio240455.this.setTimeText("0:00");
                    }
                    if (Radio240455.this.audioService.isPlaying()) {
                        Radio240455.this.seekBar.postDelayed(Radio240455.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time text view instead.
                int position = Radio240455.this.audioService.getPosition();
                if (position != -1) {
                    Radio240455.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio240455.this.setTimeText("0:00");
                }
                if (Radio240455.this.audioService.isPlaying()) {
                    Radio240455.this.timeText.postDelayed(Radio240455.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Tells MivorioActivity that this screen does not take part in the custom window colour
     * handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before API 23 (M) there is no write-settings permission, so the check always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back presses and taps outside, where neither button fires.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener resultListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, resultListener)
            .setNegativeButton(android.R.string.cancel, resultListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Parks the request and explains why the system write-settings screen is needed. OK opens that
     * screen for this package with request code 50, and onActivityResult picks the request up
     * again; Cancel or dismissal drops it.
     */
    private void showWriteSettingsDialog(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        Radio240455.this.startActivityForResult(intent, 50);
                        return;
                    }
                case Dialog.BUTTON_NEGATIVE:
                default:
                    Radio240455.this.pendingRequestType = -1;
                    Radio240455.this.pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio240455.this.pendingRequestType = -1;
                Radio240455.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request code 50 returns from the write-settings screen. When the permission is now granted
     * and a request is parked, the flow continues with the storage-permission step; when it is
     * still denied, the parked request is dropped. Other codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                        this.setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                    }
                }
                else {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes 1, 2 and 3 are the ringtone request types that setRingtoneWithPermission
     * passed as request codes, so each maps straight to its RingtoneManager type. A refusal or an
     * empty result (the prompt was interrupted) does nothing. The parked request is cleared after
     * every result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Second gate of the ringtone flow, after write settings. Without storage permission it either
     * shows the rationale dialog first or asks the system directly, using requestType as the
     * request code so onRequestPermissionsResult can map the answer back. With permission it sets
     * the sound at once and clears the parked request.
     */
    private void setRingtoneWithPermission(int requestType, int trackNumber) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackNumber;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio240455.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio240455.this.pendingRequestType);
                                return;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Radio240455.this.pendingRequestType = -1;
                                Radio240455.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio240455.this.pendingRequestType = -1;
                        Radio240455.this.pendingTrackIndex = -1;
                    }
                }
                );
                return;
            }
            // Returns without clearing the parked request, since onRequestPermissionsResult still
            // needs the track index.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Types outside 1 to 3 fall to the default and do nothing, but the parked request is still
        // cleared below.
        switch (requestType) {
            case 1: {
                this.setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks each precondition in turn and shows a toast for the first that fails: external
     * storage mounted, a playlist, a valid index, not a live stream, and a phone radio when the
     * type is TYPE_RINGTONE. Notification and alarm sounds are allowed without a radio. The actual
     * work goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (hasExternalStorage()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. The callers only pass the
     * three types handled here; anything else throws IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return this.getString(resId);
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager is treated as having a radio. A phone type of
        // PHONE_TYPE_NONE means no radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as read-only or
     * removed, counts as no storage.
     */
    private static boolean hasExternalStorage() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Radio240455.parentChecker.isReachable(this, "material");
    }

    /**
     * The candidate parent activity classes come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * super is not called, so whatever MivorioActivity does on this hint does not happen on this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000, or one
     * day; onCreate passes 0 while track info is showing or being fetched. The result arrives as a
     * broadcast in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long defaultMaxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.action.LOAD", null, this, Radio240455_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio240455_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMillis);
        this.startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean fromNotification;
        super.onCreate(savedInstanceState);

        // Fetched before any receiver registration, since onStart and onStop go through it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        boolean startingTrackInfo = false;
        this.setToolbarTitle(R.string.Radio240455_activity_title);
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id given in radio_controls.
            musicControls.setInflatedId(View.NO_ID);
            // inflate swaps the stub for the controls layout; if it yields nothing, the stub is
            // hidden so no empty space remains.
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons are found lazily and null-checked, because the inflated controls layout may
        // not contain all of them; updatePlayButtons uses the same lazy lookup later.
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
        // recyclerView has no null check here; later code calls getAdapter on it directly, so the
        // layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackTitleId == -1) {
            this.fallbackTitleId = AppUtils.getAppNameResId(this);
        }
        // Restores the track info dialog state, the pending fetch, the title text and the
        // refresh-menu flags saved by onSaveInstanceState. A restored pending item marks that a
        // fetch was in progress, which forces a fresh playlist load further down.
        if (savedInstanceState != null) {
            this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                startingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so recreating the screen, for
            // example on rotation, does not restart the track.
            if (savedInstanceState == null) this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a normal launch gives savedInstanceState null and fromNotification false, so
        // this is true. Opening from the notification or recreating the screen gives false, so
        // whatever is playing is left alone.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, this screen decides whether to expand. An expandable playlist
        // is loaded through the manager and arrives by broadcast; otherwise the playlist is built
        // at once from the track arrays and shown. When the manager is already busy, its pending
        // broadcast delivers the playlist.
        if (!Radio240455_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio240455_track_types, R.array.Radio240455_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(this.trackInfoShowing || startingTrackInfo ? 0L : 86400000L);
            }
            else {
                // Built synchronously with the stored shuffle mode, repeat OFF, and the class name
                // as id; the id is what other code uses to match this playlist against the
                // service's.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio240455/radio_playlist_109";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Radio240455_track_files,
                        R.array.Radio240455_track_titles, R.array.Radio240455_track_descriptions,
                        R.array.Radio240455_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        }
        else {
            // A recreated screen keeps its saved expandable and refresh flags; only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio240455_track_types, R.array.Radio240455_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio240455_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // getDefaultDisplay can return null, so the rotation stays -1 in that case.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 means no swatch colour yet, so the toolbar theme's text colour is used.
        this.applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio240455_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binding and receiver registration are each guarded by a flag or a null field, so a repeated
     * onStart never binds or registers twice. onStop undoes all three and resets the guards.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bindService while one is already in flight; both flags are
        // reset in onStop.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and player-type extra go to the service through the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // Holds bindService's return value, so a bind that failed is tried again on the next
        // onStart and onStop only unbinds a bind that was accepted.
        if (!this.cacheBindRequested) {
            this.cacheBindRequested = this.bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio240455.this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, which lets the next onStart register it again.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Uses whatever audioService reference is held, which may still be the one from before the
        // last onStop.
        this.updateNowPlaying();
    }

    /**
     * When coming back from the stopped state, an expandable playlist is brought up to date from
     * the manager's status: EXPANDED starts a new expansion, SAVED reloads the saved file with a
     * one-day maximum age, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio240455_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long thresholdMillis = 86400000L;
                this.loadPlaylist(thresholdMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that this stop is part of a configuration change; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts it, so the service has the playlist by the time it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.action.SAVE", null, this, Radio240455_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio240455_playlist.json");
        Radio240455_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases both bindings and all three receivers, and drops the cached view
     * references.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio240455_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // serviceBinding is set before each bindService from this screen, so this unbind always
        // pairs with an earlier bind, even when the connection never completed.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
            this.cacheServiceBound = false;
            this.cacheService = null;
        }
        // The blinker may have left the time text hidden, so it is forced visible before stopping.
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.timeText != null) {
                this.timeText.setVisibility(View.VISIBLE);
            }
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these forces fresh lookups on the next start; a null titleText is also what
        // lets updateNowPlaying rewrite the title.
        this.titleText = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Cancels any info fetch so its result cannot reach a destroyed screen, and drops the service
     * reference that onStop left in place.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the two managed dialogs: 2 is the track info dialog and 3 is the indeterminate
     * "getting track info" progress. Their content is filled in onPrepareDialog, which runs on
     * every showDialog, not just the first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept, because prepareTrackInfoDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio240455.this.trackInfoShowing = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio240455.this.trackInfoShowing = false;
                            }
                        }
                        )
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes the dialog, so the next
                // showDialog(3) builds a new one and onPrepareDialog starts a new fetch. The
                // cleanup only runs while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio240455.this.metadataTask != null) {
                            Radio240455.this.metadataTask.cancel(true);
                            Radio240455.this.metadataTask = null;
                            Radio240455.this.pendingItem = null;
                            Radio240455.this.removeDialog(3);
                        }
                    }
                }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the track fields; the track info pieces call it before
     * showDialog(2), and onPrepareDialog does it for that dialog.
     */
    void prepareTrackInfoDialog() {
                // Skips the work when the dialog is not meant to be showing or has not been
                // inflated.
                if (!this.trackInfoShowing || this.trackInfoView == null) return;
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title falls back to the track_has_no_title string; the title
                    // row is never hidden.
                    text.setText((this.trackTitle == null || this.trackTitle.length() <= 0) ? this.getString(R.string.track_has_no_title) : this.trackTitle);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text only when non-empty.
                // Otherwise all three are GONE so no blank row remains.
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // Only the description can make the dialog tall enough to scroll. The
                        // scroll is posted so it runs after layout, restoring the offset saved in
                        // onSaveInstanceState, or 0 for fresh info.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio240455.this.trackInfoScrollY);
                                }
                            }
                            );
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
    }

    /**
     * For dialog 3 it picks a fetch by item type. A live stream whose uri differs from lastHtml
     * gets a StreamInfoTask, and a repeated one shows unknown stream info at once. An asset is
     * read from an opened file descriptor by AssetInfoTask, and anything else goes to
     * RemoteInfoTask by uri. Each listener later calls back into showTrackInfo or the other track
     * info methods.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                this.prepareTrackInfoDialog();
                return;
            }
            case 3: {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask.ResultListener infoListener = new Radio240455StreamInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            this.metadataTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }
                        this.showTrackInfo(item, StreamInfo.unknown());
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoCallback infoListener = new Radio240455TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.metadataTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Example: folder "Radio240455/radio_playlist_109" and uri "a.mp3"
                            // give "Radio240455/radio_playlist_109/a.mp3"; a null or empty folder
                            // leaves the bare file name.
                            String dirName = this.playlist != null ? this.playlist.folder : "Radio240455/radio_playlist_109";

                            String path = dirName != null && !"".equals(dirName) ? dirName + "/" + fileName : fileName;
                            assetTask.execute(this.getAssets().openFd(path));
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){

                                    @Override
                                    public void run() {
                                        Radio240455.this.removeDialog(3);
                                    }
                                }
                                );
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                    this.metadataTask = remoteTask;
                    remoteTask.execute(item.uri);
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed the same deferred way.
                if (this.handler == null) break;
                this.handler.post(new Runnable(){

                    @Override
                    public void run() {
                        Radio240455.this.removeDialog(3);
                    }
                }
                );
                break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored. The play is
     * logged with fixed "Radio" / "Play" strings.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventPrefix();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio240455");
    }

    /**
     * Each entry uses its group id as the action and its item id as the adapter position, which is
     * how onContextItemSelected knows which track to act on. The track info entry is added only
     * when the item exists, and each sound or share entry only when its flag allows it, with a
     * phone radio also needed for the ringtone entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasPhoneRadio()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track position, and -1 means the item did not come from the track
     * menu. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 play, download, cancel,
     * pause, stop, reset or delete a track. Every listed group returns true even when its checks
     * did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The flag is checked again, then the write-settings permission is checked before the
            // storage permission. Example: on API 23+ without write access the settings dialog
            // opens first, and onActivityResult continues with setRingtoneWithPermission.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, position);
                    } else {
                        this.showWriteSettingsDialog(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, position);
                    } else {
                        this.showWriteSettingsDialog(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, position);
                    } else {
                        this.showWriteSettingsDialog(3, position);
                    }
                }
                break;
            }
            // The share text is built like the now-playing text; when the item yields nothing, the
            // text becomes "listening to" plus the app name. Missing playlist or item shows an
            // error toast and nothing is shared.
            case 4: {
                if (!this.shareAllowed) break;
                serviceIntent = null;
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    if (selected != null) {
                        String songName = this.buildNowPlayingText(selected);
                        if (songName.length() == 0) {
                            songName = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackTitleId));
                        }
                        serviceIntent = new Intent("android.intent.action.SEND");
                        serviceIntent.setType("text/plain");
                        serviceIntent.putExtra("android.intent.extra.TEXT", songName);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (serviceIntent == null) break;
                this.startActivity(serviceIntent);
                break;
            }
            // The item is parked in pendingItem before showDialog(3), because onPrepareDialog
            // reads it from there to start the fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    if (selected != null) {
                        this.pendingItem = selected;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download-then-play, offered only for remote items that are not live streams. A
            // PendingIntent for AudioService's PLAY action is built with the index, player type,
            // playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
            // playlist. It rides along with the download, through the bound cache service or a
            // DOWNLOAD start intent. Each PendingIntent gets its own RequestCodes.next() value, so
            // they stay separate from each other.
            case 11: {
                if (this.playlist == null) break;
                AudioItem selected = this.playlist.getItem(position);
                if (selected == null || !selected.isRemote() || selected.type.isLiveStream()) break;
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String songName = selected.title;
                Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                if (currentPlaylist != null) {
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio240455_PlaylistManager.getActionPrefix());
                if (songName != null && !songName.isEmpty()) {
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", songName);
                }
                Intent loadIntent = Radio240455_PlaylistManager.createLoadIntent(this, "Radio240455_playlist.json");
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent result = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (result == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(selected.uri, false, true, result);
                } else {
                    Intent startDownloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    startDownloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                    startDownloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                    startDownloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", result);
                    this.startService(startDownloadIntent);
                }
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio240455");
                break;
            }
            // Download only, with the same remote and not-live restriction; the bound service is
            // used directly when present, otherwise a DOWNLOAD intent with AUTOPLAY false starts
            // the cache service.
            case 12: {
                if (this.playlist == null) break;
                AudioItem selected = this.playlist.getItem(position);
                if (selected == null || !selected.isRemote() || selected.type.isLiveStream()) break;
                if (this.cacheService != null) {
                    this.cacheService.downloadDefault(selected.uri);
                    break;
                }
                serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                this.startService(serviceIntent);
                break;
            }
            // Cancelling needs the bound cache service; without it this does nothing.
            case 13: {
                if (this.playlist == null) break;
                if (this.cacheService == null) break;
                AudioItem selected = this.playlist.getItem(position);
                if (selected == null) break;
                this.cacheService.cancelDownload(selected.uri);
                break;
            }
            case 14:
            case 15: {
                this.playTrack(position);
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio240455");
                break;
            }
            // Pause and stop act only when the service is on this playlist and the chosen position
            // is the current track, so they never affect another track's playback.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            }
            // Resets a track's saved progress to 0. The current track of this playlist is also
            // stopped; any other track only has its progress reset, which needs the cache service.
            // The list is redrawn only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE start intent
            // when not bound.
            case 19: {
                if (this.playlist == null) break;
                AudioItem selected = this.playlist.getItem(position);
                if (selected == null) break;
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(selected.uri);
                    break;
                }
                serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                this.startService(serviceIntent);
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True when the service's playlist matches this one, whatever its playback state; callers use
     * it to tell whether service broadcasts and actions concern this screen.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * refreshNeeded; its reference is stored so refresh progress can expand its action view, and
     * progress requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuItem item;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, optionsMenu);
        if (this.shareVisible) {
            item = optionsMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = optionsMenu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, optionsMenu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * handled decides whether super also sees the item. The shuffle cases leave it false, so those
     * items still reach MivorioActivity after being applied here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serviceIntent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio240455");
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            // Always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text. With a track in the service it is "listening to" plus the now-playing
            // text (unless that text is the no_track string), followed by the uri of a remote
            // item. Example: text "Song" and a remote uri give "listening to Song" + " " + uri.
            // Without a service track it comes from the playlist's current item; when still empty
            // it falls back to the app name.
            case R.id.share: {
                String ts = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String fileText = this.audioService.getNowPlayingText();
                    if (fileText != null && fileText.length() > 0 && !fileText.equals(this.getString(R.string.no_track))) {
                        ts = this.getString(R.string.listening_to, fileText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (ts.length() > 0) {
                            ts = ts + " ";
                        }
                        ts = ts + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    ts = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (ts.length() == 0) {
                    ts = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackTitleId));
                }
                serviceIntent = new Intent("android.intent.action.SEND");
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra("android.intent.extra.TEXT", ts);
                this.startActivity(serviceIntent);
                handled = true;
                break;
            }
            // Last case, so there is no break; the stop intent goes to the service only when it is
            // known.
            case R.id.stop: {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; album "B"
     * and year "2001" without artist give "Song (B, 2001)". A remote item adds a space and its
     * uri. With no title the uri alone is used. The result is wrapped in listening_to, or "" when
     * nothing was found, which callers treat as "use the fallback".
     */
    private String buildNowPlayingText(AudioItem item) {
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A late ad load fills the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the player broadcasts registered in onStart. Everything is ignored unless the
     * service's playlist matches this screen's, so another screen's playback never changes this
     * one's controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio240455.this.isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; a missing or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                    // A new track is starting: title from the service, pause button shown,
                    // blinking stopped with the text visible, and progress reset to "0:00".
                    case Preparing: {
                        if (Radio240455.this.audioService != null) {
                            Radio240455.this.setTitleText(Radio240455.this.audioService.getNowPlayingText());
                        }
                        Radio240455.this.updatePlayButtons(true);
                        if (Radio240455.this.blinker != null && Radio240455.this.timeText != null) {
                            Radio240455.this.blinker.stop();
                            Radio240455.this.timeText.setVisibility(View.VISIBLE);
                        }
                        if (Radio240455.this.seekBar != null) {
                            Radio240455.this.seekBar.setProgress(0);
                        }
                        Radio240455.this.setTimeText("0:00");
                        break;
                    }
                    // The seek bar is looked up again, since onStop cleared the field. The title
                    // is cleared unless it already shows the no_track string.
                    case Stopped: {
                        if (Radio240455.this.seekBar == null) {
                            Radio240455.this.seekBar = (SeekBar)Radio240455.this.findViewById(R.id.seekbar);
                        }
                        if (Radio240455.this.seekBar != null) {
                            Radio240455.this.seekBar.setProgress(0);
                        }
                        Radio240455.this.setTimeText("0:00");
                        Radio240455.this.updatePlayButtons(false);
                        if (Radio240455.this.blinker != null && Radio240455.this.timeText != null) {
                            Radio240455.this.blinker.stop();
                            Radio240455.this.timeText.setVisibility(View.VISIBLE);
                        }
                        if (Radio240455.this.statusText != null && !Radio240455.this.statusText.equals(Radio240455.this.getString(R.string.no_track))) {
                            Radio240455.this.setTitleText("");
                        }
                        break;
                    }
                    // updateNowPlaying also restarts the once-a-second progress loop.
                    case Playing: {
                        Radio240455.this.updateNowPlaying();
                        Radio240455.this.updatePlayButtons(true);
                        if (Radio240455.this.blinker != null && Radio240455.this.timeText != null) {
                            Radio240455.this.blinker.stop();
                            Radio240455.this.timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        Radio240455.this.updatePlayButtons(false);
                        if (Radio240455.this.blinker != null) {
                            Radio240455.this.blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list, so the row for the current track reflects
                // the new state.
                RecyclerView.Adapter adapter = Radio240455.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio240455.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio240455.this.seekBar.setProgress(seekPosition);
                    Radio240455.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio240455.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio240455.this.getString(R.string.no_track);
                } else if (Radio240455.this.audioService != null && Radio240455.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio240455.this.statusText != null && !Radio240455.this.statusText.equals(Radio240455.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Radio240455.this.setTitleText(nowPlaying);
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio240455.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * A null uri never counts as new. This method only compares; nothing in it stores the uri into
     * lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * -1 means the swatch has no background colour, and the controls keep theirs; the accent value
     * goes on to applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.toolbarSwatch = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        this.applyThemeColors(accentColor);
    }

    /**
     * With -1 the colour is the toolbar theme's text colour, and if that theme attribute does not
     * resolve, themeColor keeps its previous value. The accent is derived from the theme with
     * themeColor as fallback. Play, pause and stop are tinted with SRC_IN, and title and time text
     * take the same colour.
     */
    private void applyThemeColors(int swatchAccentColor) {
        if (swatchAccentColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.themeColor = swatchAccentColor;
            }
        } else {
            this.themeColor = swatchAccentColor;
        }
        this.accentColor = this.themeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.themeColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.stop)) != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file on disk at the service's
     * cache path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedPath(fileName)).exists();
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Radio240455 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The null checks use this snapshot, but the loops read activity.playlist again, so
            // the playlist must not change while the task runs.
            Playlist listForSync = this.activity.playlist;
            boolean changed = false;
            if (listForSync != null && this.activity.cacheService != null) {
                // Read once per run; it decides whether queued entries start downloading in this
                // pass.
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playlistIsPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared instead
                    // of the service's current track.
                    AudioItem currentItem = playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (null == item) continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // A DOWNLOADED entry whose flag is not set gets the flag when its file
                        // exists, or drops back to NONE when it does not; both cases count as a
                        // change.
                        if (this.activity.cacheService.isTracked(uri)) {
                            CacheItem ci = this.activity.cacheService.getCacheItem(uri);
                            // A temporary entry loses its temporary flag when its file is gone.
                            if (ci.cached) {
                                if (!this.activity.cachedFileExists(ci.fileName)) {
                                    this.activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (this.activity.cachedFileExists(ci.fileName)) {
                                    this.activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // A queued entry starts downloading only when downloads are allowed
                            // and it is remote and not live. A PLAYING or STREAMING entry that is
                            // not the current track of this playlist is set to STOPPED, so only
                            // one row shows as active.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.downloadDefault(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrent)) {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and left unchanged when stopped.
                        if (!playlistIsPlaying || !isCurrent) continue;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                        } else {
                            if (!this.activity.audioService.isPaused()) continue;
                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                    }
                } else {
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (null == item) continue;
                        String uri = item.uri;
                        if (!this.activity.cacheService.isTracked(uri)) continue;
                        CacheItem ci = this.activity.cacheService.getCacheItem(uri);
                        if (ci.cached) {
                            if (this.activity.cachedFileExists(ci.fileName)) continue;
                            this.activity.cacheService.setItemFlag(uri, false);
                        } else {
                            if (ci.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (this.activity.cachedFileExists(ci.fileName)) {
                                this.activity.cacheService.setItemFlag(uri, true);
                            } else {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when a state changed and the task was not cancelled, for
         * example by onStop.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean fileChanged = (Boolean)result;
            if (!this.isCancelled() && fileChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the scroll position and player state before clearing the configuration-change mark.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainedInstance = false;
    }

    /**
     * The first fully visible row is stored as "listIndex", with -1 (no such row) stored as 0,
     * along with the playlist's state name and current index. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The scroll offset is read only while the track info dialog shows. Otherwise the key is left
     * out and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and plays its current index, or index 0
     * without a playlist. Previous and next go to the service when it is on this playlist;
     * otherwise they only move the playlist's current index and redraw. Shuffle toggles; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent serviceIntent;
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    this.startService(serviceIntent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio240455");
                }
            } else if (id == R.id.pause) {
                if (this.audioService == null) return;
                serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            } else if (id == R.id.stop) {
                if (this.audioService == null) return;
                serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            } else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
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
                if (this.isPlaylistPlaying()) {
                    serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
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
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String warningMessage = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, warningMessage);
                } else {
                    String warningMessage = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, warningMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        String warningMessage = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, warningMessage);
                        break;
                    }
                    case ONE_TRACK: {
                        String warningMessage = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, warningMessage);
                        break;
                    }
                    case ALL_TRACKS: {
                        String warningMessage = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, warningMessage);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Without the menu item the request is only remembered; onCreateOptionsMenu calls this again
     * once the item exists, which then clears the flag.
     */
    private void showRefreshAction() {
        this.progressPending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * The first call creates the adapter with this screen as item, context-menu and click
     * listener; later calls only swap the playlist. The scroll position is restored, then pending
     * auto-play runs with the same stopped-or-paused-elsewhere rule as onServiceConnected. Without
     * a service nothing is consumed, so onServiceConnected can handle it later.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (null == this.recyclerView.getAdapter()) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio240455));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean serviceIsForPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !serviceIsForPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean serviceIsForPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !serviceIsForPlaylist) {
                    this.playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The playlist index is set even when the service is absent, so the list shows the selection.
     * Playback needs the adapter's item at that index and a service reference. When unbound, the
     * same play intent is used to bind and the UI update waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            this.startService(serviceIntent);
            // Clearing the view reference lets updateNowPlaying write the new track's title.
            this.titleText = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    /**
     * Only acts when the service is on this playlist. The title is written only when titleText is
     * null, so a broadcast-set title is not overwritten. The progress loop is removed before being
     * posted, so two loops never run at once.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.titleText == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.removeCallbacks(this.progressUpdater);
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Pause shows only while playing and the service is on this playlist; in every other case play
     * shows. The two buttons are never both visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Holds "PLAYLIST_MODE" and "REPEAT_MODE", which survive restarts and override the modes of a
     * freshly loaded playlist.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A playlist with folder, source, modes and id but no tracks is handed over through the
     * manager's static setter, together with the resource ids of the track arrays. The manager
     * expands it and saves it afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio240455_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio240455/radio_playlist_109";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio240455_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240455_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240455_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240455_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240455_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio240455_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * The stored name wins. Without one, the current playlist's mode is used, then the service's,
     * then SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (result == null) {
            result = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return result;
    }

    /**
     * The stored repeat mode, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saved by savePlaylistState, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int id = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(id);
            }
        }
    }

    /**
     * The time view is found lazily; with no such view the text is dropped.
     */
    private void setTimeText(String text) {
        if (this.timeText == null) {
            this.timeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(text);
        }
    }

    /**
     * statusText is updated first, so the saved state keeps the text even when the title view is
     * missing.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleText == null) {
            this.titleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(text);
        }
    }

    /**
     * The mode is set on this screen's playlist and on the service's, which may be the same
     * object, and then stored as the preference that getPlaylistMode reads first. The toast
     * appears only with a message, so menu choices change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String warningMessage) {
        Playlist localPlaylist;
        SharedPreferences prefs;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        localPlaylist = null;
        if (this.audioService != null) {
            localPlaylist = this.audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
        }
        if ((prefs = this.getAudioPreferences()) != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (warningMessage != null && warningMessage.length() > 0) {
            this.showToast(warningMessage);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == this.toast) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != this.toast) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The service, the playlist and the stored preference all get the new repeat mode, so a later
     * load or expansion keeps it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String warningMessage) {
        SharedPreferences prefs;
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        if ((prefs = this.getAudioPreferences()) != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (warningMessage != null && warningMessage.length() > 0) {
            this.showToast(warningMessage);
        }
    }

    /**
     * Called with a fetch result, or directly for a repeated live stream with unknown info. The
     * work is posted to the handler, which runs it on the thread that created the activity: it
     * removes the progress dialog, fills the track fields and shows dialog 2, whose
     * onPrepareDialog then fills the views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    Radio240455.this.removeDialog(3);
                    String shoutcastInfo = "";
                    // With stream info, the stream's song title follows the item title after a
                    // blank line. The shoutcast text lists online status, current and unique
                    // listeners, peak, maximum and bitrate, one per line; a status of 0 counts as
                    // offline.
                    if (null != streamInfo && streamInfo != StreamInfo.unknown()) {
                        String sep = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio240455.this.trackTitle = item.title + sep + sep + streamInfo.getSongTitle();
                        } else {
                            Radio240455.this.trackTitle = item.title;
                        }
                        shoutcastInfo = Radio240455.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + Radio240455.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + sep + Radio240455.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + sep + Radio240455.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + sep + Radio240455.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        Radio240455.this.trackTitle = item.title;
                    }
                    Radio240455.this.trackShoutcast = shoutcastInfo;
                    // Stream info has no artist, album or year, so those rows are emptied and
                    // prepareTrackInfoDialog hides them.
                    Radio240455.this.trackArtist = "";
                    Radio240455.this.trackAlbum = "";
                    Radio240455.this.trackYear = "";
                    Radio240455.this.trackDescription = item.description;
                    Radio240455.this.trackInfoScrollY = 0;
                    Radio240455.this.trackInfoShowing = true;
                    Radio240455.this.showDialog(2);
                    Radio240455.this.isNewHtml(item.uri);
                }
            }
            );
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first; the track info pieces call it. */
    void clearTrackInfo() {
        this.metadataTask = null;
        this.pendingItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // Keeps the current track and player state when the service already plays this playlist
    private void mergePlaylistState(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before the playlists are compared.
                Playlist.prepare();
                // When the service's playlist is this screen's own playlist, indexes are not
                // remapped; when it is unrelated to the new one, the method returns before handing
                // anything to the service.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the item the service is
                    // playing. Otherwise the playing item is searched in the new playlist, first
                    // as an item and then by uri. Example: the new playlist moved the playing
                    // track from 3 to 5, so indexOf finds 5 and that becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the index was left alone.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached whenever a service and a new playlist exist, also when the service had no
            // playlist yet.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED install the manager's playlist with the
     * stored modes, merge it with the service's state and refresh the list; LOADED also saves it
     * again and updates the now-playing UI and blinker. NOT_LOADED starts an expansion instead,
     * and an ERROR with ERROR_EXPANDING only hides the refresh progress.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceIsForPlaylist;
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it tells whether the service was
                // on the old playlist, or had none, and should be moved to the new one.
                serviceIsForPlaylist = Radio240455.this.audioService != null && (Radio240455.this.audioService.getPlaylist() == null || Radio240455.this.audioService.getPlaylist().matches(Radio240455.this.playlist));
                Playlist.RepeatMode repeatMode = Radio240455.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio240455.this.getPlaylistMode();
                Playlist newPlaylist = Radio240455_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    Radio240455.this.playlist = newPlaylist;
                    Radio240455.this.playlist.repeatMode = repeatMode;
                    Radio240455.this.playlist.shuffleMode = shuffleMode;
                    Radio240455.this.mergePlaylistState(Radio240455.this.playlist);
                    Radio240455.this.refreshList();
                    Radio240455.this.savePlaylist();
                    if (serviceIsForPlaylist) {
                        Radio240455.this.audioService.setPlaylist(Radio240455.this.playlist);
                        Radio240455.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    Radio240455.this.updateNowPlaying();
                    if (Radio240455.this.audioService != null && Radio240455.this.isPlaylistPlaying() && Radio240455.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio240455.this.blinker != null) {
                        Radio240455.this.blinker.start();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio240455.this.expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceIsForPlaylist = Radio240455.this.audioService != null && (Radio240455.this.audioService.getPlaylist() == null || Radio240455.this.audioService.getPlaylist().matches(Radio240455.this.playlist));
                Playlist.RepeatMode repeatMode = Radio240455.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio240455.this.getPlaylistMode();
                Playlist newPlaylist = Radio240455_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    Radio240455.this.playlist = newPlaylist;
                    Radio240455.this.playlist.repeatMode = repeatMode;
                    Radio240455.this.playlist.shuffleMode = shuffleMode;
                    Radio240455.this.mergePlaylistState(Radio240455.this.playlist);
                    Radio240455.this.refreshList();
                    if (serviceIsForPlaylist) {
                        Radio240455.this.audioService.setPlaylist(Radio240455.this.playlist);
                        Radio240455.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                Radio240455.this.hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio240455.this.hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
