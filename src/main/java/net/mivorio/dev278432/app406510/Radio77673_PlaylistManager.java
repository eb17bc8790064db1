/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks taken from string-array resources, and saving it to a file. The
 * action of each incoming Intent picks a branch in onHandleIntent. Results go out as local
 * broadcasts. Every status change is also written to shared preferences, so the static isLoading,
 * isSaving and isExpanding helpers can query it without a service instance. The current playlist
 * sits in a static field shared across instances, so expand and save act on whatever the last
 * successful load or expand stored there. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a flag and marks any current loader or expander cancelled; the load and
 * expand branches check these after their work returns.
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

public class Radio77673_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. A successful load or expand sets it, and
     * the expand and save branches read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Parsed in onHandleIntent and multiplied by 3600000 ms per hour, so 24 gives 86,400,000 ms.
     * It applies only when a load intent lacks the max-age extra; createLoadIntent always puts 0,
     * which skips the age check.
     */
    private static final String defaultPlaylistMaxAgeHours = "24";
    private static final String fileNameExtra = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private static final String errorStatusExtra = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private static final String playlistIdExtra = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private static final String maxAgeMsExtra = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String filesResIdExtra = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String titlesResIdExtra = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String descripResIdExtra = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String trackTypesResIdExtra = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String saveAfterExpandingExtra = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String loadAction = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.action.LOAD";
    private static final String saveAction = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.action.SAVE";
    private static final String cancelAction = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.action.CANCEL";
    private static final String expandAction = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.action.EXPAND";
    private static final String errorAction = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.ERROR";
    private static final String playlistLoadedAction = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String playlistNotLoadedAction = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String playlistSavedAction = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String playlistExpandedAction = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Shared by the four action names and the five broadcast names, but not by the extra keys,
     * which use a different prefix.
     */
    private static final String everythingActionPrefix = "net.mivorio.dev278432.app406510.Radio77673.PlaylistManager.";
    /**
     * These volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this field, while the
     * static helpers read the stored copy.
     */
    private volatile PlaylistStatus status;
    /**
     * A max age of 0 makes loadPlaylist read the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(loadAction, null, context, Radio77673_PlaylistManager.class);
        intent.putExtra(fileNameExtra, fileName);
        intent.putExtra(maxAgeMsExtra, 0L);
        return intent;
    }
    public static String getActionPrefix() { return everythingActionPrefix; }
    /**
     * Returns the playlist, or null when the file is stale, missing, failed or was cancelled; the
     * status tells these cases apart. The new loader is kept in a field so onStartCommand and
     * onDestroy can mark it cancelled while load runs.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so age runs from the start of the request. Example: now
                // 100,000,000 and loader timestamp 10,000,000 give age 90,000,000, above
                // 86,400,000, so the status is STALE and null is returned.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // If open was cancelled, no status is set here and the stored status stays
                // LOADING. If it failed, the status is ERROR_LOADING.
                boolean needLoad = !playlistLoader.isCancelled() && !playlistLoader.hasFailed();
                if (needLoad) {
                    if (maxAgeMs <= 0) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller stores it in
                        // loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        long ageMs = now - playlistLoader.timestamp;
                        // A negative age, meaning a timestamp later than now, counts as stale too.
                        if (ageMs < 0 || ageMs > maxAgeMs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        } else {
                            // Playlist file is fresh enough to load
                            playlist = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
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
        return playlist;
    }
    /**
     * Gives UNKNOWN when no status has been stored. The stored string must be a PlaylistStatus
     * constant name, since valueOf throws otherwise; setStatus writes only name() values.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusCode = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusCode);
        }
        return status;
    }
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(playlistSavedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(fileNameExtra, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The broadcast carries the status field, so callers set the status first. The file name and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(errorAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(errorStatusExtra, status.name());
        if (fileName != null) { intent.putExtra(fileNameExtra, fileName); }
        if (playlistId != null) { intent.putExtra(playlistIdExtra, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * commit writes synchronously, so the status is visible to the static helpers as soon as this
     * returns; it runs on the worker thread.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    /**
     * A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING with
     * an error broadcast, as an IOException does. SAVED and the saved broadcast follow only a save
     * that did not throw.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        storeStatus(STATUS_KEY, status);
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * These helpers read the stored status, so they reflect the latest setStatus from any
     * instance. EXPANDING counts as loading and as saving, because an expand may end with a save.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }
    public Radio77673_PlaylistManager() {
        super("Radio77673_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    /**
     * The broadcast manager is created here, before any intent reaches onHandleIntent, which needs
     * it for every result.
     */
    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * While the status is SAVING the loader is left as it is; otherwise a running or pending
     * loader is marked cancelled. A running or pending expander is cancelled either way.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (loadAction.equals(action)) {
                final Playlist playlist;
                // LOADING is stored before the file name is checked, so isLoading reports true as
                // soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(fileNameExtra);
                // The default of 24 hours applies only when the extra is absent; intents from
                // createLoadIntent carry 0.
                long maxAge = intent.getLongExtra(maxAgeMsExtra,
                        Long.valueOf(defaultPlaylistMaxAgeHours) * 3600000L);
                // A null or empty file name fails at once with ERROR_LOADING, and loadPlaylist is
                // never called.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAge);
                // Checked after loadPlaylist returns, so a cancel that comes during the load
                // discards any playlist read and reports CANCELLED_LOADING instead.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(playlistNotLoadedAction);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(errorStatusExtra, status.name());
                    notLoadedIntent.putExtra(fileNameExtra, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(playlistLoadedAction);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getLoadedPlaylist gets the new playlist.
                        setLoadedPlaylist(playlist);
                        loadedIntent.putExtra(fileNameExtra, fileName);
                        loadedIntent.putExtra(playlistIdExtra, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (expandAction.equals(action)) {
                boolean save = false;
                Playlist blankPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs an earlier successful load or expand; with nothing loaded, the
                // branch ends in ERROR_EXPANDING with neither id nor file name.
                Playlist ePl = getLoadedPlaylist();
                if (ePl != null) {
                    String playlistId = ePl.id;
                    // All four resource ids must be supplied; a missing extra gives 0, which is
                    // never a valid resource id, so getStringArray throws
                    // Resources.NotFoundException.
                    int eFilesId = intent.getIntExtra(filesResIdExtra, 0);
                    int eTitlesId = intent.getIntExtra(titlesResIdExtra, 0);
                    int eDescripId = intent.getIntExtra(descripResIdExtra, 0);
                    int eTrackTypesId = intent.getIntExtra(trackTypesResIdExtra, 0);
                    String fileName = intent.getStringExtra(fileNameExtra);
                    // An empty file name leaves save false, so the expanded playlist is not
                    // written.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(saveAfterExpandingExtra, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ePl.id);
                        return;
                    } else if (ePl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(ePl.id, ePl.title);
                            if (playlistExpander != null) {
                                String[] eFiles = resources.getStringArray(eFilesId);
                                String[] eTitles = resources.getStringArray(eTitlesId);
                                String[] eDescriptions = resources.getStringArray(eDescripId);
                                String[] eTrackTypes = resources.getStringArray(eTrackTypesId);
                                playlistExpander.creator = ePl.creator;
                                playlistExpander.info = ePl.info;
                                playlistExpander.description = ePl.description;
                                playlistExpander.image = ePl.image;
                                // The new playlist takes its id, title, creator, info, description
                                // and image from the loaded one, plus the tracks built from the
                                // four arrays.
                                blankPlaylist = playlistExpander.addTracks(eFiles, eTitles, eDescriptions, eTrackTypes).build();
                            }
                        }
                    }
                    // A null expander, for example when getResources returned null, counts as not
                    // cancelled; blankPlaylist is then null, which leads to ERROR_EXPANDING.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (blankPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(blankPlaylist);
                            if (blankPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(playlistExpandedAction);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the loaded playlist, so a later save action writes the
                                // expanded version.
                                setLoadedPlaylist(blankPlaylist);
                                expandedIntent.putExtra(playlistIdExtra, blankPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs after the expanded broadcast, and it sends its own
                            // saved or error broadcast.
                            if (save) {
                                savePlaylist(blankPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (saveAction.equals(action)) {
                // SAVING is stored even when there is no playlist or file name; savePlaylist then
                // turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(fileNameExtra);
                savePlaylist(getLoadedPlaylist(), fileName);
            } else if (cancelAction.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The intent is still passed to super, so it is
     * queued and reaches onHandleIntent, where it does nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && cancelAction.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
