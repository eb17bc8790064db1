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
 * The PlaylistManager loads, expands and saves playlists in the background.
 * Feedback is returned via local "broadcasts", with the exception of the playlist
 * status which is stored as a preference (using the getters and setters provided). The particular
 * broadcasts are:
 * <ul>
 * <li>PLAYLIST_LOADED
 * <li>PLAYLIST_NOT_LOADED
 * <li>PLAYLIST_SAVED
 * <li>PLAYLIST_EXPANDED
 * <li>ERROR
 * </ul>
 */
public class Radio77650_PlaylistManager extends IntentService {

    // The prefix used for the actions and broadcasts. It is also the name of the
    // preferences file in which the status is stored.
    private static final String PLAYER_ACTION_PREFIX =
            "net.mivorio.dev278432.app406510.Radio77650.PlaylistManager";

    // The prefix used for the extras
    private static final String EXTRA_PREFIX =
            "net.mivorio.dev278432.app406510.PlaylistManager";

    // The preference key under which the status is stored
    private static final String STATUS_PREFERENCE = "STATUS";

    // Actions handled by PlaylistManager
    private static final String LOAD_ACTION =
            PLAYER_ACTION_PREFIX + ".action.LOAD";
    
    private static final String SAVE_ACTION =
            PLAYER_ACTION_PREFIX + ".action.SAVE";

    private static final String EXPAND_ACTION =
            PLAYER_ACTION_PREFIX + ".action.EXPAND";

    private static final String CANCEL_ACTION =
            PLAYER_ACTION_PREFIX + ".action.CANCEL";

    // Broadcasts emitted by PlaylistManager
    private static final String PLAYLIST_LOADED =
            PLAYER_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    
    private static final String PLAYLIST_NOT_LOADED =
            PLAYER_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String PLAYLIST_SAVED =
            PLAYER_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    
    private static final String PLAYLIST_EXPANDED =
            PLAYER_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    private static final String ERROR =
            PLAYER_ACTION_PREFIX + ".broadcast.ERROR";

    // Extras
    private static final String FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";
    
    private static final String MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private static final String STATUS =
            EXTRA_PREFIX + ".extra.STATUS";

    private static final String PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    private static final String SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    private static final String FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";

    private static final String TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    // The default maximum age for a saved playlist, in milliseconds. If a playlist is older
    // than this value, it is reported as stale.
    //
    // 86400000 = 1 days in milliseconds.
    private static final long MAX_AGE_MILLISECONDS = 86400000;

    // Local broadcast manager used for broadcasting in the application that the playlist is
    // available
    private LocalBroadcastManager broadcaster;

    // The playlist currently loading/saving
    private volatile Playlist.PlaylistLoader loader;

    // The playlist currently expanding
    private volatile Playlist.PlaylistExpander expander;

    // The current status of the PlaylistManager. Note that this is the authoritative playlist
    // status - there are methods to read/write this status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flag used to indicate a request that any current playlist loading or expanding
    // should be aborted
    private volatile boolean cancelled;

    // The currently-loaded playlist (if there is one)
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public Radio77650_PlaylistManager() {
        // The worker thread that runs onHandleIntent is given this name.
        super("Radio77650_PlaylistManager");
    }

