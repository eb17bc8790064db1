/*
 * Runs an audio playlist screen: a list of tracks and live streams with play, pause and stop
 * controls, where the actual playback happens in a bound AudioService and cached files are handled
 * by a bound AudioCacheService. The playlist is either built directly from resource arrays or
 * loaded and expanded by Radio86601_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * turns into a new playlist that syncPlaylistToService passes to the audio service.
 * AudioServiceReceiver mirrors the service's state, position and now-playing text in the controls,
 * but only while the service's playlist matches this screen's playlist. onStart binds the services
 * and registers the receivers, and onStop undoes both. Context menu entries share a track, fetch
 * and show track info through a progress dialog and an info dialog, set device sounds after
 * permission checks, or drive cache downloads; shuffle and repeat modes are kept in shared
 * preferences.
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
 * Acts as the click listener for the control buttons and as the playlist adapter's item-click and
 * context-menu listener; updatePlaylistView passes `this` for both roles when it creates the
 * adapter.
 */
public class Radio86601 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Both colors are replaced by applyToolbarColor, which onCreate calls with -1; if the toolbar
     * theme attribute cannot be resolved there, toolbarThemeColor keeps this initial value.
     */
    private int selectedColor = -536870913;
    private int toolbarThemeColor = -536870913;
    /**
     * Background color of the control bar, set only when onToolbarSwatchReady receives a color
     * other than -1.
     */
    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Ids of the two managed dialogs: the info dialog shows finished results, and the metadata
     * dialog is the indeterminate progress dialog shown while the fetch runs. onCreateDialog
     * builds them and onPrepareDialog fills or starts them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_METADATA = 3;

    /**
     * Sent as the MAX_AGE_MILLISECS extra on a normal launch and on a restart after a save;
     * onCreate sends 0 instead when a track info dialog or fetch is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means that receiver is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Taken from the binders in the two service connections and null until the first connection.
     * audioService is cleared again in onDestroy, so most callers check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86601_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gate the context menu: each entry is added only when its flag is true, and
     * onContextItemSelected checks the same flag again before it acts.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * -1 means unset; onCreate replaces it, and the value is passed to AppUtils.getAppName for the
     * fallback share text.
     */
    int accentColor = -1;

    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing a second toast.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitleText. It is saved with the instance state and compared with
     * the no-track string to decide whether the title is blanked when playback stops.
     */
    private String statusText;

    /**
     * This screen's playlist. It can be swapped for the service's matching instance on connect, or
     * for a loaded or expanded playlist coming from the playlist manager.
     */
    private Playlist playlist;

    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. onStart binds only when neither flag is set, and onStop unbinds when either one is
     * set, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Hold the sound type and track of a permission flow across the rationale dialog, the runtime
     * request and the write-settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Stores the request first so the asynchronous permission paths can finish it later. If
     * storage permission is already granted, setRingtone runs at once with the matching
     * RingtoneManager type and the pending pair is cleared. Otherwise a rationale dialog appears
     * when the system asks for one, requesting the permission on OK and clearing the pair on
     * cancel, or the permission is requested directly; onRequestPermissionsResult then uses the
     * request code to pick the type.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
            case RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared only on this immediate path; the asynchronous paths clear the pair in
            // onRequestPermissionsResult or in the dialog listeners.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field as the request code, so
                                // onRequestPermissionsResult gets RINGTONE, NOTIFICATION or ALARM
                                // back and can call setRingtone with pendingTrackIndex.
                                ActivityCompat.requestPermissions(Radio86601.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Private preferences file read and written by the shuffle and repeat getters and setters. Its
     * name is a fixed string and does not depend on this class's name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without it, the mode comes from this playlist, then from the
     * bound service, then SEQUENTIAL. Example: nothing saved, playlist still null, service bound
     * in SHUFFLE gives SHUFFLE. valueOf throws if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString(PREFS_KEY_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Unlike the shuffle getter, this goes straight to OFF when nothing is saved and never looks
     * at the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString(PREFS_KEY_REPEAT_MODE, null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    // Show the current playlist, restore the scroll position and handle a pending autoplay
    private void updatePlaylistView() {
        // recyclerView is created in onCreate; before that there is nothing to fill.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given each new playlist, so its
        // listeners and row layout stay the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86601));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Autoplay waits for both the playlist and the bound service; if the service is not bound
        // yet, onServiceConnected runs the same check later. A track index from the AutoPlayTrack
        // extra takes precedence over the plain autoPlayPending flag.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Autoplaying a specified track
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Starts playback only when the service is stopped, or paused on another playlist;
                // a service that is playing, or paused on this playlist, is left alone.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared whether or not a track started, so the launch request is used only once.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                // Autoplaying, but no track specified
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // If nothing's playing, or if we're paused on a different playlist than our current one,
                // play the first track from our current playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is pending, so there is nothing to clear.
                return;
            }
            // Cleared here so onServiceConnected does not start playback a second time.
            autoPlayPending = false;
        }
    }

    /**
     * Reads the row index that savePlaybackState stored in this activity's own preferences; the
     * default 0 scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. Stores the first fully visible row, with 0 when no
     * row is fully visible, and, when there is a playlist, its playback state name and current
     * index. Nothing is stored when the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Flipped by each blinker tick; true means the next tick makes the time view visible.
     */
    private boolean textBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run there and can touch views and dialogs.
     */
    final private Handler handler = new Handler();

    /**
     * Track to start once the playlist and the service are both ready; -1 means none. Only read
     * from the launch intent on a fresh start.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True only when the service is bound and its playlist matches this one. Broadcast handling,
     * the play and pause buttons and the prev and next routing all depend on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Set when the framework retains a non-configuration instance and reset to false in onPause.
     */
    private boolean configurationChanging;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Assumes the binder is a ServiceBinder; the code below checks audioService for null
            // before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A service already paused on this playlist starts the blinking time display again,
            // which onStop switched off.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Ensure service has current playlist
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty playlist that matches this one, the activity
                // adopts the service's instance so both share one object and its current index. A
                // non-empty playlist that does not match stays in the service unchanged, and an
                // empty one is replaced with this playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Switch to the service playlist
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        // Update it in the view
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service playlist is empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // The pending autoplay starts under the same stopped-or-paused check that
                // updatePlaylistView applies.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both autoplay flags are cleared here too, so updatePlaylistView cannot start the
                // same track again.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autoplaying, but no track specified
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its last reference, so a null check alone
            // does not show whether the service is connected.
            serviceBound = false;
        }
    };

    /**
     * cacheBindRequested holds the result of bindService and decides whether onStop unbinds;
     * cacheBound follows the live connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On each connection the cache service is first switched to audio_cache.dat and then
            // asked to load this screen's cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio86601_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader session is dropped together with the connection.
            activeLoader = null;
        }
    };

    /**
     * Receives the audio service's local broadcasts for the actions registered in onStart and
     * updates the title, time, seek bar, buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistActive()) {
                // It's not about us, at least not right now
                return;
            }

            // valueOf throws if the state extra is missing or is not a PlaybackState name.
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                // A track is starting: its title is shown, the pause button appears, the time
                // stops blinking and both position displays go back to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkHelper != null && timeCurrentView != null) {
                        blinkHelper.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if (blinkHelper != null && timeCurrentView != null) {
                        blinkHelper.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Pausing shows the play button and starts flashing the time, which the other
                // states stop again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                case Stopped:
                    // onStop nulls seekBar, so it is looked up again before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null && timeCurrentView != null) {
                        blinkHelper.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared unless it already shows the no-track string.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so each row can show the new per-track
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. The time text is updated whether or not the
                // seek bar exists.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, other text
                // is replaced by an empty title unless the title already shows the no-track
                // string, which matches the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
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
     * Applies the mode to the service and to this playlist, stores it under REPEAT_MODE so
     * getRepeatMode returns it later, then shows the toast. The menu passes null, which shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike repeat, the shuffle mode is written straight onto the service's playlist object, not
     * through a service setter. The value saved here then overrides every other source in
     * getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the outcome comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis is only
     * forwarded as an extra.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.action.LOAD", null,
                this, Radio86601_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86601_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false,
     * which makes setRingtone and the context menu refuse ringtones on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == telephonyManager || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
    }

    /**
     * Before Android 6.0 (M) the write-settings permission is granted at install time, so true is
     * returned; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?  Settings.System.canWrite(this) : true;
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts. Any other type throws, so
     * callers pass only these three.
     */
    private String getRingtoneTypeLabel(int type) {
        int titleResource = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            titleResource = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            titleResource = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            titleResource = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleResource);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and telephony present when the type is a ringtone. The first failing check shows a
     * toast, and only when every check passes is SetRingtoneService started with the item, the
     * playlist folder and the type. Example: position -1 fails isValidIndex, leaves item null and
     * shows the could-not-get-item toast.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                // Streams can't be set as a ringtone
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track flags and states in line with the
     * files on disk and with the audio service's current track, then redraws the list if anything
     * changed. The activity field must be set before execute, since doInBackground reads
     * everything through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio86601 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;

            boolean dataSetChanged = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && activity.audioCacheService != null) {

                boolean cacheReadAllowed = NetworkState.isStorageAvailable();
                boolean cacheWriteAllowed = NetworkState.isStorageAvailable();

                // With the audio service bound, the current track's playback state is also written
                // to the cache; without it, only file presence is checked.
                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop also checks isCancelled, so cancelling the task in onStop ends the
                    // pass early.
                    for (int position = 0; position < trackCount && !isCancelled(); position++) {

                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {

                            String sourcePath = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only URIs the cache service tracks are checked. A cached flag whose
                            // file no longer exists is cleared; a DOWNLOADED entry gets the flag
                            // when its file exists and is reset to NONE otherwise.
                            if (activity.audioCacheService.isTracked(sourcePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourcePath);
                                if (cacheItem.cached) {
                                    if (!(cacheReadAllowed &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(sourcePath, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadAllowed &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(sourcePath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // QUEUED entries start downloading only when writing is allowed
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING mark on an item that is not the service's current
                                // track of this playlist becomes STOPPED.
                                if (cacheWriteAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    // Only download non-stream items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist ||
                                            !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The current track's cache state follows the service on every pass:
                            // STREAMING or PLAYING while playing, PAUSED when paused, unchanged
                            // when stopped. This step runs for untracked URIs too.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }

                        }
                    }

                } else {

                    // Same file checks as above, without playback state, because no audio service
                    // is bound.
                    int trackCount = activity.playlist.size();
                    for (int position = 0; position < trackCount && !isCancelled(); position++) {

                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {

                            String sourcePath = item.uri;

                            if (activity.audioCacheService.isTracked(sourcePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourcePath);
                                if (cacheItem.cached) {
                                    if (!(cacheReadAllowed &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(sourcePath, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadAllowed &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(sourcePath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                            }

                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(dataSetChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                Boolean dataSetChanged = (Boolean)result;
                if (dataSetChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Example: title "Song", album "Album", artist "Band", year "1999" gives "Song (Album, Band,
     * 1999)"; with artist and year only, "Song (Band, 1999)". A remote item appends a space and
     * its URI. Without a title, the URI alone is used. An item with neither gives an empty
     * string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist and year is
                // present, and the parts that are present are joined by commas.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item has its URI added after a space, so the shared text includes the
                // stream address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackDescription = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to string resource; an empty one
        // stays empty so the caller can put the app-name text in its place.
        return trackDescription.length() == 0 ? "" : getString(R.string.listening_to, trackDescription);
    }

    /**
     * Called from the metadata task callbacks, so the dialog work is posted to the handler.
     * metadataTask and pendingTrack are cleared first, so a later cancel of the progress dialog
     * has nothing to cancel. The posted code closes the progress dialog and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_METADATA);

                    String title = null;
                    String shoutcast = "";

                    // Null or the unknown marker gives only the item's title. Otherwise the
                    // stream's song title is put under the item title after two line breaks and
                    // the status lines fill the stream section.
                    if (info == null || info == StreamInfo.unknown()) {

                        title = item.title;

                    } else {

                        String eol = System.getProperty("line.separator");

                        title = info.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + eol + eol + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        int status = info.status;
                        // A status of 0 reads as offline and any other value as online; the
                        // listener and bitrate lines follow, separated by the platform line
                        // separator.
                        shoutcast = getString((status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so refreshTrackInfoDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Clears the fetch state first, as showTrackInfo does, so the progress dialog's cancel finds no task. */
    void resetTrackInfoState() {
        metadataTask = null;
        pendingTrack = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does once they are set. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Polls the service position once a second and reposts itself on whichever view exists, but
     * only while the service is playing, so the loop ends on pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist goes to the manager through its static current-playlist slot before the SAVE
     * intent starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        // Save the current playlist
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.action.SAVE", null,
            this, Radio86601_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86601_playlist.json");
        Radio86601_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the time and buttons only for this playlist. The title is set here only when
     * trackTitleView is null, as after onStop or playTrack cleared it. While playing, any earlier
     * posting of progressUpdater is removed before it is posted again one second ahead, so only
     * one polling loop runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            boolean playing = false;
            if (audioService != null) {
                playing = audioService.hasTrack();
            }
            if (playing) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it can still be saved and
     * compared. The view is looked up again lazily because onStop and playTrack null it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up lazily as well; a layout without it makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored, which lets setRepeatMode and setShuffleMode pass null
     * for silent changes.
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
     * Keys inside the audio preferences file. The values are enum names read back with valueOf.
     */
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * True when the track resources need the playlist manager to build the playlist. Saved with
     * the instance state, it decides loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set on a fresh launch that did not come from the notification; whichever of
     * onServiceConnected or updatePlaylistView first has both playlist and service uses it and
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Holds a refresh spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is there.
     */
    private boolean progressPending;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * needRefreshAction keeps the refresh entry in the menu only for expandable playlists;
     * refreshMenuItem is the handle used to expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Share is pinned to the action bar when visible and removed otherwise. Refresh is removed
     * unless needed; if it stays, a pending spinner request is applied now that the item exists.
     * The base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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

        if (needRefreshAction) {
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

    /**
     * The shuffle entries leave handled false and so also reach the superclass; the repeat entries
     * count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Playlist.ShuffleMode playlistMode;
        switch(id) {
        case R.id.shuffle_mode_on:
            playlistMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(playlistMode, null);
            break;
        case R.id.shuffle_mode_off:
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(playlistMode, null);
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        // Uses the service's now-playing text when it has a track and the text is not the no-track
        // string, and adds the URI of a remote current item. Without a service track it describes
        // the playlist's current item, and with neither it falls back to a listening-to message
        // with the app name. Example: text "News" and a remote item give listening_to("News"), a
        // space, then the URI.
        case R.id.share:
            {
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
            }
            handled = true;
            break;
        // Sent through startService with the service's own stop action, so it stops whatever the
        // service is playing, whichever playlist that is.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
            break;
        // Answers with the no-current-track toast whatever is playing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Stores scroll position and playback state first, then rebuilds the playlist from
        // resources and logs the refresh.
        case R.id.refresh:
            savePlaybackState();
            reloadPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio86601");
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a playlist with folder, source, saved shuffle mode and this class's name as id, with
     * no tracks added here, and puts it in the manager's static slot. The EXPAND intent then
     * carries the resource array ids so the manager adds the tracks and saves the result. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void reloadPlaylist() {
        // Rebuild the playlist from the track resources
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio86601_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio86601.this);
        expander.folder = "Radio86601/radio_playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts as OFF; PlaylistManagerReceiver applies the saved repeat mode once the
        // expanded playlist arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Same id as the playlist built in onCreate, so both ways of building give playlists with
        // one id.
        expander.id = this.getClass().getName();
        Radio86601_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86601_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86601_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86601_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86601_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86601_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Collapses the spinner and drops any pending request; with no menu item only the flag
     * changes.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Expands the refresh item's action view now, or records the request in progressPending when
     * the menu has not been built yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    // Hand the newly loaded playlist to the audio service, keeping the current track where possible
    private void syncPlaylistToService(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to this screen's playlist, it must at
                // least match the new one, or the service is left untouched by the return.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only when it points at the service's current
                    // item; otherwise that item is looked up in the new playlist by identity, then
                    // by URI. Example: the service plays an item that sat at index 3, the reloaded
                    // list holds another track there and indexOf finds the item at 5, so 5 becomes
                    // the current index.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // A lookup result of -1, or an index outside the new list, leaves the new
                    // playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state so the list shows what is
                // really playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Receives the playlist manager's results and installs each new playlist in the activity, the
     * list view and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: playback continues only when the service
                // has no playlist or its playlist matches the old one.
                boolean continuePlayback = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    continuePlayback = false;
                }
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The loaded playlist comes from the manager's static slot, not from the intent.
                Playlist result = Radio86601_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    // Loaded playlists get repeat from getRepeatMode; shuffle comes from getPlaylistMode.
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistToService(playlist);
                    updatePlaylistView();
                    // A loaded playlist is written back through the manager after the saved modes
                    // are applied.
                    savePlaylist();
                    // A second hand-over to the service; syncPlaylistToService above already
                    // called setPlaylist when its checks passed.
                    if (continuePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist was loaded, the playlist is rebuilt from the track
                // resources instead.
                reloadPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED except that nothing is saved, since the EXPAND intent
                // asked the manager to save, and the now-playing refresh is skipped. The spinner
                // is hidden even when no playlist came back.
                boolean continuePlayback = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    continuePlayback = false;
                }
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist result = Radio86601_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistToService(playlist);
                    updatePlaylistView();
                    if (continuePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status; only ERROR_EXPANDING has an effect, and
                    // it hides the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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

    // Blinks the current time while playback is paused
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. Callers of stop() set the view back to VISIBLE
            // themselves, because the last tick may have left it hidden.
            if (timeCurrentView != null) {
                if (textBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * The request code is the RINGTONE, NOTIFICATION or ALARM group passed by
     * setRingtoneWithPermission, and a grant finishes the stored track with the matching type.
     * Other codes go to the superclass. The pending pair is cleared afterwards in every case,
     * including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RINGTONE:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * pendingTrack is the item whose info is being fetched and metadataTask the running fetch.
     * Both are set in onPrepareDialog and cleared when a result arrives; pendingTrack is also
     * saved with the instance state.
     */
    AudioItem pendingTrack;
    TrackInfoTask metadataTask;

    /**
     * Asks first; on OK the system write-settings screen opens for this package with request code
     * 50. onActivityResult then checks canWriteSettings and, if it is granted, goes on to
     * setRingtoneWithPermission with the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant;
     * closing the dialog with Back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

	/**
	 * Only code 50 from the write-settings screen is handled here; it goes on only if both pending
	 * values are still set, and clears them when the permission is still missing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        switch (requestCode) {
        case 50: // Write settings
            {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
		super.onActivityResult(requestCode, resultCode, resultData);
	}

    private SeekBar seekBar;

    /**
     * With -1 the text color of the toolbar theme is used, and if that theme attribute is missing
     * toolbarThemeColor keeps its earlier value. The accent color derived from it goes to
     * selectedColor. The play, pause and stop icons and both text views are tinted with
     * toolbarThemeColor. onCreate calls this with -1 and onToolbarSwatchReady with the swatch's
     * theme color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResource != 0) {
                Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeResource);
                color = ThemeUtils.getTextColor(toolbarThemeContext);
                toolbarThemeColor = color;
            }
        } else {
            toolbarThemeColor = color;
        }
        selectedColor = toolbarThemeColor;
        int toolbarThemeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResource != 0) {
            Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeResource);
            selectedColor = ThemeUtils.getAccentColor(toolbarThemeContext, toolbarThemeColor);
        }

        // Apply the color to the controls
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces the color of its pixels with the tint.
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarThemeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause is shown only when playing and this screen's playlist is the service's; for another
     * playlist the play button stays visible even while the service plays. Both buttons are looked
     * up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isCurrentPlaylist = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True while the info dialog is open; saved with the instance state and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Content of the info dialog, set by showTrackInfo or the file-metadata callback and read by
     * refreshTrackInfoDialog. All of it is saved and restored with the instance state;
     * trackInfoScrollY is the description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Builds the dialog for an id; the framework reuses it until removeDialog, and onPrepareDialog
     * fills or starts it before each showing. The info dialog inflates a fresh view kept in
     * trackInfoView for later lookups.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

        case DIALOG_TRACK_INFO:

            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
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
                })
                .create();

                break;

            case DIALOG_TRACK_METADATA:
                {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Back during a fetch cancels the task and forgets the track. removeDialog
                    // makes the next showDialog build a new dialog. With no task running nothing
                    // happens.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_TRACK_METADATA);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog does it for DIALOG_TRACK_INFO. */
    void refreshTrackInfoDialog() {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider line and text together when its value is non-empty and hides all three
            // otherwise; an empty title shows the no-title string.
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        trackInfoTitleView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setText(trackInfoArtist);
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setText(trackInfoShoutcast);
                            trackInfoShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setText(trackInfoDescription);
                            trackInfoDescriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setVisibility(View.GONE);
                        }
                    }

                }

            }
    }

    /**
     * Runs before each showing. For the metadata dialog it starts the fetch for pendingTrack: a
     * stream whose URI differs from lastHtml asks for stream info, any other stream shows at once
     * with unknown info, and files use AssetInfoTask for assets or RemoteInfoTask otherwise. A
     * null pendingTrack closes the dialog and shows an error toast, both posted to the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfoDialog();

        } else if (id == DIALOG_TRACK_METADATA) {

            final AudioItem item = pendingTrack;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_METADATA);
                            Toast.makeText(Radio86601.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {

                if (item.type.isLiveStream()) {

                    // It's a stream

                    if (isNewHtml(item.uri)) {

                        pendingTrack = item;

                        StreamInfoTask.ResultListener stateListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Remember the stream so its info isn't requested again
                                lastHtml = item.uri;
                                showTrackInfo(item, StreamInfo.unknown());
                            }
                        };

                        // Kept so that cancelling the progress dialog, or onDestroy, can cancel
                        // the task.
                        StreamInfoTask task = new StreamInfoTask(stateListener);
                        metadataTask = task;
                        task.execute(new String[] {item.uri});

                    } else {

                        showTrackInfo(item, StreamInfo.unknown());

                    }

                } else {

                    pendingTrack = item;

                    TrackInfoCallback stateListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // A null trackInfo (tags not readable) is the error case.
                            if (trackInfo == null) {
                                onError();
                                return;
                            }
                            final String title = trackInfo.title;
                            final String album = trackInfo.album;
                            final String artist = trackInfo.artist;
                            final String year = trackInfo.year;
                            // Cleared before posting, so a cancel in the gap finds no task to
                            // cancel.
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_METADATA);
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        // Closes the progress dialog without showing the info dialog.
                        public void onError() {
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_METADATA);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(stateListener);
                        metadataTask = task;
                        try {
                            // Playlist folder is relative to the assets folder
                            String assetPath = item.uri;
                            // Without a playlist the built-in folder name is used.
                            String folder = playlist != null ? playlist.folder : "Radio86601/radio_playlist_20";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] {assetFd});
                        } catch (IOException e) {
                            // A missing asset still opens the info dialog with the title and
                            // description, through showTrackInfo's null branch.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(stateListener);
                        metadataTask = task;
                        task.execute(new String[] {item.uri});
                    }

                }

            }

        }
    }

    /**
     * URI of the last stream whose info request failed; isNewHtml prevents asking for it again.
     * volatile makes a write from a callback thread visible to the main thread.
     */
    volatile String lastHtml;

    /**
     * False for null or the remembered URI. Example: after a request for URI A fails, A gives
     * false, and the info dialog opens with unknown stream info without a new request.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Stores scroll position and playback state each time the screen leaves the foreground.
        savePlaybackState();

        configurationChanging = false;
    }

    private int lastRotation = -1;

    /**
     * The framework calls this only when recreating for a configuration change, so the flag marks
     * that case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Both are created in onCreate; the layout manager is also used to save and restore the first
     * visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the failed stream URI, the info
     * dialog fields, the description scroll offset (read from the live view only while the dialog
     * is open), the menu flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheSession activeLoader;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads content into the contentAdLayout container, as onCreate does.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, stops the blinker and the progress polling, unbinds both
     * services, unregisters the three receivers, drops the cached views and hides the spinner.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio86601_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
           cacheTask.cancel(true);
           cacheTask = null;
        }

        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            // The blinker may have left the time hidden, so it is made visible again.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Also unbinds when only binding was requested, which releases a connection that has not
        // arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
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
        // Dropped so they are looked up again after a restart; updateNowPlaying then sets the
        // title again because trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Binds the audio service with the START action unless it is bound or binding, binds the cache
     * service, registers the receivers for the audio service, ringtone service and playlist
     * manager, then refreshes the controls; that refresh does nothing until the service connection
     * arrives.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                this, AudioService.class);
            // STREAM_MUSIC is sent here and also assigned to audioService.playerType wherever
            // this activity hands the service a playlist. Keep all of them in step.
            bindIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // Stores bindService's result so onStop unbinds only a bind that was accepted.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio86601.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from the background, an expandable playlist follows the manager's last
        // status: EXPANDED triggers a rebuild, SAVED a load of the saved file, and any other
        // status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio86601_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        // -1 means there is no background color, so the control bar keeps its background while the
        // icons and text are still tinted.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(themeColor);
    }

    /**
     * Inflates the control bar from its stub, wires the buttons, creates the list, restores the
     * info dialog and menu state, and decides how the playlist is obtained. Autoplay is set up
     * only on a fresh launch: the AutoPlayTrack extra picks a track, and autoPlayPending is set
     * unless the launch came from the notification.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86601_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id of their own root view.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            // If inflating gives no view, the stub is hidden.
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the list skip remeasuring itself when its contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoEnabled = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A showing info dialog or a pending fetch both count as track info in use, which
            // makes the playlist load below pass a max age of 0.
            trackInfoEnabled = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoEnabled = true;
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
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isRestarting = false;
        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            // Read only on a fresh start, so recreation after rotation does not start the track
            // again.
            autoPlayTrackIndex = savedInstanceState == null ? startupIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            isRestarting = startupIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !isRestarting;

        // If the manager is already loading or expanding, its result broadcast will deliver the
        // playlist, so only the flags are set here and the spinner is shown for an expansion.
        if (!Radio86601_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86601_track_types, R.array.Radio86601_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes 86400000 ms; a recreation with the info dialog
                // open passes 0.
                startPlaylistLoad(!showingTrackInfo && !trackInfoEnabled ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Tracks that need no expansion are built straight from the resource arrays, with
                // no round trip to the manager, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio86601.this);
                expander.folder = "Radio86601/radio_playlist_20";
                expander = expander.addTracks(this,
                        R.array.Radio86601_track_files,
                        R.array.Radio86601_track_titles,
                        R.array.Radio86601_track_descriptions,
                        R.array.Radio86601_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; on recreation the flags restored from the bundle stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio86601_track_types, R.array.Radio86601_track_files);
            }
            if (Radio86601_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust the music stream, the stream type this screen sends to the
        // service.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation at creation time is remembered in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColor(-1);
   }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so it does not call back into the destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored; any other row plays at once and a Play event is logged.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio86601");
    }

    /**
     * Each entry uses the action as its group and the track position as its item id, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and the track
     * info entry needs a non-null item.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(POPUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(POPUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

    /**
     * Context menu group ids matched in onContextItemSelected; RINGTONE, NOTIFICATION and ALARM
     * also serve as the storage permission request codes.
     */
    private static final int POPUP_TRACK_INFO = 6;

    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int POPUP_SHARE = 4;

    private static final int POPUP_PLAY_CACHED = 11;
    private static final int POPUP_DOWNLOAD = 12;
    private static final int POPUP_CANCEL_DOWNLOAD = 13;
    private static final int POPUP_PLAY = 14;
    private static final int POPUP_PLAY_NOW = 15;
    private static final int POPUP_PAUSE = 16;
    private static final int POPUP_STOP = 17;
    private static final int POPUP_RESET_CACHE = 18;
    private static final int POPUP_DELETE_CACHE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track position set in onCreateContextMenu.
        int position = item.getItemId();
        // -1 is not a track position, so the base class handles the item.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent;
        Intent controlIntent;

        switch(item.getGroupId()) {

        // Without write-settings access the settings screen is requested first; with it, the
        // storage permission step follows. The notification and alarm cases below work the same
        // way.
        case RINGTONE:
            if (!ringtoneAllowed) {
                // User shouldn't have been able to get here anyway
            } else if (canWriteSettings()) {
                setRingtoneWithPermission(RINGTONE, position);
            } else {
                requestWriteSettingsPermission(RINGTONE, position);
            }
            break;

        case NOTIFICATION:
            if (!notificationAllowed) {
                // User shouldn't have been able to get here anyway
            } else if (canWriteSettings()) {
                setRingtoneWithPermission(NOTIFICATION, position);
            } else {
                requestWriteSettingsPermission(NOTIFICATION, position);
            }
            break;

        case ALARM:
            if (!alarmAllowed) {
                // User shouldn't have been able to get here anyway
            } else if (canWriteSettings()) {
                setRingtoneWithPermission(ALARM, position);
            } else {
                requestWriteSettingsPermission(ALARM, position);
            }
            break;

        case POPUP_SHARE:
            {
                if (!shareAllowed) {
                    break;
                }
                shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        break;
                    }
                    String trackDescription = describeTrack(audioItem);
                    if (trackDescription.length() == 0) {
                        trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        case POPUP_PLAY_CACHED:
            if (playlist != null) {

                AudioItem audioItem = playlist.getItem(position);

                // Only downloadable items that are not live streams can be played from the cache.
                boolean hasAudioItem = audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream();

                if (hasAudioItem) {
                    // Builds a PendingIntent that tells the audio service to play this track once
                    // the download finishes; it carries the playlist id, the manager's action
                    // prefix, the title and a second PendingIntent that reloads the saved
                    // playlist. Distinct request codes keep the two PendingIntents from matching
                    // each other and sharing extras.
                    int pendingIntentRequestCode = RequestCodes.next();
                    Playlist cachePlaylist = playlist;
                    String cacheTitle = audioItem.title;
                    Intent trackIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
                            this, AudioService.class);
                    trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                    trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    if (cachePlaylist != null) {
                        trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", cachePlaylist.id);
                    }
                    trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio86601_PlaylistManager.getActionPrefix());
                    if (cacheTitle != null && !cacheTitle.isEmpty()) {
                        trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", cacheTitle);
                    }
                    Intent loadIntent = Radio86601_PlaylistManager.createLoadIntent(this, "Radio86601_playlist.json");
                    trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                            this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent cachePendingIntent = PendingIntent.getService(this,
                            pendingIntentRequestCode, trackIntent, 0);
                    // The bound cache service gets the PendingIntent directly; without it, a
                    // DOWNLOAD intent with AUTOPLAY set carries it to the service.
                    if (cachePendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, true, cachePendingIntent);
                        } else {
                            controlIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            controlIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            controlIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                            controlIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", cachePendingIntent);
                            startService(controlIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio86601");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

            }
            break;

        case POPUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                    // Without a bound cache service the download is started through an intent with
                    // AUTOPLAY false; otherwise the service's default download is used.
                    if (audioCacheService == null) {
                        controlIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        controlIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                        controlIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                        startService(controlIntent);
                    } else {
                        audioCacheService.downloadDefault(audioItem.uri);
                    }
                }
            }
            break;

        case POPUP_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case POPUP_PLAY:
        case POPUP_PLAY_NOW:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio86601");
            break;

        case POPUP_PAUSE:
            // Only the track currently playing from this playlist can be paused or stopped from
            // its row.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                controlIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(controlIntent);
            }
            break;

        case POPUP_STOP:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                controlIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(controlIntent);
            }
            break;

        case POPUP_RESET_CACHE:
            // For the current track of this playlist, playback stops before its stored progress is
            // set to 0; any other track only has its progress reset, which needs the cache
            // service. The list redraws only when something changed.
            if (audioService != null && playlist != null) {
                boolean dataSetChanged = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    dataSetChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    dataSetChanged = true;
                }
                if (dataSetChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case POPUP_DELETE_CACHE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Deletion goes through a DELETE intent when the cache service is not bound.
                    if (audioCacheService == null) {
                        controlIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        controlIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                        startService(controlIntent);
                    } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;

        case POPUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Stored before showDialog because onPrepareDialog reads pendingTrack to start
                    // the fetch.
                    pendingTrack = audioItem;
                    showDialog(DIALOG_TRACK_METADATA);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);

        }
        return true;
    }

    /**
     * Sets the index on this playlist, hands the playlist to the service and sends the PLAY action
     * for that index. The title view is dropped so updateNowPlaying fills it again; if the service
     * is not bound yet, it is bound with the same intent and onServiceConnected refreshes instead.
     * Nothing is sent when the adapter has no item at the index or the service is missing.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(itemIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent trackIntent = new Intent(audioService.getPlayAction(), null,
                    Radio86601.this, audioService.getClass());
            trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemIndex);
            startService(trackIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(trackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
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
        int id = view.getId();
        // Play sends the playlist's current index, or 0 without a playlist, and hands the playlist
        // to the service first.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent trackIntent = new Intent(audioService.getPlayAction(), null,
                    Radio86601.this, audioService.getClass());
                trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(trackIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio86601");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent controlIntent = new Intent(audioService.getPauseAction(), null,
                        Radio86601.this, audioService.getClass());
                startService(controlIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent controlIntent = new Intent(audioService.getStopAction(), null,
                    Radio86601.this, audioService.getClass());
                startService(controlIntent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it plays this playlist; otherwise they
            // just move this playlist's index and redraw the list.
            if (isPlaylistActive()) {
                Intent controlIntent = new Intent(audioService.getPreviousAction(), null,
                    Radio86601.this, audioService.getClass());
                startService(controlIntent);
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
            if (isPlaylistActive()) {
                Intent controlIntent = new Intent(audioService.getNextAction(), null,
                    Radio86601.this, audioService.getClass());
                startService(controlIntent);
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
            // The toggle reads the saved mode through getPlaylistMode, so a saved SHUFFLE switches
            // to SEQUENTIAL even before any playlist exists.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from
            // the playlist's own mode rather than the saved one; without a playlist it starts from
            // OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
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
