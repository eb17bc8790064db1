/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. A load reads a file through a PlaylistLoader and checks its age. An expand
 * builds a new playlist from the current one plus four string-array resources. A save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, which the static helpers read back; results leave as local
 * broadcasts. The static currentPlaylist is replaced by a successful load or expand and read by
 * expand and save, while cancel intents reach onStartCommand on the main thread and set flags that
 * the worker checks after loading or expanding returns.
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
 * Service to do playlist loading, expanding and saving on its background worker thread.
 * <p/>
 * Results are reported through local broadcasts; the last status is also kept in the shared preferences.
 */
public class Radio115177_PlaylistManager extends IntentService {
    /**
     * Common root of the action and broadcast names; getActionPrefix returns it so callers can
     * build or match those names.
     */
    private static final String PACKAGE_PREFIX = "net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.";

    /**
     * Holds only the last status, stored under STATUS as the enum constant's name and rewritten on
     * every setStatus, so it outlives the service instance and any context can read it.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev278432.app406510.Radio115177.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
    private static final String BROADCAST_ACTION_PREFIX = PACKAGE_PREFIX + "broadcast.";

    // intents for receiving messages
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    // extras for messages
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the four string arrays handed to the expander; each is read with a default
     * of 0.
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Saving after expansion happens only when this is true and EXTRA_FILENAME is not the empty
     * string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcast actions
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    /**
     * Every broadcast carries CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry the status name in
     * EXTRA_STATUS.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Static, so it survives between service instances; written on the worker thread after a
     * successful load or expand, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; each load and save creates a new loader, so cancelling reaches the
     * most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    // fast way of dispatching local broadcasts
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last stored status, which the broadcasts read for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio115177_PlaylistManager() {
        super("Radio115177_PlaylistManager");
    }

    /**
     * Without the max-age extra, onHandleIntent would fall back to one day, so this intent sets it
     * explicitly.
     */
    static Intent createLoadIntent(Context context, String playlistFilePath) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio115177_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilePath);
        // a max age of 0 accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Loads the playlist from the given params
     *
     * @param objFile        The file name of the playlist to load
     * @param maxAgeMilliSec The max age of the playlist file if it exists on disk
     */
    private Playlist loadPlaylist(String objFile, long maxAgeMilliSec) {
        // Stays null unless the file loads and is fresh enough; the status left by setStatus tells
        // the caller which case happened.
        Playlist plst = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent in load does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, objFile);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // couldn't load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {

                    // With a max age of one day (86400000) and a timestamp 90000000 ms before now,
                    // the age exceeds the limit and the result is STALE; a timestamp later than
                    // now gives a negative age, which also counts as STALE unless the max age is 0
                    // or less.
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSec <= 0 || (age >= 0 && age <= maxAgeMilliSec)) {
                        // loaded
                        plst = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(plst);
                    } else {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plst;
    }

    private void putPreference(String key, PlaylistStatus vl) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, vl.name());
                // commit writes synchronously, so once setStatus returns, getStatus in any context
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus sts) {
        status = sts;
        putPreference(PREFERENCES_STATUS_KEY, sts);
    }

    private void broadcastError(String objFile, String playlistID) {
        Intent issuedIntent;
        issuedIntent = new Intent();
        issuedIntent.setAction(ACTION_ERROR);
        issuedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is built, so the error carries whatever setStatus
        // stored last.
        issuedIntent.putExtra(Radio115177_PlaylistManager.EXTRA_STATUS, status.name());
        if (objFile != null)
            issuedIntent.putExtra(Radio115177_PlaylistManager.EXTRA_FILENAME, objFile);
        if (playlistID != null)
            issuedIntent.putExtra(Radio115177_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(issuedIntent);
    }

    private void broadcastPlaylistSaved(String objFile) {
        Intent issuedIntent;
        issuedIntent = new Intent();
        issuedIntent.setAction(ACTION_PLAYLIST_SAVED);
        issuedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        issuedIntent.putExtra(Radio115177_PlaylistManager.EXTRA_FILENAME, objFile);
        broadcaster.sendBroadcast(issuedIntent);
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        // UNKNOWN is returned when no request has stored a status yet.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_STATUS_KEY))
                retval = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        // Expansion counts as loading here and, in isSaving, also as saving, because an expand
        // request can end with a save.
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist plst) {
        currentPlaylist = plst;
    }

    private void savePlaylist(Playlist plst, String optFile) {
        Playlist p = plst;
        // A null playlist, a null path or an empty path all fall through to ERROR_SAVING and an
        // error broadcast.
        if (p != null && optFile != null && !"".equals(optFile)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save in the loader field lets onDestroy see it; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, optFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(optFile);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(optFile, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before queuing any intent, so the broadcaster exists before
        // onHandleIntent uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled on destroy, except during a save, so
        // that an interrupted load is not reported as a success.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String objFile = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (objFile == null || "".equals(objFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(objFile, null);
                } else {
                    final Playlist pl = loadPlaylist(objFile, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns, so a cancelled request
                    // reports CANCELLED_LOADING even if loadPlaylist had already stored FRESH.
                    if (cancelled ||
                            (loader != null && (loader.isCancelled())) ||
                            (expander != null && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(objFile, null);
                    } else if (pl != null) {
                        // tell the app that the playlist is ready
                        if (pl != null) {
                            Intent issuedIntent;
                            issuedIntent = new Intent();
                            issuedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            issuedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = pl;
                            issuedIntent.putExtra(Radio115177_PlaylistManager.EXTRA_FILENAME, objFile);
                            issuedIntent.putExtra(Radio115177_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(issuedIntent);
                        }
                    } else {
                        // tell the app that the playlist is not ready
                        Intent issuedIntent;
                        issuedIntent = new Intent();
                        issuedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        issuedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is NOT_FOUND, STALE or ERROR_LOADING, as left by
                        // loadPlaylist.
                        issuedIntent.putExtra(Radio115177_PlaylistManager.EXTRA_STATUS, status.name());
                        issuedIntent.putExtra(Radio115177_PlaylistManager.EXTRA_FILENAME, objFile);
                        broadcaster.sendBroadcast(issuedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist that is current when the request runs; if
                // nothing has been loaded, it goes straight to ERROR_EXPANDING.
                final Playlist pl = currentPlaylist;
                Playlist epl = null;
                if (pl != null) {
                    final String currentId = pl.id;
                    // A missing extra leaves 0, which is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, so callers must
                    // pass all four ids.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePath = intent.getStringExtra(EXTRA_FILENAME);
                    // When EXTRA_FILENAME is absent, savePath is null, so the flag alone decides;
                    // savePlaylist then reports ERROR_SAVING for the null path.
                    boolean save = !("".equals(savePath)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if (pl != null) {
                        Resources appResrc = getResources();
                        if (appResrc != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] files = appResrc.getStringArray(fileResId);
                                String[] titles = appResrc.getStringArray(titlesResId);
                                String[] descs = appResrc.getStringArray(descrResId);
                                String[] types = appResrc.getStringArray(typesResId);
                                // The header fields are copied from the current playlist and the
                                // id and title go to the constructor, so the expanded playlist
                                // keeps the same identity.
                                expander.info = pl.info;
                                expander.creator = pl.creator;
                                expander.description = pl.description;
                                expander.image = pl.image;
                                epl = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // This check comes first, so a cancellation detected before expanding is not
                    // broadcast a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // cancelled before expanding - already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        // expand was called & aborted - report the status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // currentId was captured before expanding, so the error names the playlist
                        // the request started with.
                        broadcastError(null, currentId);
                    } else if (epl != null) {
                        // report the status
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(epl);
                        // tell the app that the playlist is ready
                        if (epl != null) {
                            Intent issuedIntent;
                            issuedIntent = new Intent();
                            issuedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            issuedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast and
                            // before any save, so both see it.
                            currentPlaylist = epl;
                            issuedIntent.putExtra(Radio115177_PlaylistManager.EXTRA_PLAYLIST_ID, epl.id);
                            broadcaster.sendBroadcast(issuedIntent);
                        }
                        if (save) {
                            savePlaylist(epl, savePath);
                        }
                    } else {
                        // report the status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                } else {
                    // report the status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again itself, but only after checking its arguments.
                setStatus(PlaylistStatus.SAVING);
                String optFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, optFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can reach a load or
        // expansion that the worker is still running. The cancel intent is still passed to super
        // and queued, and onHandleIntent ignores it. stopSelf stops the service, which leads to
        // onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
