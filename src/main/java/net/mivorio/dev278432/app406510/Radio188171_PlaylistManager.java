/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, where the
 * intent action picks the job. Each job records its progress through setStatus. That keeps a
 * volatile field for this instance and writes the enum name to shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any context. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. A successful load or
 * expand replaces the static currentPlaylist, which later expand and save jobs read, so either of
 * those needs an earlier successful load to work on. Cancel intents act at once on the main thread
 * in onStartCommand, flagging the running loader or expander.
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

public class Radio188171_PlaylistManager extends IntentService
{
    /**
     * The four action strings select the job in onHandleIntent; only ACTION_LOAD has a factory
     * method in this class.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.action.CANCEL";

    /**
     * Shared-preferences file that holds the last status under KEY_STATUS, written by storeStatus
     * and read back by getStoredStatus.
     */
    static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio188171.PlaylistManager";
    static final String KEY_STATUS = "STATUS";

    // File to load the playlist from or save it to
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    // Max age (in millisecs) to consider when loading a playlist.
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Intent extras for the ACTION_EXPAND action
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When true and a filename is given, the expanded playlist is saved straight after the expand
     * succeeds.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PLAYLIST_PREFIX + "PLAYLIST_ID";

    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers can turn it back into
     * a constant with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast action starts with this prefix; receivers match the full names built below.
     */
    private static final String BROADCAST_PLAYLIST_PREFIX = "net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PLAYLIST_PREFIX + "ERROR";

    // Ref to current Playlist.
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel work; savePlaylist also puts its writer
     * here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirror of the last value passed to setStatus. broadcastError reads it, so callers set the
     * status before broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio188171_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio188171_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio188171_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age (in millisecs) to consider when loading playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the text that begins every ACTION_ and BROADCAST_ name in this class.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.";
    }

    /**
     * Reads the file with a fresh loader, stored in the field so a cancel can reach it, and
     * returns the playlist only when loading succeeded, was not cancelled and passed the age
     * check; every other path returns null. The status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or stays unchanged when the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus errStatus;
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.hasFailed() && !loader.isCancelled()) {
                    // Check for bad / late clocks.
                    long age = now - loader.timestamp;
                    // A negative age means timestamp is later than now, as after a clock change.
                    // Only a positive max age enables the check. Example: max 86,400,000 ms with
                    // the playlist loaded 25 h ago gives age 90,000,000, so the result is STALE
                    // and null is returned.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // On success the playlist also goes to AudioService before onHandleIntent
                    // stores it as currentPlaylist and broadcasts it.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // set static ref in AudioService
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException ignore) {
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ignore) {
                ignore.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Notify UI, etc., of possible problem.
            setStatus(errStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built from it; a null playlist or a null or empty
     * filename skips the write. Any path that does not reach SAVED ends in ERROR_SAVING and an
     * error broadcast with the filename, which may itself be null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errSaving = true;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer is also stored in loader, so a cancel intent can mark it, while onDestroy
            // leaves it alone as long as status is SAVING.
            Playlist.PlaylistLoader writer = loader = new Playlist.PlaylistLoader(playlist);
            if (writer != null) {
                try {
                    writer.save(this, filename);
                    errSaving = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
        if (errSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(messageIntent);
    }

    /**
     * Called only from the worker thread, so the blocking commit() in storeStatus never runs on
     * the main thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; filename and playlist id are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(messageIntent);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Static, so the playlist outlives this service instance. ACTION_EXPAND and ACTION_SAVE read
     * it, and successful loads and expands replace it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values are names written by
     * storeStatus, so valueOf finds them as long as the enum constants keep their names.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster exists only after onCreate, and every broadcast in this class goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued. That lets a cancel take
     * effect while the worker is still busy with an earlier intent. It marks the running loader
     * and expander cancelled and stops the service; super still queues the cancel intent, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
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

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a pending or running load and a pending or
        // running expand are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Cancel any loading in progress.
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread.
     */
     @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents are handled one at a time in arrival order, so a later ACTION_SAVE sees
        // currentPlaylist as an earlier load or expand left it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 h default (24 * 60 * 60 * 1000 = 86,400,000 ms) applies only when the
                // extra is missing. Intents from createLoadIntent carry 0, which skips the age
                // check in loadPlaylist.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast success / loaded message
                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set static local ref to Playlist loaded.
                            setCurrentPlaylist(playlist);
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                    } else {
                        // Broadcast failure / error message
                        Intent messageIntent = new Intent();
                        // Receivers get the status set by loadPlaylist, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, to tell why nothing was loaded.
                        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(messageIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist. With none set, the job ends in
                // ERROR_EXPANDING and the broadcast carries neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // The four array resource IDs default to 0 when absent; getStringArray needs
                    // real array IDs, so callers must supply all four.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still enables the save when
                    // the flag is set; savePlaylist then reports ERROR_SAVING.
                    boolean doSave = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this job started ends it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks() runs, so a cancel intent can
                            // reach it during the build.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expander takes over the current playlist's details. The
                                // resource arrays are passed separately to addTracks().
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks() wins over any result built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // On success AudioService is told first. Then currentPlaylist is replaced
                        // and the new id is broadcast, and only after that does the optional save
                        // run.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify AudioService service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast success message
                        if (expandedPlaylist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // set static local ref
                            setCurrentPlaylist(expandedPlaylist);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                        // The save's SAVED or ERROR_SAVING status replaces EXPANDED as the stored
                        // status.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only for a non-null playlist and a non-empty
                // filename; otherwise it moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
}
