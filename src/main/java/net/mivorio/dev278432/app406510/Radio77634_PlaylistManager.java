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
 * IntentService that loads, expands and saves the current playlist on its worker thread, handling
 * one intent at a time. Progress is kept both in the status field and in a shared preference, so
 * other components can read it through readStatus. Results are sent as local broadcasts.
 */
public class Radio77634_PlaylistManager extends IntentService {
    private static final String PREFIX = "net.mivorio.dev278432.app406510.Radio77634.PlaylistManager."; //$NON-NLS-1$

    private static final String NAME = "Radio77634_PlaylistManager"; //$NON-NLS-1$
    public static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD"; //$NON-NLS-1$
    public static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND"; //$NON-NLS-1$
    public static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE"; //$NON-NLS-1$
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL"; //$NON-NLS-1$

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

    /**
     * The preference store name is PREFIX without its trailing dot.
     */
    public static final String STATUS_PREFERENCE_STORE = PREFIX.substring(0, PREFIX.length() - 1);
    public static final String STATUS_PREFERENCE = "STATUS"; //$NON-NLS-1$
    public static final PlaylistStatus EXPANDING_PLAYLIST_STATUS = PlaylistStatus.EXPANDING;
    public static final PlaylistStatus LOADING_PLAYLIST_STATUS = PlaylistStatus.LOADING;
    public static final PlaylistStatus SAVING_PLAYLIST_STATUS = PlaylistStatus.SAVING;

    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

    /**
     * Fields marked volatile are written by onStartCommand and onDestroy on the main thread and
     * read by onHandleIntent on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives the service instance. Expand and save always act on whatever playlist
     * was last loaded or set here.
     */
    private static Playlist currentPlaylist;

    public static String getPrefix() {
        return PREFIX;
    }

    public Radio77634_PlaylistManager() {
        super(NAME);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING_PLAYLIST_STATUS;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING_PLAYLIST_STATUS || status == EXPANDING_PLAYLIST_STATUS;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING_PLAYLIST_STATUS || status == EXPANDING_PLAYLIST_STATUS;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a string
     * that is not a PlaylistStatus name, so only saveStatus should write this preference.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                        context.getSharedPreferences(STATUS_PREFERENCE_STORE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
            status =
                            PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE,
                                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Builds and returns a new "load playlist" intent. This just provides a simple
     * convenience method so the correct "extra" string names are used.
     * 
     * @param context
     *                Context to use.
     * @param playlistFilename
     *                    Filename of playlist to load
     * @return New intent
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is used
        // whatever its age. Without this extra, the load action defaults to one day.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio77634_PlaylistManager.class);
        // Add playlist name to intent
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Add max age to intent
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Keeps the field and the preference in step. sendError and the not-loaded broadcast read the
     * field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFERENCE, this.status);
    }

    /**
     * Save a playlist to the specified file in internal persistent storage.
     * 
     * @param playlist
     *                Playlist to save.
     * @param filename
     *                    Name of file in which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) { //$NON-NLS-1$
            setStatus(SAVING_PLAYLIST_STATUS);
            // Kept in the shared field so a cancel intent can reach it. onDestroy leaves it alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Load playlist from the specified file in internal persistent storage.
     * 
     * @param filename
     *                    File from which playlist should be loaded.
     * @param maxAgeInMilliseconds
     *                          Maximum age of last modified time for file. Files older than this
     *                          (ie., last modified greater than maximum age in milliseconds ago)
     *                          will be treated as stale.
     * @return Loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the time spent loading does not count toward the file's
                // age.
                long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                // A playlist is built only if the loader is neither done nor failed. Otherwise
                // null is returned; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a file stamped 1,800,000 ms before loading began has age 1,800,000,
                    // which is fresh under the default 86,400,000. A negative age (timestamp ahead
                    // of the clock) is treated as stale.
                    long loaderAge = timeBeforeLoading - loader.timestamp;
                    if (maxAgeInMilliseconds > 0L
                                    && (loaderAge < 0L || loaderAge > maxAgeInMilliseconds)) {
                        // file is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // file is fresh
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every send method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loader, if still running
        if (status != PlaylistStatus.SAVING) { // don't interrupt a save in progress
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save status to designated preferences file using designated preference name.
     * 
     * @param preference
     *                Name of preference.
     * @param status
     *                    Status value to store in preferences.
     */
    private void saveStatus(String preference, PlaylistStatus status) {
        SharedPreferences prefs =
                        getSharedPreferences(STATUS_PREFERENCE_STORE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                // commit writes synchronously, so the stored status already matches when the
                // broadcast that follows is received.
                editor.commit();
            }
        }
    }

    /**
     * Build and send playlist saved broadcast message. This allows any component to listen for when
     * a playlist has been saved. This message includes the name of the file to which the playlist
     * was saved.
     * 
     * @param filename
     *              Name of file to which the playlist was saved.
     */
    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Build and send error broadcast message. This allows any component to listen for
     * when an error encountered while loading, expanding or saving a playlist.
     * 
     * @param filename
     *              Name of the playlist file, or null.
     * @param playlistId
     *              Playlist ID of playlist, or null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the status tells which operation failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handle playlist manager actions. 
     * 
     * @param intent
     *            Intent containing the action to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Loading a playlist.
                setStatus(PlaylistStatus.LOADING);
                // Get filename from which playlist will be loaded.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                long maxAgeInMilliseconds =
                                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // If the filename is provided...
                if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
                    // then load playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // The cancel check comes before the result check, so a playlist built before a
                    // cancel arrived is discarded. A loader that reports done also counts as
                    // cancelled here.
                    if (cancelled || (loader != null && loader.isCancelled())
                                    || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // Unable to load playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // Reached only when the filename is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expanding a playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
                // first. Otherwise it fails with no filename or ID.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Get resource IDs of the track arrays and the file to which
                // the expanded playlist may be saved.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);
                        if (expander != null) {
                            String[] filesArray = resources.getStringArray(filesResID);
                            String[] titlesArray = resources.getStringArray(titlesResID);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResID);
                            // Metadata is copied onto the expander before expand so the built
                            // playlist carries it.
                            expander.description = playlist.description;
                            expander.info = playlist.info;
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expandedPlaylist = expander.addTracks(filesArray, titlesArray,
                                            descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // Expanding was cancelled part way.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the expanded playlist, before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so listeners get that first and
                    // then SAVED or an error.
                    if (saveAfterExpanding) {
                        // save expanded playlist.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saving a playlist.
                setStatus(PlaylistStatus.SAVING);
                // Get filename to which playlist should be saved.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here, on the main thread, because onHandleIntent runs queued intents
        // in order and would not reach it until the current job finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelled while playlist is being loaded or
            // expanded. Stop the service.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The intent is still passed to super below, which queues it. onHandleIntent then
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
