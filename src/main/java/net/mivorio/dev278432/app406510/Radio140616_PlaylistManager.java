/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. A LOAD runs loadPlaylist, checks the content's age and, when fresh,
 * stores the result in the static current playlist. An EXPAND adds tracks from four resource
 * string arrays to that current playlist, notifies AudioService and can save the result
 * afterwards. A SAVE writes the current playlist to a file. Status changes go into a volatile
 * field and are also committed to SharedPreferences, so the static queries can read them from any
 * ContextWrapper. A CANCEL is handled in onStartCommand on the main thread and sets flags that the
 * worker checks once its step returns.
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

public class Radio140616_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so it outlives each service instance. LOAD and EXPAND set it and EXPAND and SAVE read
     * it, so those two fail with an error status unless a load or setCurrentPlaylist ran first.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL in onStartCommand and checked by LOAD and EXPAND after their long
     * steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the private SharedPreferences file that holds the persisted status under the STATUS
     * key.
     */
    private static final String PLAYLIST_MANAGER_PARAMS = "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager";
    private static final String STATUS = "STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no service
     * instance. It returns UNKNOWN when nothing has been stored yet, and valueOf throws if the
     * stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PARAMS, Context.MODE_PRIVATE);
        if (( prefs != null) && (prefs.contains(STATUS))) {
            String val = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(val);
        }
        return retVal;
    }

    /**
     * True while a load or an expansion is running, judged only by the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expansion can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast sent after
     * it. A receiver that calls getStatus then sees the matching value.
     */
    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PARAMS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each status change goes through here so that the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus theStatus) {
        this.status = theStatus;
        persistStatus(STATUS, this.status);
    }

    public static String getActionPrefix() {
        // Prefix plus "action.LOAD" gives exactly ACTION_LOAD, which lets createLoadIntent build
        // the action string from this method.
        return "net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.";
    }

    public Radio140616_PlaylistManager() {
        super("Radio140616_PlaylistManager");
    }

    /**
     * Sets the max age to 0L, and loadPlaylist treats any value of 0 or less as no age limit, so
     * the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio140616_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled only when no save is under way,
        // so a save in progress is not flagged by teardown.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent on a restart, so there is nothing to do.
        if (intent == null) {
            return;
        }
        Playlist playlist;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to a maximum age of one day
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING and never creates a
            // loader.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A CANCEL can arrive while loadPlaylist runs, so the cancellation is checked only
                // after it returns and takes priority over any loaded result.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The status extra carries why nothing was returned, as set by loadPlaylist:
                    // for example STALE for old content, NOT_FOUND for a missing file, or
                    // ERROR_LOADING.
                    if (playlist == null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bIntent);
                    } else {
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            bIntent.putExtra(EXTRA_FILENAME, filename);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = Radio140616_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                String playlistId = playlist.id;
                int filesRlistResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRlistResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save even if requested. A null filename still
                // reads the extra, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                boolean cancelledBeforeExpanding = false;
                // A cancel that arrived before this intent was handled skips the expansion
                // entirely.
                if (cancelled) {
                    cancelledBeforeExpanding = true;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesRlistResId);
                            String[] titles = res.getStringArray(titlesRlistResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.creator = playlist.creator;
                            playlistExpander.image = playlist.image;
                            playlistExpander.description = playlist.description;
                            playlistExpander.info = playlist.info;

                            // The four arrays are handed to the expander together, and build()
                            // returns the playlist that is checked for null below.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Three outcomes: a cancel before the start is already reported, a cancel during
                // expansion is reported here, and otherwise success or failure depends on whether
                // build produced a playlist.
                if (cancelledBeforeExpanding) {
                    // Already reported as CANCELLED_EXPANDING above.
                } else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the expanded-playlist broadcast is sent and
                        // before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                        // Saving here moves the status from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING, so that is the last status receivers see.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Failure to save is reported inside savePlaylist, including a null current playlist
            // or a missing filename.
            setStatus(PlaylistStatus.SAVING);
            playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the running loader or expander here rather than waiting behind it in the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The CANCEL intent is still passed to super and queued, but onHandleIntent does
            // nothing for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it loaded without failure or cancellation and is within the
     * age limit; otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist retVal = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the load's own duration does not count toward
                // the content's age.
                long nowMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long contentAgeMilliSecs = nowMilliSecs - playlistLoader.timestamp;
                    // Example with maxAge 86400000: content 3600000 ms old is FRESH; content
                    // 90000000 ms old is STALE; a timestamp later than now gives a negative age
                    // and is STALE unless maxAge is 0 or less.
                    if ((maxAgeMilliSecs <= 0) || ((contentAgeMilliSecs >= 0) && (contentAgeMilliSecs <= maxAgeMilliSecs))) {
                        retVal = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(retVal);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
        return retVal;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
     * file.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if ((pl == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save replaces the playlistLoader field with a new loader, so onDestroy and
        // onStartCommand act on this saver from now on.
        playlistLoader = new Playlist.PlaylistLoader(pl);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * The current status is always included so receivers can tell load, expand, save and cancel
     * failures apart. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
