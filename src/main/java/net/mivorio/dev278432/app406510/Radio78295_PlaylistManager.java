/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The active playlist lives in a static field
 * shared with other classes. Load reads a stored playlist through a PlaylistLoader and can reject
 * it as stale by its timestamp. Expand builds a new playlist from the current one plus four
 * resource string arrays, and can save it afterwards. Every setStatus call also writes the status
 * to shared preferences, so the static helpers can read it from any context. A cancel intent is
 * acted on in onStartCommand, which runs alongside the worker, and it flags the running loader or
 * expander.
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

public class Radio78295_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use this prefix. Extra keys use EXTRA_PREFIX, which is a different
     * string, so receivers must build extra keys from EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.";
    static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Name of the shared preferences file and the key under which setStatus stores the status
     * name.
     */
    private static final String STATUS_PREF_NAME = "net.mivorio.dev278432.app406510.Radio78295.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Static so it outlives each service instance. It is replaced only after a load or expand
     * succeeds, and it is read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it.
     * broadcastError copies it into the STATUS extra, so callers set it first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and written by onStartCommand and onDestroy from the
     * main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset once set, so any later load or expand handled by the same instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * MAX_AGE 0 turns off the staleness check in loadPlaylist, because that check requires
     * maxAgeMillis > 0. The 86400000 default in onHandleIntent therefore never applies to these
     * intents.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Radio78295_PlaylistManager.ACTION_LOAD, null, context, Radio78295_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Radio78295_PlaylistManager() {
        super("Radio78295_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so it takes effect while a queued intent is still being processed.
        if (intent != null && Radio78295_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // onHandleIntent checks this flag after a load and before an expand; save never checks
            // it.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to super and queued, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader holds a playlist being written, so it is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // The default applies only when the extra is absent.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
            // A null filename gives an error broadcast with no FILENAME extra. An empty filename
            // "" is sent back as an empty FILENAME extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load and takes precedence over its result, so even a loaded
            // playlist is dropped and currentPlaylist stays unchanged. The expander field keeps
            // the last expand's expander, so a cancelled earlier expand also makes this load
            // report cancelled.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Radio78295_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so receivers calling getCurrentPlaylist
                    // get the new playlist.
                    currentPlaylist = newPlaylist;
                    resultIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    resultIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else {
                Intent resultIntent = new Intent();
                resultIntent.setAction(Radio78295_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                resultIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                resultIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(resultIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            // Snapshot, so a concurrent setCurrentPlaylist does not change the source partway
            // through the expand.
            final Playlist origPlaylist = currentPlaylist;
            if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String id = origPlaylist.id;
            // A missing id extra reads as 0, which is not a valid resource id, so getStringArray
            // throws; callers must supply all four ids.
            final int filesResId = intent.getIntExtra(Radio78295_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(Radio78295_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID", 0);
            final int descsResId = intent.getIntExtra(Radio78295_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(Radio78295_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Example: with filename null and the flag true, saveAfter is true and savePlaylist
            // then ends with ERROR_SAVING. With filename "" saveAfter is false whatever the flag
            // says.
            final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylist.id);
                return;
            } else if (origPlaylist == null) {
                newPlaylist = null;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field so that onStartCommand and onDestroy can cancel it from
                    // the main thread.
                    expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descs = res.getStringArray(descsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the original playlist's creator, info,
                        // description and image.
                        expander.creator = origPlaylist.creator;
                        expander.info = origPlaylist.info;
                        expander.description = origPlaylist.description;
                        expander.image = origPlaylist.image;
                        newPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                    }
                }
            }
            // If a cancel arrived during the build, the result is dropped and currentPlaylist
            // keeps the original.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist, before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Radio78295_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    resultIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
                // Runs on the same worker thread after the EXPANDED broadcast, so
                // PLAYLIST_EXPANDED is always sent before PLAYLIST_SAVED and status moves from
                // EXPANDED to SAVING.
                if (saveAfter) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this intent is handled. If there is none,
            // savePlaylist reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is already applied in onStartCommand.
        }
    }

    /**
     * Returns the playlist only when it loaded and passed the age check. Otherwise it returns null
     * with status STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled, status is left
     * at LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist newPlaylist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before load, so the time spent reading the file does not add to the age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age exceeds the limit and the result is STALE. A timestamp later than now
                    // gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    newPlaylist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent replaces
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else if (!playlistStore.isCancelled()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return newPlaylist;
    }

    /**
     * Validates its input first and broadcasts ERROR_SAVING on a null playlist or a null or empty
     * filename. The wrapping loader it creates replaces playlistStore, which onDestroy leaves
     * alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Already SAVING for ACTION_SAVE, but after an expand this moves status from EXPANDED to
        // SAVING.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio78295_PlaylistManager.currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Uses commit, so the worker thread waits until the status is on disk before it sends any
        // broadcast.
        writeStatusPref(STATUS_PREF_KEY, status);
    }

    /**
     * Reads the persisted value rather than the field, so it works without a running instance. The
     * stored string must be a PlaylistStatus name, since valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences pref = context.getSharedPreferences(Radio78295_PlaylistManager.STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(Radio78295_PlaylistManager.STATUS_PREF_KEY)) {
            return PlaylistStatus.valueOf(pref.getString(Radio78295_PlaylistManager.STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    private void writeStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences pref = getSharedPreferences(Radio78295_PlaylistManager.STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS reflects whatever setStatus last stored, so each caller sets the error status
        // before calling this. FILENAME and PLAYLIST_ID are added only when they are non-null.
        resultIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * These helpers reflect the last persisted status, even after the service instance that wrote
     * it has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
}
