/*
 * Runs playlist loading, expansion and saving one request at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. A LOAD reads a named file and
 * rejects copies older than a maximum age. An EXPAND rebuilds the current playlist from four
 * string-array resources and can then chain into a save. A SAVE writes the current playlist to a
 * file. Progress is kept in a status field that is mirrored to shared preferences, so that other
 * components can query it through the static readers. The last loaded or expanded playlist is held
 * in a static field that outlives each service instance.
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
 * A service that handles processing of playlists on a worker (non-UI)
 * thread.
 */
public class Radio162622_PlaylistManager extends IntentService {

    /**
     * Prefix for the action strings of incoming requests and outgoing broadcasts; getActionPrefix
     * exposes it so receivers can match on it.
     */
    private static final String _ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio162622.PlaylistManager.";

    private static final String _EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.";

    private static final String ACTION_LOAD = _ACTION_PREFIX
        + "action.LOAD";

    private static final String ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            _ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            _ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            _ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            _ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = _ACTION_PREFIX
            + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID =
            _EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_PLAYLIST_FILENAME =
            _EXTRA_PREFIX + "extra.FILENAME"; // input to LOAD, EXPAND and SAVE

    private static final String EXTRA_PLAYLIST_STATUS =
            _EXTRA_PREFIX + "extra.STATUS"; // output in NOT_LOADED and ERROR broadcasts

    private static final String EXTRA_FILES_RESOURCE_ID =
            _EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RESOURCE_ID =
            _EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            _EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            _EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            _EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; // input to LOAD

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            _EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; // input to EXPAND

    /**
     * Name of the private preferences file where setStatus persists the status and readStatus
     * reads it back.
     */
    private static final String SHARED_PREFS_NAME =
            "net.mivorio.dev278432.app406510.Radio162622.PlaylistManager";

    private static final String SHARED_PREFS_MANAGER_STATUS =
            "STATUS";

    /**
     * Static, so the playlist from the last successful load or expansion stays available to EXPAND
     * and SAVE requests and to other callers across service instances.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * or expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Updated only through setStatus, which also persists it, and read by broadcastError and the
     * NOT_LOADED broadcast to report the outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL in onStartCommand and checked on the worker thread after a load, or before
     * an expansion starts.
     */
    private volatile boolean cancelled;

