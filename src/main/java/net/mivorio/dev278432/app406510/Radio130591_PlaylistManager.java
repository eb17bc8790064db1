/*
 * Runs playlist work on a background queue: loading a saved playlist by filename, expanding the
 * loaded one with tracks from string-array resources, and saving it back to a file. The action of
 * each intent picks a branch in onHandleIntent, and results go out as local broadcasts. The loaded
 * or expanded playlist is kept in a static field shared with other code. setStatus records
 * progress both in a field and in private shared preferences, so the static is-helpers can query
 * it without a service instance. A CANCEL intent is caught in onStartCommand, ahead of the queue,
 * and flags the running loader and expander.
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

/**
 * IntentService runs onHandleIntent one intent at a time on a worker thread, while onStartCommand
 * and the lifecycle callbacks run on the main thread, and the fields below are touched from both.
 */
public class Radio130591_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast helper can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread; cancelled is only ever set to true.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last status, kept in step with the persisted STATUS preference by
     * setStatus; broadcastError and the not-loaded broadcast read it, so the status must be set
     * before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives a single intent and service instance within the process;
     * LOAD and EXPAND replace it on success, EXPAND and SAVE read it, and other code reaches it
     * through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        // The action strings matched in onHandleIntent and onStartCommand are this prefix followed
        // by action.LOAD, action.EXPAND, action.SAVE or action.CANCEL, written out in full; extra
        // keys use a different prefix.
        return "net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.";
    }
	    
    /**
     * Passes a maximum age of 0, which loadPlaylist treats as no staleness check, so the default
     * read in onHandleIntent applies only to LOAD intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio130591_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Radio130591_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio130591_PlaylistManager");
    }

    /**
     * Returns null when the playlist is stale, missing or fails with an I/O error. If the loader
     * ends cancelled or with an error but no exception, it also returns null and sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load runs, so the time spent loading does not count toward the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: maxAgeMillis 3600000 and a timestamp 1000 ms before
                    // currentTimeMillis give age 1000, which passes as FRESH; a timestamp later
                    // than currentTimeMillis gives a negative age and counts as STALE while the
                    // check is on.
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    // A non-positive maximum age disables the staleness check
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                // Reached when the loader reports cancelled or failed; a cancelled load is later
                // relabelled CANCELLED_LOADING by onHandleIntent.
                setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {

                // This catch must precede the IOException one, its superclass, or Java rejects it
                // as unreachable; a missing file is reported as NOT_FOUND, not as a generic load
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager", Context.MODE_PRIVATE);
        // Reads the same preferences file and key that setStatus writes, so it sees the last
        // status from any instance; valueOf throws IllegalArgumentException if the stored string
        // is not an enum name.
        return sharedPreferences != null && sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the current status name, which is why callers run setStatus first: it tells
        // receivers why the request failed.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        // commit writes synchronously, so a readStatus call made after setStatus returns already
        // sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Lets other code replace the playlist that EXPAND and SAVE start from.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty filename up front, reporting ERROR_SAVING
        // with whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy can see it; onDestroy leaves a loader alone while the
        // status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // Updates the field and the preference together; every status change in this class goes
        // through here.
        writeStatus("STATUS", playlistStatus);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These static checks read the persisted status, so any component with a context can call
     * them, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when the status is not SAVING and the loader is pending or
        // running, so an unfinished save is not interrupted and a finished or absent loader is
        // left alone.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isPending() && !this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whenever it is still pending or running, whatever the status.
        if (!(this.playlistExpander == null || (!this.playlistExpander.isPending() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoadingOrExpanding reports true to other components while the
                // load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; it applies only when the intent has no max-age extra.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A missing or empty filename ends the request as ERROR_LOADING; the error
                // broadcast omits FILENAME only when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Any cancellation wins over the result. A CANCEL flag, a cancelled loader or an
                // expander cancelled during an earlier EXPAND gives CANCELLED_LOADING even when a
                // playlist was returned, and loadedPlaylist then stays unchanged.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    Intent loadedIntent;
                    if (loaded != null) {
                        loadedIntent = new Intent();
                        loadedIntent.setAction("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast is sent, so receivers calling
                        // getLoadedPlaylist get this playlist.
                        loadedPlaylist = loaded;
                        loadedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Receivers learn the reason from this: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.action.EXPAND".equals(action)) {
                // Set first so isExpanding and the combined checks report true while expansion
                // runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                // Expansion builds on the playlist from a previous LOAD, EXPAND or
                // setLoadedPlaylist; without one it fails at once, with no filename or id in the
                // error.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expanded = null;
                // Each id must name a string-array resource, because getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve, the default 0 included.
                int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so with the flag set savePlaylist later
                // rejects it as ERROR_SAVING; an empty filename turns saving off.
                boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL that arrived before this point ends the request before any expander is
                // created.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source playlist's id and title here and its
                        // creator, image, description and info below, before the tracks are added.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.creator = playlist.creator;
                            this.playlistExpander.image = playlist.image;
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.info = playlist.info;
                            expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Only a cancelled expander leads to CANCELLED_EXPANDING; otherwise a null result
                // reports ERROR_EXPANDING with the source playlist's id.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaces the shared playlist before the broadcast, so a following
                            // SAVE writes the expanded version.
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread, moving the status on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, saveFilename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again after its own checks, and a missing
                // loadedPlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is started, so cancellation reaches work
        // already running in onHandleIntent without waiting its turn in the queue.
        if (intent != null && "net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy and its cancellation
            // of any pending or running work.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
