/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader and can reject it as stale. An expand builds a larger playlist from
 * string-array resources plus the metadata of the playlist loaded last. A save writes that
 * playlist back to a file. The static loadedPlaylist carries the result of one request into the
 * next. Every status change is also committed to shared preferences so the static is* helpers can
 * read it without a service instance.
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

public class Radio77691_PlaylistManager extends IntentService {

    /**
     * Ends with a dot so the action and broadcast suffixes below append directly; getActionPrefix
     * hands the same string to callers.
     */
    static final String ACTION_PREFIX =
            "net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.";
    /**
     * Drops only the trailing dot, so "...Radio77691.PlaylistManager." becomes
     * "...Radio77691.PlaylistManager"; it names the shared-preferences file that holds the status.
     */
    static final String KEY_PREFIX = ACTION_PREFIX.substring(0,ACTION_PREFIX.length() - 1);

    // Extra keys use a prefix without the "Radio77691" part
    static final String EXTRA_PREFIX =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    static final String BROADCAST_PL_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PL_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PL_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PL_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PL_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * Key inside the KEY_PREFIX preferences file; setStatus writes it and readStatus reads it.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance: a load or expand stores its result here,
     * and a later expand or save reads it from here.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written by the worker thread through setStatus and read by onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread between steps. It is
     * never cleared, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Radio77691_PlaylistManager() {
        super("Radio77691_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, before the intent is queued, so it reaches a load or
        // expansion that the worker thread is still running. Marking the loader CANCELLED and
        // calling cancel on the expander lets onHandleIntent see the cancel once the current step
        // returns.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, an in-progress store is left alone on destroy; in every
        // other status a loader that is loading or saving is marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
     * maxAge is greater than 0.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio77691_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist;

        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
        // loader.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        try {
            // Captured before loading, so age is measured from when the request started rather
            // than from when the read finished.
            final long timeNow = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistStore.isCancelled()
                    || playlistStore.hasFailed())
                return null;
            // Example: with maxAge 86400000 and a timestamp 172800000 ms before timeNow, age is
            // 172800000, which exceeds maxAge, so the result is STALE and null. A timestamp later
            // than timeNow gives a negative age and is also treated as stale.
            final long age = timeNow - playlistStore.timestamp;
            if (maxAge > 0L
                    && (age < 0L
                    || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before it is returned; the caller, not this
            // method, stores it in loadedPlaylist.
            AudioService.onPlaylistLoaded(playlist);
        } catch (final FileNotFoundException fnfe) {
            // This handler has to come before the IOException one, because FileNotFoundException
            // is a subclass of IOException. A missing file is reported as NOT_FOUND rather than
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return playlist;
    }

    /**
     * A missing key gives UNKNOWN. A stored value goes back through PlaylistStatus.valueOf, so it
     * must be one of the enum names written by writeStatusPreference.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX,
                MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(STATUS_KEY)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which operation failed. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPreference(final String key,
                                       final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns already sees the new value.
                edit.commit();
            }
        }
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if(intent == null)
            return;

        final String action = intent.getAction();

        if(ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without this extra uses 86400000 ms, which is 24 hours, as the maximum
            // age; createLoadIntent always sets 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

            // Neither a null nor an empty filename reaches the loader; both give ERROR_LOADING and
            // an error broadcast.
            if(filename == null
                    || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over whatever loadPlaylist returned. It counts whether the
                // flag, the loader or a still-referenced expander from an earlier request reports
                // it.
                if(cancelled
                        || (playlistStore != null
                            && playlistStore.isCancelled())
                        || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if(playlist != null) {
                        if(playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PL_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PL_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

        } else if(ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the build and the metadata copies below all use the same
            // source even if the static field changes.
            final Playlist source = loadedPlaylist;
            Playlist playlist = null;
            if (source != null) {
                final String sourcePlaylistId = source.id;
                // Missing extras default to 0. The caller has to supply all four array resource
                // ids, because Resources.getStringArray throws NotFoundException for an id it
                // cannot find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving here. A null filename still passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = playlistExpander;
                            // The expander is created with the source id and title, and these
                            // lines copy the remaining source metadata so the expanded playlist
                            // keeps it.
                            expander.description = source.description;
                            expander.image = source.image;
                            expander.creator = source.creator;
                            expander.info = source.info;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked after the build so that a cancel arriving during addTracks or build is
                // reported as CANCELLED_EXPANDING and the built result is dropped.
                if(playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, not the source one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PL_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source in loadedPlaylist, so a later
                        // ACTION_SAVE or expansion works on it.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on this same worker thread after the EXPANDED broadcast, and
                    // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else {
                // Nothing has been loaded or expanded yet, so there is no source to expand, and
                // neither a filename nor a playlist id is reported.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if(ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist currently holds: the last loaded playlist, or the last
            // expanded one.
            savePlaylist(loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));

        } else if(ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // any file.
        if(playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that cancel and onDestroy act on the saving loader rather than
            // on an earlier loading one.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if(playlistStore == null) {
            } else {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory field and the persisted preference in step; every status change in this
     * class goes through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPreference(STATUS_KEY, status);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer from any context without a reference
     * to the service. They return false once the status has moved on to a final value such as
     * SAVED or an error.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
}
