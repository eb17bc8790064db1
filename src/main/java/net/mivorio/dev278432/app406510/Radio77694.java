/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with a second bound AudioCacheService for downloads and cached files. The playlist is built at
 * once from string-array resources, or Radio77694_PlaylistManager loads or expands it in the
 * background and announces the result by local broadcast, which PlaylistManagerReceiver handles.
 * Service state changes reach the screen the same way, through AudioServiceReceiver. onStart binds
 * both services and registers the three receivers, and onStop saves, unbinds and unregisters them,
 * so those fields are live only between the two calls. Context-menu entries lead to playback,
 * caching, sharing, ringtone setting behind permission checks, and a track-info dialog filled by
 * background lookup tasks.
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

public class Radio77694 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen for the "material" key can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is stored even when the title view is absent, saved
     * under "StatusText", and compared with the no_track string before the title is blanked on
     * stop.
     */
    private String statusText;
    /**
     * trackInfoTitle and the five fields after it hold the content of track-info dialog 2.
     * setTrackInfo or the tag-lookup callback fills them, hideTrackInfoPanel reads them, and they
     * are saved so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of dialog 2's ScrollView. It is captured on save only while the
     * dialog shows, reapplied by a posted scrollTo, and reset to 0 for every new lookup.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2). It stays null until that dialog is first created, and
     * hideTrackInfoPanel checks for that.
     */
    private View trackInfoView;
    /**
     * Item whose info is being looked up. It is set before showDialog(3), read in onPrepareDialog
     * and cleared when a result or a cancel arrives. It is saved as a parcelable, so a lookup
     * still running at save time makes onCreate treat the restart as a rotation.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task. It is kept so the progress dialog's cancel listener and onDestroy
     * can stop it with cancel(true).
     */
    TrackInfoTask pendingTask;
    /**
     * -1 means not resolved yet. onCreate fills it from AppUtils.getAppNameResId, and the share
     * paths use it to build the fallback "listening to" text with the app name.
     */
    int listAnalyticsId = -1;
    /**
     * Uri of the last live stream whose lookup returned StreamInfo.unknown(). isNewHtml compares
     * against it, so a second request for the same stream skips the network and shows unknown info
     * at once. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheSession trackInfoHolder;
    /**
     * True while dialog 2 is showing. OK or cancel clears it. When restored as true, onCreate
     * loads the playlist with a maximum age of 0 instead of 86400000.
     */
    boolean showingTrackInfo;

    /**
     * pendingPermissionType and pendingItemIndex keep a ringtone request alive across the
     * permission dialog, the system settings screen and the permission callback. -1 in either
     * means no request; every outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType podcastPrefs = PlayerType.STREAM;

    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can expand the action once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. True for an expandable playlist;
     * saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True when the playlist comes from Radio77694_PlaylistManager through load, expand and save
     * rather than being built inline. It gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Track 0 then starts once both
     * the service and the playlist exist; whichever of onServiceConnected or refreshPlaylistView
     * first sees both consumes the flag.
     */
    private boolean autoPlayPending;

    /**
     * May be swapped for the service's own instance when the two match, or for the list the
     * playlist manager publishes after a load or expansion.
     */
    private Playlist playlist;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * themeColor tints the controls and themeColorAdjusted holds the accent derived from it;
     * applyToolbarTheme overwrites both, starting in onCreate.
     */
    private int themeColor = -536870913;
    private int themeColorAdjusted = -536870913;
    /**
     * Palette swatch from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarSwatchColor;

    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives. onStop unbinds when either is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * cacheBindRequested holds bindService's return value, so onStop unbinds only a bind that was
     * accepted; cacheBound becomes true on connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * These flags gate both the entries onCreateContextMenu adds and their handlers in
     * onContextItemSelected; ringtone, notification and alarm start off, share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean retainingInstance;

    /**
     * Taken from the binder on connection and null before that and after onDestroy; nearly every
     * caller checks it for null first.
     */
    private AudioService audioService;
    /**
     * Null while the cache service is not bound. The cache handlers then fall back to starting the
     * service with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Visibility the next blink tick applies to the time view; the tick flips it each time it
     * runs.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it is tied to the thread that constructs the activity, and
     * runnables posted from lookup callbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up lazily in resetProgress and nulled in onStop; progressRunnable chooses which view
     * to post on by whether it is set.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Null until a menu is built with needRefreshAction true; showRefreshAction and
     * hideRefreshAction expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh create; -1 means none. It
     * takes priority over autoPlayPending, which would start track 0.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service. On connection it reconciles which playlist the service holds
     * and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A playlist already paused in the service gets the blinking time display right away,
            // without waiting for a state broadcast.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Three cases: an empty service gets this playlist; a service on a matching list hands
            // its own instance over, which keeps its current index and state, and the adapter is
            // rebound to it; a service on another list keeps it untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Like refreshPlaylistView, this path starts the track only when the service is
                // stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this reads stopped OR (paused AND on another
                    // list). A service playing anything, or paused on this playlist, is left
                    // alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared so refreshPlaylistView cannot autoplay the same
                    // launch a second time.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service. On connection it selects the cache data file and loads this
     * activity's file when one is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio77694_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The holder is tied to the cache connection and dropped with it.
            trackInfoHolder = null;
        }
    };
    // Toggles the elapsed time view on each tick so it blinks while paused
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the service's position in seconds, where -1 means
     * no position and shows "0:00". It reposts itself every 1000 ms only while the service reports
     * playing, so the ticking stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The chain runs on whichever view exists: the seek bar when it has been
                        // looked up, otherwise the time text view.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        setTimeText(TimeFormatter.format(seconds));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Row tap. Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the
     * tapped index plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77694");
    }

    /**
     * Each entry encodes its action in the group id and the playlist position in the item id;
     * onContextItemSelected decodes both. The track-info entry (group 6) is added only when the
     * item exists, and the header falls back to a generic title when it does not.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony, while notification and alarm sounds need
            // only their own flag.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77694_activity_title);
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

    /**
     * Delegates to the static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code startWriteSettingsRequest uses for the system write-settings screen.
     * The result code is not read; canWriteSettings checks the grant directly. When it is granted,
     * a stored request carries on to the storage-permission step, and otherwise the stored request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    startSetRingtone(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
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
     * Handles the control bar buttons and the shuffle and repeat indicators. Playback commands go
     * to the service as explicit intents carrying its own action strings, rather than as direct
     * method calls.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Hands this playlist to the service before asking it to play, so Play always
                // plays this list, from its current index or from 0 when there is no playlist.
                // Without a bound service the click does nothing and logs nothing.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio77694");
                        break;
                    } else {
                        return;
                    }
                }
                // When the service holds this playlist it advances itself. Otherwise only the
                // local index moves, in MANUAL mode, and the rows are redrawn to show it; nothing
                // starts playing.
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Mirrors next: the service steps back when it holds this list, otherwise only the
                // local index moves.
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE. getPlaylistMode prefers the saved
                // preference, so the toggle starts from what was last stored.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                    }
                    return;
            }
        }
    }

    /**
     * The item id holds the playlist position set when the menu was built, and -1 passes straight
     * to the superclass. Each group returns handled even when its checks skip the action, so only
     * unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Groups 1 to 3 need WRITE_SETTINGS first. Without it, the user is sent to the
                // system settings screen, and onActivityResult resumes the request with
                // startSetRingtone.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSetRingtone(1, index);
                        } else {
                            startWriteSettingsRequest(1, index);
                        }
                    }
                    return handled;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSetRingtone(2, index);
                        } else {
                            startWriteSettingsRequest(2, index);
                        }
                    }
                    return handled;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSetRingtone(3, index);
                        } else {
                            startWriteSettingsRequest(3, index);
                        }
                    }
                    return handled;
                // Shares the item's now-playing text as plain text. An empty text, for example
                // when the item has neither title nor uri, falls back to the app-name "listening
                // to" message.
                case 4:
                    if (shareAllowed) {
                        AudioItem selected;
                        intent = null;
                        if (playlist != null) {
                            selected = playlist.getItem(index);
                            if (selected != null) {
                                String status = getNowPlayingText(selected);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppUtils.getAppName(this, listAnalyticsId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, status);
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
                    return handled;
                // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the actual lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            pendingTrack = selected;
                            showDialog(3);
                        }
                    }
                    return handled;
                // Download, then play. It builds the AudioService play intent with index, player
                // type, playlist id, manager prefix, title, and a PendingIntent that reloads the
                // playlist from its JSON file. This is wrapped in a PendingIntent that the cache
                // service fires after the download. Live streams and items that are not
                // downloadable are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            PendingIntent cacheIntent;
                            // Each PendingIntent gets a fresh request code from RequestCodes.next,
                            // so it is not matched against one created earlier with an equal
                            // intent.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = selected.title;
                            intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (playlist != null) {
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77694_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            Intent manageIntent = Radio77694_PlaylistManager.createLoadIntent(this, "Radio77694_playlist.json");
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), manageIntent, 0));

                            cacheIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (cacheIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selected.uri, false, true, cacheIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", cacheIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio77694");
                                return handled;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return handled;
                            }
                        }
                        return handled;
                    }
                    return handled;
                }
                // Download only: a direct downloadDefault call when the cache service is bound,
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(selected.uri);
                                return handled;
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            }
                            startService(intent);
                            return handled;
                        }
                    }
                    return handled;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    return handled;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77694");
                    return handled;
                // Pause acts only when the item is the current track of the playlist the service
                // holds; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.matches(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(index)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    return handled;
                // Same guard as pause: stop applies only to the service's current track of this
                // playlist.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.matches(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(index)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    return handled;
                // Restarts an item from the beginning. For the service's current track it stops
                // playback and zeroes the stored progress. For any other item it zeroes the
                // progress only when the cache service is bound. Rows are redrawn only if one of
                // these ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean modified = false;
                        if (isSame) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            modified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return handled;
                // Deletes the cached copy, directly through the bound service or through a DELETE
                // intent carrying the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                                startService(intent);
                                return handled;
                            } else {
                                audioCacheService.deleteCachedFile(selected.uri);
                                return handled;
                            }
                        }
                    }
                    return handled;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: views and the layout manager come first, then saved state, then launch extras
     * that decide autoplay, then the playlist, whose refresh can already trigger autoplay, and
     * theming last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77694_activity_title);
        
        // The stub inflates the radio control bar. NO_ID keeps the inflated root's own id instead
        // of giving it a new one.
        ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.radio_controls);
            playbackControls.setInflatedId(View.NO_ID);
            if (playbackControls.inflate() == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }
        
        // Each button is looked up only if not yet known, and this activity becomes its click
        // listener.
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

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listAnalyticsId == -1) {
            listAnalyticsId = AppUtils.getAppNameResId(this);
        }

        // isRotating becomes true when dialog 2 was showing or a lookup was pending. The playlist
        // is then loaded with a maximum age of 0 rather than 86400000.
        boolean isRotating = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isRotating = showingTrackInfo;
            // These keys must match the ones onSaveInstanceState writes, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                isRotating = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the saved title text into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh create honours AutoPlayTrack; a recreated activity gets -1, so rotation
            // never restarts a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch sets autoPlayPending true, and a launch from a notification or any
        // recreation sets it false.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        
        // While the manager is still loading or expanding, no new request is sent, because its
        // broadcast will deliver the list. A fresh create still works out expandability, and the
        // refresh spinner appears only while an expansion runs.
        boolean isExpanding = Radio77694_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77694_track_types, R.array.Radio77694_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start with no dialog passes 86400000 as the maximum age; a restore with
                // track info showing or a lookup pending passes 0. The manager answers with
                // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
                loadPlaylist(!showingTrackInfo && !isRotating ? 86400000L : 0L);
            }
            else {
                // Non-expandable lists are built synchronously from the four string arrays. The id
                // is set to the class name so later matches() checks against the service's
                // playlist can recognise it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77694/radio_playlist_24";
                expander = expander.addTracks(this, R.array.Radio77694_track_files, R.array.Radio77694_track_titles, R.array.Radio77694_track_descriptions, R.array.Radio77694_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77694_track_types, R.array.Radio77694_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio77694_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContent);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the toolbar theme's text colour until a palette swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows the track info and 3 is the indeterminate progress
     * shown during a lookup. Creation happens once per id until removeDialog discards it;
     * onPrepareDialog runs on every show and does the filling or the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                AlertDialog.Builder builder;
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so hideTrackInfoPanel stops filling
                        // and a later save no longer marks the dialog as showing.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task with interruption and
                        // forgets the pending item. removeDialog makes the next showDialog(3)
                        // build a new dialog. A cancel with no running task changes nothing.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            Radio77694.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        if (dialog == null) {
            return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon while showShareAction is set and removed
     * otherwise. The refresh item stays only when needRefreshAction is set; a refresh requested
     * before the menu existed is expanded here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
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
        // Reloads the content ad into the same container onCreate uses.
        super.onDelayedAdLoad();
        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContent);
    }

    /**
     * Cancels any running lookup with interruption and drops the service reference so later
     * callbacks see no service.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled stays false for unknown items, for repeat items without a playlist, and for both
     * shuffle items, and those are passed on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before the expansion replaces
                // the list.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77694");
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.share:
                String status = "";
                // Prefers the service's own now-playing text, ignoring the no_track placeholder,
                // and appends the uri for a remote current item. Without a service track it uses
                // the local current item.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (!(track == null || track.length() <= 0 || track.equals(getString(R.string.no_track)))) {
                        status = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = getNowPlayingText(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppUtils.getAppName(this, listAnalyticsId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playlist state on every pause, so onRestart and a later create
     * find them.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /** Fills dialog 2's view from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void hideTrackInfoPanel() {
        TextView titleText;
                // Does nothing unless dialog 2 is flagged as showing and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // The title row always shows, falling back to the track_has_no_title
                        // string when empty. The artist, album, year, trackInfoShoutcast and
                        // description sections each hide heading, separator line and text together
                        // when their field is null or empty.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }
                    View line = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    line = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoAlbum);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    line = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoYear);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    line = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoShoutcast);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    line = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoDescription);
                            titleText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new description
                            // text has been laid out.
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
                    }
                }
    }

    /**
     * For dialog 3 it picks the lookup. A live stream with a new uri uses StreamInfoTask, and a
     * live stream already marked in lastBadHtml shows unknown info at once. An asset uses
     * AssetInfoTask on an opened file descriptor, and anything else uses RemoteInfoTask. With no
     * pending item, the dialog is removed through a posted runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            hideTrackInfoPanel();
        } else if (id == 3) {
                AudioItem pending = pendingTrack;
                if (pending != null) {
                    if (pending.type.isLiveStream()) {
                        if (isNewHtml(pending.uri)) {
                            pendingTrack = pending;
                            final AudioItem trackItem = pending;
                            StreamInfoTask.ResultListener delegate = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // An unknown result records the uri, so the next lookup for
                                    // this stream skips the network.
                                    if (streamInfo == StreamInfo.unknown()) {
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, streamInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(delegate);
                            pendingTask = task;
                            task.execute(pending.uri);
                            return;
                        }
                        showTrackInfo(pending, StreamInfo.unknown());
                        return;
                    }
                    pendingTrack = pending;
                    final AudioItem item = pending;
                    // Tag results come back here. The fields are copied, the pending state is
                    // cleared, and the dialog swap is posted to the handler's thread.
                    TrackInfoCallback delegate = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // A null trackInfo (tags not readable) leaves all four unknown.
                            final String title = (trackInfo != null) ? trackInfo.title : null;
                            final String album = (trackInfo != null) ? trackInfo.album : null;
                            final String artist = (trackInfo != null) ? trackInfo.artist : null;
                            final String year = (trackInfo != null) ? trackInfo.year : null;
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // setTrackInfo with null info first resets the fields to
                                        // the item's own title and description and empties the
                                        // rest. The tag values then replace artist, album and
                                        // year, and the title only when the tag title is
                                        // non-empty.
                                        setTrackInfo(item, null);
                                        if (title != null && title.length() > 0) {
                                            trackInfoTitle = title;
                                        }
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (pending.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(delegate);
                        pendingTask = task;
                        try {
                            String uri = pending.uri;
                            // The folder prefixes the asset uri; with no playlist the fixed folder
                            // is used, and a null or empty folder leaves the uri unchanged. For
                            // example, "a.mp3" in folder "Radio77694/radio_playlist_24" opens
                            // "Radio77694/radio_playlist_24/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio77694/radio_playlist_24";
                            if(folder != null && !"".equals(folder)) 
                                uri = folder + "/" + uri;
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                            task.execute(fileDescriptor);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                final AudioItem trackItem = pending;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(trackItem, StreamInfo.unknown());
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(delegate);
                    pendingTask = task;
                    task.execute(pending.uri);
                    return;
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                } else {
                    return;
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types startSetRingtone passed as request codes,
     * mapped here to RingtoneManager types. Only the first grant result is read, and the pending
     * fields are cleared for every code, including the ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed here. The manager's status decides: EXPANDED
     * expands again, SAVED reloads with the 86400000 maximum age, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77694_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that a configuration change is keeping the instance; the next onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones onCreate reads. The scroll offset is written only while dialog
     * 2 is showing; otherwise no value is stored and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The flags stop a repeated onStart from binding twice. BIND_AUTO_CREATE creates each service
     * if it is not running. The receivers are registered with LocalBroadcastManager, so they get
     * only broadcasts sent inside this process.
     */
    @Override
    public void onStart() {
        super.onStart();

        podcastPrefs = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // The cache bind result is kept, so onStop unbinds only when bindService accepted the
            // request.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77694.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once when the service is already connected, since
        // onServiceConnected may not run again.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels cache
     * syncing, unbinds both services, stops blinking and unregisters every receiver. The order
     * mirrors onStart, so each bind and register is undone once.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio77694_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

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

        // Clearing the cached title view makes the next updatePlaybackUi take the title from the
        // service again, because it sets the title only when this field is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none and leaves the control bar background unchanged; rgb is passed
     * through, where -1 again selects the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int rgb) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(rgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * rgb -1 takes the toolbar theme's text colour when that attribute resolves, otherwise
     * themeColor keeps its value. The accent variant is then derived from it. Play, pause and stop
     * are tinted with SRC_IN, which keeps each icon's shape and alpha but replaces its colour; the
     * title and time text get the same colour.
     */
    private void applyToolbarTheme(int rgb) {
        int contrastColor;
        if (rgb == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                contrastColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.themeColor = contrastColor;
            }
        } else {
            this.themeColor = rgb;
        }
        this.themeColorAdjusted = this.themeColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.themeColorAdjusted = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Publishes a base playlist with folder, modes and id through the manager's static slot, then
     * sends EXPAND with the four array resource ids, the JSON file name and SAVE_AFTER_EXPANDING
     * true. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77694_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77694/radio_playlist_24";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio77694_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77694_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77694_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77694_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77694_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77694_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Lowercases the prefix and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are non-empty and appends the uri
     * for remote items. With no title the uri alone is used; if that is empty too, "" comes back
     * instead of a "listening to" sentence.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addYear = year != null && year.length() > 0;
                // Worked cases: title "Song", artist "A", year "1999" gives "Song (A, 1999)";
                // album "B" alone gives "Song (B)"; year alone gives "Song (1999)"; no extras
                // leaves "Song".
                if (addArtist || addAlbum || addYear) {
                    text = track + " (";
                    StringBuilder sb;
                    if (addArtist) {
                        text = text + artist;
                        if (addAlbum) {
                            text = text + ", " + album;
                        }
                        if (addYear) {
                            sb = new StringBuilder();
                            sb.append(text).append(", ").append(year);
                            text = sb.toString();
                        }
                    } else if (!addAlbum) {
                        if (addYear) {
                            sb = new StringBuilder();
                            sb.append(text).append(year);
                            text = sb.toString();
                        }
                    } else {
                        text = text + album;
                        if (addYear) {
                            sb = new StringBuilder();
                            sb.append(text).append(", ").append(year);
                            text = sb.toString();
                        }
                    }
                    track = text + ")";
                }
                if (item.isRemote()) {
                    text = (track.length() > 0 ? track + " " : track) + item.uri;
                } else {
                    text = track;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Tests only that the service holds a playlist matching this one, not whether audio is
     * running; a paused or stopped service on this list still counts.
     */
    private boolean isPlaylistPlaying() {
        return (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) ? false : true;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Precedence: saved preference, then the local playlist, then the service, then SEQUENTIAL.
     * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        // A missing preference gives OFF; an unknown stored name makes valueOf throw.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences file name, so any code opening the same name shares these shuffle
        // and repeat settings.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the JSON playlist, passing the maximum age in milliseconds; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.action.LOAD", null, this, Radio77694_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77694_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position. Autoplay follows the same rules as onServiceConnected but needs a bound service;
     * otherwise the pending flags wait for the connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77694));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayPending) {
                        // Nothing is pending, so the flag needs no clearing.
                        return;
                    }
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the row index savePlaybackState stored in this activity's own preferences, 0 when
     * absent, and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Reports telephony when no TelephonyManager is returned, or when its phone type is anything
     * other than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state name and current index. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The playlist goes through the manager's static slot, which expandPlaylist also uses, so it
     * is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.action.SAVE", null, this, Radio77694_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77694_playlist.json");
        Radio77694_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False for null and for the uri last marked bad. For example, after a stream at uri U
     * returned unknown, isNewHtml(U) is false and any other uri gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's path mapping; with no bound service, or a null
     * or empty name, it returns false without touching the file system.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Whatever mode arrives as sequential is set on the local playlist and on the service's
     * playlist, which may be the same object, and is stored as PLAYLIST_MODE for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode sequential, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = sequential;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = sequential;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", sequential.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * stored REPEAT_MODE is what every later load applies.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * telephony device unless the type is a notification or alarm sound. Each failure shows its
     * own message; on success SetRingtoneService gets the item, the folder and the type.
     */
    private void setRingtoneOfType(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the time view once and reuses it; the text is dropped when the layout has no such
     * view.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even without a view, so the text still reaches the saved state.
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
     * The first listener is attached to both buttons, so it must tell them apart by the which
     * argument; dismissing the dialog goes to onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositive)
                .setNegativeButton(android.R.string.cancel, onPositive)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * With the menu item present the action expands now. Otherwise startProgressWhenReady asks
     * onCreateOptionsMenu to expand it once the menu is built.
     */
    private void showRefreshAction() {
        boolean startNow = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startNow = false;
        }
        startProgressWhenReady = startNow;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also withdraws any deferred request, so a later menu build does not show the spinner.
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Runs only once the time view is known, and forces it visible so blinking never leaves the
     * time hidden.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looked up on first use, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Empty or null messages are ignored.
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
     * Known stream info makes the title the item title, a blank line and the song title, such as
     * "Station", blank line, "Song". trackInfoShoutcast becomes five lines: online or offline,
     * current and unique listeners, peak, max and bitrate, with status 0 reading offline. Null or
     * unknown info gives the bare item title. Artist, album and year are always emptied, so those
     * sections hide.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.unknown()) {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Clears the pending lookup: as showTrackInfo does first. */
    void resetTrackInfoTask() {
        pendingTask = null;
        pendingTrack = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup at once on the calling thread, then posts the swap from the
     * progress dialog to dialog 2 with fresh content, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Merges the service's current playlist state into a freshly loaded playlist
    private void mergeServicePlaylist(Playlist list) {
        // The service always ends up holding list when it has no playlist, or after the carry-over
        // below; only the early return leaves the service untouched.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Only runs when the service holds another instance than the new list. If the
                // service holds a different list altogether, return and leave the service
                // untouched. Otherwise carry the current track over. Use the service's index while
                // it still points at the service's current item. If not, look that item up in the
                // new list, first by equality and then by uri.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(list)) {
                        return;
                    }
                    int matchIndex = servicePlaylist.getCurrentIndex();
                    // Worked case: the service's index is 3 but item 3 is not its current item.
                    // The current item is then looked up in list, for example found at 5, so
                    // list's index becomes 5. If neither equality nor uri finds it, the index
                    // stays as it was.
                    if (matchIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(matchIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchIndex = list.indexOf(currentItem);
                            if (matchIndex == -1) {
                                matchIndex = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }
                    if (list.isValidIndex(matchIndex)) {
                        list.setCurrentIndex(matchIndex);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a playlist.
                list.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * type is the context-menu type (1 ringtone, 2 notification, 3 alarm). It is also the
     * permission request code that onRequestPermissionsResult switches on, so it must stay 1 to 3.
     * When the permission is already held the request runs at once and the pending fields are
     * cleared.
     */
    private void startSetRingtone(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingItemIndex = index;
        // WRITE_EXTERNAL_STORAGE is checked on every call. With it granted the ringtone is set at
        // once; without it the system request or an explanation dialog comes first.
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Every branch except the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is reused as the request code, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio77694.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No explanation is due, so the system prompt is shown directly;
            // onRequestPermissionsResult carries on and clears the stored request.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Stores the request, then explains why WRITE_SETTINGS is needed. OK opens the system screen
     * for this package with request code 50, which onActivityResult handles.
     */
    private void startWriteSettingsRequest(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The adapter's item for pos must exist and the service must be bound, otherwise only the
     * local index moves. The title view is cleared so updatePlaybackUi takes the new title from
     * the service. An unbound service is bound with the same play intent.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", pos);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Acts only while the service holds this playlist. The title is set only when the title view
     * is not cached yet. removeCallbacks before postDelayed keeps a single progress chain running
     * instead of stacking one per call.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seconds = audioService.getPosition();
                if (seconds != -1) {
                    setTimeText(TimeFormatter.format(seconds));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause: pause while this list is playing, play otherwise,
     * including when another list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so the check reports
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with the player's state, in the background. It returns a Boolean telling onPostExecute
     * whether to redraw the rows. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77694 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean itemsUpdated = false;
            int count;
            if (playlist != null && activity.audioCacheService != null) {
                boolean canUseCache = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isInPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty placeholder item is used, so
                    // no playlist item counts as the player's item.
                    AudioItem playerItem = isInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsPlayer = item.isSameAs(playerItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged cached whose file is missing, or whose storage
                                // is unavailable, loses the flag. A DOWNLOADED record without the
                                // flag regains it if the file exists, or falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(canUseCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        itemsUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsUpdated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart when downloading is allowed. PLAYING or
                                // STREAMING records that are not the player's current item are
                                // reset to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isInPlaylist || !sameAsPlayer)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemsUpdated = true;
                                }
                            }
                            // The player's current item mirrors its state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state skips the update
                            // and leaves the record as it is.
                            if (isInPlaylist && sameAsPlayer) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                itemsUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags and DOWNLOADED records are
                    // reconciled.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return itemsUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean from doInBackground and redraws only when something changed and
            // the task was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's published list
     * with the stored modes and merge it with the service. NOT_LOADED starts an expansion, and an
     * ERROR status of ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because matches() compares against the
                // old list: true when the service has no playlist or is on the list being
                // replaced.
                boolean isMediaPlayerPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat mode comes from getRepeatMode on every load and expansion. Shuffle comes
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio77694_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved back through the manager; the expanded branch skips
                    // this, because expandPlaylist already asked for a save after expanding.
                    savePlaylist();
                    if (isMediaPlayerPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updatePlaybackUi();
                    // Restarts blinking when the adopted list is paused in the service.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isMediaPlayerPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio77694_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isMediaPlayerPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs a valid PlaylistStatus name; only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates the
     * controls per playback state and redraws the rows, POSITION_CHANGED updates the time, and the
     * text and error broadcasts set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // null or unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                    switch (playbackState) {
                        // Preparing shows the upcoming title and the pause button and resets
                        // progress before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Stopped resets progress and blanks the title, unless the title already
                        // shows the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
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
                    // The position is formatted with TimeFormatter, the same as the service's
                    // getPosition values, and defaults to 0 when the extra is absent.
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, any title other
                    // than no_track is blanked instead of replaced.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            message = "";
                        }
                    }
                    setTrackTitle(message);
                } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
