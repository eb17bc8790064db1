/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each phase as a PlaylistStatus both in a field and in a private SharedPreferences file
 * so other components can poll it through the static helpers. Results go out as local broadcasts
 * whose actions start with ACTION_PREFIX. A successful load or expand replaces the static
 * currentPlaylist, which expand and save then read as their input. Cancel requests are caught in
 * onStartCommand on the main thread and set flags on the shared loader and expander that the busy
 * worker checks, and an expand can chain into a save.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio155238_PlaylistManager extends IntentService {
    /**
     * Receivers must match actions built from this prefix, for example prefix +
     * "broadcast.PLAYLIST_LOADED" or prefix + "broadcast.ERROR".
     */
    public static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.";

    /**
     * Actions dispatched in onHandleIntent; CANCEL is also acted on in onStartCommand before the
     * intent is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys; the four *_RES_ID extras hold string-array resource ids read with getIntExtra,
     * and MAX_AGE holds a long in milliseconds.
     */
    private static final String EXTRA_FILE_RSTRING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RSTRING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RSTRING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RSTRING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RSTRING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_RSTRING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_RSTRING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID_RSTRING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS_RSTRING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

    /**
     * Key in PREF_FILE under which setStatus stores the enum name that loadStatus reads back.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String PREF_FILE = "net.mivorio.dev278432.app406510.Radio155238.PlaylistManager";

    /**
     * Assigned in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance; read by getCurrentPlaylist and as the
     * input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy;
     * volatile makes the latest instance visible there.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set true by a cancel request and checked by the load and expand paths.
     */
    private volatile boolean cancelled;

    public Radio155238_PlaylistManager() {
        // Name given to the worker thread.
        super("Radio155238_PlaylistManager");
    }

    /**
     * Creates the intent for a load.
     */
    static Intent createLoadIntent(Context ctx,
                                   String fileName) {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD,
                                          null,
                                          ctx,
                                          Radio155238_PlaylistManager.class
                                         );
        intent.putExtra(EXTRA_FILE_RSTRING, fileName);
        // A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
        // maxAge > 0; without this extra onHandleIntent uses one day.
        intent.putExtra(EXTRA_MAX_AGE_RSTRING, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist only when the load was neither cancelled nor failed and is not
     * stale; every other outcome returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left unchanged on cancel.
     */
    private Playlist loadPlaylist(String fileRstring,
                                  long maxAge) {

        Playlist result = null;
        // Stored in the field before load starts so a cancel arriving mid-load can mark it
        // CANCELLED.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileRstring);
                // A cancelled load returns null and leaves the status as it was, normally LOADING.
                // One that failed without throwing sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
                    // 90000000 > maxAge, so STALE and null; a timestamp later than now gives a
                    // negative age, which is also stale.
                    long age = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here; the broadcast and the currentPlaylist update
                        // follow later in onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the status of the PlaylistManager. This can be used form other activities to determine
     * whether and what kind of action is in progress by the PlaylistManager.
     */
    static PlaylistStatus loadStatus(ContextWrapper ctx) {
        // Reads the persisted status rather than the field, so it works from any component; gives
        // UNKNOWN when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // The stored string is an enum constant name as written by saveStatus, so valueOf
                // maps it back.
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void broadcastPlaylistSaved(String fileRstring) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_RSTRING, fileRstring);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, so callers call setStatus first; a null file or id is left
     * out of the intent.
     */
    private void broadcastError(String fileRstring, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS_RSTRING, status.name());
        if (fileRstring != null) {
            intent.putExtra(EXTRA_FILE_RSTRING, fileRstring);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_RSTRING, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key,
                            PlaylistStatus status) {
        // commit writes synchronously, so loadStatus called right after sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; a failed check or an IOException falls
     * through to ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist,
                              String file) {
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field's loader with one wrapping the playlist; onDestroy leaves it
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(file);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reaching this point means we were not successful
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Field first, then the persisted copy, so in-process reads and preference readers end up
     * agreeing.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Returns the current Playlist, null if it has not been created or loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true only when the Playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Depends on the persisted status, so it reflects the last setStatus call from any
        // instance.
        return (loadStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true only when the Playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = loadStatus(ctx);
        return (stat == PlaylistStatus.LOADING ||
                stat == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true only when the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = loadStatus(ctx);
        return (stat == PlaylistStatus.SAVING ||
                stat == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the worker-thread broadcasts all go through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an active load but not a save in progress, judged by the status field;
        // cancelling means setting the loader's state directly.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
               (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * @param intent the Intent (or Action).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so an empty file name still moves LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILE_RSTRING);
                // Defaults to one day (86400000 ms) when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_RSTRING, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation beats the load result: even a loaded playlist is dropped, the
                // status becomes CANCELLED_LOADING and an error broadcast goes out instead.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())
                        ) {
                    if (p != null) {
                        // Playlist successfully loaded
                        if (p != null) {
                            Intent result = new Intent();
                            result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = p;
                            result.putExtra(EXTRA_FILE_RSTRING, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID_RSTRING, p.id);
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // Playlist failed to load
                        Intent result = new Intent();
                        result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is NOT_FOUND, ERROR_LOADING or STALE.
                        result.putExtra(EXTRA_STATUS_RSTRING, status.name());
                        result.putExtra(EXTRA_FILE_RSTRING, filename);
                        broadcaster.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds on currentPlaylist; with none loaded it ends at once with
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist origPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String origPlaylistId = null;
                int filesResId;
                int titlesResId;
                int descripResId;
                int trackTypesResId;
                String filename;
                boolean saveAfter;

                if (origPlaylist != null) {
                    origPlaylistId = origPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id must name a string-array resource; the four arrays are passed together
                // to addTracks.
                filesResId = intent.getIntExtra(EXTRA_FILES_RSTRING, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RSTRING, 0);
                descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RSTRING, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RSTRING, 0);
                filename = intent.getStringExtra(EXTRA_FILE_RSTRING);
                // Example: filename "" gives false whatever the flag, while a null filename passes
                // this test and savePlaylist then ends with ERROR_SAVING.
                saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_RSTRING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so a cancel can reach it; the new playlist keeps the
                        // original id and title, and the metadata is copied below.
                        playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] types;
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descripResId);
                            types = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = origPlaylist.description;
                            playlistExpander.image = origPlaylist.image;
                            playlistExpander.creator = origPlaylist.creator;
                            playlistExpander.info = origPlaylist.info;
                            newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types)
                                           .build();
                        }
                    }
                }

                // Checked after build, so a cancelled expansion's result is thrown away and
                // currentPlaylist stays unchanged.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent result = new Intent();
                        result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the base for later EXPAND and SAVE
                        // requests.
                        currentPlaylist = newPlaylist;
                        result.putExtra(EXTRA_PLAYLIST_ID_RSTRING, newPlaylist.id);
                        broadcaster.sendBroadcast(result);
                    }

                    if (saveAfter) {
                        // Runs after the expanded broadcast, so the final persisted status is
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist ends with
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                String file = intent.getStringExtra(EXTRA_FILE_RSTRING);
                savePlaylist(playlist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job the worker is
     * busy with instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including a CANCEL, which is then
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