    public Radio162622_PlaylistManager () {
        super ("Radio162622_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request for this service that carries the file name.
     */
    static Intent createLoadIntent (Context context,
                                    String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio162622_PlaylistManager.class);
        intent.putExtra (EXTRA_PLAYLIST_FILENAME, fileName);
        // A maximum age of 0 switches off the staleness check in loadPlaylist, because that check
        // only applies when the age limit is above zero.
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix () {
        return _ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled, and
     * records the reason in the status. On success it also hands the playlist to AudioService
     * before returning it.
     */
    private Playlist loadPlaylist (String fileName,
                                   long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {
                // The time is taken before the load, so the age is measured from when the request
                // began.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load (this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // For example, with a one-day limit of 86,400,000 ms and a file stamped
                    // 90,000,000 ms earlier, the age exceeds the limit and the playlist is marked
                    // STALE. A negative age, meaning a timestamp in the future, is also treated as
                    // stale.
                    long playlistAgeMillisecs = nowMillisecs - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 ||
                            playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus (PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        // Get the service to process the new playlist.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    // A cancelled but not failed load leaves the status at LOADING here;
                    // onHandleIntent then detects the cancellation and sets CANCELLED_LOADING.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, so a missing file gets its
                // own NOT_FOUND status instead of ERROR_LOADING.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any context can observe progress without a
     * reference to the running service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same file saveStatus writes.
        SharedPreferences sharedPrefs = contextWrapper
            .getSharedPreferences (
                        SHARED_PREFS_NAME,
                        MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains (SHARED_PREFS_MANAGER_STATUS)) {
                // The stored value is an enum name written by saveStatus, so valueOf turns it back
                // into the constant.
                status = PlaylistStatus.valueOf (sharedPrefs.getString (
                        SHARED_PREFS_MANAGER_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Broadcast an intent that tells receivers that a playlist was saved.
     */
    private void broadcastPlaylistSaved (String fileName) {
        Intent intent = new Intent();
        intent.setAction (BROADCAST_PLAYLIST_SAVED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_PLAYLIST_FILENAME, fileName);
        broadcaster.sendBroadcast (intent);
    }

    /**
     * Sends the current status name as the error reason, so callers must call setStatus before
     * this. The file name and the playlist id are added only when they are non-null.
     */
    private void broadcastError (String fileName,
                                 String playlistId) {
        Intent intent = new Intent();
        intent.setAction (BROADCAST_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_PLAYLIST_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra (EXTRA_PLAYLIST_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast (intent);
    }

    /**
     * Uses commit rather than apply, so the value is written synchronously before the worker
     * thread moves on, and a readStatus from another component sees it immediately.
     */
    private void saveStatus (String name,
                             PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences (
                SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString (name, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader wrapped around it, and broadcasts either SAVED or an
     * error. A null playlist or an empty or null file name skips the write and falls through to
     * the error path.
     */
    private void savePlaylist (Playlist playlist,
                               String fileName) {
        if (playlist != null && fileName != null &&
            !"".equals (fileName)) {
            setStatus (PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader (playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save (this, fileName);
                    setStatus (PlaylistStatus.SAVED);
                    broadcastPlaylistSaved (fileName);
                    // The early return keeps a successful save from reaching the ERROR_SAVING step
                    // below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both on an IOException and on invalid arguments.
        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (fileName, null);
    }

    /**
     * Every status change goes through here, so the field and the preferences copy always hold the
     * same value.
     */
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus (SHARED_PREFS_MANAGER_STATUS, status);
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Like the other static queries, this reflects the last persisted status, which stays as it
     * was after a request finishes.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        return (readStatus (contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus (contextWrapper);
        // EXPANDING counts as loading, and isSaving also counts it, because an expansion may be
        // followed by a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus (contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, since every outcome is reported
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished load (but not a save) or expansion.
        if ((status != PlaylistStatus.SAVING) && playlistLoader != null &&
            (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Intents are handled one at a time on the worker thread; a
        // CANCEL is acted upon in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action)) {
                // Start loading a playlist.
                setStatus (PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra (EXTRA_PLAYLIST_FILENAME);
                // When the extra is absent, the default limit is one day (1000 × 60 × 60 × 24 =
                // 86,400,000 ms). createLoadIntent always passes 0, which disables the limit.
                final long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
                if (fileName == null || "".equals (fileName)) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (fileName, null);
                } else {
                    Playlist playlist = loadPlaylist (fileName, maxAgeMillisecs);
                    // Checks the cancel flag and both workers after the load, so a CANCEL that
                    // arrived during the load is reported as CANCELLED_LOADING even if a playlist
                    // was returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (fileName, null);
                    } else if (playlist != null) {
                        // Broadcast that the loaded playlist is available.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // Stores the playlist before broadcasting, so a receiver that calls
                            // getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra (EXTRA_PLAYLIST_FILENAME, fileName);
                            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast (broadcastIntent);
                        }
                    } else {
                        // Broadcast that the playlist could not be loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
                        // receivers why the load failed.
                        broadcastIntent.putExtra (EXTRA_PLAYLIST_STATUS, status.name());
                        broadcastIntent.putExtra (EXTRA_PLAYLIST_FILENAME, fileName);
                        broadcaster.sendBroadcast (broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals (action)) {
                // Start expanding a playlist.
                setStatus (PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expansion; with none, the
                // request ends as ERROR_EXPANDING with no id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra (EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String fileName = intent.getStringExtra (EXTRA_PLAYLIST_FILENAME);
                    // A null file name passes this check, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    boolean saveToFile = (!"".equals (fileName)) &&
                        intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander (playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray (filesResId);
                                String[] titles = res.getStringArray (titlesResId);
                                String[] descriptions = res.getStringArray (descriptionsResId);
                                String[] trackTypes = res.getStringArray (trackTypesResId);
                                // Metadata from the source playlist is copied onto the expander so
                                // that the built result keeps it.
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.description = playlist.description;
                                playlistExpander.image = playlist.image;
                                playlistExpander.info = playlist.info;
                                result = playlistExpander
                                        .addTracks (files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation during addTracks or build takes priority over any result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    } else if (result != null) {
                        // Notify the audio service of the playlist that was expanded.
                        setStatus (PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded result.
                        AudioService.onPlaylistExpanded (result);
                        // Broadcast that the expanded playlist is available.
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // The expanded result replaces the current playlist, so a later SAVE
                            // or EXPAND uses it.
                            currentPlaylist = result;
                            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast (broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if (saveToFile) {
                            savePlaylist (result, fileName);
                        }
                    } else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            } else if (ACTION_SAVE.equals (action)) {
                // Set here even though savePlaylist sets it again, so that an invalid request
                // still passes through SAVING before ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra (EXTRA_PLAYLIST_FILENAME);
                savePlaylist (getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals (action)) {
                // Nothing to do here; a CANCEL is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent,
                               int flags,
                               int startId) {
        // For a CANCEL, set the global flag, cancel any loaders
        // or expanders, and stop self, before the intent is queued
        // behind earlier ones on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals (action)) {
                // Runs on the main thread, so it can reach a loader or expander that the worker
                // thread is busy with, which a queued intent could not do until earlier work
                // finished.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Passing every intent on, CANCEL included, still queues it for onHandleIntent, which
        // ignores a CANCEL.
        return super.onStartCommand (intent, flags, startId);
    }

}
