/*
 * Runs the playlist load, expand and save requests one at a time on the IntentService worker
 * thread and reports each outcome through LocalBroadcastManager. Every status change goes through
 * setStatus, which updates the volatile field used in broadcasts and also commits the status name
 * to SharedPreferences, where the static getStatus and is… queries read it. The static
 * currentPlaylist is shared across requests and instances: a successful load sets it, expand reads
 * it and replaces it with the expanded playlist, and save writes it to a file. So a load or
 * setCurrentPlaylist must come before expand or save. Cancel requests are caught in onStartCommand
 * on the main thread, which sets flags and loader or expander state that the worker thread checks
 * after its work returns.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Shoutcastradio_1583968907_54018f24f8_PlaylistManager extends IntentService {


    /**
     * Each action and broadcast name is getActionPrefix() followed by "action." or "broadcast."
     * and a name. The extras use a different prefix.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.action.CANCEL";

    /**
     * Resource ids of the four parallel string arrays read when expanding, holding file paths,
     * titles, descriptions and track types.
     */
    protected static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";

    protected static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.ERROR";

    protected static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    /**
     * Name of the private preferences file and the key under which the last PlaylistStatus name is
     * stored.
     */
    private static final String PLAYLIST_PREFS = "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager";
    private static final String PLAYLIST_PREFS_STATUS = "STATUS";

    /**
     * Static, so the playlist survives the service instance being destroyed once its queue
     * empties, as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy change them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Once a cancel request sets this flag, nothing here clears it for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    public Shoutcastradio_1583968907_54018f24f8_PlaylistManager() {
        super("Shoutcastradio_1583968907_54018f24f8_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * > 0. Without this extra, onHandleIntent falls back to 24 hours.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent loadPlaylistIntent = new Intent(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.ACTION_LOAD, null, context, Shoutcastradio_1583968907_54018f24f8_PlaylistManager.class);
        loadPlaylistIntent.putExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.";
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Stale and thrown errors
     * set their own status. A cancelled loader leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before load, so a slow read does not count toward the age.
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, age
                // exceeds maxAge and the result is STALE. A timestamp in the future (negative age)
                // is also stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before the caller stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a Context can query it without a running
     * service. A missing key gives UNKNOWN, and a stored name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PLAYLIST_PREFS_STATUS)) {
            String name = prefs.getString(PLAYLIST_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Includes the current status name so receivers can tell which failure or cancellation
        // happened.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the static queries see the
                // new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Lets callers supply the playlist that later expand or save requests act on, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, before any loader is made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save gets its own loader stored in the shared field, so a later onDestroy or cancel
        // acts on this save and not on an earlier load.
        loader = new PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status used in broadcasts and the persisted copy used by the static
     * queries the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PLAYLIST_PREFS_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status, so they still answer after the service instance is
     * gone and show its last recorded state.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone. Otherwise a loader still loading or saving is marked
        // CANCELLED, and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving())
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Shoutcastradio_1583968907_54018f24f8_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_FILENAME);
                // Without this extra the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result. It is detected by the instance flag, by a
                // cancelled loader, or by an expander left cancelled by an earlier expand request.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_FILENAME, filename);
                        resultIntent.putExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // EXTRA_STATUS says why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else if (Shoutcastradio_1583968907_54018f24f8_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
                // Without one it fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // All four array ids must be supplied, because getStringArray with the default 0
                // throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_FILENAME);
                // An empty filename turns off saving after expansion. A null filename still goes
                // through, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveExpanded = "".equals(filename) ? false : intent.getBooleanExtra(Shoutcastradio_1583968907_54018f24f8_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander keeps the source playlist's id and title.
                        expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] types = res.getStringArray(trackTypesResId);
                            // The source playlist's metadata carries over into the
                            // expansion.
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expander.creator = playlist.creator;
                            expander.info = playlist.info;

                            // The four arrays are handed over in parallel, and build produces the
                            // expanded playlist.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel that reaches the expander while it builds wins over a finished result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced before the
                    // broadcast so receivers read the expanded version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    // A save that follows sends its own SAVED or error broadcast, so the status
                    // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveExpanded) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Shoutcastradio_1583968907_54018f24f8_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set here for the static queries and again inside savePlaylist, unless
                // validation fails first.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
