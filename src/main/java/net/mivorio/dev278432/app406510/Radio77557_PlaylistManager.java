/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts and through a status kept in shared preferences. A LOAD
 * reads a file through Playlist.PlaylistLoader, rejects it if its timestamp is older than the
 * allowed age, and publishes it as the static current playlist. An EXPAND rebuilds the current
 * playlist with tracks taken from four string-array resources and can then save the result. A SAVE
 * writes the current playlist to a file. A CANCEL takes effect as soon as it arrives, ahead of
 * queued work, by flagging the loader and expander that are running.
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

public class Radio77557_PlaylistManager extends IntentService {
    /**
     * Besides prefixing every action and broadcast name, this string also names the shared
     * preferences file that holds the status; getActionPrefix adds the trailing dot so receivers
     * can match all broadcast names with one prefix.
     */
    private final static String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77557.PlaylistManager";

    private final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions, so senders and receivers must use
     * these exact strings.
     */
    private final static String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

    /**
     * Key under which setStatus stores the status name and from which getStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static so that a loaded playlist outlives this service instance between intents and is
     * shared with callers of setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand when a CANCEL arrives; LOAD and EXPAND check it and then report a
     * cancelled status instead of a result.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * whatever its timestamp; the caller still has to start the service with this intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77557_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    public Radio77557_PlaylistManager() {
        super("Radio77557_PlaylistManager");
    }
    
    /**
     * Returns null on cancel, failure, stale file, missing file or read error. Cancel leaves the
     * status as the caller set it; the other cases record their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        try {
            // The clock is read before loading, so the age compares the file's timestamp with the
            // moment the load began.
            long time = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // For example, with the one-day default, a file stamped 10 hours earlier has age
            // 36,000,000, which is below 86,400,000 and is accepted; a timestamp in the future
            // gives a negative age and counts as stale.
            long age = time - playlistLoader.timestamp;
            if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                // Playlist is too old.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reading the persisted value lets any component of the app query progress without binding to
     * the service, even when the service isn't running; it gives UNKNOWN until a status has been
     * stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Radio77557_PlaylistManager.ACTION_PREFIX,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS))
            s = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure or cancellation produced this
        // broadcast.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(Radio77557_PlaylistManager.ACTION_PREFIX,
                Context.MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a getStatus call made right after this sees the new
            // value.
            editor.commit();
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio77557_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist, or a null or empty filename, falls straight through to ERROR_SAVING and
        // an error broadcast that carries the filename.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
            playlist = null;
        if (playlist != null) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
               playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                // Returning here skips the error path below; an IOException from save falls
                // through to ERROR_SAVING instead.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Every status change goes through here, keeping the in-memory copy (used for broadcasts and
     * onDestroy) and the persisted copy (used by the static getters) the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read only the persisted status, so they report a stale LOADING, EXPANDING or
     * SAVING value if the work stopped without setting a later status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished work, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status, including during a save.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();

        // IntentService delivers intents to this method one at a time on a single worker thread,
        // so LOAD, EXPAND and SAVE never run at the same moment.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            if (playlistFilename != null && !"".equals(playlistFilename))
                playlist = loadPlaylist(playlistFilename, maxAge);
            else {
                // A missing or empty filename never reaches loadPlaylist, so no loader is created
                // for this request.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            // CANCELLED_LOADING replaces whatever status loadPlaylist recorded, including FRESH
            // when the cancel came after the file was read, and in that case the loaded playlist
            // is not published.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = playlist == null ? null : new Intent();
                if (broadcastIntent != null) {
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load, so a failed or stale load
                    // leaves the previous playlist in place.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist == null ? null : playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status extra says why: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // The local copy keeps a concurrent setCurrentPlaylist from swapping the playlist
            // partway through this request.
            Playlist localPlaylist = currentPlaylist;
            if (localPlaylist != null) {
                String playlistId = localPlaylist.id;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localPlaylist.id);
                    return;
                } else {
                    if (localPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current playlist's id, title,
                            // creator, image, description and info, and gains the tracks from the
                            // resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
                            if (playlistExpander != null) {
                                // Resource IDs default to 0 when an extra is absent, so a sender
                                // has to supply all four.
                                int filesResId = intent.getIntExtra(Radio77557_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                                int titlesResId = intent.getIntExtra(Radio77557_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                                int descriptionsResId = intent.getIntExtra(Radio77557_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                                int trackTypesResId = intent.getIntExtra(Radio77557_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.creator = localPlaylist.creator;
                                playlistExpander.image = localPlaylist.image;
                                playlistExpander.description = localPlaylist.description;
                                playlistExpander.info = localPlaylist.info;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel that arrives during addTracks ends with CANCELLED_EXPANDING, no
                // expanded broadcast and currentPlaylist unchanged.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which currentPlaylist becomes
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = playlist == null ? null : new Intent();
                        if (broadcastIntent != null) {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    // A missing filename still passes the check below, because "".equals(null) is
                    // false, and savePlaylist then reports ERROR_SAVING; an empty filename skips
                    // the save and leaves the status at EXPANDED.
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (saveAfterExpanding) {
                        String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                        if (!"".equals(playlistFilename))
                            savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again for valid input; for invalid input it goes straight
            // to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, playlistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing. onStartCommand has already handled the cancel.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work already running on the worker; the CANCEL intent is still passed to super and later
        // ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which checks the loader and expander once
            // more.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
