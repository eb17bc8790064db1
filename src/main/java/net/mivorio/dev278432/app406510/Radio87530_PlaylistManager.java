/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * through local broadcasts and a status that is also stored in private SharedPreferences.
 * onHandleIntent dispatches on the action: LOAD goes through loadPlaylist, EXPAND builds a longer
 * playlist from string-array resources with the static current playlist as parent, and SAVE writes
 * that current playlist through savePlaylist. EXPAND and SAVE therefore need an earlier successful
 * LOAD or a setCurrentPlaylist call. A cancel arrives through onStartCommand on the main thread
 * while the worker may be busy, and it reaches the running loader or expander through the shared
 * volatile fields.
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

public class Radio87530_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader   loader;
    /**
     * Set only by a CANCEL request and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean          cancelled;
    /**
     * Static so it outlives a single service instance. A successful LOAD or EXPAND replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist           currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus. Error and not-loaded broadcasts copy its name into
     * their STATUS extra.
     */
    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;

    public Radio87530_PlaylistManager() {
        super("Radio87530_PlaylistManager");
    }

    // Intent that loads the given playlist whatever its age
    static Intent createLoadIntent(Context context, String filename) {
        // getActionPrefix() plus "action.LOAD" gives this same string, which onHandleIntent
        // matches.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.action.LOAD",
                                   null, context, Radio87530_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, because maxAgeMillis <= 0
        // accepts any timestamp. Without the extra, the 24-hour default applies.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio87530" + ".PlaylistManager.";
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader stopped
     * or finished during load. In the stopped case the status is left as the caller set it; in
     * the finished case it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load() starts so that a CANCEL handled in onStartCommand can
        // mark this loader while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began rather than after a slow read.
                long t = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check max age and status of this playlist
                    // If max age is in effect and playlist is too old (or negative age),
                    // the playlist will be discarded with PlaylistStatus.STALE
                    long age = t - loader.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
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

    // Get status from preference data
    static PlaylistStatus getStatus(ContextWrapper service) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This is the same preferences file that saveStatus writes. valueOf needs the stored text
        // to be an enum constant name, which holds for values written through name().
        SharedPreferences settings = service.getSharedPreferences("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager", MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS")))
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name() ) );
        return status;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever the caller set just before, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
        // A null filename or id is left out of the extras, so receivers must treat these keys as
        // optional.
        if (filename != null)
            intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes to storage synchronously. Once setStatus returns, a static getStatus call
     * from another component reads the new value.
     */
    private void saveStatus(String key, PlaylistStatus st) {
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, st.name());
                editor.commit();
            }
        }
    }

    // The current playlist, kept in memory for the actions of this service
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is rejected before any loader is made, and the error broadcast
        // then carries no FILENAME extra if it was null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist for writing. Because status is already SAVING,
            // onDestroy will not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        saveStatus("STATUS", st);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper service) {
        return (getStatus(service) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        // EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
        // during an expansion.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcastManager is set by the time a
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. A load is stopped by writing CANCELLED into the
        // loader state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources res;
        if (intent != null) {
            final String action = intent.getAction();
            if (("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so observers see the request
                // as started even if it then fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // Playlist max age defaults to 24 hours
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The flag covers a cancel that arrived before the loader existed, and
                    // loader.isCancelled() covers a cancel during load. Any of the three
                    // conditions overrides a playlist that loaded successfully.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                     (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The parent comes from the static current playlist, not from the intent.
                Playlist parentPlaylist = getCurrentPlaylist();
                if (parentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String parentId = parentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, so the caller must
                    // supply all four arrays.
                    int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing (null) filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean doSave = !"".equals(filename) &&
                                      intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // This handles a cancel that arrived before the expander was built, and it
                    // returns without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);
                        return;
                    } else if (parentPlaylist != null && (res = getResources()) != null) {
                        // Stored in the field before building so that onStartCommand or onDestroy
                        // can cancel it during addTracks or build.
                        expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesStrings = res.getStringArray(trackTypesResId);

                            // The expanded playlist takes its metadata from the parent, and only
                            // the tracks come from the resource arrays.
                            expander.description = parentPlaylist.description;
                            expander.image = parentPlaylist.image;
                            expander.creator = parentPlaylist.creator;
                            expander.info = parentPlaylist.info;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
                        }
                    }
                    // A cancel takes precedence even when build() returned a playlist, and that
                    // playlist is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);
                    } else if (expandedPlaylist != null) {
                        // AudioService gets the new playlist before the EXPANDED broadcast and
                        // before any save.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)  {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced, so a later SAVE or EXPAND works on
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Save the expanded playlist if asked to
                        if (doSave)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);
                    }
                }
            } else if (("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself, or sets ERROR_SAVING if the playlist or
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if (("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.action.CANCEL").equals(action)) {
                // Do nothing, done by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so it can stop
            // work that the worker thread is doing right now.
            if (("net.mivorio.dev278432.app406510.Radio87530"+ ".PlaylistManager.action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null) {
                    // The state is written directly, so load() is expected to check it and
                    // onHandleIntent then sees isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The service is asked to stop. onDestroy also cancels any loader that is still
                // running or pending, unless a save is in progress.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, where a CANCEL action does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }
}
