/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives an AudioService for playback and an AudioCacheService for cached copies; onStart binds
 * both services and onStop unbinds them. Playback changes come back as local broadcasts to
 * AudioServiceReceiver, which updates the title, the time display, the play/pause buttons and the
 * blinking. PlaylistManagerReceiver swaps in playlists that Radio210776_PlaylistManager loads or
 * expands, and syncServicePlaylist hands them to the service. Wherever the playlist field is
 * replaced, the adapter is given the new instance. The fields pendingTrack, pendingRequestCode and
 * pendingTrackPosition carry a request across permission prompts, the system settings screen and
 * background lookups until a result or cancel handler clears them.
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

public class Radio210776 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAppNameResId.
     */
    int appNameResId = -1;

    /**
     * The field is static, so every instance of this activity shares one checker.
     * isParentReachable asks it about the string "material" for this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same literal "Radio" is the category passed to Analytics.logEvent throughout this
        // class. getAnalyticsEvent also builds its event name from this literal.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio210776_activity_title);
    }

    /**
     * Lowercases the type label and appends "_event". For example, "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEvent() {
        String activityTypeForAnalytics = "Radio";
        return activityTypeForAnalytics.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated entirely to the shared static checker, using this activity as
        // context.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Data members
    private final static int SET_RINGTONE_PERMISSIONS = 1;
    /**
     * These request codes do two jobs. setAsSound and requestWriteSettings store them in
     * pendingRequestCode, and ActivityCompat.requestPermissions receives them as the permission
     * request code, so onRequestPermissionsResult can map each one back to a RingtoneManager sound
     * type.
     */
    private final static int SET_NOTIFICATION_PERMISSIONS = 2;
    private final static int SET_ALARM_PERMISSIONS = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen and checked in
     * onActivityResult. It lives apart from the permission codes 1 to 3.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These are dialog ids for showDialog, onCreateDialog and onPrepareDialog, not request codes.
     * Dialog ids and permission codes reach different callbacks, so TRACK_INFO sharing the value 2
     * with SET_NOTIFICATION_PERMISSIONS does not mix them.
     */
    private final static int TRACK_INFO = 2;
    private final static int TRACK_INFO_PROGRESS = 3;

    // Context menu groups
    private final static int SET_RINGTONE_GROUP = 1;
    /**
     * onCreateContextMenu adds each entry with one of these group ids and uses the track's
     * playlist position as the item id. onContextItemSelected therefore switches on the group to
     * pick the action and reads the position back from getItemId.
     */
    private final static int SET_NOTIFICATION_GROUP = 2;
    private final static int SET_ALARM_GROUP = 3;
    private final static int SHARE_GROUP = 4;
    private final static int PLAYLIST_INFO_GROUP = 6;
    private final static int DOWNLOAD_AND_PLAY_GROUP = 11;
    private final static int DOWNLOAD_TRACK_GROUP = 12;
    private final static int CANCEL_DOWNLOAD_TRACK_GROUP = 13;
    private final static int PLAY_GROUP = 14;
    private final static int PLAY_SHOUTCAST_GROUP = 15;
    private final static int PAUSE_GROUP = 16;
    private final static int STOP_GROUP = 17;
    private final static int CACHE_TRACK_GROUP = 18;
    private final static int REMOVE_CACHED_TRACK_GROUP = 19;

    /**
     * -1 means no pending request. pendingTrackPosition holds the track's playlist position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Starts as STREAM and is overwritten in every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    /**
     * applyColors overwrites this, either with the color it is given or with the toolbar theme's
     * text color. The initial value only survives if neither is available.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentTextColor = 0xDFFFFFFF;
    /**
     * Set by onToolbarSwatchReady only when the extracted color is not -1; it then becomes the
     * music controls' background.
     */
    private int toolbarColor;
    /**
     * serviceBinding is set as soon as bindService is requested, and serviceBound only once
     * onServiceConnected runs. onStop unbinds when either is true, so a bind still in flight is
     * released too, and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * onCreateContextMenu offers the ringtone, notification and alarm entries only when these
     * flags are true. Nothing in this class sets them, so as initialised only the info and share
     * entries appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The blink runnable flips this on each tick and uses it to choose the visibility of the
     * current-time view.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Created during construction, which happens on the main thread, so runnables posted through
     * it run on the UI thread. showTrackInfo relies on this for dialog work.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Filled in onCreate from the default display's rotation; it stays -1 if no display is
     * returned.
     */
    private int lastRotation = -1;
    protected RecyclerView playlistView; // This element MUST have an ID of R.id.recycler for the Recycler
    protected LinearLayoutManager layoutManager;
    private boolean autoPlayPending; // true if the first track should be played once the service is ready
    private int autoPlayTrack = -1; // if set to a valid index, that index will be played once the service is started
    /**
     * True when the track resources can be expanded by the playlist manager. Such playlists are
     * loaded, refreshed, expanded and saved through Radio210776_PlaylistManager; otherwise
     * onCreate builds the playlist directly. It survives recreation through the saved instance
     * state.
     */
    private boolean playlistExpandable;

    private View trackInfoView; // the inflated layout that contains the track info widgets
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it from the dialog's
     * ScrollView, setTrackInfo() re-applies it, and it is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack; // indicates a track is currently being looked up
    /**
     * The lookup that is currently running (stream, asset or remote). The progress dialog's cancel
     * listener and onDestroy cancel it; showTrackInfo and resetTrackInfo clear it once a lookup
     * ends.
     */
    TrackInfoTask metadataLoader;
    /**
     * Holds the uri of the last live stream whose info was shown. hasNewHtml compares against it,
     * so asking again for the same stream skips the StreamInfoTask query and shows
     * StreamInfo.unknown(). The field is volatile because it may be read off the UI thread.
     */
    volatile String lastHtml;

    /**
     * True while the track info dialog is meant to be visible. Both of the dialog's dismiss paths
     * clear it. onCreate uses it to choose a refresh age of 0, and setTrackInfo() does nothing
     * while it is false.
     */
    boolean showingTrackInfo;

    // Activity instance state
    private MenuItem refreshMenuItem;

    /**
     * Set when showRefreshAction runs before the options menu has created refreshMenuItem.
     * onCreateOptionsMenu then replays the spinner once the item exists.
     */
    private boolean progressPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is true only
     * for expandable playlists and is restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // AudioCacheService data members

    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    /**
     * Holds the return value of bindService for the cache service. false means no binding was
     * made, so onStop skips unbindService; true means onStop must unbind even if
     * onServiceConnected never ran.
     */
    private boolean cacheBindRequested;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheLoader;

    /**
     * onStop cancels and clears this task. The task checks isCancelled between items so a cancel
     * stops it partway.
     */
    private CacheSyncTask cacheSyncTask;

    // AudioCacheService inner classes

    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground dereferences this without a null check, so it must be assigned before
         * execute. The task reads the activity's playlist and service fields from a background
         * thread.
         */
        Radio210776 activity;

        /**
         * Reconciles each playlist item's cache entry with the files on disk and with the player's
         * state. The result is true if any entry changed, which onPostExecute uses to redraw the
         * list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updates = false;
            // If either the playlist or the cache service is missing, nothing is checked and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Update the cache states of the playlist's items based on the current cache contents
                boolean storageReadable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The player's current item only counts when the service holds a matching
                    // playlist. Otherwise AudioItem.empty() is used as the comparison target for
                    // isSameAs.
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem activeTrack = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    String key;
                    AudioItem item;
                    for (int i = 0; i < count; i++) {
                        // onStop cancels this task. Checking before each item lets a long playlist
                        // stop partway instead of finishing the scan.
                        if (isCancelled()) break;

                        item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        key = item.uri;
                        boolean isActiveTrack = item.isSameAs(activeTrack);
                        // Only items the cache service already tracks get their cache state
                        // checked. Untracked items can still be marked playing or paused further
                        // down.
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            // The item is flagged as cached but its file is gone, or storage is
                            // unreadable, so the flag is cleared. For example, a cached entry
                            // whose fileName no longer exists on disk flips to not cached and sets
                            // updates.
                            if (cacheItem.cached) {
                                boolean exists = storageReadable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    updates = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = storageReadable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                updates = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // A queued item starts its default download only while downloads are
                            // allowed, and only if it is downloadable and not a live stream. This
                            // reads the state captured in cacheItem before any status change made
                            // above.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!isActivePlaylist || !isActiveTrack) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    updates = true;
                                }
                            }
                        }

                        // The active track's state comes from the service. Streaming and playing
                        // map to STREAMING and PLAYING, paused maps to PAUSED, and any other state
                        // leaves the entry untouched.
                        if (isActivePlaylist && isActiveTrack) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(key, state);
                                updates = true;
                            } else if (activity.audioService.isPaused()) {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setItemStatus(key, state);
                                updates = true;
                            }
                        }
                    }
                } else {

                    // audioService is null

                    int count = activity.playlist.size();
                    String key;
                    AudioItem item;
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        key = item.uri;
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                boolean exists = storageReadable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    updates = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = storageReadable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                updates = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The boolean is boxed to Boolean here; onPostExecute casts it back.
            return updates;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updates = (Boolean) result;
            if (!isCancelled() && updates && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Utility methods

    private SharedPreferences getPrefs() {
        // The named preference file holds the shuffle and repeat modes. The scroll position and
        // player state are kept separately in getPreferences, which is private to this activity.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The mode comes from the first source that has one: the saved PLAYLIST_MODE preference, then
     * the playlist's own mode, then the service's mode, then SEQUENTIAL. A stored name that does
     * not match an enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode != null) return mode;

        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Unlike getPlaylistMode, there is no fallback to the playlist or the service: a missing
     * REPEAT_MODE preference gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the index that savePosition stored, or to 0 if none was stored. refreshAdapter
     * calls this after every adapter change so a rebuilt list keeps its place.
     */
    private void restoreScroll() {

        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (or 0 when none is fully visible), plus the playlist's
     * playback state name and current index. commit writes synchronously, so the values are stored
     * before the pause or refresh that called this continues.
     */
    private void savePosition() {
        if (layoutManager != null) {

            // Find the first completely visible item
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            // Store the list position, the state of the player and the selected audio track
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty file name, or no bound cache service, gives false without touching the
        // file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Event listeners

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service instance and syncs the UI to it first. It then reconciles playlists:
        // a non-empty service playlist that matches replaces the activity's own instance, and an
        // empty or missing one is replaced by the activity's playlist. Pending auto-play runs
        // last.
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // syncPlayerState returns early unless the service already holds a matching playlist,
            // so on a first connect it may do nothing until the playlist handoff below.
            syncPlayerState();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Send the activity's playlist to the service if the service has none,
            // or take over the service's instance if it holds the same playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a different non-empty playlist, the service is left
                // alone. This keeps something that is already playing from being replaced just by
                // opening the screen.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is allowed when the service is stopped, or when it is paused on a
                // playlist other than this one. For example, paused on this same playlist gives
                // false, so reopening the screen does not restart the paused track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track index from the launching intent takes precedence. Both
                // auto-play markers are cleared even when playback is not allowed, so the request
                // fires at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // With no explicit index, a fresh launch plays the first track, subject to the
                // same canAutoPlay rule.
                if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared. audioService keeps its reference until onDestroy, so later
        // calls may still reach the old instance.
        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            serviceBound = false;
        }
    };

    /**
     * Registered with LocalBroadcastManager in onStart and unregistered in onStop. It turns the
     * player's state, position, title and error broadcasts into UI updates for this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds a playlist matching this one.
            // This keeps another screen's playback from changing this UI.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button is shown, blinking stops, and the seek bar and time reset to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // The title is cleared on stop unless it already shows the no_track text. That
                    // way the placeholder stays but a finished track's title goes away.
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing re-runs syncPlayerState, which also restarts the once-a-second
                    // progress updates.
                    case Playing: {
                        syncPlayerState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and makes the time display blink through
                    // blinkController.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so the row that marks the current track
                // follows the player. This assumes playlistView was set in onCreate.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message == null) return;
                setTrackTitle(message);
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
     * Receives the playlist manager's results. Loaded and expanded playlists are picked up from
     * Radio210776_PlaylistManager's shared playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The match is computed against the old playlist before it is replaced. The service is
            // then handed the new one only if it was already using the shown playlist or had none.
            if ("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine if the service is using the playlist currently shown.
                boolean playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Apply the current shuffle and repeat modes to the incoming playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Playlists pass between the manager and this activity through a static shared
                // slot, so the intent itself carries no playlist.
                Playlist incomingPlaylist = Radio210776_PlaylistManager.getSharedPlaylist();
                if (incomingPlaylist != null) {

                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current index and playback state
                    // into the incoming playlist before the adapter shows it, so the current-track
                    // highlight survives the swap.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A freshly loaded playlist is written back through the manager; this also
                    // places it in the shared slot.
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    syncPlayerState();

                    // After a swap, a paused service that holds this playlist makes the time
                    // display blink again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist is available, so build it again.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Determine if the service is using the playlist currently shown.
                boolean playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Apply the current shuffle and repeat modes to the incoming playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist incomingPlaylist = Radio210776_PlaylistManager.getSharedPlaylist();
                if (incomingPlaylist != null) {

                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshAdapter();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                // The spinner is collapsed outside the null check, so it stops even when no
                // expanded playlist arrived.
                hideRefreshAction();

            } else if ("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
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

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service and marks it bound. It then selects the cache data files,
        // switching first and loading second, which is the order this code expects. Unlike the
        // player connection, the service reference is used without a null check.
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {
            // Pull the service instance out of the connection parameter.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");

            // Load an existing cache if one exists
            audioCacheService.loadFileIfAvailable("Radio210776_cache.dat");
        }

        // Besides clearing cacheBound, this drops cacheLoader. audioCacheService itself is only
        // cleared in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick applies the current flag and then flips it. blinkVisible starts false, so the
     * first tick hides the time and the next shows it. How often ticks run is up to Blinker.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service, then reposts itself after 1000 ms while the
     * service is playing. Pausing or stopping ends the chain. A position of -1 shows 0:00. It
     * posts through the seek bar when there is one, otherwise through the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    seekBar.setProgress(position);
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stopping the blinker alone could leave the time hidden mid-blink, so the view is made
     * visible again. Nothing happens if the time view has not been found yet.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Looks up the seek bar lazily because onStop drops the reference. The time is reset to 0:00
     * even when no seek bar exists.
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
     * Transport buttons send intents to the service via startService instead of calling it
     * directly. Prev and next move only the local cursor when the service is on another playlist.
     * The shuffle and repeat indicators toggle modes and show a toast.
     */
    @Override
    public void onClick(View view) {

        if (view == null) return;

        switch (view.getId()) {

            case R.id.play:
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or 0 without a playlist. It does nothing until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(audioIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio210776");
                }
                break;

            case R.id.pause: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }

            // When the service is on this playlist, the service moves tracks. Otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    // MANUAL is passed as the advance mode, as for a user-requested skip.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The current mode comes from getPlaylistMode, so the saved preference decides the
                // toggle direction over the playlist's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. It reads the
                // playlist's mode, not the preference: for example, with no playlist the mode
                // counts as OFF, so the next state is ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Brings the UI in line with the service, but only when the service holds this playlist. The
     * title is fetched only while trackTitleView is null; playTrack and onStop clear that field to
     * force a refresh here.
     */
    private void syncPlayerState() {

        // Sync the current UI from the backing service

        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTime(TimeFormatter.format(position));
            } else {
                setCurrentTime("0:00");
            }

            // Removing callbacks before posting keeps repeated syncs from starting parallel
            // progress chains.
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setCurrentTime("0:00");
        }
        // Button state follows isPlaying even when no track is loaded.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * The pause button shows only while the service is playing this playlist; otherwise the play
     * button shows. For example, isPlaying true while the service is on another playlist still
     * shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingEnabled = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the time view lazily because it can be null before the controls are found or after
     * onStop.
     */
    private void setCurrentTime(String text) {
        // Ensure currentTimeView is set before changing its contents
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when no title view is found. It is saved in the instance state and
     * compared against no_track by the broadcast handlers.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * -1 means "derive from the toolbar theme". If the theme attribute cannot be resolved,
     * textColor keeps its previous value. accentTextColor starts as textColor and is replaced by
     * the theme's accent when the attribute resolves. The controls found are then tinted with
     * textColor.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int resID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resID != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resID));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        accentTextColor = textColor;
        int resID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resID != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resID), textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 toolbarColor means no color was extracted, so the control background is left unchanged.
     * titleColor goes straight to applyColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {

        // Apply colors that were extracted from the Toolbar's background image

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(titleColor);
    }

    // Methods

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls ViewStub and the recycler view that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share menu item is shown in the Toolbar rather than the overflow menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // Remove the menu item
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because showRefreshAction and hideRefreshAction act on
        // it later. Setting it to null when the item is removed makes those calls fall back to
        // progressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) { showRefreshAction(); }
        } else {
            refreshMenuItem = null;
            // Remove the menu item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            // Repeat changes from the menu need a playlist. Without one, the item is left for
            // super to handle.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    ret = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    ret = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    ret = true;
                }
                break;
            }
            case R.id.goto_current_track: {

                // This entry shows the no_current_track message and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                ret = true;
                break;
            }
            // With a loaded track, the text is "listening to" plus the service's title, followed
            // by the uri for remote items. For example, a remote stream "X" gives the listening_to
            // string for X, a space, then its uri. Without the service, the playlist's current
            // item is described. Empty text falls back to the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {

                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                ret = true;
                break;
            }
            // The scroll position is saved first so restoreScroll can return to it after the
            // expanded playlist replaces the adapter's contents.
            case R.id.refresh: {

                // Store the list position before the playlist is rebuilt.
                savePosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio210776");
                ret = true;
                break;
            }
            // Stop from the menu is handled even without a bound service, so the selection is not
            // passed on.
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                ret = true;
                break;
            }
            default: {
                break;
            }
        }
        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio210776_activity_title);

        // The controls stub is swapped for radio_controls. NO_ID lets the inflated layout keep its
        // own ids, which the later findViewById calls for play, pause and stop rely on.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) controls.setVisibility(View.GONE);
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

        // The layout must define R.id.recycler; a missing view would fail on the next line.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restore from save state
        boolean gettingTrackInfo = false;
        // A saved pendingTrack means a lookup was running when the activity was recreated.
        // Together with ShowingTrackInfo, this sets the refresh age below to 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching intent may request auto-play of a specific track.

        boolean handledNotification = false;
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay auto-play or
        // the notification flag.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            handledNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // On a fresh start that did not come from a notification, play once the service is ready.

        autoPlayPending = savedInstanceState == null && !handledNotification;

        // When the manager is not already loading, the activity decides between an expandable
        // playlist and one built directly from the resource arrays.
        if (!Radio210776_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio210776_track_types, R.array.Radio210776_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // The refresh asks for the saved playlist with a maximum age of 86400000 ms, which
                // is one day, or 0 while track info is showing or being fetched. What the age does
                // is decided by the manager.
                refreshPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);

            } else {

                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This folder must match the one expandPlaylist sets and the fallback
                // onPrepareDialog uses to build asset paths.
                builder.folder = "Radio210776/radio_playlist_98";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio210776_track_files, R.array.Radio210776_track_titles, R.array.Radio210776_track_descriptions, R.array.Radio210776_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {

            // The manager is already busy. On a fresh start the expandable flag is computed here;
            // on a restore it came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio210776_track_types, R.array.Radio210776_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is still running, the refresh spinner is shown; progressPending
            // carries it until the menu exists.
            if (Radio210776_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Creates the adapter on first use or hands the existing one the current playlist, then
     * restores the scroll. It also runs pending auto-play when the service is already connected.
     * onServiceConnected does the same, so auto-play fires whichever of the two arrives second.
     */
    private void refreshAdapter() {

        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio210776));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                // Same rule as canAutoPlay in onServiceConnected: play only if the service is
                // stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {

                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the playlist cursor first, then gets the item from the adapter. It returns when the
     * adapter is missing or has no item at the index. Otherwise the service gets the playlist and
     * a play intent, and the title is forced to refresh.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem newItem = null;
        if (adapter != null) {
            newItem = adapter.getItem(index);
        }

        if (newItem == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Clearing the cached view makes the next syncPlayerState fetch the service's title
            // again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind.
            // onServiceConnected then syncs the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO: {

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            }
            case TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running lookup and removes the dialog so the next
                        // showDialog builds a fresh one. Nothing happens here if no lookup is
                        // running.
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the trackInfo fields; the track info pieces call it before
     * showDialog(2), and onPrepareDialog does it for that dialog.
     */
    void setTrackInfo() {
                // Does nothing unless the dialog is meant to be visible and its layout exists.
                // Each optional field hides its heading, separator and text when empty. For
                // example, an empty trackInfoAlbum hides all three album views, while a missing
                // title shows track_has_no_title.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String description;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            description = trackInfoTitle;
                        } else {
                            description = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(description);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text. Otherwise scrollTo could be clamped to the old content
                            // height.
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
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO: {
                setTrackInfo();
                break;
            }
            case TRACK_INFO_PROGRESS: {
                final AudioItem trackToLoad = pendingTrack;
                if (trackToLoad != null) {
                    // Live streams are queried with StreamInfoTask only when their uri differs
                    // from lastHtml. A repeat request for the same stream shows the title with
                    // StreamInfo.unknown().
                    if (trackToLoad.type.isLiveStream()) {

                        // Live streams are only queried when the stream has not been read before
                        if (hasNewHtml(trackToLoad.uri)) {
                            pendingTrack = trackToLoad;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(trackToLoad, streamInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataLoader = task;
                            task.execute(trackToLoad.uri);
                        } else {
                            showTrackInfo(trackToLoad, StreamInfo.unknown());
                        }
                        break;
                    }

                    pendingTrack = trackToLoad;
                    // Asset and remote lookups report through this callback, which is given this
                    // activity and the track.
                    TrackInfoCallback listener = new Radio210776TrackInfoCallback(this, trackToLoad);

                    if (trackToLoad.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataLoader = task;

                        try {

                            // Construct the path for the requested asset
                            String sourceUri = trackToLoad.uri;
                            // The asset path joins the playlist folder and the item uri. For
                            // example, folder "Radio210776/radio_playlist_98" and uri "a.mp3" give
                            // "Radio210776/radio_playlist_98/a.mp3". A null or empty folder uses
                            // the uri alone.
                            String sourceFolder = playlist != null ? playlist.folder : "Radio210776/radio_playlist_98";
                            String sourcePath = sourceFolder != null && !"".equals(sourceFolder)
                                    ? sourceFolder + "/" + sourceUri : sourceUri;

                            task.execute(getAssets().openFd(sourcePath));

                        } catch (IOException e) {

                            e.printStackTrace();

                            metadataLoader = null;
                            pendingTrack = null;

                            // If the asset cannot be opened, the lookup state is cleared and the
                            // dialog still opens with the title and description only, because
                            // metadata is null.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackToLoad, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        metadataLoader = task;
                        task.execute(trackToLoad.uri);
                    }
                } else {
                    // No track was requested, for example after recreation with nothing pending.
                    // The spinner is removed on a later turn of the main loop instead of from
                    // inside onPrepareDialog.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears the lookup state at once, then does the dialog work on the UI thread through
     * uiHandler. The caller's thread does not matter. The order is: close the spinner, fill the
     * fields, reset the scroll, mark the dialog as showing, show it.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {

        metadataLoader = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    // Recording the uri after showing makes a second request for the same live
                    // stream skip the network query.
                    if (hasNewHtml(item.uri)) lastHtml = item.uri;
                }
            });
        }
    }

    /** Ends a finished lookup, as showTrackInfo does first; the track info pieces call it. */
    void resetTrackInfo() {
        metadataLoader = null;
        pendingTrack = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void updateTrackInfoContent() {
        trackInfoScrollY = 0;
    }

    /**
     * With real stream info, the title becomes the item title, a blank line, then the song title,
     * and the status block lists online or offline, listeners, peak, max and bitrate. Unknown or
     * missing info gives just the item title and an empty status block.
     */
    private void setTrackInfo(AudioItem item, StreamInfo metadata) {
        String description;
        if (metadata != null && metadata != StreamInfo.unknown()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any nonzero status counts as online; 0 is offline.
            int statusStringId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            description = getString(statusStringId) + lineSeparator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            description = "";
        }

        // Artist, album and year are cleared to empty strings so values from a previous track do
        // not linger; setTrackInfo() then hides those sections.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasNewHtml(String html) {
        // A null uri counts as already seen, so it never triggers a query.
        return html != null && !html.equals(lastHtml);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause so restoreScroll can use
        // them after a refresh or restart.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Reads the player type, binds the player and cache services if not already bound or
     * requested, registers the three local receivers, then syncs the UI with whatever the service
     * already knows.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // See if it's necessary to bind the player to the UI
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            // The return value is kept because onStop may only call unbindService for a bind that
            // actually succeeded.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio210776.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start. onStop unregisters them and sets
        // them to null, so the next onStart registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        broadcastFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        broadcastFilter);
            }
        }

        // Sync the service to the UI
        syncPlayerState();
    }

    /**
     * Only expandable playlists are re-checked on return. Status EXPANDED triggers a new
     * expansion, SAVED requests a reload with the one-day age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio210776_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    /**
     * Tears down in order: save the playlist if the manager is idle, cancel the cache scan, stop
     * blinking and progress updates, unbind both services, unregister the receivers, then drop
     * cached views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Radio210776_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            // audioCacheService is cleared here, unlike audioService, so cache actions after a
            // stop use the startService fallbacks in onContextItemSelected.
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so the next setTrackTitle and resetProgress look them up again,
        // and so syncPlayerState refreshes the title after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A lookup still running would call back into this activity, so it is cancelled before
        // teardown.
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrack = null;

        // Clear service connection
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // These are the UI settings
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handle the results from the permission attempt for write settings

        if (REQUEST_WRITE_SETTINGS == requestCode) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setAsSound(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The request codes here are the SET_*_PERMISSIONS values that setAsSound passes to
     * requestPermissions, and each maps to its RingtoneManager type. An empty grantResults, as
     * when the prompt is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingTrackPosition holds the track position here. Pending state is cleared afterwards
        // in every case, including unrelated request codes.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundWithChecks(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundWithChecks(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundWithChecks(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onItemClick(int index) {

        // Ignore if index is invalid
        if (index < 0) return;

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio210776");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem track = playlist.getItem(index);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(PLAYLIST_INFO_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasPhone()) {
                menu.add(SET_RINGTONE_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(SET_NOTIFICATION_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(SET_ALARM_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        Intent intent = null;
        switch (item.getGroupId()) {
            // The lookup itself starts in onPrepareDialog, which reads pendingTrack when the
            // progress dialog opens.
            case PLAYLIST_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Write-settings access is checked first. If it is missing, the user is sent to the
            // settings screen and onActivityResult continues through setAsSound.
            case SET_RINGTONE_GROUP: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(SET_RINGTONE_PERMISSIONS, position);
                    } else {
                        requestWriteSettings(SET_RINGTONE_PERMISSIONS, position);
                    }
                }
                break;
            }
            case SET_NOTIFICATION_GROUP: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(SET_NOTIFICATION_PERMISSIONS, position);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_PERMISSIONS, position);
                    }
                }
                break;
            }
            case SET_ALARM_GROUP: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(SET_ALARM_PERMISSIONS, position);
                    } else {
                        requestWriteSettings(SET_ALARM_PERMISSIONS, position);
                    }
                }
                break;
            }
            // The share text comes from getNowPlayingText for the chosen track, with the app name
            // as fallback. Only an existing track produces an intent.
            case SHARE_GROUP: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String announcementText = getNowPlayingText(track);
                            if (announcementText.length() == 0) {
                                announcementText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, announcementText);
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
            }
            // Builds a play intent for the chosen track and wraps it in a PendingIntent for the
            // cache service to fire when the download is ready. If the cache service is not bound,
            // it is started with the same request as extras. Live streams and non-downloadable
            // items are skipped.
            case DOWNLOAD_AND_PLAY_GROUP: {
                // Download the track to the cache and play it once it's ready
                if (playlist != null) {
                    AudioItem selectedFile = playlist.getItem(position);
                    if (selectedFile != null && selectedFile.isDownloadable() && !selectedFile.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = this.playlist;
                        String title = selectedFile.title;

                        Intent playbackIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);

                        playbackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        playbackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

                        if (currentPlaylist != null) {
                            playbackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playbackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio210776_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent for a load of the same
                        // playlist file, along with the playlist id and the manager's action
                        // prefix.
                        Intent initIntent = Radio210776_PlaylistManager.createLoadIntent(this, "Radio210776_playlist.json");
                        playbackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), initIntent, 0));

                        // Create the pending intent for the audio playback service
                        PendingIntent pendingPlayback = PendingIntent.getService(this, requestCode, playbackIntent, 0);

                        if (pendingPlayback != null) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedFile.uri, false, true, pendingPlayback);
                            } else {

                                // Start the cache service so it can handle the download
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedFile.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingPlayback);
                                startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio210776");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_TRACK_GROUP: {
                if (playlist != null) {
                    AudioItem selectedFile = playlist.getItem(position);
                    if (selectedFile != null && selectedFile.isDownloadable() && !selectedFile.type.isLiveStream()) {

                        if (audioCacheService == null) {

                            // Start the cache service so it can handle the download
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedFile.uri);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadDefault(selectedFile.uri);
                        }
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD_TRACK_GROUP: {
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Both play groups play the track the same way and log the same analytics event.
            case PLAY_GROUP:
            case PLAY_SHOUTCAST_GROUP: {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio210776");
                break;
            }
            case PAUSE_GROUP: {
                // Pause and stop only act when the service holds this playlist and the chosen row
                // is its current track. For example, pausing row 3 while row 5 plays does nothing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }
            case STOP_GROUP: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }
            case CACHE_TRACK_GROUP: {
                // If the chosen track is the one playing, playback stops before its cached
                // progress is set to 0; other tracks only get the progress reset. Either path
                // redraws the list, but only when something was updated.
                if (audioService != null && playlist != null) {

                    boolean trackUpdated = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        // Stop the current audio playback
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        trackUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        trackUpdated = true;
                    }

                    if (trackUpdated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case REMOVE_CACHED_TRACK_GROUP: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {

                        // If the cache service is not bound, it is started with a delete request
                        // for the track's uri; otherwise it deletes directly.
                        if (audioCacheService == null) {

                            // Start the cache service so it can handle the removal
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Stores the request as pending, then checks the storage permission. If it is missing, a
     * rationale dialog or the system prompt follows, and onRequestPermissionsResult finishes the
     * job. If it is granted, the sound type is applied at once and the pending state cleared.
     */
    private void setAsSound(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // The request code is read from pendingRequestCode when OK is
                                // pressed. A cancel or negative answer clears it, so the prompt
                                // only uses the value this method stored.
                                ActivityCompat.requestPermissions(Radio210776.this, permissions, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            switch (requestCode) {
                case SET_RINGTONE_PERMISSIONS: {
                    setAsSoundWithChecks(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_PERMISSIONS: {
                    setAsSoundWithChecks(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_PERMISSIONS: {
                    setAsSoundWithChecks(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * The mode is applied to the local playlist, the service's playlist and the PLAYLIST_MODE
     * preference. The menu passes null, so no toast is shown there, while the indicator shows one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // The service is updated through its own setter instead of by writing the playlist field,
        // then the local playlist and REPEAT_MODE preference follow.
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        // A single Toast is reused, so quick repeated toggles replace its text instead of queuing
        // one toast per tap.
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
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone for ringtones. Each failure shows its own message. Only a track that passes every
     * check is handed to SetRingtoneService with its folder and sound type.
     */
    private void setAsSoundWithChecks(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            AudioItem selectedFile = null;
            if (playlist != null) {

                if (playlist.isValidIndex(trackIndex)) {
                    selectedFile = playlist.getItem(trackIndex);
                }

                if (selectedFile != null) {

                    if (selectedFile.type.isLiveStream()) {

                        String typeName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Ringtones need telephony hardware. Notification and alarm sounds can still
                    // be set on devices without it.
                    if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selectedFile);
                    setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: title "Song" with artist "B" gives "Song (B)"; with album "A" and artist "B" it
     * gives "Song (A, B)". Remote items get the uri after a space, and an item without a title
     * uses the uri alone. The result is wrapped in the listening_to string, and is empty when there
     * is nothing to describe.
     */
    private String getNowPlayingText(AudioItem item) {

        String titleText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasTrackAlbum = item.album != null && item.album.length() > 0;
                boolean hasTrackArtist = item.artist != null && item.artist.length() > 0;
                boolean hasTrackYear = item.year != null && item.year.length() > 0;
                // The parts in the brackets are joined with commas in the order album, artist,
                // year. For example, "Song" with only year "1999" gives "Song (1999)", and with
                // all three gives "Song (A, B, 1999)".
                if (hasTrackAlbum || hasTrackArtist || hasTrackYear) {
                    title += " (";
                    if (hasTrackAlbum) {
                        title += item.album;
                        if (hasTrackArtist) {
                            title += ", " + item.artist;
                        }
                        if (hasTrackYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasTrackArtist) {
                        title += item.artist;
                        if (hasTrackYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasTrackYear) {
                        title += item.year;
                    }
                    title += ")";
                }

                // Remote tracks also share their address
                if (item.isRemote()) {
                    // The title is non-empty here, so remote items always get "title uri" with one
                    // space between them.
                    titleText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    titleText = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                titleText = item.uri;
            }
        }
        return titleText.length() == 0 ? "" : getString(R.string.listening_to, titleText);
    }

    private String getSoundTypeName(int soundType) {
        int soundTypeName;
        // Only the three RingtoneManager types are named; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: { soundTypeName = R.string.ringtone; break; }
            case RingtoneManager.TYPE_NOTIFICATION: { soundTypeName = R.string.notification_sound; break; }
            case RingtoneManager.TYPE_ALARM: { soundTypeName = R.string.alarm_sound; break; }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }

        return getString(soundTypeName);
    }

    // Brings the service's playlist state over to the incoming playlist and hands it to the service.
    private void syncServicePlaylist(Playlist incomingPlaylist) {
        // Nothing happens without a service or an incoming playlist. If the service has no
        // playlist, the incoming one is simply handed over.
        if (audioService != null && incomingPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison is against the currently shown playlist. If the service holds
                // something else that does not match the incoming playlist either, the method
                // returns and the service keeps its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(incomingPlaylist)) {
                        return;
                    }

                    // Select the service's active track in the incoming playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's stored index does not point at its current item, the item
                    // is searched in the incoming playlist, first by identity and then by uri. For
                    // example, an item that moved from row 2 to row 4 is found by uri, giving 4.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = incomingPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = incomingPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or any position the incoming playlist does not have, leaves
                    // its current index unchanged.
                    if (incomingPlaylist.isValidIndex(currentIndex)) {
                        incomingPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when no index changed, so the adapter can mark
                // the row as playing or paused.
                incomingPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Send the incoming playlist to the service
            audioService.setPlaylist(incomingPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // This checks only which playlist the service holds, not whether it is playing; callers
        // check the playback state separately.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M there is no separate write-settings grant, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone, so only a definite PHONE_TYPE_NONE
        // blocks ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * page for this package and onActivityResult picks up the result; cancel or a negative answer
     * clears the pending state.
     */
    private void requestWriteSettings(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        // Both buttons share one click callback, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel callback.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    // Queue refresh

    private void refreshPlaylist(long ifAgeGreaterThanMilliseconds) {

        // Asks the manager to load the saved playlist file, passing the caller's maximum age in
        // milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent loaderIntent = new Intent("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.action.LOAD", null, this, Radio210776_PlaylistManager.class);
        loaderIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio210776_playlist.json");

        // Limit how often the playlist is loaded
        loaderIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", ifAgeGreaterThanMilliseconds);

        startService(loaderIntent);
    }

    /**
     * Publishes a playlist shell with the folder, current shuffle mode, repeat OFF and this
     * class's name as id, without adding tracks. It then asks the manager to expand the resource
     * arrays into it and save the result. The reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent expanderIntent = new Intent("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio210776_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio210776" + "/radio_playlist_98";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The shell must be in the shared slot before the service starts, because the manager
        // works on that shared playlist instead of on anything in the intent.
        Radio210776_PlaylistManager.setSharedPlaylist(builder.build());

        int sourcesResID = R.array.Radio210776_track_files;
        int titlesResID = R.array.Radio210776_track_titles;
        int descriptionsResID = R.array.Radio210776_track_descriptions;
        int typesResID = R.array.Radio210776_track_types;

        expanderIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", sourcesResID);
        expanderIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", titlesResID);
        expanderIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResID);
        expanderIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResID);

        expanderIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio210776_playlist.json");
        expanderIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        // The spinner stays up until hideRefreshAction runs on PLAYLIST_EXPANDED, on an expansion
        // error, or in onStop.
        showRefreshAction();
    }

    private void savePlaylist() {

        // The playlist is placed in the shared slot before the save service starts, so the manager
        // saves this instance to the named file.
        Intent saverIntent = new Intent("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.action.SAVE", null, this, Radio210776_PlaylistManager.class);
        saverIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio210776_playlist.json");

        Radio210776_PlaylistManager.setSharedPlaylist(playlist);
        startService(saverIntent);
    }

    // Refresh action

    private void showRefreshAction() {
        // With the menu item present, the action view is expanded at once. Otherwise
        // progressPending asks onCreateOptionsMenu to do it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Show the progress once the menu item exists
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        // progressPending is cleared in both cases, so a menu built afterwards does not bring the
        // spinner back.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
}
