/*
 * Runs playlist work queued as intents on IntentService's worker thread: loading a playlist file
 * with an optional age limit, expanding the current playlist with tracks from string-array
 * resources, and saving a playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can query progress through the static
 * getters. Results go out as local broadcasts. The static currentPlaylist, replaced by each
 * successful load or expand, is the input to EXPAND and SAVE. CANCEL acts in onStartCommand, ahead
 * of the queue, by flagging and cancelling the running loader or expander.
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

public class Radio86809_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the persisted status under KEY_STATUS; saveStatus writes it and
     * getStatus reads it.
     */
    public final static String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio86809.PlaylistManager";


    /** Key for storing current status in preferences */
    public final static String KEY_STATUS = "STATUS";

    /** Intent actions */
    public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    /**
     * getActionPrefix returns a literal and reads no field, so these static initializers do not
     * depend on declaration order.
     */
    public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

    /** Intent broadcasts */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

    /** Intent extras */
    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys use their own fixed prefix, not getActionPrefix; the four RES_ID extras name the
     * string-array resources that EXPAND reads.
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    /**
     * Age limit for LOAD; zero or a negative value skips the check, and an absent extra means
     * DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Evaluates to 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L*60L*60L*1000L;  // 24 hours

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio86809.PlaylistManager.";
    }

    /**
     * Shared by all instances and callers through the static accessors; the loaded and expanded
     * broadcasts replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * onStartCommand and onDestroy use these on the main thread while onHandleIntent sets them on
     * the worker thread; volatile makes each write visible to the other thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL and not cleared anywhere in this class, so later LOAD intents, and EXPAND
     * intents that find a current playlist, handled by this same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Every broadcast goes through this manager and so stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio86809_PlaylistManager() {
        super("Radio86809_PlaylistManager");
    }

    /**
     * Because the age extra is 0 here, a playlist loaded through this intent is never reported
     * STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio86809_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns the playlist on success and null otherwise, with the reason left in status: FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING. It replaces playlistLoader, which onStartCommand and
     * onDestroy use to cancel the load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // now is taken before load runs, so time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // On cancel no status is set here, so the caller's LOADING status is left as it was.
            // A failure sets ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds the limit and the result is STALE; a timestamp later than now gives a
            // negative age and is also STALE.
            long age = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than a field, so it answers even with no service instance
     * alive; UNKNOWN when nothing is stored. valueOf expects an enum name, which is what
     * saveStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, playlistLoader is the one savePlaylist made for writing, so it
        // is left alone; a loader still reading is marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
                long maxAgeMillis;
                // LOADING is stored before any check so isLoading is true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends the request; broadcastError leaves a null filename
                // out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Besides the flag, this checks the loader and any expander left from an earlier
                // EXPAND; a cancelled load comes back with status still LOADING, and
                // CANCELLED_LOADING replaces it here.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander!= null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Receivers read the reason, such as STALE or NOT_FOUND, from the status
                    // extra.
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveFilename;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                String id = null;
                Playlist expanded = null;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever a previous load, expand or setCurrentPlaylist left
                // here; with none it fails at once.
                playlist = Radio86809_PlaylistManager.currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                id = playlist.id;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename; a null filename passes this
                // test, but savePlaylist then reports ERROR_SAVING.
                saveFilename = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before the resource arrays are read, so a CANCEL that arrived earlier
                // stops this request before any work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the original's source, description, image
                            // and creator.
                            playlistExpander.source = playlist.source;
                            playlistExpander.description = playlist.description;
                            playlistExpander.image = playlist.image;
                            playlistExpander.creator = playlist.creator;

                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked even when expanded is non-null, so a cancel that lands during expansion
                // discards the result.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                // The expanded broadcast goes out and replaces currentPlaylist before any save
                // starts; the save then moves status through SAVING to SAVED or ERROR_SAVING and
                // sends its own broadcast.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (saveFilename) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                String filename;

                // savePlaylist sets SAVING again, and reports ERROR_SAVING if currentPlaylist is
                // null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                playlist = Radio86809_PlaylistManager.currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            // The work for CANCEL was done in onStartCommand when it arrived, so nothing is left
            // for the queue.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it, so a CANCEL reaches
     * a loader or expander that is busy in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After stopSelf, onDestroy cancels anything still running; the CANCEL intent is
                // still passed to super below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Informs the UI of the loaded playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent;
        if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing a loaded playlist also makes it the current one for later EXPAND and SAVE
            // requests.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent;
        if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the one it was built from as currentPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name tells receivers which failure or cancellation happened; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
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

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a getStatus right after sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Stores a loader wrapping the playlist in playlistLoader, which onDestroy skips while status
     * is SAVING. Success returns early with SAVED; a null playlist, a null or empty filename, or
     * an IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change in this class passes through here, keeping the field used by broadcasts
     * and onDestroy in step with the copy the static getters read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(KEY_STATUS, status);
    }
}
