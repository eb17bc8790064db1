/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, each started by
 * an Intent whose action picks the branch in onHandleIntent. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll the state through
 * the static is* helpers. The playlist that was last loaded or expanded is kept in a static field,
 * and broadcasts carry only its id and filename. A cancel Intent is handled on the calling thread
 * in onStartCommand, which flags the running loader or expander so the worker can stop and report
 * it.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio140769_PlaylistManager extends IntentService {

    /**
     * These are volatile because the worker thread assigns them, while onStartCommand and
     * onDestroy read them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The in-memory copy of the last status set. broadcastError and the not-loaded broadcast send
     * its name, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel Intent in onStartCommand. onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance and is shared by every caller in the
     * process. Receivers of the loaded or expanded broadcasts fetch it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is. An Intent
     * without the extra falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio140769_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the read succeeds and its timestamp passes the age test, and
     * only that path notifies AudioService. Each other outcome returns null and leaves its cause
     * in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The current time is taken before the read, so the time spent reading does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read that throws nothing leaves the status unchanged and returns
                // null.
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    final long age = now - playlistStore.timestamp;
                    // With a limit of one day (86400000 ms), a playlist saved two hours ago has an
                    // age of 7200000 and loads as FRESH, and one saved 25 hours ago is STALE. A
                    // timestamp in the future gives a negative age and is also STALE, unless the
                    // limit is 0 or below.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, or UNKNOWN if none was ever stored.
     * Enum.valueOf throws if the stored text is not the name of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The saved broadcast carries only the filename, not the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when they are non-null, so receivers must allow for
     * either extra being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static final String MANAGER_PREFS_KEY =
            "net.mivorio.dev278432.app406510.Radio140769.PlaylistManager";

    /**
     * commit() writes synchronously, so the status is on disk before the worker moves to the next
     * step, and a concurrent readStatus sees it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. A save that throws IOException ends the same way after printing the stack trace.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                // Fall through to error handling
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored preference are always updated together here, so the in-process and
     * cross-component views of the status match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, not the field, so they work from any Context
     * wrapper without a handle on the running service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Lifecycle methods
    public Radio140769_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader whose last status was SAVING is not flagged as cancelled, so a save in flight
        // is left to finish. Loads and expansions that are pending or running are flagged.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = 
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one Intent after another. A cancel Intent that
     * reaches here does nothing, because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String action, filename, playlistID;
        long maxAgeMillis;
        Intent broadcastIntent;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so isLoadingOrExpanding reports true for
                // the whole job, including a job that ends at once on an empty filename.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    // We need _some_ filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over any result. A playlist that loaded just before a cancel
                // is still reported as CANCELLED_LOADING, and the expander check also catches an
                // expansion cancelled earlier in this instance.
                if (cancelled || 
                        ((playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    // Broadcast
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the playlist we just loaded ...
                        setCurrentPlaylist(playlist);
                        // ... so we don't need to pass the whole playlist in the Intent
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Broadcast
                    broadcastIntent = new Intent();
                    // The not-loaded broadcast differs from BROADCAST_ERROR: it covers an
                    // outdated, missing or unreadable file rather than a rejected request.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist kept by an earlier load or expansion, so without
                // a prior successful load it fails immediately with ERROR_EXPANDING.
                final Playlist original = getCurrentPlaylist();
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string is excluded here. A missing filename with the flag set
                // still tries to save, and savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                playlistID = original.id;
                // Each of the four ids must name a string-array resource. A missing extra defaults
                // to 0, which getStringArray cannot resolve.
                final int filesArrayID = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesArrayID = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayID = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayID = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }
                else if (original != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                original.id, original.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesArrayID);
                            final String[] titles = resources.getStringArray(titlesArrayID);
                            final String[] descriptions = resources.getStringArray(descriptionsArrayID);
                            final String[] trackTypes = resources.getStringArray(trackTypesArrayID);
                            // The new playlist keeps the original's id, title, creator, image,
                            // description and info, and only its tracks are rebuilt from the four
                            // resource arrays.
                            playlistExpander.creator = original.creator;
                            playlistExpander.image = original.image;
                            playlistExpander.description = original.description;
                            playlistExpander.info = original.info;
                            playlist = playlistExpander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This check follows the build, so a cancel that arrives during addTracks turns a
                // finished playlist into CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                
                // AudioService is given the expanded playlist before the broadcast goes out and
                // before any save begins.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Broadcast
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the playlist we just expanded ...
                        setCurrentPlaylist(playlist);
                        // ... so we don't need to pass the whole playlist in the Intent
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // After a requested save, the final status is SAVED or ERROR_SAVING rather
                    // than EXPANDED, and listeners also receive a saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                }
                else {
                    // Don't save a playlist that didn't expand properly
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The current static playlist is saved. If none exists, savePlaylist records
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), 
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the Intent is queued, so a cancel reaches a job that is
     * already running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Both the flag and the objects' own cancel states are set, because onHandleIntent
                // checks both after each long step.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any pending or running
                // loader or expander a second time.
                stopSelf();
            }
        }
        // The cancel Intent is still passed to the superclass and queued, which is why
        // onHandleIntent keeps an empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Intent actions
    public static final String ACTION_PREFIX =
            "net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.";
    /**
     * Callers start the service with these actions, and onHandleIntent compares them with equals.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Local broadcasts sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_PREFIX =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
    /**
     * The extras use their own prefix, separate from ACTION_PREFIX.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Passed to the superclass constructor as the name of the worker thread.
     */
    private static final String TAG = "Radio140769_PlaylistManager";
}
