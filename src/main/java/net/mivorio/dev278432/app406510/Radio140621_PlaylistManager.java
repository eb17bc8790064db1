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
 * IntentService that loads, expands and saves the shared playlist one intent at a time. Each
 * status change is also written to shared preferences, so other components can read it through
 * readStatus without a service instance.
 */
public class Radio140621_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.";

    /** Name of the shared preferences file holding the status. */
    private static final String PREFERENCES_NAME = "net.mivorio.dev278432.app406510.Radio140621.PlaylistManager";

    /** Action is to load a playlist. */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /** Action is to expand a playlist. */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /** Action is to save a playlist. */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /** Action is to cancel the current operation. */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /** Key used in intent extras for name of permanent file where playlist
     * was loaded or should be saved. */
    public static final String EXTRA_FILENAME =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";

    /** Optional key used in intent extras for maximum age in milliseconds
     * beyond which a loaded playlist is considered stale. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Key used in intent extras for resource ID of the array of file names for expanding. */
    public static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";

    /** Key used in intent extras for resource ID of the array of titles for expanding. */
    public static final String EXTRA_TITLES_RES_ID =
             "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";

    /** Key used in intent extras for resource ID of the array of descriptions for expanding. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Key used in intent extras for resource ID of the array of track types for expanding. */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Key used in intent extras of playlist ID for broadcasts. */
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

    /** Optional key used in intent extras to specify that the playlist should
     * be saved after it is expanded. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Status sent with broadcasts: the name of a PlaylistStatus value. */
    public static final String EXTRA_STATUS =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

    // Broadcasts

    private static final String BROADCAST_PREFIX = "net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.";

    /** Broadcasted when a playlist is loaded. The extras contain the
     * filename and the ID of the playlist. */
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Broadcasted when a specified playlist failed to load. Its extras
     * contain the status and the filename to which the status refers. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Broadcasted when a playlist is expanded. The extras
     * contain the ID of the playlist. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcasted when a playlist is saved. The extras
     * contain the filename of the playlist.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcasted when an operation fails or is cancelled. The extras
     * contain the status and, if any, the filename and the playlist ID.
     */
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /** Current status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Set when a cancel action is received. */
    private volatile boolean cancelled;

    /** Reference to the current playlist. */
    private static Playlist currentPlaylist;

    /** Loader. */
    private volatile Playlist.PlaylistLoader playlistStore;

    /** Expander. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Used to send local broadcasts. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio140621_PlaylistManager() {
        // The name given to the superclass is used for the worker thread that runs onHandleIntent.
        super("Radio140621_PlaylistManager");
    }

    /**
     * Builds an intent for starting the PlaylistManager service to execute
     * the action {@link #ACTION_LOAD} with the specified playlist file
     * to load. A maximum age of 0 disables the age check.
     *
     * @param context from which to start the service.
     * @param filename name of the playlist file to load.
     *
     * @return intent to pass to <code>startService()</code>
     */
    static Intent createLoadIntent (final Context context,
                                           final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio140621_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off. Without this extra, onHandleIntent falls back to
        // 86,400,000 ms (24 hours).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the prefix of the actions of Radio140621_PlaylistManager.
     *
     * @return Prefix of the actions of Radio140621_PlaylistManager.
     */
    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    /**
     * Cancels any loading or expanding when the service is destroyed.
     */
    @Override
    public void onDestroy () {

        // Cancel the playlist loader unless saving

        if (status != PlaylistStatus.SAVING) {
            // Skipped while saving because savePlaylist reuses playlistStore to write the file.
            // Cancelling it here would interrupt the save.
            if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel the playlist expander

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Processes requests to load, expand or save the playlist.
     * - For action {@link #ACTION_LOAD} it broadcasts {@link #BROADCAST_PLAYLIST_LOADED},
     *   {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}.
     * - For action {@link #ACTION_EXPAND} it broadcasts either
     *   {@link #BROADCAST_PLAYLIST_EXPANDED} or {@link #BROADCAST_ERROR}.
     * - For action {@link #ACTION_SAVE} it broadcasts either
     * {@link #BROADCAST_PLAYLIST_SAVED} or {@link #BROADCAST_ERROR}.
     */
    @Override
    protected void onHandleIntent (final Intent intent) {

        // Nothing to do?

        if (intent == null) {
            return;
        }

        // Action

        final String action = intent.getAction();

        // Load the playlist with the specified file name

        if (ACTION_LOAD.equals(action)) {

            // Set status

            setStatus(PlaylistStatus.LOADING);

            // Get permanent file and max age from intent

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the default is 86,400,000 ms (24 h). A value of 0 or less
            // disables the stale check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);

            // No permanent filename?

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Try to load the playlist

            final Playlist playlist = loadPlaylist(filename, maxAge);

            // Was loading canceled?

            if ((cancelled)
                || ((playlistStore != null) && playlistStore.isCancelled())
                || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                // Checked before the null result so that a cancelled load is reported as
                // CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Playlist loading failed?

            if (playlist == null) {
                // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING. If the loader aborted, it is ERROR_LOADING.
                final Intent notLoadedIntent = new Intent();
                // Same value as BROADCAST_PLAYLIST_NOT_LOADED. Keep the two in step.
                notLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }

            // Broadcast the playlist

            broadcastPlaylist(playlist, filename);
        }

        // Expand playlist

        else if (ACTION_EXPAND.equals(action)) {

            // Set status

            setStatus(PlaylistStatus.EXPANDING);

            // Reads the static field once, so the playlist being expanded stays fixed even if
            // setCurrentPlaylist replaces it meanwhile.
            final Playlist playlist = currentPlaylist;

            // No playlist to expand?

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept for the error broadcasts below, which send this ID whichever branch ran.
            final String elementId = playlist.id;
            Playlist expandedPlaylist = null;
            // All four IDs must be supplied. A missing extra gives 0, for which getStringArray
            // throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // If save after expanding, get file to save

            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Needs both a non-empty filename and the flag. A null filename passes this test, but
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(saveFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Cancelled? Otherwise expand the current playlist

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }

            else {

                final Resources resources = getResources();
                if (resources != null) {

                    // Stored in the volatile field so onStartCommand and onDestroy can cancel it
                    // from the main thread while expand runs on the worker thread.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Metadata is copied from the source playlist, so the expanded playlist
                        // keeps the same description, author, image and genre.
                        playlistExpander.description = playlist.description;
                        playlistExpander.creator = playlist.creator;
                        playlistExpander.image = playlist.image;
                        playlistExpander.info = playlist.info;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Canceled?

            if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, elementId);
                return;
            }

            // Playlist expanding failed?

            if (expandedPlaylist != null) {
                // AudioService is told about the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);

                // Let the audio service know the playlist was expanded

                AudioService.onPlaylistExpanded(expandedPlaylist);


                // Broadcast the expanded playlist

                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers calling getCurrentPlaylist see the
                // expanded playlist.
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);

                // Save it in permanent storage?

                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast, so receivers get that first and then
                    // SAVED or ERROR.
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, elementId);
            }
        }

        // Save playlist

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static current playlist. If there is none, or no filename is given,
            // ERROR_SAVING is broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        // Cancelling is handled in onStartCommand

        else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Listens for commands to cancel loading or expanding the playlist.
     */
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets a cancel
        // reach a loader or expander still running on the worker thread. The cancel intent is
        // still passed on, and onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset in this class, so it stays set for the rest of this service instance.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the specified file.
     *
     * @return Playlist loaded, or null if it was not loaded.
     */
    private Playlist loadPlaylist (final String filename, final long maxAge) {

        // A new loader for each load, stored in the field so it can be cancelled from
        // onStartCommand or onDestroy.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        Playlist playlist = null;
        PlaylistStatus newStatus;

        // The time is read before loading, so the age is measured from when the load started.
        try {

            // Get the current time

            final long currentTime = System.currentTimeMillis();

            // Load the playlist

            playlistStore.load(this, filename);

            // Was the playlist loading canceled or aborted?

            if ((playlistStore.isCancelled()) || (playlistStore.hasFailed())) {
                // A failure sets ERROR_LOADING; the caller decides how to report the
                // cancellation.
                if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Is the data too old?

            final long age = currentTime - playlistStore.timestamp;
            // A negative age (timestamp in the future) also counts as stale. Example: maxAge
            // 86,400,000 and a timestamp 25 hours old give an age of 90,000,000, which means
            // STALE.
            if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistStore.getPlaylist(this);
            // FRESH is set only after getPlaylist returns, so a failure inside it leaves the
            // status at LOADING.
            setStatus(PlaylistStatus.FRESH);

            // Set loaded

            AudioService.onPlaylistLoaded(playlist);
        }

        catch (FileNotFoundException e) {
            // This catch must come before IOException, since FileNotFoundException is a subclass
            // and would otherwise be unreachable.
            newStatus = PlaylistStatus.NOT_FOUND;
            setStatus(newStatus);
        }

        catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Returns the last status value set by the PlaylistManager.
     *
     * @return Last status value set by the PlaylistManager.
     */
    static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
        // Get shared preferences file
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Get status
            if (prefs.contains("STATUS")) {
                final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant. Renaming a constant breaks values already stored.
                newStatus = PlaylistStatus.valueOf(name);
            }
        }
        return newStatus;
    }

    /** Broadcast a save. */
    private void broadcastSaved (final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts that a playlist was loaded. */
    private void broadcastPlaylist (final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before the broadcast so receivers can fetch the playlist through
            // getCurrentPlaylist.
            currentPlaylist = playlist;

            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Broadcast an error. */
    private void broadcastError (final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
                 // Sends the last status passed to setStatus, so callers set the error status
                 // before calling this.
                 intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes a status value as a string to preferences under the given key.
     *
     * @param key Preference key to write.
     * @param newStatus New status value to write to preferences.
     */
    private void writeStatus (final String key, final PlaylistStatus newStatus) {
        // Get shared preferences file
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // The key is always "STATUS" here, the same key readStatus checks.
        if (prefs != null) {
            // Access prefs
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Write key
                editor.putString(key, newStatus.name());
                // Commit
                editor.commit();
            }
        }
    }

    /** Sets the current playlist reference. */
    static void setCurrentPlaylist (final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves a playlist to permanent storage and broadcasts the result.
     *
     * @param playlist Playlist to save.
     * @param filename name of permanent storage file.
     */
    private void savePlaylist (final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename goes straight to the failure path.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            try {
                setStatus(PlaylistStatus.SAVING);

                // Reuses the playlistStore field. While the status is SAVING, onDestroy leaves it
                // alone.
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore == null) {
                    return;
                }

                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                // Falls through to the ERROR_SAVING path below.
                ex.printStackTrace();
            }
        }

        // Failure

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the playlist manager and writes this status
     * to preferences.
     *
     * @param newStatus New status of the playlist manager.
     */
    private void setStatus (final PlaylistStatus newStatus) {
        status = newStatus;
        // Persisted so that the status outlives this service instance. The static is* helpers read
        // this stored value, not the field.
        writeStatus("STATUS", status);
    }

    /** Returns the current playlist. */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Returns true iff a playlist is currently being expanded.
     *
     * @param contextWrapper Context to use.
     * 
     * @return true iff a playlist is currently being expanded.
     */
    static boolean isExpanding (final ContextWrapper contextWrapper) {
        // Reads the stored status, so the result reflects the last write even after the service
        // has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true iff a playlist is currently being loaded or expanded.
     *
     * @param contextWrapper Context to use.
     * 
     * @return true iff a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true iff a playlist is currently being saved or expanded.
     *
     * @param contextWrapper Context to use.
     * 
     * @return true iff a playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Create the broadcast manager. */
    @Override
    public void onCreate () {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses this field.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
}
