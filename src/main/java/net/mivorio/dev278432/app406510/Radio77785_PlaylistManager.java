/*
 * Runs playlist work in the background: LOAD reads a stored playlist and checks its age, EXPAND
 * builds a fuller playlist from string-array resources, SAVE writes the current playlist, and
 * CANCEL stops whatever is running. LOAD, EXPAND and SAVE run one at a time on the IntentService
 * worker thread, while CANCEL is caught in onStartCommand on the main thread and reaches the
 * running work through volatile fields. Each step's status is kept in a field and committed to
 * shared preferences, so other components can query it through the static readers even when no
 * instance exists. Results go out as local broadcasts, and the static current playlist links the
 * steps: a successful load or expansion sets it, and EXPAND and SAVE read it, so EXPAND and SAVE
 * need an earlier load.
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
public class Radio77785_PlaylistManager extends IntentService {
    /**
     * Action names matched in onHandleIntent and onStartCommand; they start with ACTION_PREFIX,
     * followed by "action.".
     */
    private static final String ACTION_LOAD =
            "net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.action.CANCEL";
    /**
     * Broadcast action names are built as this prefix plus "broadcast.<NAME>", and getActionPrefix
     * exposes it so receivers can match them.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510"
            + ".Radio77785.PlaylistManager.";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    /**
     * Extra keys use a base without the "Radio77785" segment, so they do not start with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast method
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The status is stored in this preferences file under PREFERENCES_KEY_STATUS, so it outlives
     * the service instance.
     */
    private static final String PREFERENCES_FILENAME =
            "net.mivorio.dev278432.app406510.Radio77785.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist; the loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio77785_PlaylistManager() {
        super("Radio77785_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain a handle to the app's local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left running while the status is SAVING, so destroying the service does not
     * stop a write in progress; in every other case a running or pending loader or expander is
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // Creates and returns an Intent that can be passed to startService() to
    // initiate loading the specified playlist file.
    static Intent createLoadIntent(Context context, String filename) {
        // The max age is set to 0, which makes loadPlaylist skip the age check, so any readable
        // file is accepted; the 24-hour default in onHandleIntent applies only when the extra is
        // absent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio77785_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);

        return loadIntent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = null;

        sharedPref = ctx.getSharedPreferences(PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);

        if (sharedPref != null &&
                sharedPref.contains(PREFERENCES_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPref.getString(
                    PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * EXPANDING counts as loading, and isSaving also counts it, because an expansion can end with
     * a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is committed before the loader starts, so readers polling isLoading
                // see LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default is 24 hours and is used only if the intent carries no
                // max-age extra.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (null != filename && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is tested before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through BROADCAST_ERROR rather than NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a concurrent setCurrentPlaylist cannot switch
                // playlists partway through the expansion.
                final Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    // Missing resource-id extras default to 0, which getStringArray then looks up
                    // like any other id.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set, and savePlaylist then
                    // rejects it with ERROR_SAVING; an empty filename disables saving here.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist expandedPlaylist;

                    // An earlier CANCEL ends the expansion before any resources are read,
                    // reporting the loaded playlist's id.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes its id and title from the loaded playlist, and
                            // the other metadata is copied over below, so only the tracks come
                            // from the resources.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] sourceFileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] sourceFileTrackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.image = loadedPlaylist.image;
                                playlistExpander.creator = loadedPlaylist.creator;
                                playlistExpander.info = loadedPlaylist.info;

                                // The four arrays are fetched by their resource ids and passed to
                                // addTracks in the same order as the extras.
                                expandedPlaylist = playlistExpander.addTracks(sourceFileNames, titles,
                                        descriptions, sourceFileTrackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // A cancel that arrives during addTracks or build discards any result, so a
                    // partial playlist is never published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the broadcast, and
                        // broadcastPlaylistExpanded then makes this the current playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }

                        // The save runs on the same worker thread right after expansion, moving
                        // the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND with no current playlist fails at once; the error broadcast carries
                    // no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static current playlist holds; if it is null or the filename
                // is missing, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Code for cancellation is handled in onStartCommand()
            }
        }
    }

    // Loads the playlist from the given file. Returns null if the file is missing,
    // the stored copy is older than the allowed age, or it cannot be read.
    private Playlist loadPlaylist(String filename, long maxCacheMilliseconds) {
        // A max age of 0 or less turns off the age check. With 86400000 ms and a timestamp 1000 ms
        // before now, the age is 1000, so the playlist is FRESH; a timestamp after now gives a
        // negative age and STALE.
        Playlist result = null;

        this.playlistLoader = new Playlist.PlaylistLoader();

        boolean doCache = maxCacheMilliseconds > 0;

        if (this.playlistLoader != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                this.playlistLoader.load(this, filename);

                // A failed but uncancelled load sets ERROR_LOADING. A cancelled one leaves the
                // status at LOADING here, and onHandleIntent then sets CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - this.playlistLoader.timestamp;
                    if (!doCache || (age >= 0 && age <= maxCacheMilliseconds)) {
                        result = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

        return result;
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast sent after it, and
     * receivers calling readStatus see the new value.
     */
    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences sharedPref = getSharedPreferences(
                PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field used for broadcast extras and the stored copy read by the static methods in
     * step.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;

        saveStatus(PREFERENCES_KEY_STATUS, s);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist get this playlist.
            currentPlaylist = p;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The new loader wrapping the playlist replaces the playlistLoader field, so onDestroy and
     * CANCEL act on the save.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean saved = false;

        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.playlistLoader = new Playlist.PlaylistLoader(p);
            if (this.playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Covers every failure: null playlist, null or empty filename, and IOException from save.
        // Each sends ERROR_SAVING with the filename, which may be null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is read from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
     * expansion still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf without a start id stops the service even if intents are still queued,
                // and onDestroy then cancels any loader or expander still active.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
