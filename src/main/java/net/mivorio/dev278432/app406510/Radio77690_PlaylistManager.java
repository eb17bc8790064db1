/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and records a progress status in private shared
 * preferences so that other components can query it through the static readers. A load reads the
 * named file with a PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from that current one plus four string-array
 * resources named in the intent, and can then save it. A save writes currentPlaylist to a file.
 * Cancel requests are handled in onStartCommand on the main thread by flagging the volatile
 * loader, expander and cancelled fields, which the worker thread checks after each step.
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

public class Radio77690_PlaylistManager extends IntentService {

    /**
     * Each broadcast action is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this app's process get it.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio77690" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio77690" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio77690" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio77690" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio77690" + ".PlaylistManager.broadcast.ERROR";

    /**
     * Preference file whose only key is KEY_STATUS. saveStatus writes it and readStatus reads it.
     */
    private static final String SHARED_PREF_NAME = "net.mivorio.dev278432.app406510" + ".Radio77690.PlaylistManager";

    /**
     * Static, so it outlives each service instance, which IntentService destroys once its queue is
     * empty. It must hold a playlist, set by a load, an expand or setCurrentPlaylist, before
     * ACTION_EXPAND or ACTION_SAVE can succeed.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510." +
            "Radio77690.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510." +
            "PlaylistManager.extra.FILENAME";

    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510." +
            "PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510." +
            "PlaylistManager.extra.STATUS";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510." +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * If this extra is absent, the load path uses 86400000 ms (one day). A value of 0 or less
     * turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510." +
            "PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510." +
            "PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510." +
            "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510." +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String KEY_STATUS = "STATUS";

    /**
     * In-memory copy of the last status set. broadcastError and the not-loaded broadcast send this
     * value, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while the
     * worker thread is loading or saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and checked by the load and expand paths after their work finishes.
     * It stays set for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    public Radio77690_PlaylistManager() {
        super("Radio77690_PlaylistManager");
    }

    /**
     * Puts a max age of 0L, so this load reads any existing file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio77690_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale or missing file, or cannot
     * read it. On cancel no status is set, so the persisted status stays LOADING. Example:
     * with maxAgeMillis 86400000 and a timestamp two hours old, age is 7200000, which is within
     * the limit, so the file is read. A future timestamp gives a negative age, which counts as
     * stale unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus status = null;
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // request.
                long millis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = millis - loader.timestamp;
                    // && binds tighter than ||, so the test reads: age check off, or age from 0 up
                    // to maxAgeMillis inclusive.
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        result = loader.getPlaylist(this);
                        // FRESH is set here only on success. Every other outcome is held in the
                        // local status and written once, after the try block.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                } else if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) setStatus(status);
        }
        return result;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any context, even
     * while the service is not running. It returns UNKNOWN when no status is stored. Enum valueOf
     * throws IllegalArgumentException for a stored name that PlaylistStatus lacks.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String s;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(KEY_STATUS)) {
            s = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports this.status, so callers set the failure status before calling. A null filename or
     * playlistId is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is already on disk when readStatus is next
     * called from anywhere in the app.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. An IOException
     * falls through to the same lines, and success returns early, so the error broadcast is sent
     * only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted preference in step. Every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the write can finish. Only a loader that is
        // loading, or saving under some other status, is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled only if it has not finished, whether it is still pending or
        // already running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist, current;
        Resources resources;
        String action;
        String filename, playlistId;
        Intent broadcastIntent;
        boolean saveAfterExpanding;
        long maxAgeMillis;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Playlist.PlaylistExpander expander;
        String[] sFiles, sTitles, sDescriptions, sTrackTypes;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist because a cancel arrives on the main thread while the
                // read runs. Cancellation wins over any result: a playlist already read is not
                // stored in currentPlaylist or broadcast as loaded.
                if (cancelled || loader != null && loader.isCancelled() ||
                        this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The local copy keeps the base playlist fixed if setCurrentPlaylist is called
                // during the build.
                current = currentPlaylist;

                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is saved here for the cancel and error broadcasts that come after the
                // build.
                playlistId = current.id;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    if (current == null) {
                        playlist = null;
                    } else {
                        resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // Create and configure the Expander

                            this.expander = new Playlist.PlaylistExpander(current.id, current.title);

                            if (this.expander == null) {
                                playlist = null;
                            } else {
                                // A missing extra gives 0, which names no resource, and
                                // getStringArray then throws Resources.NotFoundException. All four
                                // IDs must therefore be supplied.
                                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                                sFiles = resources.getStringArray(filesResId);
                                sTitles = resources.getStringArray(titlesResId);
                                sDescriptions = resources.getStringArray(descriptionsResId);
                                sTrackTypes = resources.getStringArray(trackTypesResId);

                                // Copies creator, image, description and info from the current
                                // playlist, so the expanded playlist keeps its metadata.
                                expander = this.expander;
                                expander.creator = current.creator;
                                expander.image = current.image;
                                expander.description = current.description;
                                expander.info = current.info;

                                playlist = expander.addTracks(sFiles, sTitles, sDescriptions, sTrackTypes).build();
                            }
                        }
                    }
                }

                // Checked after the build because a cancel may arrive while addTracks runs. In
                // that case the built playlist is thrown away.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    // currentPlaylist is replaced with the result only afterwards.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs only when the flag is true and the filename is not empty. A
                    // null filename passes this test and reaches savePlaylist, which then reports
                    // ERROR_SAVING. A save replaces the EXPANDED status with SAVING and then SAVED
                    // or ERROR_SAVING.
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename) && saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before savePlaylist runs, so isSavingOrExpanding is true
                // from the start. With a null playlist or filename, savePlaylist moves the status
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state field directly makes loader.isCancelled true, which the
                    // load path checks once the loader returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) expander.cancel();
                // stopSelf without a start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
