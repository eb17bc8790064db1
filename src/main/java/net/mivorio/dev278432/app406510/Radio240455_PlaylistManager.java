/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome to in-process listeners through local broadcasts. A LOAD reads a named file
 * through a Playlist.PlaylistLoader and may reject it as stale. A successful load or expand stores
 * its result in the static loadedPlaylist, which later EXPAND and SAVE requests work on. An EXPAND
 * builds a new playlist from that stored one plus string arrays named by resource ids in the
 * intent, and can save it afterwards. Each status change goes both to a volatile field and to
 * SharedPreferences, so static helpers can query progress without a service instance, while CANCEL
 * is acted on at once on the main thread to reach work already running on the worker.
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

public class Radio240455_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used for every outgoing broadcast, so no broadcast may be sent before
     * onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Written by the worker thread in setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcasts copy its name into the STATUS extra, so it must be set before they are
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the most recent loader and expander so onStartCommand and onDestroy, on the main
     * thread, can cancel work on the worker thread; savePlaylist also reuses playlistLoader for a
     * save.
     */
    volatile private Playlist.PlaylistLoader playlistLoader;
    volatile private Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request and never reset, so it stays true for every later request
     * handled by this service instance.
     */
    volatile private boolean cancelled;
    /**
     * Static, so it outlives a single service instance; written by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist, and read as the source for EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    public Radio240455_PlaylistManager() {
        super("Radio240455_PlaylistManager");
    }

    /**
     * Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL", and outgoing broadcasts use it plus "broadcast." and a name; the extra keys
     * are separate literals that do not start with it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio240455.PlaylistManager.";
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist; an intent that
     * omits the extra gets the 86,400,000 ms (24 hour) default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null, context, Radio240455_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, because savePlaylist reuses this
        // field for the save in progress; a pending or running load is marked cancelled so its
        // worker sees isCancelled afterwards.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (
                playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending()
                || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            final String prefix = getActionPrefix();
            // onStartCommand runs on the main thread while onHandleIntent handles queued intents
            // one by one on the worker, so CANCEL is acted on here to reach a load or expand
            // already running instead of waiting behind it in the queue.
            if ((prefix + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on so IntentService queues it; the worker
        // then does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            final String prefix = getActionPrefix();
            if ((prefix + "action.LOAD").equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING; the error
                // broadcast then carries no filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a CANCEL arriving during
                    // loading yields CANCELLED_LOADING and an error broadcast even if loadPlaylist
                    // returned a playlist.
                    if (cancelled || (playlistLoader != null &&
                            playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null result without cancellation covers STALE, NOT_FOUND and
                        // ERROR_LOADING; listeners tell them apart by the STATUS extra, which
                        // carries the status loadPlaylist set.
                        Intent broadcast = new Intent();
                        broadcast.setAction(prefix + "broadcast." +
                                "PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if ((prefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND can work only on a playlist stored by an earlier load, expand or
                // setLoadedPlaylist; with none it ends in ERROR_EXPANDING with neither filename
                // nor id extras.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    String filename = intent.getStringExtra(
                            "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so the boolean extra alone
                    // decides; savePlaylist then ends in ERROR_SAVING for the null name.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    playlist = expandPlaylist(sourcePlaylist, intent);
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // expandPlaylist has already reported the cancellation.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Covers a cancel that reached the expander through onStartCommand or
                        // onDestroy while tracks were being added, rather than before expansion
                        // began.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        // The audio service is told before listeners, and saving comes last, so a
                        // failed save still follows a PLAYLIST_EXPANDED broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((prefix + "action.SAVE").equals(action)) {
                // If loadedPlaylist is null or the filename is missing or empty, savePlaylist
                // replaces this status with ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(
                                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME"));
            } else if ((prefix + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;

        // The new loader is stored in the field before loading starts, so a CANCEL arriving on the
        // main thread during the load can set its state.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return playlist;

        try {
            // The time is taken before loading, so the age is measured from when the request
            // began, not from when reading finished.
            final long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long ageMillis = now - playlistLoader.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
                // now, ageMillis is 90,000,000 and the playlist is rejected as STALE; a timestamp
                // later than now gives a negative age and is rejected too. A max age of 0 or less
                // skips the test.
                if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Only a fresh playlist is built and handed to the audio service; loadedPlaylist
                // itself is set later by broadcastPlaylistLoaded.
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistLoader.hasFailed()) {
                // A load that was cancelled without failing leaves the status at LOADING here;
                // onHandleIntent then sets CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private Playlist expandPlaylist(final Playlist sourcePlaylist, final Intent intent) {
        Playlist playlist = null;
        // The four ids name string-array resources for the expanded tracks; each defaults to 0
        // when its extra is absent.
        int filesResId = intent.getIntExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        // A CANCEL already seen by this instance stops expansion before any resources are read;
        // the error is broadcast here, and onHandleIntent recognises this case by the
        // CANCELLED_EXPANDING status.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return null;
        }

        if (sourcePlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
                // The expander is stored in the field before the arrays are read, so CANCEL and
                // onDestroy can reach it while tracks are added.
                playlistExpander = new Playlist.PlaylistExpander(
                        sourcePlaylist.id,
                        sourcePlaylist.title);
                if (playlistExpander != null) {
                    final String[] files =
                            resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(
                            titlesResId);
                    final String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                    final String[] trackTypes =
                            resources.getStringArray(trackTypesResId);

                    // Carry the source playlist's details over to the expanded one.
                    playlistExpander.creator = sourcePlaylist.creator;
                    playlistExpander.description = sourcePlaylist.description;
                    playlistExpander.image = sourcePlaylist.image;
                    playlistExpander.info = sourcePlaylist.info;

                    // The arrays are passed in this order to addTracks, and build produces the
                    // expanded playlist; it stays null if resources were unavailable.
                    playlist = playlistExpander
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        // A null playlist, a null filename and an empty filename all skip saving and fall through
        // to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(
                filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The field now holds a loader wrapping this playlist; onDestroy leaves it running
            // because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try {
                // saved becomes true only if save returns without an IOException, so SAVED and
                // PLAYLIST_SAVED are sent only in that case.
                playlistLoader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status that broadcasts read and persists it under the STATUS key, so
     * the static readers see it from any component.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * contextId is sent as the PLAYLIST_ID extra; a null filename or id is simply left out of the
     * broadcast.
     */
    private void broadcastError(final String filename, final String
            contextId) {
        final String prefix = getActionPrefix();
        Intent broadcast = new Intent();
        broadcast.setAction(prefix + "broadcast" +
                ".ERROR");
        broadcast.addCategory(
                Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                    filename);
        if (contextId != null)
            broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID",
                    contextId);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final String prefix = getActionPrefix();
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(prefix + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(
                    Intent.CATEGORY_DEFAULT);
            // Storing the playlist here, only on success, makes it the source for later EXPAND and
            // SAVE requests.
            loadedPlaylist = playlist;
            broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                    filename);
            broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final String prefix = getActionPrefix();
        Intent broadcast = new Intent();
        broadcast.setAction(prefix + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(
                Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final String prefix = getActionPrefix();
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(
                    Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "net.mivorio.dev278432.app406510.Radio240455.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus
                    .valueOf(prefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev278432.app406510.Radio240455.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step on the
                // worker, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * These helpers reflect the last persisted status rather than whether the service is alive, so
     * they work from any ContextWrapper without binding to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }
}
