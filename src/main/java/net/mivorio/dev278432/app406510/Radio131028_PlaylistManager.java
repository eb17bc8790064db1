/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. The intent's
 * action selects the branch in onHandleIntent. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving queries can read it from any ContextWrapper. Loaded and expanded playlists are kept in
 * the static currentPlaylist, which expansion uses as its template and a save request writes out.
 * Cancel requests are handled in onStartCommand on the main thread, which flags the running loader
 * or expander for the worker thread to check.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Radio131028_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "net.mivorio.dev278432.app406510.";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + "Radio131028.PlaylistManager";

    /**
     * Set in onCreate and used by every broadcast in this class, so broadcasts depend on the
     * service having been created.
     */
    private LocalBroadcastManager localBroadcaster;
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + ".ERROR";

    private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The status preference file is named by the action prefix itself. If that string changes,
     * readStatus no longer finds earlier stored values and returns UNKNOWN.
     */
    private static final String STATUS_PREFERENCE_KEY = ACTION_PREFIX;
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared across the process. It is written after a successful load or expansion and by
     * setCurrentPlaylist, and read as the template for expansion and as the playlist to save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read or change them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request in onStartCommand. onHandleIntent checks it after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;

    public Radio131028_PlaylistManager() {
        super("Radio131028_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as accepting a stored
     * playlist of any age. Without the extra, the one-day default would apply instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131028_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Appends a trailing dot, so the result matches the start of every ACTION_ and BROADCAST_
     * constant above.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field. It therefore needs no reference
     * to the running service and reports the last status written, even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, since an expansion with
        // EXTRA_SAVE_AFTER_EXPANDING goes on to save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy, a loader that is still pending or running is marked cancelled, except while
        // status is SAVING, so an in-progress save is not cut off. A pending or running expander
        // is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is persisted before any work starts, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded if a cancel arrived meanwhile. A loader cancelled without throwing
                    // returns null with status still LOADING, and this check turns that into
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so setStatus has to run first, as
                        // it does on every error path here.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver that calls getCurrentPlaylist gets
                            // the newly loaded playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so later changes to currentPlaylist do not affect this
                // expansion.
                final Playlist template = currentPlaylist;
                if (template != null) {
                    Playlist playlist = null;
                    String templateId = template.id;
                    // A missing resource-id extra leaves 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, and nothing here
                    // catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building stops here, and the error broadcast
                    // carries the template id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                        return;
                    } else if (template != null) {
                        // expand playlist template
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the template's id and title, and the lines
                            // below copy its description, image, creator and info. The expanded
                            // playlist thus keeps the template's metadata, while its tracks come
                            // from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = template.description;
                                playlistExpander.image = template.image;
                                playlistExpander.creator = template.creator;
                                playlistExpander.info = template.info;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while tracks were being added or built. It
                    // takes precedence over a playlist that was produced anyway.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (playlist != null) {
                        // expanded playlist has been created successfully
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The audio service has already been notified above; currentPlaylist
                            // is replaced only now, just before the expanded broadcast.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast and moves status from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING, each outcome with its
                        // own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // error expanding playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    // no playlist template
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. A null playlist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. A cancel
            // therefore takes effect while the worker thread is still busy with an earlier
            // request, instead of waiting its turn in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state field, while the expander
                    // offers a cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service; onDestroy then cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough. Every other outcome returns
     * null and leaves a status that explains why.
     */
    private Playlist loadPlaylist(final String filename, final long maxCacheAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus loadStatus = null;
            try {
                // The time is taken before loading, so the age is measured against when the load
                // started.
                final long currentMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long cacheAgeMillis = currentMillis - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise the stored timestamp must
                    // not lie in the future and must be at most the max age old. With the one-day
                    // default of 86,400,000 ms, a playlist stored two hours earlier has an age of
                    // 7,200,000 ms and is FRESH, while one stored 25 hours earlier (90,000,000 ms)
                    // is STALE.
                    if (maxCacheAgeMillis <= 0 || (cacheAgeMillis >= 0 && cacheAgeMillis <= maxCacheAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the load here, before onHandleIntent
                        // checks for cancellation or broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // cached file is too old
                        loadStatus = PlaylistStatus.STALE;
                    }
                } else if (!playlistLoader.isCancelled()) {
                    loadStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first for a
                // missing file to map to NOT_FOUND rather than ERROR_LOADING.
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Stays null on success, or when the loader reported cancel without throwing. The
            // status set earlier then remains.
            if (loadStatus != null) {
                setStatus(loadStatus);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader that replaces playlistLoader. onDestroy therefore sees the
     * saving loader and, with status SAVING, leaves it running.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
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
        // playlist is invalid or could not be saved
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, in which case broadcastError leaves out the filename extra.
        broadcastError(filename, null);
    }

    /**
     * Updates both the field, read by onDestroy and the broadcasts, and the stored preference,
     * read by the static queries. commit writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCE_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored value goes through Enum.valueOf,
     * which throws IllegalArgumentException for a name that is not in PlaylistStatus; saveStatus
     * only stores names obtained from name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCE_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Every error broadcast carries the current status name, which tells receivers which failure
     * or cancel happened. The filename and playlist id are added only when non-null; for example,
     * expansion errors send the template id and no filename.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
}
