/*
 * An IntentService that loads a playlist from a file, expands the cached playlist with tracks from
 * string-array resources, and saves a playlist to a file, handling one action intent at a time on
 * its worker thread. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll progress through readStatus and the is* helpers.
 * Results go out as local broadcasts carrying the status, filename or playlist id. The loaded or
 * expanded playlist sits in a static field for the whole process, so EXPAND and SAVE act on
 * whatever an earlier LOAD or EXPAND left there, while CANCEL is caught in onStartCommand before
 * it is queued.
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

public class Radio155239_PlaylistManager
    extends IntentService
{
    /**
     * Ends with a dot so the action and broadcast names can be appended directly.
     */
    public static final String PACKAGE_PREFIX = "net.mivorio.dev278432.app406510." + "Radio155239" + ".PlaylistManager.";

    // action and extra constants
    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    /**
     * The extra keys are spelled out in full rather than built from PACKAGE_PREFIX, so they lack
     * the Radio155239 segment that the action and broadcast names carry.
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The prefix with its trailing dot cut off, used as the shared-preferences file name.
     */
    public static final String PREFS_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    public static final String PREFS_KEY_STATUS = "STATUS";   // current playlist load/save/expand status

    // broadcast access
    public static final String BROADCAST_ACTION_PREFIX = PACKAGE_PREFIX + "broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // simple cache of the loaded/expanded playlist, for this process only
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and broadcasts read this field for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset here, so once set it marks every later LOAD and
     * EXPAND handled by this instance as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Reused for both loading and saving; kept in a field so a cancel on the main thread can reach
     * the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Radio155239_PlaylistManager()
    {
        super("Radio155239_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, because that check runs only when
     * the limit is positive.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio155239_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public static String getActionPrefix()
    {
        return PACKAGE_PREFIX;
    }

    /**
     * Gets the current playlist, otherwise null.
     *
     * @return the current playlist, otherwise null
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so callers waiting for a playlist also wait through
     * expansion.
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, which stays as it is until the next setStatus call.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending load is cancelled by setting its state directly, but not while
        // saving, since savePlaylist reuses the loader field for the write in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the limit defaults to 86400000 ms, which is 24 hours.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // On a null result, loadPlaylist has already stored the reason as NOT_FOUND, STALE or
            // ERROR_LOADING, or the loader was cancelled.
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // A cancel can arrive on the main thread while the load runs, so this is checked after
            // loading; a cancelled expander left over from an earlier EXPAND also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null)
            {
                // The not-loaded broadcast carries the status name, so receivers can tell a
                // missing file from a stale or failed one.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            else
                broadcastPlaylistLoaded(filename, playlist);

        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist already cached by a load, an earlier expansion or
            // setCurrentPlaylist.
            final Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING instead
            // of writing.
            final boolean doSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // Checked before any resources are read, so a cancel that came in earlier stops the
            // work without building anything.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            }
            else if (playlist != null)
            {
                final Resources resources = getResources();
                String[] files, titles, descriptions, trackTypes;
                if (resources != null)
                {
                    // Stored in the field before use so that a CANCEL handled in onStartCommand
                    // can call cancel on it during addTracks or build.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null)
                    {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        // The expander takes over the playlist's details before the
                        // resource arrays are expanded into it.
                        expander.description = playlist.description;
                        expander.image = playlist.image;
                        expander.creator = playlist.creator;
                        expander.info = playlist.info;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The expander's own cancel flag is tested first, so a cancel during building reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else
            {
                // In order: the status is set, AudioService is told, then the broadcast replaces
                // the cached playlist, and only after that is the optional save run on the
                // expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                broadcastPlaylistExpanded(expandedPlaylist);

                if (doSave)
                    savePlaylist(expandedPlaylist, saveFilename);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saves the cached playlist; with nothing cached or no filename, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a load or
     * expansion that is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf is called without a start id, so the service is asked to stop even
                // though other intents may still be queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist, or null after storing why in the status; it does not cache the
     * result, which is left to broadcastPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled())
                    return null;
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // For example, a timestamp 1000 ms before now gives age 1000, which passes a
                // 86400000 ms limit, while a timestamp later than now gives a negative age and is
                // treated as stale.
                final long age = now - loader.timestamp;
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
                {
                    // the cached playlist is too old to be of use
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // AudioService is told only after the status is FRESH, so a status read from there
                // already shows the new playlist.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any null or empty argument ends in ERROR_SAVING with an error broadcast and nothing written.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the loader is replaced, so that onDestroy sees SAVING and leaves this
        // loader's state alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Besides broadcasting, this is where a loaded playlist becomes the cached current playlist; a
     * null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * As with loading, the expanded playlist replaces the cached one here, and EXPAND and SAVE act
     * on it afterwards.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status sent is whatever setStatus stored last, so callers set the status before they
     * call this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string must match a PlaylistStatus
     * constant name, as valueOf throws for any other.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Keeps the field and the stored copy in step; the field serves broadcasts in this instance,
     * and the stored copy serves readStatus from other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status can be read through readStatus as
                // soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Replaces the cache directly, with no broadcast and no change to the status.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
