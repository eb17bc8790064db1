/*
 * Shows one radio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cached files. onCreate builds the
 * playlist from resource arrays, or asks the Radio137217_PlaylistManager service to load or expand
 * it; the manager answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop undoes each of these in turn.
 * Play, pause, stop and skip commands go to the service as startService intents, and
 * AudioServiceReceiver turns the service's broadcasts back into button, title, seek bar and time
 * updates. The playlist field may become the same object as the service's playlist, so both share
 * the current index and the modes.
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
 * Activity for one radio playlist; it receives taps on its own control buttons, row clicks from
 * PlaylistAdapter and per-row context menu creation, so list actions and toolbar buttons both end
 * in the same playback helpers.
 */
public class Radio137217 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Used as the folder of every playlist this class builds, and as the asset folder in
     * onPrepareDialog when no playlist is loaded yet.
     */
    private static final String PLAYLIST_KEY = "Radio137217/radio_playlist_56";

    /**
     * The list shown in the RecyclerView. After the audio service connects, or when a new list is
     * synced, this may be the very object the service plays, so index and mode changes made here
     * also reach the service.
     */
    private Playlist playlist;
    private CacheSession pendingLoader;
    private AudioService audioService;
    /**
     * Set as soon as bindService is called, before the connection arrives; onStop unbinds when
     * either this or audioBound is true, so a bind still in flight is also released.
     */
    private boolean bindRequested = false;
    /**
     * Set only by the connection callback and cleared on disconnect or in onStop; playTrackAt
     * reads it to decide whether it must bind before updating the display.
     */
    private boolean audioBound = false;
    private AudioCacheService audioCacheService;
    /**
     * Kept in step with the cache connection, but the menu actions test audioCacheService for null
     * to choose between direct calls and service intents.
     */
    private boolean cacheBound;
    /**
     * Holds the result of bindService, so onStop unbinds only when the bind was accepted.
     */
    private boolean cacheBindRequested;
    /**
     * Connection to AudioService. On connect it aligns the service's playlist with this one and
     * runs the one-time auto-play request from the launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService, get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marked bound before updateNowPlaying so the display refresh and playTrackAt below do
            // not start a second bind.
            audioBound = true;
            updateNowPlaying();
            // Paused playback of this list keeps the time text still, matching the Paused branch
            // in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                if (blinker != null) {
                    blinker.stop();
                }
            }
            // Three outcomes: an empty service gets this list; a service holding a matching list
            // donates its object to the activity and the adapter; a service playing some other
            // list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.size() == 0) {
                    // Service has no playlist, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svcList)) {
                    // Service playlist is same as Activity list, so set Activity list
                    //  to that object, so they are one and the same
                    playlist = svcList;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcList);
                    }
                }
                // autoPlayTrack from the launching intent wins over autoPlayOnStart. Both are
                // cleared, so auto-play is tried once.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect the service gets its current file and a load
     * request before any menu action can call it directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService, get the service instance from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // These two calls run on every connect, in this order, naming the data files the cache
            // service works on for this activity.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio137217_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader tied to the cache service is dropped together with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Each receiver is registered with the local broadcast manager in onStart and unregistered in
     * onStop; null means not registered, which keeps onStart from registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Each flag gates both the context menu entry and the handling in onContextItemSelected; all
     * three start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share entry of the row context menu; shareVisible decides whether the
     * toolbar share action is kept in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The options menu refresh item, or null when the menu is not built yet or refresh was removed
     * from it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it later; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist comes from the playlist manager, which decides between loading,
     * expanding and saving in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification; cleared after one
     * auto-play attempt in either the connection callback or refreshList.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the instance is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * These codes serve both as runtime permission request codes and as the ringtone type
     * selector; setRingtoneWithPermission and onRequestPermissionsResult map 1, 2 and 3 to
     * ringtone, notification and alarm.
     */
    private static final int PERMISSION_RING_READ = 1;
    private static final int PERMISSION_NOTIFICATION_READ = 2;
    private static final int PERMISSION_ALARM_READ = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The type and track of a ringtone request waiting for a dialog or permission result; -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * -1 means unset; onCreate replaces it with AppUtils.getAppNameResId, and the share fallbacks
     * pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xDF (223 of 255), used until applyThemeColors picks a theme or
     * toolbar color.
     */
    private int tintColor = 0xDFFFFFFF;
    private int tintColorAlt = 0xDFFFFFFF;
    /**
     * Visibility phase of the time text, flipped on each blinker tick.
     */
    private boolean blinkOn = false;

    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread; dialog work from fetch callbacks is posted
     * here so it runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read on first creation only;
     * -1 means no request.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the shared "listening to" text. For example, title "Song", artist "Band" and genre
     * "Rock" give "Song (Band, Rock)", and with showsUrl the URL follows after a space. Without a
     * title only the URL is used. With neither, the result is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                // Parts that are present are joined with ", " in fixed order. Example: no artist,
                // album "Live" and year field "1999" give "Song (Live, 1999)".
                if (haveArtist || haveAlbum || haveGenre) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveGenre) {
                            title += ", " + genre;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveGenre) {
                            title += ", " + genre;
                        }
                    } else if (haveGenre) {
                        title += genre;
                    }
                    title += ")";
                }
                // Only remote items append their URI, so a shared text can carry the stream link
                // after the title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty rather than wrapped, so callers can test its length and fall
        // back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request first, because the permission dialog and system callbacks finish later
     * and read the pending type and index. With storage permission granted it sets the sound at
     * once; otherwise it shows a rationale dialog or asks directly, using the ringtone type as
     * request code.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the pending type stored
                                        // above, since the dialog callback runs after this method
                                        // has returned.
                                        ActivityCompat.requestPermissions(Radio137217.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult, keyed by this request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission is already held, so the pending values are used at once and then cleared;
            // an unknown type does nothing.
            switch (ringtoneType) {
                case PERMISSION_RING_READ:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_READ:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_READ:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.action.LOAD", null, this, Radio137217_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio137217_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Shows a message with OK and Cancel wired to the same listener, which tells them apart by the
     * button value; the cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
            .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(cancelListener)
        ;
        final android.support.v7.app.AlertDialog dlg = builder.create();

        dlg.show();
    }

    /**
     * Texts shown by the track info dialog; prepareTrackInfoDialog reads them, and they are saved
     * and restored across recreation so a reopened dialog shows the same content.
     */
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and applied
     * after layout in prepareTrackInfoDialog.
     */
    int trackInfoScrollY;
    String trackInfoShoutcast;

    /**
     * Ends a live stream info fetch: clears the task state at once, then posts the dialog swap to
     * the main handler. Info that is null or the shared unknown instance gives a plain title and
     * no stream section.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackTask = null;
        pendingTrackItem = null;

        final Handler h = handler;
        if (h != null) {
            h.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        if (info == null || info == StreamInfo.unknown()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        } else {
                            String crlf = System.getProperty("line.separator");
                            // Example: item title "Station" and song title "Track" give "Station",
                            // a blank line, then "Track"; an empty song title leaves just
                            // "Station".
                            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
                            trackInfoShoutcast =
                                    getString(info.status != 0
                                            ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline) + crlf +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                    getString(R.string.metadata_bitrate, info.bitrate)
                            ;
                        }
                        // Streams have no tag data, so these sections are emptied and
                        // prepareTrackInfoDialog hides them.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        // Must be set before showDialog, because onPrepareDialog fills the views
                        // only while showingTrackInfo is true.
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
    void clearTrackInfo() {
        trackTask = null;
        pendingTrackItem = null;
    }

    /** New trackInfo fields are shown from the top, as the fetch results set them. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to the activity list and to the service's list, which may be the same
     * object, then stores it under PLAYLIST_MODE where getPlaylistMode reads it first. A null or
     * empty message shows no toast, as the options menu calls do.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist svcList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service takes the mode through its own setter; the value is stored under REPEAT_MODE for
     * getRepeatMode, which is read when a new list arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows pause instead of play only while playing and while the service is on this list, so
     * playback of another list still shows play here. Buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        ImageButton button = this.playButton;
        if (button == null) {
            this.playButton = button = (ImageButton)this.findViewById(R.id.play);
        }
        if (button != null) {
            if (showPause) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        button = this.pauseButton;
        if (button == null) {
            this.pauseButton = button = (ImageButton)this.findViewById(R.id.pause);
        }
        if (button != null) {
            if (showPause) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saved and restored with the instance state; isNewHtml compares item URIs against it to
     * choose whether a live stream fetch starts.
     */
    volatile String lastHtml;
    /**
     * True while the track info dialog is open or about to open; the dialog's OK and cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; saved as a parcelable so onPrepareDialog can start the
     * fetch again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled from the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackTask;

    /**
     * Any non-null value counts as new while lastHtml is null.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Also stores the text in statusText, which is saved with the instance and compared with the
     * no_track string by AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        TextView view = this.trackTitleView;
        if (view == null) {
            this.trackTitleView = view = (TextView)findViewById(R.id.track_title);
        }
        if (view != null) {
            view.setText(title);
        }
    }

    /**
     * One reused Toast, so a new message replaces the shown one instead of queuing behind it.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Before Android 6.0 (M) there is no per-app write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Keeps the request pending and offers the system write-settings screen for this package;
     * onActivityResult checks the grant again and resumes through setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, such as a
     * device without telephony, returns false and blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only or absent card fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present it expands the item's action view and clears the pending flag;
     * without it, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            this.refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the pending flag too, so a spinner stopped before the menu existed does not start
     * later.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        this.refreshSpinning = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Looks the time view up lazily and caches it; onStop does not clear this cache.
     */
    private void setTimeText(String text) {
        TextView view = this.currentTimeView;
        if (view == null) {
            this.currentTimeView = view = (TextView)this.findViewById(R.id.time_current);
        }
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * -1 takes the text color of the toolbar theme, and keeps the previous tint if the attribute
     * is absent; any other value is used directly. The tint is applied to play, pause and stop
     * icons and to the title and time texts.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            tintColor = themeColor;
        }
        tintColorAlt = tintColor;
        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            // The accent of the toolbar theme, with tintColor passed in as its fallback.
            tintColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), tintColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView)this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order: external storage, a loaded playlist, a valid index, not a live stream,
     * and phone service for ringtones only. The item, folder and type then go to
     * SetRingtoneService; each refusal is shown as a long toast.
     */
    private void setRingtoneForTrack(int index, int ringtoneType) {
       if (isExternalStorageMounted()) {
           if (playlist != null) {
               Playlist sourcePlaylist = playlist;
               // An index outside the list gives null, so a stale menu index shows the error toast
               // below.
               AudioItem item = sourcePlaylist.isValidIndex(index) ? sourcePlaylist.getItem(index) : null;
               if (item != null) {
                   if (item.type.isLiveStream()) {
                       // getRingtoneTypeName throws for unknown types; the three callers above
                       // pass only RingtoneManager types.
                       Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeName(ringtoneType)),
                              Toast.LENGTH_LONG).show();
                   } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                       Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                   } else {
                       Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                       ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                       ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                       ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                       startService(ringtoneIntent);
                   }
               } else {
                   Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
               }
           } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
       } else {
           Toast.makeText(this,
                   getString(R.string.unable_to_set_no_external_storage,
                                                        getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
       }
    }

    /**
     * Moves the list's current index, then asks the service to play that index after giving it
     * this list. The item is read through the adapter, so a list not yet shown to the adapter
     * plays nothing. Without a connected service only the index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(AudioServiceReceiver.EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Clearing the cached view makes the next updateNowPlaying read the title from the
                // service again, since it sets the title only while this is null.
                trackTitleView = null;
                if (!audioBound) {
                    bindRequested = true;
                    // The play intent is reused as the bind intent.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int strResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strResId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * OFF when nothing is stored; a stored string that is not a constant name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     *  current track and the player state of the service playlist
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                // Comparison is with the activity field, which callers have already set to
                // newList. An equal list skips the index transfer; a list that does not match the
                // service's returns before setPlaylist, so other playback is left alone.
                if (!svcList.isEqualTo(playlist)) {
                    if (!svcList.matches(newList)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item being
                    // played; otherwise the item is found in the new list, first as the same item
                    // and then by URI. Example: a playing track that moved from index 2 to 5 is
                    // found at 5.
                    int index = svcList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unfound item gives -1, which leaves the new list's own current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a list, so row states show the real player
                // state.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Receives the audio service's local broadcasts and updates buttons, title, seek bar and time
     * text; every action is ignored while the service plays some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public static final String EXTRA_PLAYBACK_STATE = "net.mivorio.dev278432.app406510.extra.STATE";
        public static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE";
        public static final String EXTRA_SEEK_POSITION = "net.mivorio.dev278432.app406510.extra.SEEK_POSITION";
        public static final String EXTRA_TRACK_INDEX = "net.mivorio.dev278432.app406510.extra.TRACK_INDEX";
        public static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT";

        public static final String INTENT_PREFIX = "net.mivorio.dev278432.app406510.broadcast.";
        public static final String ACTION_STATE_CHANGED = INTENT_PREFIX + "STATE_CHANGED";
        public static final String ACTION_POSITION_CHANGED = INTENT_PREFIX + "POSITION_CHANGED";
        public static final String ACTION_TRACK_CHANGED = INTENT_PREFIX + "TRACK_CHANGED";
        public static final String ACTION_ERROR = INTENT_PREFIX + "ERROR";
        public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = INTENT_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
        public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateStr = intent.getStringExtra(EXTRA_PLAYBACK_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws when the extra is missing or not a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the service's title and resets progress to 0:00 before the
                    // first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    // Stopped resets progress and clears the title, unless it shows the no_track
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (msg != null) {
                    setTrackTitle(msg);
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

        public static final String ACTION_ERROR = "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR";
        public static final String ACTION_RINGTONE_SET = "net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_ERROR.equals(action);
            }
        }
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // Start selected track
        playTrackAt(position);
        // Log analytics event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio137217");
    }

    /**
     * Builds the long-press menu for a row. The group id selects the action and the item id
     * carries the track index, which onContextItemSelected reads back. Track info needs an item;
     * ringtone also needs phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
           if (playlist != null && playlist.isValidIndex(index)) {
               AudioItem item = playlist.getItem(index);
               if (item != null) {
                   menu.setHeaderTitle(item.title);
                   menu.add(6, index, 0, R.string.audio_context_menu_track_info);
               } else {
                   menu.setHeaderTitle(R.string.audio_context_menu_title);
               }
               if (ringtoneEnabled && hasPhoneService()) {
                   menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
               }
               if (notificationEnabled) {
                   menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
               }
               if (alarmEnabled) {
                   menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
               }
               if (shareEnabled) {
                   menu.add(4, index, 0, R.string.audio_context_menu_share);
               }
           }
    }

    /**
     * Dispatches on the group id, using the item id as track index; id -1 and unknown groups go to
     * the base class. Handled groups return true even when their feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        boolean playingThisItem;
        switch (item.getGroupId()) {
            // Sound actions check the system write-settings grant first, then storage permission
            // inside setRingtoneWithPermission.
            case 1:
                // Create ringtone for track at $index
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_RING_READ, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RING_READ, index);
                    }
                }
                break;
            case 2:
                // Create notification sound for track at $index
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_NOTIFICATION_READ, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_READ, index);
                    }
                }
                break;
            case 3:
                // Create alarm for track at $index
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_ALARM_READ, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_READ, index);
                    }
                }
                break;
            case 4:
                // Share track at $index
                Intent sendIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String playingInfo = getNowPlayingText(audioItem);
                            if (playingInfo.length() == 0) {
                                playingInfo = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, playingInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
             // Only records the item and shows the progress dialog; the fetch itself starts in
             // onPrepareDialog.
             case 6:
                   // Show track info for item at $index
                   if (playlist != null) {
                       audioItem = playlist.getItem(index);
                       if (audioItem != null) {
                           pendingTrackItem = audioItem;
                           showDialog(DIALOG_TRACK_INFO_PROGRESS);
                       }
                   }
                   break;
            // Builds a PendingIntent that plays this index in AudioService, carrying the playlist
            // id, the manager's broadcast prefix, the title and a nested PendingIntent that
            // reloads the saved playlist. The cache service receives it with the download,
            // directly or through a DOWNLOAD intent with AUTOPLAY true. Live streams and items
            // that are not downloadable are skipped.
            case 11:
                // Download item at $index and play it when done
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                // Separate codes from RequestCodes.next keep the two
                                // PendingIntents from replacing each other.
                                final int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                final String title = audioItem.title;
                                Intent load = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
                                        this, AudioService.class);
                                load.putExtra(AudioServiceReceiver.EXTRA_TRACK_INDEX, index);
                                load.putExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, AudioManager.STREAM_MUSIC);
                                if (playlist != null) {
                                    load.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                                }
                                final String prefix = Radio137217_PlaylistManager.getBroadcastPrefix();
                                load.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                        prefix);
                                if (title != null && !title.isEmpty()) {
                                    load.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                                }
                                Intent pending = Radio137217_PlaylistManager.createLoadIntent(this, "Radio137217_playlist.json");
                                PendingIntent notify = PendingIntent.getService(this,
                                        RequestCodes.next(), pending, 0);
                                load.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", notify);
                                PendingIntent loadedIntent = PendingIntent.getService(this, requestCode, load, 0);

                                if (loadedIntent != null) {
                                        if (audioCacheService != null) {
                                            // Download URL for $audioItem here in the Activity process
                                            audioCacheService.downloadFile(audioItem.uri, false, true,
                                                    loadedIntent);
                                        } else {
                                            Intent download = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            download.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                            download.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                            download.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", loadedIntent);
                                            startService(download);
                                        }
                                    // Log analytics event
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio137217");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                    }
                }
                break;
            // Plain download with no play request: a direct call when bound, otherwise a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                // Download item at $index
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Download URL for $audioItem
                            audioCacheService.downloadDefault(audioItem.uri);
                        } else {
                            // Initialize a download here in the Activity process
                            Intent download = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            download.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; there is no intent form here.
            case 13:
                // Cancel downloading item at $index
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes through the bound service, or through a DELETE intent to the cache service
            // when not bound.
            case 19:
                // Delete downloaded file for item at $index
                if (playlist != null) {
                    Intent delete;
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            delete = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Play item at $index in the Activity process
                playTrackAt(index);
                // Log analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio137217");
                break;
            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track; other rows do nothing.
            case 16:
                // Pause item at $index in the Activity process
                playingThisItem = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        playingThisItem = playlist.isCurrentIndex(index);
                    }
                }
                if (playingThisItem) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent control = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(control);
                }
                break;
            case 17:
                // Stop item at $index in the Activity process
                playingThisItem = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        playingThisItem = playlist.isCurrentIndex(index);
                    }
                }
                if (playingThisItem) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent control = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(control);
                }
                break;
            // For the current track of this list, playback stops before its saved progress is set
            // to 0; for other rows only the progress is reset. Without the cache service only the
            // stop happens, and the rows redraw only if something changed.
            case 18:
                // Reset play progress of item at $index to beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean sameAsService = playlist.matches(audioService.getPlaylist());
                    if (sameAsService && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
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
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the control buttons. Play gives the service this list and its current index, or 0
     * without a list. Prev and next move the service when it plays this list, otherwise only the
     * list's index moves and the rows redraw, with no playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Set current playlist for audioService, so that after screen rotation
                //  it knows the play list is the one it should be playing or at least start from
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                // Play current track in current playlist if current track is set, playlist first track otherwise
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(AudioServiceReceiver.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, AudioManager.STREAM_MUSIC);
                startService(intent);
                // Log analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio137217");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio137217.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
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
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. Loaded and expanded lists replace the activity
     * list, take the stored repeat and shuffle modes and are synced to the service; a failed load
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Transfer current list settings to new playlist loaded from storage
                boolean createNewService = true;
                // Computed before the list is replaced: true only when a service exists and holds
                // no list or a list matching the old one, so the setPlaylist calls below never run
                // with a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    createNewService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio137217_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saves the loaded list back, so the saved copy carries the modes just
                    // applied.
                    savePlaylist();
                    if (createNewService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so one is built from the resource arrays through the
                // manager.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Transfer current list settings to new playlist loaded from storage
                boolean createNewService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    createNewService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio137217_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (createNewService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Expansion is done either way, so the spinner stops even when the manager
                // returned no list.
                stopRefreshSpinner();
            } else if (!"net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws on a status string that is not a constant name; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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

    /**
     * Background check that brings the cache state of each playlist item in line with the files on
     * disk and the player. The activity field must be set before execute, since every step reads
     * it. Returns a Boolean saying whether any state changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio137217 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Bring the cache states of the playlist items in line with the
            //  cached files and with the state of the player
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean ownPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem data = activity.audioCacheService.getCacheItem(key);
                                // A cached flag without its file clears the flag; a DOWNLOADED
                                // state gets the flag when the file exists, otherwise returns to
                                // NONE.
                                if (data.cached) {
                                    boolean exists = activity.audioCacheService != null && data.fileName != null && data.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(data.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = activity.audioCacheService != null && data.fileName != null && data.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(data.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = data.state;
                                // Queued items restart their download only while online, and never
                                // for live streams.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!ownPlaylist || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; any other service state leaves its cache state unchanged.
                            if (ownPlaylist && currentTrack) {
                                CacheItem.CacheState cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    activity.audioCacheService.setItemStatus(key, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No need to check audioCacheService for null here:
                    //  is checked in outer if clause
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem data = activity.audioCacheService.getCacheItem(key);
                                if (data.cached) {
                                    boolean exists = activity.audioCacheService != null && data.fileName != null && data.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(data.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = activity.audioCacheService != null && data.fileName != null && data.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(data.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only after a change and only if the task was not cancelled, so a task
            // stopped in onStop does not touch the list.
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

    /**
     * Polls the service position once a second while it plays; a position of -1 shows 0:00. It
     * stops rescheduling itself once playback stops, and updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; the tick timing is set inside
     * Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility (blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Inflates the radio controls before looking up the buttons, restores saved state, reads
     * launch extras, then picks the playlist source: wait for the busy manager, load the saved
     * list, or build it from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio137217_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        ImageButton button = this.playButton;
        if (button == null) {
            this.playButton = button = (ImageButton)this.findViewById(R.id.play);
        }
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = this.pauseButton;
        if (button == null) {
            this.pauseButton = button = (ImageButton)this.findViewById(R.id.pause);
        }
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = this.stopButton;
        if (button == null) {
            this.stopButton = button = (ImageButton)findViewById(R.id.stop);
        }
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }

        // Whether the track info dialog was showing or being prepared
        boolean trackInfoPending = false;

        // trackInfoPending becomes true if the dialog was showing or a fetch was running, which
        // sets the load age to 0 below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean autoPlay = false;
        if (intent != null) {
            // The extra is read only on first creation, so a rotation does not start the track
            // again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from a notification gives false here, and so does any recreation.
        autoPlayOnStart = savedInstanceState == null && !autoPlay;

        // The manager is already loading or expanding, so no second request is sent; its broadcast
        // will deliver the list.
        if (Radio137217_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio137217_track_types, R.array.Radio137217_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio137217_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio137217_track_types, R.array.Radio137217_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed while a track info dialog is pending.
                long maxAgeMilliseconds = !showingTrackInfo && !trackInfoPending ? 86400000l : 0l;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A list that is not expandable is built at once from the resource arrays, with
                // modes and id set before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_KEY;
                Playlist.PlaylistExpander builder = expander.addTracks(
                                Radio137217.this,
                                R.array.Radio137217_track_files,
                                R.array.Radio137217_track_titles,
                                R.array.Radio137217_track_descriptions,
                                R.array.Radio137217_track_types
                        );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // Use the music stream, so that whenever content from this
        //  Activity will use the music stream by default, instead
        //  of the ringtone stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The progress dialog is cancelable and its cancel stops the fetch. The info dialog inflates
     * its view once and keeps it in trackInfoView, which prepareTrackInfoDialog fills and
     * onSaveInstanceState reads for the scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);

                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // With no task yet, the cancel leaves the pending item in place.
                            if (trackTask != null) {
                                trackTask.cancel(true);
                                trackTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    }
                );
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                ;

                break;
             default:
                 dialog = super.onCreateDialog(id);
                 break;
        }

        return dialog;
    }

    /**
     * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it
     * for dialog 2.
     */
    void prepareTrackInfoDialog() {
        int id;
        TextView textView;
        View view;
        TextView text;
        View heading, line;
            // Does nothing unless the dialog is flagged as showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows the track_has_no_title text.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            id = R.id.artist_heading;
            view = trackInfoView;
            heading = view.findViewById(id);
            int lineId = R.id.artist_line;
            line = view.findViewById(lineId);
            id = R.id.artist_text;
            text = (TextView)view.findViewById(id);
            // Each section's heading, divider line and text are shown or hidden together,
            // depending on whether its text is empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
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
            id = R.id.album_heading;
            view = trackInfoView;
            heading = view.findViewById(id);
            lineId = R.id.album_line;
            line = view.findViewById(lineId);
            id = R.id.album_text;
            text = (TextView)view.findViewById(id);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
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
            id = R.id.year_heading;
            view = trackInfoView;
            heading = view.findViewById(id);
            lineId = R.id.year_line;
            line = view.findViewById(lineId);
            id = R.id.year_text;
            text = (TextView)view.findViewById(id);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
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
            id = R.id.shoutcast_heading;
            view = trackInfoView;
            heading = view.findViewById(id);
            lineId = R.id.shoutcast_line;
            line = view.findViewById(lineId);
            id = R.id.shoutcast_text;
            text = (TextView)view.findViewById(id);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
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
            id = R.id.description_heading;
            view = trackInfoView;
            heading = view.findViewById(id);
            lineId = R.id.description_line;
            line = view.findViewById(lineId);
            id = R.id.description_text;
            text = (TextView)view.findViewById(id);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling at once would be clamped to the old content height.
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
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            }
    }

    /**
     * Runs each time a managed dialog is shown, also when it is restored after recreation, so a
     * pending fetch starts again. The progress dialog picks the fetch by item type: stream info
     * for live streams, asset tags for assets, remote tags for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            prepareTrackInfoDialog();
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
            if (item.type.isLiveStream()) {
                // An item whose URI is not new gets the unknown info at once instead of a network
                // fetch.
                if (isNewHtml(item.uri)) {
                    pendingTrackItem = item;
                    final StreamInfoTask.ResultListener callback = new Radio137217StreamInfoListener(this, item);
                    final StreamInfoTask task = new StreamInfoTask(callback);
                    this.trackTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, StreamInfo.unknown());
                }
            } else {
                pendingTrackItem = item;
                final TrackInfoCallback callback = new TrackInfoCallback() {

                    public void onUpdateProgress(int progress) {
                    }

                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        new Radio137217TrackInfoCallback(Radio137217.this, item).onTrackInfo(result);
                    }

                };
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : PLAYLIST_KEY;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty
                        // folder opens "a.mp3".
                        String path = folder == null || "".equals(folder) ? url : folder + "/" + url;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackTask = null;
                        pendingTrackItem = null;
                        final Handler h = handler;
                        if (h != null) {
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    final RemoteInfoTask task = new RemoteInfoTask(callback);
                    this.trackTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
            } else {
            // With no pending item the progress dialog is removed, posted so it is not removed
            // while it is being prepared.
            final Handler h = handler;
            if (h != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
            }
        }
    }

    /**
     * Forces the share action into the toolbar, or removes it. Refresh is kept only when
     * refreshNeeded, and a spinner requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater inflater = this.getMenuInflater();
       inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        if (refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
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
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Refresh saves the scroll position and list state before expanding again. A false handled
     * value passes the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio137217");
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
                String playingInfo = "";
                // With a track loaded, the service's title is used, unless it is the no_track
                // text, and a remote URI is appended; otherwise the list's current item gives the
                // text; the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String podcastTitle = audioService.getNowPlayingText();
                    if (podcastTitle != null && podcastTitle.length() > 0 && !podcastTitle.equals(getString(R.string.no_track))) {
                        playingInfo = getString(R.string.listening_to, podcastTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playingInfo.length() > 0) {
                            playingInfo += " ";
                        }
                        playingInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    playingInfo = getNowPlayingText(audioItem);
                }
                if (playingInfo.length() == 0) {
                    playingInfo = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playingInfo);
                startActivity(sendIntent);
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String name = "Radio";
        return name;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio137217_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a running fetch and stops the blinker; the services were already unbound in onStop,
     * so only the reference is dropped here.
     */
    @Override
    public void onDestroy() {
        TrackInfoTask task = this.trackTask;
        if (task != null) {
            task.cancel(true);
            this.trackTask = null;
        }
        this.pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Stores the scroll position and list state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Brings an expandable list up to date on return: an EXPANDED status expands again, and SAVED
     * loads the saved file with a 24-hour age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio137217_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a list without tracks, carrying folder, source, modes and id, and hands it to the
     * manager. The manager gets the resource array ids, expands, saves afterwards and answers with
     * PLAYLIST_EXPANDED or ERROR. The spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio137217_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio137217_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio137217_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio137217_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio137217_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio137217_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio137217_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        startRefreshSpinner();
    }

    /**
     * The list goes to the manager through its static setter before the intent starts, so the
     * manager sees it when the save runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.action.SAVE", null, this, Radio137217_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio137217_playlist.json");
        Radio137217_PlaylistManager.setPlaylist(playlist);
        this.startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is captured only while the dialog is open; otherwise no value is written
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Order of sources: stored preference, then this list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null && prefs.getString("PLAYLIST_MODE", null) != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
        }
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
     * A named file shared by the keys PLAYLIST_MODE and REPEAT_MODE, unlike getPreferences in
     * saveListState, which belongs to this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already pending, binds the
     * cache service, registers each receiver once, then refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Update player mode from settings
        this.playerMode = PodcastPreferences.getPlayerType(this);

        if (!this.audioBound && !bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, AudioManager.STREAM_MUSIC);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBindRequested) {
            // Stores whether the bind was accepted; a refused bind is tried again on the next
            // onStart.
            this.cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio137217.this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Acts only while the service is on this list. The title is set only when the title view cache
     * is empty, after onStop or playTrackAt cleared it. Callbacks are removed before posting so
     * only one progress chain runs.
     */
    private void updateNowPlaying() {
        if (this.audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                      setTimeText("0:00");
                    }
                    if (this.audioService.isPlaying() && this.currentTimeView != null) {
                        int interval = 1000; // ms
                        this.currentTimeView.removeCallbacks(progressUpdater);
                        this.currentTimeView.postDelayed(progressUpdater, interval);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. Cached views are dropped so
     * the next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && ! Radio137217_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (audioBound || bindRequested) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
            this.cacheBound = false;
            this.audioCacheService = null;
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
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Both are set in onCreate; refreshList and saveListState check for null before using them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // -1 as background keeps the current control background; the foreground is applied as the
        // tint.
        int smallIconTint = foreground;
        if (background != -1) {
          toolbarColor = background;
          LinearLayout controlView = (LinearLayout) this.findViewById(R.id.music_controls);
          if (controlView != null) {
             controlView.setBackgroundColor(this.toolbarColor);
          }
        }
        applyThemeColors(smallIconTint);
    }

    /**
     * Saves the position of the first completely visible list item and
     *  the playlist state to the activity preferences
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor sharedPreferencesEditor = savedValues.edit();
                if (sharedPreferencesEditor != null) {
                    sharedPreferencesEditor.putInt("listIndex", pos);
                    if (playlist != null) {
                        sharedPreferencesEditor.putString("playerState", playlist.playbackState.name());
                        sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    sharedPreferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
        if (savedValues != null) {
            int index = savedValues.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on first use and swaps the list in later, then restores the scroll.
     * Auto-play runs here only when the service is already connected; otherwise the connection
     * callback runs it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Refresh the list contents in this activity instance
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                            R.layout.audio_list_row_radio137217);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another list. The
            // request is cleared after this one attempt even when playback was skipped.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was requested, so the clearing step below is skipped.
                return;
            }
            autoPlayOnStart = false;
        }

    }

    /**
     * True whenever the service holds a matching list, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The write-settings screen returns no useful result code, so the grant is checked again; on
     * success the stored request continues, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the ringtone codes stored earlier; a grant sets the sound for the pending
     * track. The pending values are cleared after every result, including refusals and unknown
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_RING_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
}
