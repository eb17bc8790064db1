/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to local broadcast receivers. A single static current playlist
 * is shared with callers: a successful load or expand replaces it, expand builds its larger
 * playlist from it, and save writes it to a file. Every status change goes both to a volatile
 * field and to private SharedPreferences, so other components can poll progress through the static
 * getters without a running service. Cancel requests are acted on in onStartCommand on the main
 * thread, and the worker checks the resulting flags after loading or expanding.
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

public class Radio77426_PlaylistManager extends IntentService {

    /**
     * Both prefixes extend the string returned by getActionPrefix; receivers must match the full
     * broadcast action strings built from them.
     */
    private static final String BROADCAST_PREFIX = "net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.";
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.action.";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file; only STATUS_PREFS_KEY is written to it, and it
     * persists across service instances.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev278432.app406510.Radio77426.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Radio77426_PlaylistManager() {
        super("Radio77426_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any successfully read file
     * is treated as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Common start of both BROADCAST_PREFIX and ACTION_PREFIX, so a caller can match either kind
     * of string by prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.";
    }

    /**
     * Returns a playlist only for a successful, uncancelled and fresh load. Otherwise it returns
     * null after setting STALE, ERROR_LOADING or NOT_FOUND. A cancelled load that did not fail
     * returns null and leaves the status at LOADING, so onHandleIntent can detect the
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so age is measured from the moment the load started
                // rather than from when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000, which exceeds maxAge, so the result is STALE. A negative age,
                    // meaning a timestamp later than now, is also STALE whenever maxAge is
                    // positive.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent makes this the
                        // current playlist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
            } catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // errorStatus stays UNKNOWN on every path without an exception, so this only records
        // NOT_FOUND or ERROR_LOADING.
        if (errorStatus != PlaylistStatus.UNKNOWN) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * The field feeds the status extra in broadcasts, and the preference is what the static
     * getters read. commit writes synchronously on the worker thread, so a reader sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        saveStatus(STATUS_PREFS_KEY, s);
    }

    private void saveStatus(final String key, final PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, s.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * for any string that is not a constant name; this class only ever stores s.name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio77426_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Like the two helpers below, this reads only the persisted status, so any context can call it
     * whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service during a
        // save does not mark that loader cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        Playlist expanded = null;
        if (intent != null) {
            String filename = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true as soon
                // as the request starts.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default of 86400000 ms applies only when the intent carries no
                // max-age extra; createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrives after
                    // loading still discards the playlist. An expander left from an earlier expand
                    // in the same instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent statusBroadcastIntent = new Intent();
                            statusBroadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only by a successful, uncancelled
                            // load.
                            Radio77426_PlaylistManager.currentPlaylist = playlist;
                            statusBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            statusBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(statusBroadcastIntent);
                        }
                    } else {
                        // Carries the status that loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent statusBroadcastIntent = new Intent();
                        statusBroadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        statusBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(statusBroadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a load or setCurrentPlaylist must
                // come first. Without one, the request ends with ERROR_EXPANDING and an error
                // broadcast that has neither a filename nor an id.
                playlist = Radio77426_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four array ids must be supplied. A missing extra reads as 0, which is
                    // not a valid resource id for getStringArray.
                    final int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // A null filename passes this test. If saving was requested, savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks runs, so onStartCommand or
                            // onDestroy can cancel it while it works.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResid);
                                String[] titles = resources.getStringArray(titlesResid);
                                String[] descriptions = resources.getStringArray(descriptionsResid);
                                String[] trackTypes = resources.getStringArray(trackTypesResid);
                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps its creator, description, image and info.
                                this.expander.creator = playlist.creator;
                                this.expander.description = playlist.description;
                                this.expander.image = playlist.image;
                                this.expander.info = playlist.info;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during addTracks reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Order of steps: set EXPANDED, notify AudioService, replace the current
                        // playlist, broadcast, then optionally save. A save then moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent statusBroadcastIntent = new Intent();
                            statusBroadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio77426_PlaylistManager.currentPlaylist = expanded;
                            statusBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(statusBroadcastIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at the moment this request is handled, which
                // may be a loaded or an expanded one.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = Radio77426_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Fails with ERROR_SAVING for a null playlist or a null or empty filename. Because the loader
     * field is reused to wrap the playlist, onDestroy sees SAVING and leaves that loader alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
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
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent statusBroadcastIntent = new Intent();
        statusBroadcastIntent.setAction(Radio77426_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusBroadcastIntent);
    }

    /**
     * The status extra is read from the field, so callers must call setStatus first. The filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent statusBroadcastIntent = new Intent();
        statusBroadcastIntent.setAction(ERROR_BROADCAST);
        statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(statusBroadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
