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
 * PlaylistManager loads, expands and saves playlists.
 *
 * Playlist loads, expansions and saves are done in response to the
 * following Intents: ACTION_LOAD, ACTION_EXPAND, and ACTION_SAVE.
 * ACTION_CANCEL stops a load or expansion in progress.
 * The current processing status is saved in Shared Preferences,
 * under the key "STATUS".
 *
 * The application can determine if the playlist is loading or expanding
 * by calling isLoadingOrExpanding().
 *
 * Parameters for these Intents should include:
 *
 * 1. A string extra (EXTRA_FILENAME) containing the filename of the
 * file from/to which to load/save the playlist.
 *
 * 2. When loading a playlist, an optional long extra (EXTRA_MAX_AGE_MILLISECS)
 * containing the maximum age (in milliseconds) for the loaded playlist.
 * If the serialized playlist is older (based on its timestamp), then
 * it is not used. The default is one day; zero or less ignores the age.
 *
 * 3. When expanding a playlist, the resource ID's for the files, titles,
 * descriptions and trackTypes arrays.
 * Boolean extra EXTRA_SAVE_AFTER_EXPANDING indicates whether to save the
 * playlist in the file after expanding is complete.
 *
 * Once loading is complete, the playlist will be stored in
 * the static loadedPlaylist variable
 * and a broadcast of ACTION_PLAYLIST_LOADED with EXTRA_FILENAME and
 * EXTRA_PLAYLIST_ID will be sent.
 *
 * If no playlist could be loaded, a broadcast of ACTION_PLAYLIST_NOT_LOADED
 * with EXTRA_STATUS and EXTRA_FILENAME will be sent.
 *
 * Once expanding is complete, the playlist with
 * the results of the expansion will be stored in
 * the static loadedPlaylist variable.
 *
 * Once that playlist is expanded, a broadcast of ACTION_PLAYLIST_EXPANDED
 * will be sent.
 *
 * Once that playlist is saved, a broadcast of ACTION_PLAYLIST_SAVED
 * with EXTRA_FILENAME will be sent.
 *
 * Errors and cancellations are reported with a broadcast of ACTION_ERROR.
 */
public class Radio86594_PlaylistManager extends IntentService {
    /* Most recently loaded or expanded playlist. */
    private static Playlist loadedPlaylist;
    
    /*
     * The playlistLoader and playlistExpander fields hold on to
     * the loader and expander so that onDestroy() and a cancel
     * request can stop them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /* status field holds the current processing status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /*
     * Flag to indicate that a cancel request has been received.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.";
    private static final String PREFERENCES_NAME = "net.mivorio.dev278432.app406510.Radio86594.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is used as the load age limit when
     * EXTRA_MAX_AGE_MILLISECS is absent.
     */
    static final long ONE_DAY_MILLISECONDS = 86400000L;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Radio86594_PlaylistManager() {
        super("Radio86594_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, so any saved playlist is accepted however old.
     * This overrides the one-day default that onHandleIntent applies.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Radio86594_PlaylistManager.ACTION_LOAD, null, context,
                Radio86594_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(
                Radio86594_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * While saving, playlistLoader is the saver, so it is left alone. A loader is cancelled only
     * while opening or reading, and an expander only while started or expanding.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
        	if (playlistLoader != null) {
	            if ((playlistLoader.isSaving() || playlistLoader.isLoading())) {
	                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
        	}
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
    	super.onDestroy();
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, has no file or hits an
     * IOException. In the last three cases the status names the reason. On cancel during open,
     * the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist playlist = null;
        // Kept in the field so onStartCommand() and onDestroy() can cancel it from another thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open() so the time spent opening is not counted as playlist age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // stop if loading was cancelled or failed
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // With a max age of 86,400,000 and an age of 90,000,000 the result is STALE. A
                // negative age (timestamp later than now) is also STALE when a positive limit is
                // set.
                long age = now - playlistLoader.timestamp;
                // Only if maxAgeMilliseconds has been set to a positive value,
                // should the age of the playlist be taken into
                // consideration.
                if ((maxAgeMilliseconds <= 0)
                        || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
     * Reads the persisted status, so callers see it without a service instance. valueOf() throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(
                    EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus() that follows sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an ACTION_ERROR
     * broadcast, as does an IOException. Success sends ACTION_PLAYLIST_SAVED instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader with a saving loader. onDestroy() relies on the SAVING
            // status to avoid cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService runs these one at a time on a worker thread. Cancellation arrives through
     * onStartCommand() on the main thread, which is why the shared fields are volatile.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoadingOrExpanding() reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECONDS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loading, so a playlist read before the cancel landed is
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander
                                    .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is queued so receivers calling
                            // getLoadedPlaylist() get this playlist. It is replaced only by a
                            // successful load.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist() recorded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, filename);
                        localBroadcastManager
                                .sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the playlist from the last load or expansion. With
                // none, the result is ERROR_EXPANDING and a null playlist id.
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource IDs default to 0 when absent. Resources.getStringArray()
                    // throws NotFoundException for an ID that does not exist.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // A null filename passes this test. If the flag is also set, savePlaylist()
                    // then ends in ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename);
                    saveAfterExpand = saveAfterExpand
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the source id and creation timestamp, and the
                            // playlist metadata is copied onto it below.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                playlistExpander.title = playlist.title;
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.description = playlist.description;
                                playlistExpander.image = playlist.image;
                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }
                    // A cancel that landed during expand() wins over any result produced.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is queued so receivers see the
                            // expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            localBroadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Do nothing. The cancelled flag has already been set in
                 * onStartCommand().
                 */
            }
        }
    }

    /**
     * Every status change goes through here, keeping the in-memory field and the persisted copy in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	Radio86594_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running instead of waiting behind it. The cancelled flag is never cleared, so later loads or
     * expansions handled by this instance report as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
            	playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued. onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
