/*
 * An IntentService that handles LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * while CANCEL is acted on in onStartCommand as soon as it arrives. Each request moves a
 * PlaylistStatus that is kept both in a field and in shared preferences, so other components can
 * poll it through the static getStatus helpers without a service instance. Loading reads a file
 * and checks its age, expanding builds a new playlist from the current one plus string-array
 * resources, and saving writes the current playlist. Outcomes go out as local broadcasts carrying
 * the status, file name or playlist id, and the static current playlist is shared by all three
 * paths and by static callers.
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

/**
 * Loads, expands or saves playlists and broadcasts events about them.
 */
public class Radio77674_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared across service instances and with static callers; it is replaced
     * only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Each LOAD or SAVE request replaces this loader, so onStartCommand and onDestroy can reach
     * the task that is currently running.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Replaced by each EXPAND request; a stale expander from an earlier request is still checked
     * for cancellation by the LOAD path.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * In-memory copy of the persisted status; broadcastError reads this field, not the
     * preferences, for its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast method relies on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio77674_PlaylistManager() {
        super("Radio77674_PlaylistManager");
    }

    /**
     * Prefix used for all PlaylistManager action and broadcast names.
     */
    public static String getActionPrefix() {
        // The trailing dot lets action and broadcast suffixes be appended directly; the
        // preferences file name is this string with the dot removed.
        return "net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.";
    }

    /**
     * Create an Intent to start loading a playlist file.
     *
     * @param context Context.
     * @param filename Playlist file name.
     *
     * @return Created Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Radio77674_PlaylistManager.class);
        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the age check, so a file loaded through this
        // intent is accepted however old it is; without this extra the default is one day.
        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Fetch the current playlist manager status.
     *
     * @param context Context.
     *
     * @return Playlist manager status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The regex removes only a final dot, turning "...PlaylistManager." into
        // "...PlaylistManager", which is the same file name saveStatus writes to.
        SharedPreferences pm =
                context.getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""),
                        Context.MODE_PRIVATE);
        if (pm != null) {
            if (pm.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for any string that is not a constant
                // name; saveStatus stores name(), which round-trips.
                status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist Playlist to save.
     * @param filename Name of playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null file name and a null playlist are both reported as ERROR_SAVING;
        // broadcastError leaves out the file name extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The save goes through a loader that wraps the playlist; it is stored in loadTask, which
        // onDestroy leaves alone while the status is SAVING.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null)
            return;

        try {
            loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            // An IOException is logged and reported as ERROR_SAVING, and no PLAYLIST_SAVED
            // broadcast is sent.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Save playlist status.
     *
     * @param key Preferences key name.
     * @param status Status value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pm =
                getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""),
                        Context.MODE_PRIVATE);
        if (pm != null) {
            SharedPreferences.Editor editor = pm.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Save current playlist status.
     *
     * @param status Current status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences so a broadcastError that follows reports this
        // status.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns the current playlist.
     *
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks if the playlist is currently being expanded.
     *
     * @param context Context wrapper used to read the status.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than a field, so it works from any component with a
        // ContextWrapper.
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist is currently being loaded or expanded.
     *
     * @param context Context wrapper used to read the status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist is currently being saved or expanded.
     *
     * @param context Context wrapper used to read the status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any task still in progress.
        if (status != PlaylistStatus.SAVING && loadTask != null &&
                (loadTask.isPending() || loadTask.isRunning())) {
            // The loader is marked CANCELLED, which loadPlaylist and onHandleIntent detect through
            // isCancelled.
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null &&
                (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD flow: validate the file name, load with an age limit, then broadcast
            // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillis =
                        intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority: even if a playlist came back, a cancel flag or
                    // cancelled task produces CANCELLED_LOADING instead of PLAYLIST_LOADED.
                    if (cancelled ||
                            (loadTask != null && loadTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        // The STATUS extra carries whatever loadPlaylist set, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND flow: copy the current playlist's metadata into an expander, add tracks
                // from four string-array resources, then build a new playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist currentPlaylist =
                        getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    // A missing extra defaults to 0, which getStringArray cannot resolve, so
                    // callers must supply all four resource ids.
                    int filesResId = intent.getIntExtra(
                            "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename =
                            intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                    // Only an empty string disables saving here; a null file name with the flag
                    // set passes this test and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before the expander was created ends the request here
                    // with the current playlist's id in the error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res =
                                getResources();
                        if (res != null) {
                            // The new playlist keeps the current id and title; description, image,
                            // creator and info are copied next, and the tracks come from the
                            // resource arrays.
                            expandTask = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (expandTask != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] =
                                        res.getStringArray(descriptionsResId);
                                String trackTypes[] =
                                        res.getStringArray(trackTypesResId);
                                expandTask.description = currentPlaylist.description;
                                expandTask.image = currentPlaylist.image;
                                expandTask.creator = currentPlaylist.creator;
                                expandTask.info = currentPlaylist.info;
                                playlist = expandTask.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel delivered while addTracks or build was running is caught here,
                    // before any state is published.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // EXPANDED is persisted before AudioService is told and before the
                        // broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; the static field is only replaced just
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio77674_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs on the same worker thread, so the status then moves
                        // EXPANDED to SAVING to SAVED or ERROR_SAVING, and a second broadcast
                        // follows.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is set here and again inside savePlaylist once the arguments have been
                // checked.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // Saves whichever playlist is current at the time this request is handled.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename Name of playlist file.
     * @param maxAgeMillis Maximum age of the file allowed, or zero if no check is to be made.
     *
     * @return Loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader for each load, published in the volatile field so a CANCEL can mark it
        // while load is running.
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // add to the computed age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long age = now - loadTask.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000, which exceeds the limit, so the status becomes STALE and
                    // null is returned; a negative age is rejected in the same way unless
                    // maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loadTask.isCancelled()) {
                    // A cancelled loader leaves the status at LOADING; onHandleIntent then reports
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ignore) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so it can reach a task that the worker thread is
            // running; the CANCEL intent is still passed to super and reaches the empty branch in
            // onHandleIntent.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // stopSelf ends the service once its queue has been handled, and onDestroy cancels
                // any task still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast a "playlist saved" event.
     *
     * @param filename Playlist filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Sent only after save returned without an IOException.
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }


    /**
     * Broadcast an "error" event.
     *
     * @param filename Playlist filename.
     * @param playlistId Optional ID of the playlist the broadcast relates to.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field at send time, which callers set just before calling this
        // method.
        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }
}
