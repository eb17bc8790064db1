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
 * Runs each start intent in turn on one worker thread. CANCEL is also acted on in onStartCommand,
 * on the main thread, so it can reach a load or expansion already in progress. The current status
 * is kept in a field and also saved to shared preferences so the static helpers can read it from
 * other components.
 */
public class Radio91517_PlaylistManager extends IntentService {

    /*
     * Action indicating the playlist should be loaded
     */
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.action.LOAD";
    /*
     * Action indicating the playlist should be expanded
     */
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.action.EXPAND";
    /*
     * Action indicating the playlist should be saved
     */
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.action.SAVE";
    /*
     * Action indicating the current loading or expanding should be cancelled
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.action.CANCEL";

    /*
     * The playlist filename
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    /*
     * The maximum age of the playlist in milliseconds
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /*
     * The resource ID of the string array resource holding the files
     */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    /*
     * The resource ID of the string array resource holding the titles
     */
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    /*
     * The resource ID of the string array resource holding the descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /*
     * The resource ID of the string array resource holding the track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /*
     * Indicates that after expanding, the playlist should be saved
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /*
     * The status of the playlist
     */
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    /*
     * The ID of the playlist
     */
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * Action indicating the playlist has been loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /*
     * Action indicating the playlist has not been loaded
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /*
     * Action indicating the playlist has been expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /*
     * Action indicating the playlist has been saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /*
     * Action indicating there has been an error with loading, expanding or saving the playlist
     */
    private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.ERROR";

    /*
     * The name of the shared preferences to use
     */
    private static final String SHARED_PREFS_NAME = "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager";
    /*
     * Shared preferences key for reading the playlist status
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /*
     * Returns the action prefix for the intent actions
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Every action and broadcast name in this class starts with this prefix.
        return "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.";
    }

    /*
     * Whether the current task has been cancelled
     */
    private volatile boolean cancelled;
    /*
     * The loader
     */
    private volatile Playlist.PlaylistLoader loader;
    /*
     * The expander
     */
    private volatile Playlist.PlaylistExpander expander;
    /*
     * The local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;
    /*
     * The status of the playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /*
     * The last loaded playlist
     */
    private static Playlist lastPlaylist;

    public Radio91517_PlaylistManager() {
        super("Radio91517_PlaylistManager");
    }

    /*
     * Creates an intent that makes this service load the playlist from the given file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio91517_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
        // it is. Without this extra, onHandleIntent would fall back to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /*
     * Loads the playlist
     *
     * @param filename
     *            the file name of the playlist
     * @param maxAgeMillisecs
     *            the maximum age of the playlist in milliseconds
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so a slow open cannot make the file look newer
                // than it is.
                long now = System.currentTimeMillis();
                loader.load(Radio91517_PlaylistManager.this, filename);
                // If the loader was cancelled, the status stays as the caller set it; a failed load
                // is ERROR_LOADING. Both return null.
                if (!loader.isCancelled() &&!loader.hasFailed()) {
                    long then = loader.timestamp;
                    long delta = now - then;
                    // The check applies only when maxAgeMillisecs > 0. A negative delta (timestamp
                    // in the future) also counts as stale. Example: max age 86,400,000 and a file
                    // 25 hours old gives delta 90,000,000, so the status is STALE and null is
                    // returned.
                    if ((maxAgeMillisecs > 0L) && ((delta < 0L) || (delta > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(Radio91517_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This must stay ahead of the IOException handler because FileNotFoundException is
                // a subclass of it; a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     * Loads the playlist status
     *
     * @param contextWrapper
     *            any object that is a subclass of ContextWrapper
     *
     * @return the status of the playlist
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFS_KEY_STATUS)) {
                // The stored value is always an enum name written by saveStatus. Renaming a
                // PlaylistStatus constant would make valueOf throw for a value saved earlier.
                result = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /*
     * Sends the PLAYLIST_SAVED broadcast
     */
    private void sendPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Sends the ERROR broadcast
     *
     * @param filename the filename of the playlist (or null)
     * @param id the ID of the playlist (or null)
     */
    private void sendError(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Saves the playlist status
     *
     * @param key the preferences key to store the status under
     * @param status the status of the playlist to persist
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the static is... helpers read the new status
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /*
     * Sets the playlist status
     *
     * @param status the status of the playlist
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extra on broadcasts. The saved copy lets code outside the
        // service read it.
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    /*
     * Sets the playlist
     *
     * @param playlist the playlist
     */
    static void setPlaylist(Playlist playlist) {
        Radio91517_PlaylistManager.lastPlaylist = playlist;
    }

    /*
     * Returns the playlist
     *
     * @return the playlist
     */
    static Playlist getPlaylist() {
        return lastPlaylist;
    }

    /*
     * Saves the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and reports ERROR_SAVING with
        // an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio91517_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /*
     * Returns whether the playlist is being expanded
     *
     * @return whether the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers report the last saved status, not whether the service is running. An
        // in-progress status stays until the next setStatus.
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /*
     * Returns whether the playlist is being saved or expanded
     *
     * @return whether the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /*
     * Returns whether the playlist is being loaded or expanded
     *
     * @return whether the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Pending or running loads and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default when the extra is absent is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A CANCEL handled in onStartCommand during the load is detected here.
                    // Cancelling takes priority over any result.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }
                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING. The status extra
                    // lets receivers tell these apart.
                    if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }

                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before broadcasting so that receivers calling
                        // getPlaylist see it.
                        lastPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the last loaded or set playlist, so a LOAD or setPlaylist
                // must come first.
                final Playlist unexpandedPlaylist = lastPlaylist;
                String id = null;

                Playlist expandedPlaylist = null;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                } else {
                    id = unexpandedPlaylist.id;
                    // A resource ID defaults to 0. All four extras must name string-array
                    // resources, because getStringArray throws Resources.NotFoundException for an
                    // ID it cannot find.
                    final int resourceIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resourceIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resourceIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resourceIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(resourceIdFiles);

                                final String[] titles = resources.getStringArray(resourceIdTitles);

                                final String[] descriptions = resources.getStringArray(resourceIdDescriptions);

                                final String[] trackTypes = resources.getStringArray(resourceIdTrackTypes);

                                // These fields are not passed to the expander constructor, so they
                                // are copied across here.
                                expander.creator = unexpandedPlaylist.creator;
                                expander.image = unexpandedPlaylist.image;
                                expander.description = unexpandedPlaylist.description;
                                expander.info = unexpandedPlaylist.info;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel check comes after expand() returns and before status or
                    // lastPlaylist change.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, id);
                        return;
                    }

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the stored one before the broadcast, so a
                        // later SAVE writes the expanded version.
                        lastPlaylist = expandedPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. Setting it here covers the time before that
                // call.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(lastPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The cancelled flag is never reset within this service instance, so later LOAD or
                // EXPAND intents it handles are reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels whatever loader or
                // expander is still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
