/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND appends tracks from string-array resources to the current playlist, and SAVE writes a
 * playlist to a file. The job's progress is kept in the status field and also committed to
 * SharedPreferences, so the static query methods can read it from any context without a service
 * instance. The loaded or expanded playlist is kept in the static currentPlaylist, so EXPAND and
 * SAVE need a prior successful LOAD or a call to setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread; it sets flags and cancels the loader and expander, and the
 * worker checks these between steps. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name as extras.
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
 * An {@link IntentService} that loads, expands and saves playlists on its
 * handler thread and reports the results through local broadcasts.
 */
public class Radio114416_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * this value as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once CANCEL arrives, any later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so the playlist outlives the service instance, which stops once its queue is empty,
     * and is still there for the next EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast is sent from onHandleIntent, which runs after
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio114416_PlaylistManager() {
        super("Radio114416_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string must match the LOAD check in onHandleIntent exactly, or the intent is
        // ignored.
        Intent i = new Intent("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.action.LOAD", null, context, Radio114416_PlaylistManager.class);
        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the age check in loadPlaylist; without this extra,
        // onHandleIntent applies 86400000 ms (24 × 60 × 60 × 1000).
        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    public static String getPrefix() {
        return "net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.";
    }

    /**
     * Builds the playlist only when the loader is neither finished nor failed and the file is
     * young enough. Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING), or leaves status as LOADING when cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Kept in a field so that CANCEL or onDestroy can mark this loader cancelled while load is
        // still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the time the load starts. For example, with a file
                // timestamp of 1000, now at 5000 and a max age of 3000, the age is 4000 and the
                // result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled and did not fail sets no status here, so status
                // stays LOADING and the caller detects the cancellation itself.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Reads the committed value, so callers see the worker's latest saved status; only
            // enum names are ever written, which is what valueOf needs.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates both copies: the field feeds the broadcasts and the stored value feeds the static
     * queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {
        // send an intent to notify everyone that the playlist has been saved to the file
        Intent i = new Intent();
        i.setAction("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The STATUS extra comes from the field, so setStatus has to run first for the broadcast to
     * carry the right reason; a null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so a receiver that calls readStatus after a
                // broadcast already sees the new status.
                e.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // The loader is cancelled only if it exists, is loading or saving, and status is not
        // SAVING. A LOAD in progress is interrupted, but a save in progress is left to finish.
        if (!(status == PlaylistStatus.SAVING || loader == null || !(loader.isLoading() || loader.isSaving()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.action.LOAD".equals(action)) {
                // Set before validation, so isLoadingOrExpanding reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Covers a CANCEL flag, a loader cancelled through the field, or an expander left
                // cancelled by earlier work; any of these overrides the load result.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // if a shutdown was requested, bail
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // status here is the reason left by loadPlaylist: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null) {
                    // Notify we failed!
                    Intent i = new Intent();
                    i.setAction("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }

                // Notify we succeeded!
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist changes only after a successful, uncancelled load.
                    currentPlaylist = playlist;

                    i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else if ("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename
                // makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0, which is never a valid resource, so
                    // getStringArray would throw if any of the four extras is missing.
                    final int staticFilesId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int staticTitlesId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int staticDescriptionsId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int staticTrackTypesId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveToFilename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                    // Needs both the flag and a non-empty filename. A null filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelRequested) { // a shutdown was requested
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that CANCEL or onDestroy can call cancel on
                            // it while it is adding tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(staticFilesId);
                                String[] titles = res.getStringArray(staticTitlesId);
                                String[] descriptions = res.getStringArray(staticDescriptionsId);
                                String[] trackTypes = res.getStringArray(staticTrackTypesId);

                                // Initialize items from the current playlist before adding the resources
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;

                                // The copied metadata is carried into the built playlist, and the
                                // resource tracks are added before build is called.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived during addTracks or build, and drops the
                    // expanded result.
                    if (expander != null && expander.isCancelled()) { // if a shutdown was requested, bail
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify we succeeded!
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
                        if (savePlaylistAfterExpanding) {
                            // Save the playlist
                            savePlaylist(expandedPlaylist, saveToFilename);
                        }
                    } else {
                        // Notify we failed!
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Notify we failed!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no current playlist, so no playlist id can be sent.
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String saveToFilename) {
        if (playlist != null && saveToFilename != null && !"".equals(saveToFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist, so onDestroy sees a
            // saving loader and skips it because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveToFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveToFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Notify we failed!
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached for a null playlist, a null or empty filename, or an IOException while saving.
        broadcastError(saveToFilename, null);
    }
}
