/*
 * Runs playlist load, save and expand jobs one at a time on the IntentService worker thread. Each
 * outcome is reported through local broadcasts. Every status change is also written to shared
 * preferences, so other components can query it through the static isLoading, isSaving and
 * isExpanding methods. The static currentPlaylist links the jobs: a successful load or expand
 * stores its result there, and later SAVE and EXPAND intents read it. CANCEL is handled on the
 * main thread in onStartCommand. It sets volatile flags and loader or expander state, which the
 * worker checks after each job.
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

public class Radio140768_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and
     * outlives any one service instance.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;


    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker. setStatus keeps it equal to the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never reset in this class, so any later LOAD or EXPAND handled by
     * the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;


    public Radio140768_PlaylistManager() {
        super("Radio140768_PlaylistManager");
    }

    /**
     * Setting the max-age extra explicitly keeps onHandleIntent from falling back to the one-day
     * DEFAULT_MAX_AGE_MILLIS.
     */
    static Intent createLoadIntent(Context context,String fileName) {
        Intent i = new Intent(context, Radio140768_PlaylistManager.class);
        i.setAction(ACTION_LOAD);
        i.putExtra(EXTRA_FILENAME, fileName);
        // 0 means no age limit
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, before the intent is queued, because onHandleIntent handles
        // intents one after another and would only reach CANCEL after the running job ended.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by writing its state field directly, while the
                    // expander is cancelled through its cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // abort the loader unless a save is in progress
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL still reaches this method through the queue, but it matches no branch here and
        // does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without the extra gets 24*60*60*1000 = 86,400,000 ms, so files
                // older than one day are treated as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    // no filename, abort loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName,maxAgeMillis);
                // This check runs after loading, so a cancel that arrives mid-load yields
                // CANCELLED_LOADING even when a playlist came back. An expander left over from an
                // earlier EXPAND on this instance also counts.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result covers NOT_FOUND, STALE and ERROR_LOADING. The status set inside
                // loadPlaylist is sent in the not-loaded broadcast, so receivers can tell these
                // cases apart.
                if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The saved playlist is the static current one, not anything carried in the
                // intent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the extra to be true and the name to be non-empty. A
                // null name passes this test but is then rejected by savePlaylist with
                // ERROR_SAVING.
                expandPlaylist(playlist,
                        intent.getIntExtra(EXTRA_FILES_RES_ID,0),
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,0),
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0),
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0),
                        fileName,
                        !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
            }
        }
    }

    private void broadcastPlaylistLoaded(String fileName,Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so a receiver can read the
            // new playlist through getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME,fileName);
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,status.name());
        broadcast.putExtra(EXTRA_FILENAME,fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME,fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Storing the new loader in the field lets onStartCommand and onDestroy cancel the loader
        // that is actually in use.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // now is taken before the load. Example: max age 86,400,000 ms and a timestamp
            // 90,000,000 ms before now gives an age above the limit, so the status becomes STALE
            // and null is returned. A timestamp in the future gives a negative age and is also
            // stale.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            // A cancelled loader returns null without changing the status. It stays LOADING until
            // onHandleIntent sets CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            boolean ok = true;
            long timestamp = playlistLoader.timestamp;
            long age = now - timestamp;
            if (maxAgeMillis > 0) {
                if (age < 0 || age > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    ok = false;
                }
            }
            if (ok) {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * These read the persisted status, so they work from any component without a reference to the
     * service. EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Repeated here because the save-after-expanding path arrives with status EXPANDED, not
        // SAVING.
        setStatus(PlaylistStatus.SAVING);
        // Keeping this loader in the field lets onDestroy see that a save is running and leave it
        // alone.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void expandPlaylist(Playlist playlist, int defaultItemsResId, int titlesResId, int descriptionsResId, int trackTypesResId, String fileName, boolean saveAfterExpanding) {
        // The id is kept so that every error broadcast from this method reports the source
        // playlist.
        final String playlistId = playlist.id;
        Playlist expanded = null;
        if (cancelled) {
            // reported here, and nothing more is done
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else {
            Resources res = getResources();
            if (res != null) {
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                    // The four resource arrays are looked up by the ids from the intent and passed
                    // together to addTracks.
                    String[] files = res.getStringArray(defaultItemsResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // The expander starts from the current playlist's items and folder.
                    playlistExpander.items.addAll(playlist.items);
                    playlistExpander.folder = playlist.folder;
                    playlistExpander.description = playlist.description;
                    playlistExpander.image = playlist.image;
                    playlistExpander.creator = playlist.creator;
                    playlistExpander.info = playlist.info;
                    expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        // A cancel during addTracks or build is reported even if build returned a playlist. In
        // that case neither AudioService nor listeners receive the expanded result.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The order is: notify AudioService, then broadcast, which replaces currentPlaylist,
            // then optionally save. The save moves the status on to SAVED or ERROR_SAVING.
            AudioService.onPlaylistExpanded(expanded);
            broadcastPlaylistExpanded(expanded);
            if (saveAfterExpanding) {
                savePlaylist(expanded, fileName);
            }
        } else {
            // Also reached when getResources returned null and nothing was built.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }


    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * The field and the stored preference are always updated together, so the broadcast status
     * extra and readStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        savePlaylistStatus(PREF_STATUS, newStatus);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored, for example before the service has
     * first run.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replacing the playlist here changes what the next SAVE or EXPAND intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply. This blocks the worker briefly but
                // makes the new status visible to readStatus before the job continues.
                editor.commit();
            }
        }
    }

    /**
     * The service and the static readers both open this file name, so they must use the same one.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev278432.app406510.Radio140768.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Command actions and broadcast actions share this prefix. Extras use a different prefix,
     * EXTRA_PREFIX, and senders must match each one exactly.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio140768.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Exposes the prefix that all command and broadcast action strings start with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
