/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, picking the job
 * from the intent's action. onHandleIntent dispatches LOAD, EXPAND and SAVE in turn, while
 * onStartCommand and onDestroy run on the main thread and stop an active loader or expander via
 * the volatile fields. Each step writes its status both to a field and to private
 * SharedPreferences, so the static readStatus helpers can report progress to other components
 * without a service instance. Results reach other components through local broadcasts, while the
 * static currentPlaylist holds the latest loaded or expanded playlist for the next EXPAND or SAVE.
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

public class Radio86602_PlaylistManager extends IntentService {

    // Playlist loader used to load or save the playlist
    private volatile Playlist.PlaylistLoader playlistLoader;

    // Playlist expander to add metadata to the playlist
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * sendErrorBroadcast and the not-loaded broadcast copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcast manager for sending broadcast messages to other
    // components within the app
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Cancelled flag used to signal a cancel request
    private volatile boolean cancelled;

    // Current playlist
    private static Playlist currentPlaylist;

    //region Static methods

    // Get prefix used for playlist manager actions and broadcasts
    public static String getActionPrefix() {
        // Every action, broadcast and filter name in this class is built by appending a suffix
        // such as "action.LOAD" or "broadcast.ERROR" to this prefix, so changing it changes all of
        // them at once.
        return "net.mivorio.dev278432.app406510.Radio86602" + ".PlaylistManager.";
    }

    // Create intent to load the playlist file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio86602_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip its staleness test, so a load started by this
        // intent accepts a file of any age; the one-day default in onHandleIntent applies only
        // when this extra is absent.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Check if the playlist is currently expanding
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than an instance field, so it answers correctly even
        // when no service instance is alive, reflecting the last status written.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Check if the playlist is currently loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    // Check if the playlist is currently saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // Return the last loaded or expanded playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //endregion

    //region Constructor

    public Radio86602_PlaylistManager() {
        super("Radio86602_PlaylistManager");
    }

    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If loading is in progress, cancel the playlist loader
        // If expanding is in progress, cancel the playlist expander
        // But don't cancel while the playlist is being saved
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            // Marking the loader CANCELLED stops an in-progress load; the SAVING test above keeps
            // a save that is underway from being cut off when the service is destroyed.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning()
                || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on its worker, so a CANCEL queued behind a
        // running LOAD or EXPAND would arrive too late; checking it here on the main thread lets
        // it reach the active loader and expander at once.
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent treats it as a
        // no-op when it finally runs.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist only when loading finished and the file is fresh enough; in
     * every other case it returns null and leaves the reason in status, except after a cancel,
     * where the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long ageMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return result;
        try {
            // Taken before load() so the age is measured against the moment loading began, not
            // when it ended.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
            {
                long loadedAge = now - playlistLoader.timestamp;
                // Example: ageMillis 86400000 and a timestamp two days old give loadedAge
                // 172800000, which exceeds the limit, so the result stays null and status becomes
                // STALE; a timestamp later than now gives a negative age and is treated as stale
                // too.
                if ((ageMillis > 0) && ((loadedAge < 0) || (loadedAge > ageMillis)))
                    setStatus(PlaylistStatus.STALE);
                else {
                    result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            else if (!playlistLoader.isCancelled())
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so this clause must come first
            // to report NOT_FOUND instead of a generic loading error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("net.mivorio.dev278432" +
                ".app406510.Radio86602.PlaylistManager", MODE_PRIVATE);
        // The stored value is always written by saveStatus as an enum name, so valueOf maps it
        // back to the same constant; with no STATUS key yet, UNKNOWN is returned.
        if ((settings != null) && settings.contains("STATUS"))
            result = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // ERROR_SAVING path below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // error is cleared only after save() returns without throwing, so a failed write
                // leaves it true and yields ERROR_SAVING plus an error broadcast.
                sendPlaylistSavedBroadcast(filename);
                error = false;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (error) {
            // Nothing to save or saving failed
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev278432" +
                ".app406510.Radio86602.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made right after setStatus
                // sees the new value; this runs on the worker thread, where blocking is
                // acceptable.
                prefsEditor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        // Broadcast error
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers set the specific error status before calling
        // this to tell receivers why the step failed.
        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        // Broadcast playlist saved
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; all status changes in this class
     * go through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        // Get action
        String action = intent.getAction();

        // Load playlist
        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            // LOADING is written before the filename is checked, so even an invalid request
            // briefly shows as loading before ERROR_LOADING replaces it.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
            // 1 day in millisecs
            long ageMillis = intent.getLongExtra("net.mivorio.dev278432.app406510" +
                    ".PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, ageMillis);
            // Cancellation is checked before the result, so a cancel request wins even if a
            // playlist was returned.
            if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                    ((playlistExpander != null) && (playlistExpander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist see the new playlist.
                    currentPlaylist = newPlaylist;
                    i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else {
                Intent i = new Intent();
                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS carries why nothing was loaded, such as STALE, NOT_FOUND or
                // ERROR_LOADING, as set by loadPlaylist.
                i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND builds on whatever LOAD or an earlier EXPAND left in currentPlaylist, so a
            // LOAD must have succeeded first.
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String oldPlaylistId = oldPlaylist.id;
            Playlist newPlaylist = null;
            int filesArrayId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesArrayId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsArrayId = intent.getIntExtra(
                    "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesArrayId = intent.getIntExtra(
                    "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
            // A null filename also passes this test; in that case savePlaylist later reports
            // ERROR_SAVING and sends an error broadcast.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the old playlist's id and title, and the metadata
                    // copied below carries over its description, image, creator and info.
                    playlistExpander =
                            new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);
                    if (playlistExpander == null)
                        newPlaylist = null;
                    else {
                        // The four string arrays come from resource ids passed in the intent;
                        // addTracks receives them side by side, so each list is expected to
                        // describe the same tracks in the same order.
                        String[] filesArray = resources.getStringArray(filesArrayId);
                        String[] titlesArray = resources.getStringArray(titlesArrayId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                        playlistExpander.description = oldPlaylist.description;
                        playlistExpander.image = oldPlaylist.image;
                        playlistExpander.creator = oldPlaylist.creator;
                        playlistExpander.info = oldPlaylist.info;
                        newPlaylist = playlistExpander.addTracks(filesArray, titlesArray,
                                descriptionsArray, trackTypesArray).build();
                    }
                }
            }
            // A cancel from onStartCommand during addTracks or build is caught here, and the old
            // playlist id is reported in the error broadcast.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, oldPlaylistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before currentPlaylist is replaced and before the
                // PLAYLIST_EXPANDED broadcast.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    // Broadcast expanded playlist loaded
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    i.putExtra(
                            "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID",
                            newPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                // first and then PLAYLIST_SAVED or an error.
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, oldPlaylistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current at the time this intent is handled, so a SAVE
            // queued after an EXPAND writes the expanded version.
            savePlaylist(currentPlaylist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Note that cancelling the current playlist load/expand
            // happens in onStartCommand, not here
        }
    }
}
