/*
 * Runs playlist work one request at a time on a background thread. Load requests read a playlist
 * file through a loader and reject it if older than a maximum age. Expand requests build a larger
 * playlist from four string-array resources on top of the current one. Save requests write the
 * current playlist to a file. Each step records a status in a volatile field and in private shared
 * preferences, so static helpers can read it from any context, and each outcome is announced by a
 * local broadcast carrying that status. A cancel request is acted on as soon as it arrives,
 * outside the queue, and the static current playlist links the steps: a successful load or
 * expansion sets it, and expansion and plain saving start from it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio114414_PlaylistManager extends IntentService {
    /**
     * The trailing dot lets action and broadcast names be built by appending; the preferences file
     * name is this prefix with that last character removed.
     */
    public static String getPrefix() {
        return "net.mivorio.dev278432.app406510.Radio114414.PlaylistManager.";
    }

    /**
     * Static, so it outlives each service instance and is shared with callers of the static
     * accessors; expansion and plain saving start from whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * The worker thread writes these fields while onStartCommand and onDestroy, on the main
     * thread, read them to cancel work, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so every later load or expansion handled by
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = getPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key of the persisted status; STATUS_DEFAULT is only a fallback for getString, since
     * readStatus checks that the key exists first.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String STATUS_DEFAULT = "UNKNOWN";

    /**
     * Creates an IntentService.  Invoked by the Android OS.
     */
    public Radio114414_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Radio114414_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio114414_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 disables the age check in loadPlaylist, so any file that loads is
        // accepted; an intent without this extra gets the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A saving loader is left alone while the status is SAVING, so a write in progress is not
        // flagged as cancelled; otherwise a loading or saving loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancellation is handled here on the main thread because onHandleIntent runs queued
            // intents one by one, so a queued cancel would only be seen after the work it should
            // stop; the intent still goes to super and later reaches onHandleIntent, which has no
            // branch for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy repeating the
                // cancellation of any running loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty file name skips loading and is reported as ERROR_LOADING.
                if ( filename != null &&  ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // a load cancelled meanwhile is reported as an error
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) broadcastPlaylistLoaded(filename, playlist);
                    else {
                        // A null playlist without cancellation normally means loadPlaylist set
                        // STALE, NOT_FOUND or ERROR_LOADING, and that status travels in this
                        // broadcast so receivers can tell a stale file from a missing or broken
                        // one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcasts the Intent to notify the app that the playlist was NOT loaded.
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist made current by an earlier load or expansion,
                // or by setCurrentPlaylist; with none, ERROR_EXPANDING is broadcast without an id.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    // Resource ids default to 0 when absent; all four arrays are read by these ids
                    // below, so a caller must send all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name other than the empty string; a missing
                    // name still passes this check and is then rejected in savePlaylist, which
                    // reports ERROR_SAVING.
                    boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // don't expand if this has been cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // a new expander for each request
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] playlistFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // the expanded playlist keeps the settings of the base playlist
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.description = basePlaylist.description;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expander.image = basePlaylist.image;
                                // build() gives the expanded playlist; a null result falls through
                                // to ERROR_EXPANDING below.
                                expandedPlaylist = (expander.addTracks(playlistFiles, trackTitles, trackDescriptions, trackTypes)).build();
                            }
                        }
                    }
                    // an expansion cancelled meanwhile is reported as an error
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist. The broadcast below then makes
                        // the expanded one current, before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving comes last, so the file receives the playlist that is already
                        // current, and the expansion broadcast has already gone out even if the
                        // save then fails.
                        if (save) savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this point; with none, or with a missing
                // or empty name, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String destinationFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, destinationFile);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The new loader replaces the previous one in the shared field, so onStartCommand and
        // onDestroy cancel the load in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        // FileNotFoundException is caught before its superclass IOException, so a missing file is
        // reported as NOT_FOUND rather than ERROR_LOADING; both paths return null.
        try {
            // The time is taken before loading, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) return null;
            if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
            // With a limit of 86400000 ms, a file stamped 90000000 ms before now is 3600000 ms too
            // old and is STALE; a timestamp later than now gives a negative age and is also STALE,
            // and a limit of 0 or less accepts any age.
            long playlistAge = now - loader.timestamp;
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Only a playlist that passed the age check is built, marked FRESH and passed to
            // AudioService; it becomes current later, in broadcastPlaylistLoaded.
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fileNotFoundException) { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException ioException) { ioException.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        return null;
    }

    /**
     * Reads the status last persisted by setStatus, so callers get it through any context even
     * when this service is not running; an absent key gives UNKNOWN, while a stored name that is
     * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(
            Radio114414_PlaylistManager.getPrefix().substring(0, Radio114414_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE
        );
        if (settings != null && settings.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, STATUS_DEFAULT));
        }
        return result;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to notify the app that the playlist was actually saved.
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The status name is always attached so receivers can tell cancellation from failure; file
     * name and playlist id are added only when known, so a receiver must allow for either being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcasts the Intent to notify the app that an error has occured.
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Writes to the same preferences file that readStatus reads; commit blocks until written, on
     * the worker thread that calls setStatus.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(
            Radio114414_PlaylistManager.getPrefix().substring(0, Radio114414_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE
        );
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The playlist becomes current before the broadcast goes out, so receivers can read it through
     * getCurrentPlaylist and a later expand or save request works on it.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcasts the Intent to notify the app that the playlist is loaded and can be played.
            broadcaster.sendBroadcast(playlistLoadedIntent);
        }
    }

    /**
     * The expanded playlist replaces the current one before receivers are told, and the broadcast
     * carries only its id.
     */
    private void broadcastPlaylistExpanded(Playlist extraTracks) {
        if (extraTracks != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = extraTracks;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, extraTracks.id);
            // Broadcasts the Intent to notify the app that the playlist is expanded.
            broadcaster.sendBroadcast(playlistExpandedIntent);
        }
    }

    /**
     * Keeps the in-memory status, read by onDestroy and the broadcasts, in step with the persisted
     * one read by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Lets other code choose the playlist that a later expand or save request starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Marks SAVING first so that onDestroy leaves the new saving loader uncancelled. Success gives
     * SAVED and a saved broadcast; a null playlist, a null or empty file name, or an IOException
     * gives ERROR_SAVING and an error broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and replaces any loader left from a load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioException) { ioException.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context).equals(PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING also counts as loading here, and in isSaving as saving, so a caller waiting on
     * either sees an expansion as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }
}
