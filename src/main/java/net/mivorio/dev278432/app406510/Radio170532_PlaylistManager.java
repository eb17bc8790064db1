/*
 * Runs playlist jobs one at a time off the main thread: LOAD reads a saved playlist file, EXPAND
 * builds a larger playlist from the current one plus track lists in string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, which the static getStatus helpers read, and reports results as local
 * broadcasts. The static currentPlaylist links the jobs: LOAD and EXPAND set it, and EXPAND and
 * SAVE read it. CANCEL acts at once in onStartCommand on the main thread through the shared
 * loader, expander and cancelled fields.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs each queued intent in turn on one worker thread, while
 * onCreate, onStartCommand and onDestroy run on the main thread; the volatile fields carry state
 * between the two.
 */
public class Radio170532_PlaylistManager extends IntentService {

    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";

    /**
     * 24 hours in milliseconds, used only when a LOAD intent has no max-age extra;
     * createLoadIntent always supplies 0 instead.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The worker thread writes this after a successful LOAD or EXPAND, and other code reads or
     * replaces it through the static accessors.
     */
    private static Playlist currentPlaylist;

    public Radio170532_PlaylistManager() {
        super("Radio170532_PlaylistManager");
    }

    /**
     * The trailing dot lets suffixes such as "action.LOAD" be appended directly; with the dot
     * removed it also names the SharedPreferences file that holds the status.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio170532.PlaylistManager.";
    }

    /**
     * Returns null unless the saved copy loads and is young enough. Status is FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled load without an exception leaves the status the
     * caller set; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // The time is taken before loading starts, so the time spent reading the file does
                // not add to the age.
                long timeLoaded = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timeLoaded - loader.timestamp;
                    // A maxAgeMillis of 0 or less turns the age check off. Example: saved
                    // timestamp 1,000, load started at 5,000, age 4,000, within the 86,400,000
                    // default, so FRESH. A negative age, from a timestamp ahead of the clock,
                    // counts as STALE unless the check is off.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader lets CANCEL and onDestroy see this saving loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty file name, or an IOException from save; the
        // error broadcast includes the name only when it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, not a parameter, so callers must call setStatus first;
        // every caller here does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field feeds this service's broadcasts and the stored copy feeds the static readers, so
     * both change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // The file name is the action prefix without its trailing dot, the same name getStatus
        // opens.
        SharedPreferences prefs = getSharedPreferences(
            getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit() writes before returning, so a getStatus call made after setStatus
                // returns sees the new value.
                ed.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads only the stored copy, so any component with a Context can call it. Returns UNKNOWN
     * until a status has been written. The stored text must be a PlaylistStatus constant name for
     * valueOf to accept it, and setStatus writes exactly that.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * EXPANDING counts as both loading and saving in these checks, so a caller testing either one
     * treats an expansion as busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a LOAD started from this intent accepts a
     * saved file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(
                 getActionPrefix() + "action.LOAD",
                 null,
                 context,
                 Radio170532_PlaylistManager.class
            );
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is the one writing, so it is not marked cancelled;
        // in any other state a pending or running loader is cancelled, and so is any pending or
        // running expander.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()) )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()) )
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the file name is checked, so a missing name still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // cancelled catches a CANCEL that arrived while this job was queued or
                    // running; the loader and expander checks catch cancellation set directly on
                    // them, for example by onDestroy.
                    if (cancelled ||
                        loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            if (broadcastIntent != null && playlist != null) {
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            if (broadcastIntent != null) {
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy means a later change to currentPlaylist from outside does not
                // affect this expansion.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;
                // A missing id falls back to 0, which names no resource, and getStringArray throws
                // Resources.NotFoundException for it, so callers must supply all four ids.
                int filesBaseResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesBaseResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsBaseResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesBaseResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test, so when the flag is set the save
                // is still tried and savePlaylist ends in ERROR_SAVING; an empty name turns the
                // save off.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander goes into the shared field so that CANCEL and onDestroy
                        // can reach this build.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesBaseResourceId);
                            String[] titles = res.getStringArray(titlesBaseResourceId);
                            String[] descriptions = res.getStringArray(descriptionsBaseResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesBaseResourceId);

                            // The expanded playlist keeps the original's id, name, description, image,
                            // creator and info.
                            expander.description = originalPlaylist.description;
                            expander.image = originalPlaylist.image;
                            expander.creator = originalPlaylist.creator;
                            expander.info = originalPlaylist.info;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during the build wins over a finished playlist: the result is dropped
                // and currentPlaylist keeps the original.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist while currentPlaylist still holds the
                        // original. The swap happens below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            if (broadcastIntent != null) {
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        // The save runs in the same worker job and moves the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action))  {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action))  {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent waits
        // behind the job in progress, so cancellation is applied here.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
