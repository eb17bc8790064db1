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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on in onStartCommand so it can reach the job that is running. Progress is kept in the status
 * field and also written to shared preferences, so it can be read without a service instance.
 */
public class Radio128858_PlaylistManager extends IntentService {

    private volatile PlaylistStatus status          = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    /**
     * Set from the main thread and read by the worker, hence volatile. Nothing resets it, so it
     * stays true for the rest of this instance's life.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Static so it is shared by all instances of the service. LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    public Radio128858_PlaylistManager() {
        super("Radio128858_PlaylistManager");
    }

    /**
     * Returns the prefix for use in PlaylistManager's Intents
     *
     * @return the prefix for use in PlaylistManager's Intents
     */
    public static String getActionPrefix() {
        // The action and broadcast strings below start with this prefix. The extra keys do not:
        // they lack the "Radio128858." part.
        return "net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.";
    }

    /**
     * Creates an Intent to load a playlist.
     *
     * @param   filename        file to load playlist from.
     *
     * @return  Intent that can be used to load a playlist into PlaylistManager.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.action.LOAD", null,
                context, Radio128858_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        // Zero turns off the staleness check. onHandleIntent falls back to 86400000 ms (24 hours)
        // only when this extra is absent.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);   // default to no max age
        return intent;
    }

    /**
     * Loads a playlist from the filesystem.
     *
     * @param   filename        file to load playlist from.
     * @param   maxAgeMs        maximum permitted age of the playlist in milliseconds. A value of
     *                          zero or less indicates any age is alright.
     *
     * @return  Playlist loaded or null if not obtained or stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load starts, so the age is measured from when the
                // load began.
                long nowMs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it.
                // onHandleIntent then checks for cancellation.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long ageMs = nowMs - loader.timestamp;
                        // Staleness only applies when maxAgeMs > 0. A timestamp in the future
                        // (negative age) also counts as stale. Example: maxAgeMs 86400000 with a
                        // timestamp 90000000 ms ago gives STALE.
                        if ((maxAgeMs > 0) && ((ageMs < 0) || (ageMs > maxAgeMs))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.getPlaylist(this);
                            // The status is FRESH before AudioService is told about the playlist.
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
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

    /**
     * Returns the status of the PlaylistManager Service based on data stored in Shared Prefs.
     *
     * @return  status of the PlaylistManager Service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager", Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. Status is read from prefs so static callers see the last
        // value the service wrote.
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Broadcast notification that playlist with filename was saved.
     *
     * @param filename Name of file the playlist was saved to.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast notification that an error occurred during playlist loading, expanding or saving.
     *
     * @param filename Name of file being loaded or saved. Null if not loading or saving.
     * @param playlistId Id of playlist being expanded. Null if not expanding.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries whatever setStatus stored last, so callers must set the error status
        // before calling this.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves PlaylistManager status to Shared Prefs.
     *
     * @param key       name of string Prefs value to put status into.
     * @param status    status to save.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit !=  null) {
                prefsEdit.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                prefsEdit.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the filesystem.
     *
     * @param playlist  playlist to save.
     * @param filename  file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
        // broadcast; nothing is written.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is stored before the saved broadcast goes out.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is used for the extras in this service's broadcasts. The prefs copy is for
        // readStatus callers.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Returns the currently loaded or expanded playlist.
     *
     * @return  the currently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether PlaylistManager is currently expanding a playlist.
     *
     * @param context   context used to read the stored status.
     * @return          true if the PlaylistManager is currently expanding, or false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether PlaylistManager is currently loading a playlist.
     *
     * @param context   context used to read the stored status.
     * @return          true if the PlaylistManager is currently loading or expanding, or false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns whether PlaylistManager is currently saving or expanding a playlist.
     *
     * @param context   context used to read the stored status.
     * @return          true if the PlaylistManager is currently saving or expanding, or false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is pending or running is cancelled, except while saving. That lets a save in
        // progress finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is validated, so readers see the request
                // straight away.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the default max age is 86400000 ms, i.e. 24 hours.
                long maxAgeMs = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Cancellation wins over any result, even a playlist that did load.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    Intent reqIntent = new Intent();
                    reqIntent.setAction("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    reqIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    reqIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
                    reqIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(reqIntent);
                    return;
                } else {
                    if (playlist != null) {
                        Intent reqIntent = new Intent();
                        reqIntent.setAction("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        reqIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Radio128858_PlaylistManager.currentPlaylist = playlist;
                        reqIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                        reqIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(reqIntent);
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion needs a playlist already held in currentPlaylist, from LOAD or
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                // Rebuilds the current playlist from the string-array resources named in the intent.
                Playlist in = Radio128858_PlaylistManager.currentPlaylist;
                if (in == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist out = null;
                final int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // The id is captured up front so error broadcasts can name the source playlist
                // even when no output is built.
                final String playlistId = in.id;
                // An empty filename disables the save. A null filename still reaches savePlaylist,
                // which reports ERROR_SAVING.
                final boolean saveAfterExpand = !("".equals(filename)) &&
                        intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, in.id);
                    return;
                } else if (in != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(in.id, in.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // These fields are copied from the source playlist to the expander
                            // before expanding.
                            expander.creator = in.creator;
                            expander.image = in.image;
                            expander.description = in.description;
                            expander.info = in.info;
                            out = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrived during expand() wins over any playlist it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (out != null) {
                    // EXPANDED is stored and AudioService is notified before the broadcast. The
                    // optional save afterwards moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(out);
                    if (out != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source before receivers are told.
                        Radio128858_PlaylistManager.currentPlaylist = out;
                        expandedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", out.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpand) {
                        savePlaylist(out, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes currentPlaylist. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Radio128858_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.action.CANCEL".equals(action)) {
                // No action required as cancel request is dealt with in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while the worker may be busy. The loader and
                // expander are cancelled directly, and cancelRequested covers jobs that have not
                // created them yet.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
