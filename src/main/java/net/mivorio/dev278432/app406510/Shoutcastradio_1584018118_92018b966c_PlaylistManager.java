/*
 * Runs playlist jobs on a background worker thread: it loads a playlist from a file, expands the
 * current playlist with tracks read from string-array resources, and saves a playlist to a file,
 * one queued request at a time. Each step's status is kept in a volatile field and also written to
 * private shared preferences, so other components can query it through the static readStatus
 * helpers. Results go out as local broadcasts: loaded, not loaded, expanded, saved or error. The
 * playlist most recently loaded or expanded sits in a static field, and EXPAND and SAVE act on it,
 * so a LOAD or a setCurrentPlaylist call must come first.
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

public class Shoutcastradio_1584018118_92018b966c_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a destroyed service instance while the process lives. EXPAND and SAVE
     * read it, and LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread. Its name is put into the STATUS extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and read by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the worker is using, for a load or a save, so the main thread can
     * cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager broadcastManager;
    
    public Shoutcastradio_1584018118_92018b966c_PlaylistManager() {
        super("Shoutcastradio_1584018118_92018b966c_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this manager, so only receivers inside
        // the app see them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here, on the main thread, because IntentService queues intents:
        // onHandleIntent would only see it after the running job had ended.
        if (intent != null && "net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                // The loader is cancelled by setting its state field directly, and the worker
                // checks isCancelled after load returns.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued by super; when it reaches onHandleIntent, the empty
        // CANCEL branch ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A running loader is left alone while saving, so destroying the service does not cut off
        // a save. A running expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86400000 ms) when the extra is absent. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns and wins over any result, so a
                    // playlist that did load is thrown away and CANCELLED_LOADING is reported with
                    // the filename.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            Shoutcastradio_1584018118_92018b966c_PlaylistManager.currentPlaylist = loadedPlaylist;
                            loadedBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                            loadedBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedBroadcast);
                        }
                        return;
                    }
                    // The STATUS extra gives the reason, such as STALE or NOT_FOUND.
                    final Intent notLoadedBroadcast = new Intent();
                    // Reached when loadPlaylist returned null without cancellation; the status it
                    // set (STALE, NOT_FOUND or ERROR_LOADING) is what goes out.
                    notLoadedBroadcast.setAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                    notLoadedBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                    return;
                }
                // A null or empty filename ends the LOAD here. When it is null, broadcastError
                // leaves the FILENAME extra out.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
            else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a later replacement does not change which
                // playlist this job expands.
                Playlist playlist = Shoutcastradio_1584018118_92018b966c_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // All four ids must name existing string-array resources.
                    // Resources.getStringArray throws NotFoundException for an id it cannot find,
                    // including the default 0.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null one passes this test. For
                    // example, a null filename with the flag true still calls savePlaylist, which
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any work. The error carries the original playlist id and no
                    // filename.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander starts from the current playlist's id and title.
                            // The metadata copied below keeps the creator, image, description and
                            // info in the expanded result.
                            this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.builder.creator = playlist.creator;
                                this.builder.image = playlist.image;
                                this.builder.description = playlist.description;
                                this.builder.info = playlist.info;
                                expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The main thread can cancel the expander during addTracks or build. If it
                    // does, any built playlist is dropped and CANCELLED_EXPANDING is reported.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the static field is
                        // replaced and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                            Shoutcastradio_1584018118_92018b966c_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // The save runs on the same worker thread after the expanded broadcast.
                        // Receivers therefore see PLAYLIST_EXPANDED before PLAYLIST_SAVED or the
                        // error, and the status moves EXPANDED, SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports ERROR_SAVING when the current
                // playlist or the filename is null.
                this.savePlaylist(Shoutcastradio_1584018118_92018b966c_PlaylistManager.currentPlaylist, intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME"));
            }
            else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    /**
     * STATUS is always included, but FILENAME and PLAYLIST_ID only when non-null, so receivers
     * must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns null for every outcome other than success; the status it sets says why. Only a
     * successful load sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before load, so the time spent loading does not count toward
                // the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: now is 1000000 and the stored timestamp is 900000, so age is
                    // 100000. That is within the one-day default, so the playlist is fresh. A
                    // negative age, meaning a timestamp in the future, counts as stale when the
                    // check is on.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Each status change is both held in memory and persisted, so readStatus sees it from other
     * components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The field is replaced by a loader that wraps the playlist. While the status is SAVING,
        // onDestroy leaves this loader uncancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Action and broadcast names share this prefix, for example the prefix followed by
     * action.LOAD.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Sets the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Shoutcastradio_1584018118_92018b966c_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Max age 0 means a LOAD started through this intent accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1584018118_92018b966c_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        // Uses the same preferences file as readStatus. commit writes synchronously, so a reader
        // on another thread sees the value once setStatus returns.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until a status has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app406510.Shoutcastradio_1584018118_92018b966c.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * service instance. They report the last status written, even one left from a job that has
     * already ended.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
