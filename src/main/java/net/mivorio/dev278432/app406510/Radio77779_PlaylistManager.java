/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, and keeps the current playlist in a static field that other components read and replace.
 * onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader and checks
 * its age, EXPAND builds a new playlist from the shared one plus string-array resources, and SAVE
 * writes the shared playlist to a file. Every status change goes through setStatus, which keeps it
 * in a volatile field and also commits it to private SharedPreferences, so static helpers such as
 * isLoading can query it from outside the service. Outcomes are announced through
 * LocalBroadcastManager, and a CANCEL intent, caught in onStartCommand, raises flags that the
 * worker checks.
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

public class Radio77779_PlaylistManager extends IntentService {
    /**
     * Builds a LOAD intent aimed at this service with a maximum age of 0, which loadPlaylist
     * treats as no limit, so a playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.action.LOAD", null, context, Radio77779_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Covers the action and broadcast names used here, but not the extra keys, which use a prefix
     * without the Radio77779 segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.";
    }

    // Reads the last status persisted by setStatus.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager", MODE_PRIVATE);
        // Falls back to UNKNOWN when the preferences or the STATUS key are absent; stored values
        // are written only by setStatus through name(), so they map back through valueOf.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
    }

    /**
     * Static so it outlives any one service instance; written by setSharedPlaylist, by a
     * successful load and by a successful expand, and read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    public Radio77779_PlaylistManager() {
        super("Radio77779_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status, read when building the STATUS extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns the playlist only when it loaded and is young enough; otherwise returns null. A
     * cancelled load sets no status here, so the status stays LOADING; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.playlistLoader;
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began: started at 1,000,000 with loader.timestamp 900,000 gives an age of
                // 100,000.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = currentTimeMillis - loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // A stale playlist yields null, so onHandleIntent sends PLAYLIST_NOT_LOADED
                    // with status STALE.
                    this.setStatus(PlaylistStatus.STALE);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(playlistStatus);
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, null name or empty name skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the field while status is SAVING, which onDestroy checks so it does not mark
            // a save in progress as cancelled.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }

            try {
                this.playlistLoader.save(this, fileName);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus already
                // sees it.
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for invalid input and after an IOException from save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reports the field's current status, so every caller sets the failure status first and
        // only then calls this.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is persisted before the worker moves
                // on and getStatus sees it at once.
                editor.commit();
            }
        }
    }

    /**
     * Lets other components seed the playlist that a later EXPAND or SAVE intent uses.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they reflect the last recorded step even after
     * the service has stopped, including LOADING or EXPANDING left by an interrupted run.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // True for SAVING and also while EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a running or pending loader by setting its state directly, as onStartCommand
        // does, but leaves it alone while status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded first so isLoading reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // Falls back to 86,400,000 ms only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load returns, from the service flag and
                    // from the loader's and expander's own state, and it outranks any result.
                    if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            this.broadcastPlaylistLoaded(fileName, loadedPlaylist);
                        } else {
                            // Carries the status loadPlaylist stored, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing loaded.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                } else {
                    // A missing or empty file name ends the load as ERROR_LOADING without touching
                    // a loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else {
                boolean saveAfterExpanding;
                Playlist playlist;
                Playlist source;
                if ("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expanding needs a playlist already placed in sharedPlaylist; without one the
                    // result is ERROR_EXPANDING with neither file name nor playlist id.
                    source = sharedPlaylist;
                    if (source != null) {
                        String playlistId = source.id;
                        // The four resource ids name parallel string arrays and default to 0 when
                        // absent.
                        int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String saveFileName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                        // An empty file name disables the follow-up save whatever the
                        // SAVE_AFTER_EXPANDING extra says.
                        if (!"".equals(saveFileName)) {
                            saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        } else {
                            saveAfterExpanding = false;
                        }
                        // A CANCEL seen before building stops here with CANCELLED_EXPANDING and
                        // the source playlist's id.
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, source.id);
                            return;
                        } else if (source != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The new playlist starts from the source's id and title, then
                                // gets its creator, info, description and image copied before the
                                // resource tracks are added and built.
                                this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                                if (this.playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.creator = source.creator;
                                    playlistExpander.info = source.info;
                                    playlistExpander.description = source.description;
                                    playlistExpander.image = source.image;
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                        // Cancellation during building outranks a built playlist, which is then
                        // discarded.
                        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                        } else if (playlist != null) {
                            // AudioService is notified before sharedPlaylist is replaced and
                            // PLAYLIST_EXPANDED goes out.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                // Replacing the shared playlist means a later SAVE intent writes
                                // the expanded version.
                                sharedPlaylist = playlist;
                                expandedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            if (saveAfterExpanding) {
                                // The save moves status on from EXPANDED to SAVING, then SAVED or
                                // ERROR_SAVING, and sends its own broadcast.
                                savePlaylist(playlist, saveFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    }
                } else if ("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.action.SAVE".equals(action)) {
                    // Saves whatever sharedPlaylist holds when this intent reaches the worker, not
                    // when it was sent.
                    this.setStatus(PlaylistStatus.SAVING);
                    playlist = sharedPlaylist;
                    String saveFileName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                    this.savePlaylist(playlist, saveFileName);
                } else if ("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is set before sending, so receivers that call getSharedPlaylist
            // get the one just loaded.
            sharedPlaylist = playlist;
            loadedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect while the
        // worker is still busy with earlier intents.
        if (intent != null && "net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed on to the superclass; onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
