/*
 * Runs playlist jobs in the background: loading a saved playlist from local storage, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist. Each outcome is
 * reported through in-process local broadcasts. Requests are intents whose action is the shared
 * prefix plus a suffix; onHandleIntent runs them one at a time on the worker thread.
 * onStartCommand catches cancel on the main thread, so it can flag the loader or expander already
 * running. A static current playlist is shared by the load, expand and save paths, and every
 * status change is written to private shared preferences, which the static getStatus helpers read
 * back.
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

public class Radio77762_PlaylistManager extends IntentService {
    /**
     * Every incoming action and outgoing broadcast action is this prefix joined to one of the
     * suffix constants below; a load request's action, for example, is the prefix followed by
     * "action.LOAD".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio77762.PlaylistManager.";
    }

    /**
     * Loading broadcast:
     * {net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS,
     * net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME}
     */
    private final static String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Loading broadcast:
     * {net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME,
     * net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID}
     */
    private final static String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";

    /**
     * Saving broadcast:
     * {net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME}
     */
    private final static String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    /**
     * Expanding broadcast:
     * {net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID}
     */
    private final static String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    /**
     * Saving or loading or expanding error broadcast:
     * {net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS,
     * net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID (optional),
     * net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME (optional)}
     */
    private final static String ACTION_ERROR = "broadcast.ERROR";

    /**
     * Takes {net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME} and optionally
     * {net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS}
     */
    private final static String ACTION_LOAD = "action.LOAD";

    /**
     * Takes {net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID,
     * net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID,
     * net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID,
     * net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID, and
     * net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING}
     */
    private final static String ACTION_EXPAND = "action.EXPAND";

    /**
     * Takes {net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME}
     */
    private final static String ACTION_SAVE = "action.SAVE";

    /**
     * Cancels the running loading or expanding.
     */
    private final static String ACTION_CANCEL = "action.CANCEL";

    /**
     * Extra keys are complete strings and are used as they stand, without the action prefix.
     */
    private final static String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file; STATUS_PREF is the single key in it, holding the name
     * of the last status set.
     */
    private final static String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio77762.PlaylistManager";
    private final static String STATUS_PREF = "STATUS";

    /**
     * Set in onCreate; every result goes through it, so broadcasts stay within this process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; expand reads it, successful load and expand replace it, save writes it
     * out.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true, so later load and expand requests in the same instance also
     * report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus keeps it and the preferences value in step, and the
     * broadcasts read their status name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned on the worker thread but read in onStartCommand and onDestroy on the main thread,
     * so both job handles are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio77762_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio77762_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is doing a save, so it is left alone; a pending or
        // running load is marked cancelled by writing its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander, unlike the loader, is cancelled through its own method.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, not in onHandleIntent, because IntentService queues intents
            // behind the running job; only here can it reach the job currently in progress.
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id asks the whole service to stop, even with requests
                // still queued; onDestroy then cancels anything pending.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still handed to IntentService for queuing, which is
        // why onHandleIntent also sees the cancel action and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Service request processing function. Performs playlist load, expansion, or save depending on
     * the incoming intent.
     *
     * @param intent The request to process specified by the {@code action} field of the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
            // LOADING is stored before the filename is checked, so a bad request briefly shows
            // LOADING before ERROR_LOADING replaces it.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
            // Max age in milliseconds of cached playlist before considering it stale
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    1000 * 60 * 60 * 24);
            // Without the extra, the max age is 1000*60*60*24 = 86,400,000 ms (one day). A null or
            // empty filename skips loading and sends ERROR_LOADING as an error broadcast.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation beats any result: even if a playlist came back, a cancel flag, a
                // cancelled loader or a cancelled earlier expander gives CANCELLED_LOADING and an
                // error carrying the filename.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the newly loaded one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
            }
        } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
            // Expansion works on the current playlist; with none loaded it ends with
            // ERROR_EXPANDING and an error broadcast with no filename or id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the playlist
            // partway through expansion.
            final Playlist playlist = currentPlaylist;
            final String srcListId;
            if (playlist != null) {
                srcListId = playlist.id;
                // All four array ids must be supplied; a missing extra reads as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename that is not empty; a null
                // filename still passes here, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that came before expansion starts reports CANCELLED_EXPANDING with the
                // source id and returns without touching the current playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source playlist's id and title and copies
                        // its creator, image, info and description. The four resource arrays are
                        // then given to addTracks together, and build() produces the new playlist.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expander.info = playlist.info;
                            expander.description = playlist.description;
                            expandedPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion beats a built result; the error carries the source
                // playlist's id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, srcListId);
                } else if (expandedPlaylist != null) {
                    // Order: the audio service is told first, then the shared playlist is replaced
                    // and the broadcast sent, then the optional save. The save therefore writes
                    // the expanded playlist, and its SAVED or ERROR_SAVING status replaces
                    // EXPANDED in preferences.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when resources were unavailable or no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, srcListId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            }
        } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
            // Saves whatever is currently shared; if nothing has been loaded or expanded yet,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Saves the playlist to local storage with {@code filename}.
     *
     * @param playlist Playlist to save
     * @param filename The name to use for the file in which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING and an error broadcast with the filename. Only success returns early, after
        // SAVED and the saved broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with a saving loader; onDestroy skips it while the
            // status is SAVING, and a cancel request does not check the status.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Loads playlist from local storage if it exists and is not older than {@code maxAgeMillis}.
     *
     * @param filename     Name of local file from which to load playlist.
     * @param maxAgeMillis Max age in milliseconds of cached playlist before considering it stale.
     * @return Returns the loaded playlist if existing and fresh, otherwise null, possibly
     * with status STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Each load gets a fresh loader, stored in the field so onStartCommand and onDestroy can
        // cancel it.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The current time is taken before opening, so the time spent in load() is not
                // added to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null. A failure sets ERROR_LOADING; a cancel is reported by
                // onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Worked example with the one-day default: now 100,000,000 and timestamp
                // 20,000,000 give age 80,000,000 ≤ 86,400,000, so FRESH. A timestamp of 10,000,000
                // gives 90,000,000, so STALE. A negative age (timestamp after now) is also STALE.
                final long age = now - loader.timestamp;
                // A max age of zero or less turns off the age check, so any stored playlist is
                // accepted.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service hears only about fresh playlists, and before
                    // onHandleIntent makes the playlist current.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException nfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the currently loaded playlist, if any.
     */
    static Playlist getCurrentPlaylist() {
        // Plain static read without synchronization; it reflects the last successful load, expand
        // or setCurrentPlaylist.
        return currentPlaylist;
    }

    /**
     * Places the currently loaded playlist, if any.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // A playlist placed here is what the next expand or save request works on.
        currentPlaylist = playlist;
    }

    /**
     * Sends broadcast message indicating that playlist was saved.
     */
    private void sendPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends broadcast message indicating error saving, loading, or expanding playlist.
     */
    private void sendError(String filename, String playlistId) {
        // The caller must set the status first, because the broadcast carries the current status
        // name. A null filename or id is left out of the extras.
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sets status and saves it in shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // Sets the field before preferences, so sendError right after sees the new value.
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void saveStatus(final String prefName, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit() writes synchronously; this runs on the worker thread, so the status is
                // stored before the job moves on.
                editor.commit();
            }
        }
    }

    /**
     * Reads the preferences rather than a service field, so callers need no service instance. It
     * returns UNKNOWN only if no status has ever been stored; otherwise it returns the last one
     * written, even from an earlier run.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * True only while the last stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the last stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the last stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent to load a playlist from local storage.
     *
     * @param ctx      The context in which to load the playlist.
     * @param filename Name of the local file from which to load the playlist.
     * @return Intent to load named playlist.
     */
    static Intent createLoadIntent(Context ctx, final String filename) {
        // Explicit intent aimed at this service. The max age is set to 0, so loadPlaylist accepts
        // the stored file whatever its age.
        final Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, ctx,
                Radio77762_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