    /**
     * Creates an intent that asks the PlaylistManager to load a playlist.
     *
     * @param context  the Context used to build the intent
     * @param filename the filename of the playlist to be loaded
     * @return the intent
     */
    static Intent loadPlaylist(Context context, String filename) {

        // The intent targets this service explicitly, so only this class receives the LOAD action.
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio77650_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 turns off the staleness check
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * @return the action prefix used for PlaylistManager actions and broadcasts
     */
    public static String getActionPrefix() {
        // The trailing dot lets receivers match any action or broadcast by prefix without also
        // matching a longer name.
        return PLAYER_ACTION_PREFIX + ".";
    }

    /**
     * Synchronously attempts to load a playlist.
     *
     * @param filename     the filename of the playlist to be loaded
     * @param maxAgeMillis an amount, in milliseconds, that indicates the age of a playlist that
     *                     determines whether it is stale or not - if the age of the playlist is
     *                     greater than maxAgeMillis, it's stale. If it is less than or equal to
     *                     maxAgeMillis then it's not stale. Zero or less disables the check.
     * @return the playlist loaded or null if it's not found
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // This replaces the shared loader field, so a CANCEL handled in onStartCommand reaches
        // this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeLoadStarted = System.currentTimeMillis();

                loader.load(this, filename);

                // Calculate the age of the saved playlist, in milliseconds
                // Valid playlist? (no age of invalid playlist)
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    
                    // The age is measured from when this load started, not when it finished. For
                    // example, a start of 100000000 and a timestamp of 13600000 give an age of
                    // 86400000, which equals the default max age and so still counts as fresh.
                    long playlistAge = timeLoadStarted - loader.timestamp;
                    
                    // A negative age (e.g. after a system clock change) counts as stale.

                    // Fresh if max age is zero or negative, or the playlist age is in the
                    // expected range given the max age.
                    
                    if (maxAgeMillis <= 0
                            || ((playlistAge >= 0)
                            && (playlistAge <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist as
                        // currentPlaylist or broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is not returned, so the caller reports it as not loaded
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file is an expected outcome and is recorded without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current status of the playlist subsystem (not the playlist!).
     *
     * @param context the Context to access preferences
     * @return the current status of the playlist subsystem
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        String statusString;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PLAYER_ACTION_PREFIX, Context.MODE_PRIVATE);

        if (preferences != null) {
            // With no stored key, UNKNOWN is returned without parsing.
            if (preferences.contains(STATUS_PREFERENCE)) {
                statusString = preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
                // The stored string must be a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException for any other value.
                playlistStatus = PlaylistStatus.valueOf(statusString);
            }
        }

        return playlistStatus;
    }

    /**
     * Broadcasts a message to the UI that the playlist was saved.
     *
     * @param filename the filename where the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a message to the UI of an error.
     *
     * @param filename   the filename where the playlist was saved - can be null if not applicable
     * @param playlistId the playlist ID of the playlist - can be null if not applicable
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why the error was sent, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(STATUS, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes the status of the playlist subsystem as a shared preference.
     *
     * @param name   the name of the preference
     * @param status the current status of the playlist subsystem
     */
    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PLAYER_ACTION_PREFIX, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so readStatus callers see the new status before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sets the new current playlist.
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist is shared by every caller in the process and
        // survives this service being destroyed.
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given filename.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save it under
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Null playlist or filename means error
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVE_ACTION has already set SAVING, but the expand-then-save path reaches this point
            // from EXPANDED.
            setStatus(PlaylistStatus.SAVING);

                // The loader field now holds the saving loader. onDestroy leaves it running while
                // the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                    }
                }

        }
    }

    /**
     * Sets the status of the playlist subsystem.
     *
     * @param newStatus the current status of the playlist subsystem
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every status change is persisted, because the static isLoading, isSaving and isExpanding
        // methods read the preference, not this field.
        writeStatus(STATUS_PREFERENCE, status);
    }

    /**
     * @return the currently-loaded playlist (or null if there's no playlist)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the Context used to access shared preferences
     * @return true if a playlist is currently expanding in the background
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is currently loading in the background.
     *
     * @param context the Context used to access shared preferences
     * @return true if a playlist is currently loading in the background
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING also counts as loading.
        return ((currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if a playlist is currently saving in the background.
     *
     * @param context the Context used to access shared preferences
     * @return true if a playlist is currently saving in the background
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING also counts as saving, since an expansion may end in a save.
        return ((currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the application-local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the PlaylistManager is destroyed, any unfinished load or expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed. Only loads and
        // expansions are.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // The state is set directly; the loader has no cancel() method like the
                    // expander's.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename;
        Playlist playlist;

        if (intent != null) {

            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS,
                                                              MAX_AGE_MILLISECONDS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked first, because a cancelled load also returns null
                    // and must not be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The STATUS extra carries whatever loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            return;

                    }
                }

            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expansion works from a snapshot of the static playlist, so a later
                // setCurrentPlaylist does not affect it.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(FILENAME);
                    // Only an empty filename disables saving here. A null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this intent was handled stops the expansion
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                                                     unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the playlist's properties over to the expanded playlist
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = unexpandedPlaylist.description;
                                currentExpander.creator = unexpandedPlaylist.creator;
                                currentExpander.image = unexpandedPlaylist.image;
                                currentExpander.info = unexpandedPlaylist.info;
                                playlist = currentExpander.addTracks(files, titles, descriptions,
                                                                     trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Even if we broadcast (above) that the playlist's been expanded, save
                        // it if that's what was requested.
                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING, and ends as SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }

                    } else {
                        // Don't save if not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (SAVE_ACTION.equals(action)) {

                // Save the current playlist under the filename given in the intent.

                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(FILENAME);
                // A null currentPlaylist gives ERROR_SAVING and an ERROR broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A CANCEL handled
        // only in onHandleIntent would wait behind the running load or expansion.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
