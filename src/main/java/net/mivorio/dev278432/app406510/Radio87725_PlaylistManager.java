/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: load a playlist
 * from a file with an optional age limit, expand the current in-memory playlist with tracks from
 * four string-array resources, and save a playlist to a file. Each job moves a PlaylistStatus
 * through setStatus, which keeps it in a field and also commits it to shared preferences, so other
 * components can poll it through readStatus and the isExpanding-style helpers. Results go out as
 * local broadcasts whose actions start with ACTION_PREFIX and whose extras use the EXTRA_PREFIX
 * keys. The static currentPlaylist links the jobs: successful load and expand broadcasts replace
 * it, and the expand and save jobs read it. A cancel intent is handled in onStartCommand on the
 * main thread, so it can reach a job that is still running.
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
 * This class responds to actions to load, expand and save the current playlist and
 * its audio items.
 *
 */
public class Radio87725_PlaylistManager extends IntentService {

    /**
     * Both the request actions and the broadcast actions are built from this prefix, so a receiver
     * can filter for a result such as getActionPrefix() + "broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so receivers must read
     * results with these exact keys.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev278432.app406510.Radio87725.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000; the age limit for a load intent that has no max-age extra.
     */
    private static final long MILLISECS_IN_A_DAY = 86400000L;

    /** Keep the current playlist in memory */
    private static Playlist currentPlaylist;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // ===========================================================================================
    // Constructor
    // ===========================================================================================

    public Radio87725_PlaylistManager() {
        super("Radio87725_PlaylistManager");
    }

    // ===========================================================================================
    // Static methods
    // ===========================================================================================

    /**
     *  Create the intent to load a playlist details and its audio items from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87725_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L); // 0 disables the staleness check
        return intent;
    }

    /**
     * Get the action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * The enum name stored by saveStatus is turned back into a constant; with no stored key the
     * result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper activity) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(status);
        }

        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // ===========================================================================================
    // IntentService implementation
    // ===========================================================================================

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so a save that is in progress is not marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is committed before any work, so a poller sees LOADING for the whole
                // job.
                this.setStatus(PlaylistStatus.LOADING);

                // Load a playlist from a file
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_IN_A_DAY);

                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // then carries no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                else {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                }

                // A result is broadcast only if neither the cancel flag, the loader nor the
                // expander reports cancellation; otherwise the job ends as CANCELLED_LOADING,
                // whatever status loadPlaylist left behind.
                if (!this.cancelled &&
                    (this.loader == null || !this.loader.isCancelled()) &&
                    (this.expander == null || !this.expander.isCancelled())) {
                    // The failure broadcast carries the status set by loadPlaylist: NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    if (playlist == null) {
                        this.broadcastPlaylistLoadFailed(filename);
                    }
                    else {
                        this.broadcastPlaylistLoadSucceeded(filename, playlist);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist with the tracks from the resource arrays
                String[] audioFiles         = null;
                String[] audioTitles        = null;
                String[] audioDescriptions  = null;
                String[] streamTypes        = null;
                String playlistId;

                // Takes a local snapshot of the shared static, so a replacement made elsewhere
                // during the job does not change what is expanded.
                final Playlist loadedPlaylist = currentPlaylist;
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // An absent resource-id extra reads as 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException; all four ids
                    // are needed.
                    int filesArrayId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int streamTypesArrayId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpand = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off; with a null filename the flag is
                    // still read, and savePlaylist then rejects the name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Resources res = null;
                    // A cancel that came before the resources are read ends the job without
                    // building an expander.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id); // cancelled
                        playlist = null;
                        return;
                    }
                    else if (playlist != null && (res = this.getResources()) != null) {

                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            audioFiles        = res.getStringArray(filesArrayId);
                            audioTitles       = res.getStringArray(titlesArrayId);
                            audioDescriptions = res.getStringArray(descriptionsArrayId);
                            streamTypes       = res.getStringArray(streamTypesArrayId);

                            // Copy the details of the loaded playlist
                            this.expander.creator     = playlist.creator;
                            this.expander.info        = playlist.info;
                            this.expander.description = playlist.description;
                            this.expander.image       = playlist.image;

                            // Expand
                            playlist = this.expander.addTracks(audioFiles, audioTitles, audioDescriptions, streamTypes).build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // Catches a cancel that arrives during addTracks; the id taken before
                    // expanding is used because playlist may no longer hold the original.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. The broadcast below then
                        // replaces currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        this.broadcastPlaylistExpandSucceeded(playlist);
                        if (saveAfterExpand) {
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // Saving only occurs if the active playlist is not null
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist itself handles a null current playlist or a missing filename by
                // reporting ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                ; // Done in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, so a cancel takes
     * effect while an earlier job is still working instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If it is the cancel action, cancel any running load or expansion
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever loader or
                // expander is still pending or running.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // ===========================================================================================
    // Private methods
    // ===========================================================================================

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can cancel the load from the main
        // thread.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Load the playlist from a file; it is stale if it was created
                // more than 'maxAgeMillisecs' millisecs ago.
                final long createDate = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Loads were not suspended or cancelled
                    final long millisecsAgo = createDate - this.loader.timestamp;
                    // Example with the default limit 86400000: a timestamp 172800000 ms before
                    // createDate gives an age over the limit, so the result is STALE and null; a
                    // timestamp later than createDate gives a negative age and is also stale. A
                    // limit of 0 or less skips the check.
                    if (maxAgeMillisecs > 0L && (millisecsAgo < 0L || millisecsAgo > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before the load broadcast is sent by
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Checked before IOException because FileNotFoundException is a subclass of it; a
                // missing file gets its own NOT_FOUND status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the stored status is current before the
                // broadcast that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field read by onDestroy and the broadcasts and
     * the stored value read by readStatus stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any load-time loader; onDestroy does not cancel it because the status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException during save;
        // only a successful save returns early.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void broadcastPlaylistLoadSucceeded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // The static is replaced before sending, so receivers of this broadcast find the new
            // playlist through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoadFailed(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpandSucceeded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // As with loading, currentPlaylist is replaced before sending so receivers see the
            // expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Receivers tell cancellation from failure by this status name; the filename and id extras
        // are added only when they are not null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}

// Local Variables:
//    mode: java
//    c-basic-offset: 4
//    tab-width: 4
// End:
