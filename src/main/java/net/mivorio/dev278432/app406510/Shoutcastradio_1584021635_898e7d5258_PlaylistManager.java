/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from the current
 * one plus string-array resources, and saves playlists, reporting each outcome as a local
 * broadcast. Work intents run one at a time on the worker thread in onHandleIntent, while
 * onStartCommand handles CANCEL at once by flagging the live loader and expander held in volatile
 * fields. Status is kept in a field and also committed to shared preferences, so other components
 * can read it through the static getStatus helpers. The static currentPlaylist is what EXPAND and
 * SAVE read, and successful load and expand broadcasts replace it.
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

public class Shoutcastradio_1584021635_898e7d5258_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the persisted status under the key "STATUS"; getStatus and
     * saveStatus must name the same file for readers to see writes.
     */
    private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager";

    /**
     * Shared by every caller in the process: set through setCurrentPlaylist or by the loaded and
     * expanded broadcasts, and read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    // Prefix shared by the service's actions and broadcasts.
    public static String getPrefix() {
        return "net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.";
    }

    public Shoutcastradio_1584021635_898e7d5258_PlaylistManager() {
        super("Shoutcastradio_1584021635_898e7d5258_PlaylistManager");
    }

    /**
     * Used for both loading and saving, and replaced on each load or save. It is volatile because
     * the worker thread assigns it while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only CANCEL sets this, and nothing in this class sets it back to false, so it affects every
     * later LOAD or EXPAND handled by this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Built from getPrefix, so actions and broadcasts share one namespace.
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // Extras are keyed under the package name, not under the service prefix.
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, which only compares ages when
     * maxAgeMillis > 0. An intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent actionIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1584021635_898e7d5258_PlaylistManager.class);
        actionIntent.putExtra(EXTRA_FILENAME, filename);
        actionIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return actionIntent;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the committed value rather than the field, so it works without a running service and
     * returns UNKNOWN until the first setStatus. Only saveStatus writes this key, storing enum
     * names, so valueOf receives a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * setStatus, and receivers calling getStatus see it.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts read the field, and getStatus reads the preference; setting both keeps them in
     * step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
     * load or expansion is still running on the worker thread. The CANCEL intent is still passed
     * to super and later reaches onHandleIntent, which has no branch for it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The loader is cancelled by writing its state directly, and the expander through its
            // cancel method. stopSelf then ends the service once the queue is done.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All results are sent through this manager, so they reach only receivers registered in
        // the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding is true for the
                // whole attempt, including the empty-filename error path.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading returns. An expander left from an earlier EXPAND in
                    // this instance also counts if it was cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                        return;
                    } else {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. For example, a two-day-old file with the one-day default
                        // yields STALE and a null playlist.
                        broadcastPlaylistNotLoaded(filename);
                        return;
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once, so a broadcast replacing currentPlaylist during this expansion does
                // not change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourcePlaylistId = sourcePlaylist.id;
                // Each of the four ids defaults to 0, which names no resource, so callers must
                // supply all of them before getStringArray is reached.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. If the save extra is true, savePlaylist then
                // rejects the null and reports ERROR_SAVING after the expansion has already
                // succeeded.
                final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before addTracks runs, so a CANCEL arriving
                        // meanwhile can reach it. The source's id and title seed the new playlist,
                        // and its creator, image, description and info are copied over below.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.creator = sourcePlaylist.creator;
                            playlistExpander.image = sourcePlaylist.image;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.info = sourcePlaylist.info;
                            newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // A cancel during addTracks wins over a built playlist; the result is dropped and
                // the source id is reported.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if (newPlaylist != null) {
                    // The steps run in this order: set status, notify AudioService, broadcast
                    // (which replaces currentPlaylist), then optionally save. The save moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        broadcastPlaylistExpanded(newPlaylist);
                    }
                    if (savePlaylist) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; savePlaylist reports ERROR_SAVING if nothing has been
                // loaded or set.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null unless the file loads and is fresh enough. On a cancelled load with no
     * exception, the status is left as it was before this call.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        PlaylistStatus playlistStatus = null;
        if (playlistFile != null) {
            try {
                // Taken before the load, so the time spent reading the file does not add to the
                // playlist's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 172800000 ms old, age exceeds the
                    // limit, so the status is STALE and null is returned. A timestamp in the
                    // future gives a negative age and is also treated as stale.
                    if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService; stale ones are reported
                        // but not handed on.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    playlistStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it is tested first to
                // report NOT_FOUND apart from other read errors.
                if (e instanceof FileNotFoundException) {
                    playlistStatus = PlaylistStatus.NOT_FOUND;
                } else {
                    playlistStatus = PlaylistStatus.ERROR_LOADING;
                    e.printStackTrace();
                }
            }
            if (playlistStatus != null) {
                setStatus(playlistStatus);
            }
        }
        return playlist;
    }

    /**
     * Shared by EXPAND and SAVE; each outcome sets a status and sends exactly one broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist replaces any earlier loader in the field, so a later
        // CANCEL or onDestroy acts on this save.
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }
    
    /**
     * currentPlaylist is assigned before sending, so receivers calling getCurrentPlaylist see the
     * playlist named in the broadcast.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist, so receivers can tell stale, missing and failed
        // files apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra lets receivers tell cancellations from errors. The filename and playlist id
     * are added only when known, so receivers must allow either to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so only loads still running or
        // pending are marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
