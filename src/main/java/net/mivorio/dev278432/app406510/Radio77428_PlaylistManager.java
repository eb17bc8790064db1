/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * by local broadcast. Every status change is also written to shared preferences, so other
 * components can query it through readStatus and the isLoading, isSaving and isExpanding checks.
 * onHandleIntent dispatches on the action: LOAD goes through loadPlaylist, EXPAND builds a new
 * playlist from the current one plus string-array resources, and SAVE and an expand with the save
 * flag go through savePlaylist. The static currentPlaylist is shared state: LOAD and EXPAND set
 * it, and EXPAND and SAVE read it. CANCEL is handled in onStartCommand on the main thread by
 * flagging the loader and expander, which the worker checks after its work.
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

public class Radio77428_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names; the extra keys below are built from a different
     * literal, so receivers must use those keys as written.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77428" + ".PlaylistManager.";
    /**
     * ACTION_PREFIX without its trailing dot, i.e.
     * "net.mivorio.dev278432.app406510.Radio77428.PlaylistManager".
     */
    private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader is active, load or save, because savePlaylist reuses this field; this
     * lets CANCEL and onDestroy reach either one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, to true, and nothing in this class clears it, so it stays set
     * for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives each service instance; it is shared with other components
     * through setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Used only when a LOAD intent lacks the max-age extra; createLoadIntent always supplies 0, so
     * loads started through it skip the staleness check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;  // 24 hours

    public Radio77428_PlaylistManager() {
        super("Radio77428_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, so loadPlaylist accepts the file however
     * old it is.
     */
    static final Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77428_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillis = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }
    
    /**
     * Returns the same text as ACTION_PREFIX, so outside receivers can build the broadcast action
     * names, e.g. prefix + "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix(){
        return "net.mivorio.dev278432.app406510.Radio77428" + ".PlaylistManager.";
    }

    /**
     * Returns null when the load is cancelled or fails, the file is stale or missing, or on an I/O
     * error. The loader is stored in the field before open so that a CANCEL can reach it. If open
     * reports cancelled, the status is left as LOADING; if failed, it becomes ERROR_LOADING.
     */
    private final Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The clock is read before loading, so the file's age is measured from the start
                // of the request.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with a max age of 86,400,000 ms (24 hours) and a file timestamp 25
                // hours old, the age is 90,000,000 ms, which is over the limit, so the result is
                // STALE. A timestamp in the future gives a negative age and is also STALE.
                long fileAgeMillis = currentTimeMillis - loader.timestamp;
                // a max age of 0 or less means the file never goes stale
                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The playlist is built only after the failure and staleness checks pass;
                // AudioService is told before onHandleIntent sends the broadcast.
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND rather than ERROR_LOADING; this catch must come
                // before the IOException one because FileNotFoundException is a subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }    
    
    /**
     * Stores the enum name, which readStatus parses back with valueOf; commit writes
     * synchronously, so a read right after this call sees the new value.
     */
    private final void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Keeps the in-memory and stored status in step; broadcastError reads the field, so the status
     * must be updated before an error is broadcast.
     */
    private final void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS)) {
                String statusName = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()); 
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    
    /**
     * EXPANDING counts here as well as SAVING, because an EXPAND with the save flag ends in
     * savePlaylist.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the stored status, so they show the last recorded state even after the
     * service instance has stopped.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    private final void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }
    
    /**
     * Carries the current status name so receivers can tell which failure occurred; the filename
     * and playlist id are added only when non-null.
     */
    private final void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException, it
     * falls through to ERROR_SAVING. The return after success is what keeps the error broadcast
     * from also being sent.
     */
    private final void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist replaces the field, so CANCEL and onDestroy now see
            // the save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);  //as opposed to the default global broadcast manager
    }

    @Override
    public void onDestroy() {
        // A running load is flagged cancelled, but the SAVING check leaves a save loader held in
        // the same field untouched.
        if (status != PlaylistStatus.SAVING && loader != null 
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();    
    }

    /**
     * Runs on the worker thread, handling queued intents one at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoading is true as soon
                // as handling starts.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This check runs after loadPlaylist, so a playlist loaded before CANCEL arrived
                // is dropped here and FRESH is overwritten with CANCELLED_LOADING. The expander
                // field persists across intents, so its state from an earlier EXPAND also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }        
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The status sent here can be STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(i);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs an earlier LOAD, EXPAND or setCurrentPlaylist; the local copy
                // keeps the source fixed even if the static field changes during expansion.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist != null) {
                    String srcPlaylistId = srcPlaylist.id;
                    Playlist playlist = null;
                    // All four resource ids must be supplied; a missing extra gives 0, which is
                    // not a valid resource id, so getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a null filename with the
                    // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander goes into the field before building, so CANCEL can
                            // reach it. Metadata is copied from the source playlist and tracks
                            // come from the resource arrays.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = srcPlaylist.description;
                                expander.image = srcPlaylist.image;
                                expander.creator = srcPlaylist.creator;
                                expander.info = srcPlaylist.info;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }   
                        }
                    }
                    // If the expander was cancelled during building, any result is discarded.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        // After EXPANDED, AudioService is told, the current playlist is replaced
                        // and broadcast, and an optional save then moves the status on to SAVING
                        // and SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING with the given filename.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, goes on to IntentService, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
