/*
 * Loads, expands and saves a Playlist on this IntentService's worker thread, reporting each
 * outcome as a local broadcast and recording a status name in SharedPreferences. A LOAD stores its
 * result in the static lastPlaylist. An EXPAND builds a new playlist from lastPlaylist plus four
 * string-array resources and replaces lastPlaylist with it. A SAVE writes lastPlaylist to a file.
 * EXPAND and SAVE therefore depend on an earlier successful LOAD in the same process. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags that the worker-thread
 * code checks after each step.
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

// Handles playlist loading, expanding and saving in a background thread
public class Shoutcastradio_1584007596_2721d6bc42_PlaylistManager extends IntentService {

    // constants
    private static final String PKG = "net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager";
    /**
     * Actions and broadcast names are built on PKG, but extras are built on EXTRA_PKG. A sender or
     * receiver must use these exact constants, not a single shared prefix.
     */
    private static final String ACTION_LOAD = PKG + ".action.LOAD";
    private static final String ACTION_SAVE = PKG + ".action.SAVE";
    private static final String ACTION_EXPAND = PKG + ".action.EXPAND";
    private static final String ACTION_CANCEL = PKG + ".action.CANCEL";
    private static final String EXTRA_PKG = "net.mivorio.dev278432.app406510.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PKG + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PKG + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PKG + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PKG + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Receivers must filter on these full action names, and every broadcast here also carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = PKG + ".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Reusing PKG as the preferences file name keeps the status in its own file, which readStatus
     * and saveStatus both open by this name.
     */
    private static final String PREF_NAME = PKG;
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final long MINUTES_IN_MILLISECS = 1000L * 60;
    private static final long HOURS_IN_MILLISECS = MINUTES_IN_MILLISECS * 60;
    /**
     * One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; a LOAD intent with no max-age extra falls
     * back to this value.
     */
    private static final long DAYS_IN_MILLISECS = HOURS_IN_MILLISECS * 24;

    // member variables
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance: an IntentService stops once its queue
     * is empty, while getLastPlaylist and later EXPAND or SAVE intents still read this field.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader worker;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; the preferences copy is what other components
     * read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Generate an Intent to load a Playlist
    static Intent buildLoadIntent(final Context context, final String filename) {
        // The max age of 0 disables the age check in loadPlaylist, which needs a positive limit. A
        // saved playlist of any age is accepted, and the one-day default in onHandleIntent does
        // not apply because the extra is present.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        // This is the common prefix of the action and broadcast names only; the extras use
        // EXTRA_PKG.
        return PKG + ".";
    }

    // Constructor, must call super() and build a name for the worker thread
    public Shoutcastradio_1584007596_2721d6bc42_PlaylistManager() {
        // IntentService names its worker thread with this string.
        super(Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.class.getSimpleName());
    }

    // Creates a worker and attempts to load the playlists
    // Returns NULL if unable to load or if the loaded Playlist is too old
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.worker = new Playlist.PlaylistLoader();
        if (this.worker != null) {
            try {
                // The time is taken before the load, so the time spent loading never adds to the
                // computed age.
                final long now = System.currentTimeMillis();
                this.worker.load(this, filename);
                // A cancelled load returns null without changing the status, which stays as the
                // caller set it. A failed load returns null with ERROR_LOADING.
                if (this.worker.isCancelled() || this.worker.hasFailed()) {
                    if (this.worker.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long savedTime = this.worker.timestamp;
                final long age = now - savedTime;
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.worker.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts the result.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Get the current PlaylistStatus
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN when no status has been saved yet. Since saveStatus stores st.name(),
        // valueOf turns the stored string back into the same constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
                = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            final String sstatus = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sstatus);
        }
        return status;
    }

    // send a broadcast that a playlist was saved
    private void broadcastSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    // send a broadcast when an error occurs
    private void broadcastError(final String filename, final String playlistId) {
        // Receivers tell kinds of error apart by EXTRA_STATUS, which callers set through setStatus
        // just before calling this. A null filename or id is left out of the broadcast, not sent
        // as null.
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    // Saves the status to a SharedPreferences file 
    // so all objects can know the current status
    private void saveStatus(final String key, final PlaylistStatus st) {
        // commit writes synchronously, so once setStatus returns, readStatus on any thread sees
        // the new value.
        final SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, st.name());
                edit.commit();
            }
        }
    }

    // Set the last loaded lastPlaylist
    static void setLastPlaylist(final Playlist playlist) {
        Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.lastPlaylist = playlist;
    }

    // Saves a playlist to the given file
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or filename fails at once, without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a new loader, which replaces the worker field, so saving
            // goes through the same class as loading. While the status is SAVING, onDestroy leaves
            // this worker uncancelled.
            this.worker = new Playlist.PlaylistLoader(playlist);
            if (this.worker != null) {
                try {
                    this.worker.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the preferences copy stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PREF_KEY_STATUS, status);
    }

    // Get the last loaded lastPlaylist
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    // Is a playlist being expanded
    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the preferences, not an instance field, so any component can call them
        // without a running service. EXPANDING counts as both loading and saving.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    // Is a playlist being loaded or expanded
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Is a playlist being saved or expanded
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast method depends on
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the worker is left running. Otherwise a pending or running
        // loader is marked CANCELLED, and a busy expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.worker != null) {
                if (this.worker.isPending() || this.worker.isRunning()) {
                    this.worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    // Load and expand a lastPlaylist in the background
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is saved before the filename is checked, so isLoading reports true as
                // soon as handling starts.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                 1 * DAYS_IN_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                // Any cancel flag set from onStartCommand takes precedence over the result, so a
                // playlist loaded just before a cancel is neither stored nor broadcast.
                if (this.cancelled || (this.worker != null && this.worker.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status that loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING) travels
                    // in EXTRA_STATUS, so a receiver can tell an old file from a missing one.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    final Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so a receiver that calls
                    // getLastPlaylist sees the new playlist.
                    Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.lastPlaylist = playlist;
                    loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedBroadcast);
                }
            } else if (Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                String oldPid = null;
                Playlist expandedPlaylist = null;
                final Playlist last_playlist = Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.lastPlaylist;
                // EXPAND needs a playlist from an earlier LOAD; without one the error broadcast
                // carries neither a filename nor an id.
                if (last_playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    oldPid = last_playlist.id;
                    // Each resource id defaults to 0 when its extra is absent; all four arrays are
                    // read and passed together to addTracks.
                    final int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename
                            = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks the save here. A null filename with the flag
                    // set still gives true, and savePlaylist then sets ERROR_SAVING.
                    final boolean saveAfterExpand
                            = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled || last_playlist == null) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, last_playlist.id);
                        return;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the id and title of the loaded playlist, and the
                            // next lines copy the rest of its metadata. The expanded playlist
                            // keeps that metadata while its tracks come from the resource arrays.
                            this.expander = new Playlist.PlaylistExpander(last_playlist.id,
                                                                          last_playlist.title);
                            if (this.expander != null) {
                                final String[] files
                                        = resources.getStringArray(filesResId);
                                final String[] titles
                                        = resources.getStringArray(titlesResId);
                                final String[] descs
                                        = resources.getStringArray(descsResId);
                                final String[] types
                                        = resources.getStringArray(typesResId);
                                this.expander.creator = last_playlist.creator;
                                this.expander.info = last_playlist.info;
                                this.expander.description = last_playlist.description;
                                this.expander.image = last_playlist.image;
                                expandedPlaylist
                                        = this.expander.addTracks(files, titles,
                                                                 descs, types)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives while the tracks are being built overrides the
                    // finished result; the broadcast reports the id of the playlist that was being
                    // expanded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPid);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // EXPANDED is recorded and AudioService is told before the broadcast.
                        // Replacing lastPlaylist means a later SAVE writes the expanded version.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.lastPlaylist = expandedPlaylist;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        if (saveAfterExpand) {
                            // The status then moves from EXPANDED to SAVING, and ends as SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, oldPid);
                    }
                }
            } else if (Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // With no playlist loaded, this ends as ERROR_SAVING with an error broadcast.
                this.savePlaylist(Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.lastPlaylist,
                                  intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // cancel requests are handled in onStartCommand
                final boolean cancel = Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.worker != null) {
                    this.worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, including cancels, which that
        // method then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
