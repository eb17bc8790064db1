/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and makes it the
 * process-wide current playlist. An expand builds a longer playlist from that current one plus
 * string-array resources and can chain a save; a save writes the current playlist to a file. Every
 * status change goes through setStatus, which keeps it in a volatile field and in shared
 * preferences so static helpers can poll it from other components. A cancel request is acted on in
 * onStartCommand on the main thread by flagging the service and the active loader or expander, and
 * the worker job checks those flags after its step returns.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio188164_PlaylistManager extends IntentService {
    /**
     * The four actions select the branch taken in onHandleIntent; only ACTION_LOAD has an intent
     * builder here, createLoadIntent.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.action.CANCEL";

    /**
     * Sent through the local broadcast manager, so only receivers in this process get them; all
     * share the prefix returned by getActionPrefix.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys used both on incoming request intents and on outgoing broadcasts; their prefix
     * lacks the Radio188164 segment, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is persisted under STATUS_KEY in this private preferences file so readStatus can
     * report it to any component holding a ContextWrapper.
     */
    private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance: load and expand set it, while
     * expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, for a load or a save; onDestroy and onStartCommand cancel
     * it through this reference.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel request and not cleared in this class, so later loads and expands
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled = false;
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    /**
     * The name passed to super names the worker thread.
     */
    public Radio188164_PlaylistManager() {
        super("Radio188164_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio188164_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string above, suited for matching this
     * service's intents by prefix.
     */
    static public String getActionPrefix() { return "net.mivorio.dev278432.app406510.Radio188164.PlaylistManager."; }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. When the
     * loader reports cancel, status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeDefaultValueMillisecs_if_not_set) {
        // Status is the only channel for the reason a null comes back; onHandleIntent forwards it
        // in the not-loaded broadcast.
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if(storage != null) {
            try {
                // now is read before load, so the measured age includes the time spent loading.
                long now = System.currentTimeMillis();
                storage.load(Radio188164_PlaylistManager.this, filename);
                if(!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // Example: max age 86,400,000 ms and a timestamp 90,000,000 ms before now
                    // gives STALE and null. A negative age, a timestamp in the future, is stale
                    // too; a max age of 0 or less skips the check.
                    if (maxAgeDefaultValueMillisecs_if_not_set > 0 && (age < 0 || age > maxAgeDefaultValueMillisecs_if_not_set)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = storage.getPlaylist(Radio188164_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every onHandleIntent branch broadcasts, so the manager must be in place here, before any
        // intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is cancelled by setting
        // the loader state directly.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check so pollers see that work has
                // begun even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
                // extra is absent; createLoadIntent always sets 0.
                final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
                    // Cancellation from any of three sources overrides the load result; expander
                    // may still hold the one from an earlier expand job.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing loaded.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                // Expansion works from the static current playlist, so a load or earlier expand
                // must have set it first.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    playlistID = playlist.id;
                    // All four resource IDs default to 0, which names no resource; getStringArray
                    // throws Resources.NotFoundException for such an ID, so callers must pass all
                    // four.
                    int route_files_resID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int route_titles_resID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int route_desc_resID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_type_arrays_resID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; with the flag set, savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded_playlist = null;
                    // A cancel that arrived before building ends the job here, skipping both the
                    // build and any save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand the playlist, copying in the details from the current (not yet expanded) playlist
                            // and using the string arrays from the package resources

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] route_files = resources.getStringArray(route_files_resID);
                                String[] route_titles = resources.getStringArray(route_titles_resID);
                                String[] route_descriptions = resources.getStringArray(route_desc_resID);
                                String[] track_types = resources.getStringArray(track_type_arrays_resID);
                                // The expander constructor takes only id and title, so the
                                // remaining metadata is copied from the unexpanded playlist.
                                expander.description = playlist.description;
                                expander.image  = playlist.image;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expanded_playlist = expander.addTracks(route_files, route_titles, route_descriptions, track_types).build();
                            }

                        } // Otherwise, couldn't access the resources
                    }

                    // onStartCommand can cancel the expander while addTracks or build runs, so the
                    // result is discarded if it was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist != null? playlist.id : null);
                    }
                    else {
                        // If expanded, notify the listeners, then save if requested.

                        if (expanded_playlist != null) {
                            // Order matters: status first, then AudioService, then the current
                            // playlist and broadcast, and only then the save, so status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded_playlist);
                            if (expanded_playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded_playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (save_after_expanding) {
                                savePlaylist(expanded_playlist, filename);
                            }
                        }
                        else {
                            // Reached when getResources returned null, so nothing was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a missing filename
                // turns into ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Both a null playlist and a null or empty filename are rejected before any loader is
        // made.
        if (playlist == null || !(filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // storage now wraps the playlist for writing; with status SAVING, onDestroy leaves it
            // alone.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(Radio188164_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries only the filename, not the playlist id.
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel reaches the job already
        // running on the worker instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super.onStartCommand below still queues the cancel intent; onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences sharedPrefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if( (sharedPrefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                // valueOf throws IllegalArgumentException for a name outside the enum; writeStatus
                // only stores enum names, and a missing key yields UNKNOWN.
                status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus call even after
     * the service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a following readStatus sees the new value;
        // broadcastError reads the status field, so setStatus must precede it.
        writeStatus(STATUS_KEY, this.status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs;
        if( (sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null) {
            SharedPreferences.Editor settingsEdit = sharedPrefs.edit();
            if (settingsEdit != null) {
                settingsEdit.putString(key, status.name());
                settingsEdit.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat them as
     * optional; EXTRA_STATUS always carries the current status.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Read and written both by the worker thread and by any caller in the process through these
     * static accessors.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
