/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent dispatches LOAD, EXPAND
 * and SAVE, while onStartCommand handles CANCEL at once on the calling thread by flagging the
 * running loader or expander. Every status change goes through setStatus, which stores it in a
 * field and in SharedPreferences, so the static checks can read it without a service instance. The
 * loaded or expanded playlist is kept in a static field reachable through getCurrentPlaylist and
 * setCurrentPlaylist, and AudioService is told of each new playlist.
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
import net.mivorio.dev278432.app406510.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77679_PlaylistManager extends IntentService
{
    /**
     * Each request intent's action is this prefix plus a verb, and getActionPrefix exposes the
     * prefix to callers.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Results go out through LocalBroadcastManager, so only receivers registered in this process
     * see them.
     */
    private static final String BROADCAST_PREFIX = "net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Names the SharedPreferences file that holds the last status under STATUS_KEY.
     */
    private static final String PREFS_STORE_NAME = "net.mivorio.dev278432.app406510.Radio77679.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with callers of the static
     * accessors. EXPAND reads it as the base playlist, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load or save. onStartCommand and onDestroy use it from the main thread to
     * mark the running work cancelled.
     */
    private volatile PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a saved file of any age is
     * accepted. A LOAD intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77679_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets callers build or match intents that use this service's action names.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist only if the loader neither failed nor was cancelled and the file
     * is fresh enough. Every other outcome returns null and leaves the reason in status, set to
     * ERROR_LOADING, STALE or NOT_FOUND; a cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load so the age reflects when loading began.
                long startedAt = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;
                // Example: with maxAge 86,400,000 and a timestamp 7,200,000 ms before startedAt,
                // age is 7,200,000, which lies within range, so the result is FRESH. A negative
                // age, meaning a timestamp after startedAt, is STALE unless maxAge is 0 or less.
                long age = startedAt - loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                {
                    Playlist result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent sets
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name, but setStatus stores
     * only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_STORE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The broadcast carries the current status name, so callers must call setStatus before this to
     * report the right cause.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_STORE_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the static status checks see the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING plus an error broadcast,
     * and no file is written. Otherwise the outcome is SAVED with a saved broadcast, or
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy sees the save. onDestroy skips marking it
            // cancelled while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The single path for status changes, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not the field, so they work from any component holding
     * a context.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio77679_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio77679_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while a save is running, so the write is not flagged cancelled
        // when the service goes down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            Playlist playlist = null;
            String filename = null;
            // LOAD sets LOADING first, so isLoadingOrExpanding reports true for the whole load.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel from any source counts here: the flag, the loader's own state, or
                    // an expander cancelled earlier in this instance. Each leads to
                    // CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist left in status, such as NOT_FOUND or
                            // STALE.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND builds a longer playlist from the current one plus tracks taken from four
                // string-array resources, whose IDs come in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                int cueFiles = 0, cueTitles = 0, cueDescriptions = 0, cueTrackTypes = 0;
                boolean saveFile = false;
                // Without a loaded playlist, expansion ends at once as ERROR_EXPANDING, with no ID
                // in the error broadcast.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null)
                {
                    String basePlaylistId = basePlaylist.id;
                    String baseFilename = null;
                    // Callers must supply all four resource IDs, because a missing extra gives 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    cueFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    cueTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    cueDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    cueTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    baseFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist later rejects it with
                    // ERROR_SAVING.
                    saveFile = !"".equals(baseFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources = null;
                    // A cancel that arrived before expansion began ends here and builds no
                    // expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        resources = getResources();
                        if (resources != null)
                        {
                            // The expander is seeded with the base playlist's ID, title, folder,
                            // description, image and creator, so the expanded playlist carries the
                            // same metadata.
                            expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(cueFiles);
                                String[] titles = resources.getStringArray(cueTitles);
                                String[] descriptions = resources.getStringArray(cueDescriptions);
                                String[] trackTypes = resources.getStringArray(cueTrackTypes);
                                expander.folder = basePlaylist.folder;
                                expander.description = basePlaylist.description;
                                expander.image = basePlaylist.image;
                                expander.creator = basePlaylist.creator;
                                // The four arrays are passed together, and addTracks is expected
                                // to match entries by position.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build wins over any playlist that was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // On success, status, AudioService, currentPlaylist and the broadcast are
                        // updated in that order, and the save comes after them, so listeners
                        // already have the new playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveFile)
                        {
                            savePlaylist(playlist, baseFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets its own final status, and it may replace SAVING with
                // ERROR_SAVING at once if no playlist is loaded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else
            {
                // Cancellation is handled in onStartCommand
                boolean cancel = ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader or expander without waiting behind the current job.
        boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
        if (cancel)
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // The cancel intent is still passed to super below and queued, where onHandleIntent
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
