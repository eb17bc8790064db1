/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * stores each step's PlaylistStatus in shared preferences and reports results through local
 * broadcasts. A load reads a saved file through Playlist.PlaylistLoader, rejects it if too old,
 * and on success puts it in the process-wide static currentPlaylist. An expand builds a new
 * playlist from currentPlaylist plus four string-array resources and can then save it; a save
 * writes currentPlaylist to a file. Cancel requests arrive in onStartCommand on the main thread
 * and set the volatile fields that the worker checks afterward. Other components poll progress
 * with the static status helpers, which read the stored status rather than the in-memory field.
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
 * IntentService used to load XML playlist files. You can request loading of
 * playlists with the Intent from <code>{@link #createLoadIntent(Context, String)}</code>.
 * You will be notified via local broadcast messages when a
 * requested playlist is available.
 * <p/>
 * <h3>Technical Details</h3>
 * <p/>
 * The IntentService can only handle one request at a time, like all IntentServices.
 * Therefore attempting to request multiple playlists to be loaded serially will result
 * in delays; a second requested playlist load will not be serviced until the first
 * requested load finishes. <strong>Multiple threads cannot be created by creating
 * multiple requests to this service, e.g., to load more than one playlist in parallel.</strong>
 * Loading of additional playlists is queued up.
 * <p/>
 * You can, however, cancel playlist loading that is in progress by sending an
 * Intent with the action <code>ACTION_CANCEL</code>. Playlist processing will be
 * halted as soon as possible.
 * <p/>
 * If the load is cancelled, a broadcast error Intent is posted.
 *
 */
public class Radio140767_PlaylistManager extends IntentService {
    /**
     * Intent actions handled by onHandleIntent; the same prefix is also cut down to form the
     * shared preferences file name.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio140767.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions are package-visible so receivers elsewhere in the package can filter on
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent, the
     * one-day default below applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Drops the trailing dot, so the preferences file is named by the prefix without it.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    // Static so it will persist in current process memory for this app.
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand on the main thread cancels these objects while
     * onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a cancel request, and lasts as long as this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; setStatus also writes it to preferences, and broadcasts
     * read this field for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio140767_PlaylistManager() {
        super("Radio140767_PlaylistManager");
    }

    /**
     * Creates an Intent for loading a playlist from the given file,
     * regardless of the age of the saved file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Names this class explicitly, so the request reaches this service and no other.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio140767_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the staleness check, so the file loads whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or its loader was cancelled or
     * failed. The status is set for each case except a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading doesn't count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // With maxAge 86400000 and a file stamped 25 hours ago, age is 90000000, which
                    // exceeds maxAge, so the status becomes STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored string isn't a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Uses broadcastManager, so it works only after onCreate has run.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is on disk before the worker goes on to broadcast
     * and other components polling readStatus see it.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * A null playlist, a null or empty file name, or an IOException during the write all fall
     * through to ERROR_SAVING plus an error broadcast. Wrapping the playlist replaces
     * playlistLoader, so a cancel or onDestroy during the save sees the save's loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    /**
     * Gets the current playlist that has been loaded or expanded. It is
     * stored statically in this process' memory and survives Activity
     * lifecycle events. It may be <code>null</code> if no playlist has
     * been loaded yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they work from any component without a reference to
     * the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading, and also as saving below, because an expand can end in a
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any request is handled, since every broadcast goes through this
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress isn't cancelled here; only a load that is pending or running is
        // marked CANCELLED when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService method for processing triggered Intents.
     * Processes the given Intent. The IntentService's thread ends
     * when it completes.
     * <p/>
     * You should not trigger or interact with this method.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so that polling components see LOADING for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0, so the one-day default applies only to intents
                // built without this extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    // loadPlaylist also returns null on cancel, so the cancel test below must come
                    // before the null test or a cancel would be reported as not loaded.
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // If cancelled, this supersedes all error statuses.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    } else if (playlist == null) {
                        // Carries the status loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadIntent = new Intent();
                        notLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadIntent);
                    } else if (playlist != null) {
                        // Broadcast the loaded playlist and let listeners take it from there.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so receivers can fetch the playlist with
                        // getCurrentPlaylist using the id in the broadcast.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty file name fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res;
                int filesResId;
                int titlesResId;
                int descrsResId;
                int typesResId;
                // Expansion starts from the playlist a previous load or expand left in memory;
                // without one it fails at once.
                Playlist playlist = currentPlaylist;
                Playlist result = null;
                String srcPlaylistId = null;
                boolean saveAfter = false;
                String fileName = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    srcPlaylistId = playlist.id;
                    // Each extra should name a string-array resource; an absent extra reads as 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test, so saveAfter may be true with no
                    // name, in which case savePlaylist reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Catches a cancel that arrived before this request started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            res = getResources();
                            if (res != null) {
                                // The expander takes the source id and title, and the fields
                                // copied below carry the creator, description, info and image over
                                // to the result.
                                this.playlistExpander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.title);
                                if (this.playlistExpander != null) {
                                    String[] fileArray = res.getStringArray(filesResId);
                                    String[] titleArray = res.getStringArray(titlesResId);
                                    String[] descrArray = res.getStringArray(descrsResId);
                                    String[] typeArray = res.getStringArray(typesResId);
                                    playlistExpander.creator = playlist.creator;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.info = playlist.info;
                                    playlistExpander.image = playlist.image;
                                    // The four arrays are passed together in a fixed order: files,
                                    // titles, descriptions, track types.
                                    result = playlistExpander.addTracks(
                                            fileArray, titleArray, descrArray, typeArray).build();
                                }
                            }
                        }
                    }
                }
                // If cancelled, this supersedes all error statuses.
                if (this.playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast goes out.
                    AudioService.onPlaylistExpanded(result);
                    // Broadcast the expanded playlist and let listeners take it from there.
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as the current one, so a later
                        // expand or save uses it.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread, and its SAVING and SAVED or
                    // ERROR_SAVING statuses overwrite EXPANDED.
                    if (saveAfter) {
                        savePlaylist(result, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if there is no playlist
                // or name.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
