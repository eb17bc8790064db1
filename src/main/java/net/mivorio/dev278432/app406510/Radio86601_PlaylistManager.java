/*
 * Loads, saves and expands a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts. Progress is kept in a status value that is also persisted to private
 * shared preferences, so other components can poll it through readStatus without a service
 * instance. onHandleIntent dispatches on the action: LOAD puts its result into the static
 * currentPlaylist; EXPAND builds a larger playlist from currentPlaylist and string-array
 * resources, and can then save it; SAVE writes currentPlaylist to a file. CANCEL is intercepted on
 * the main thread in onStartCommand. EXPAND and SAVE need currentPlaylist to be filled first, by a
 * LOAD or by setCurrentPlaylist.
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

public class Radio86601_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread replaces it, while onStartCommand and onDestroy read it
     * and mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader ;
    private volatile Playlist.PlaylistExpander expander ;
    /**
     * Static, so it outlives a single service instance and is what EXPAND and SAVE operate on.
     */
    private static Playlist currentPlaylist ;

    private LocalBroadcastManager broadcastManager ;
    /**
     * Mirrors the persisted status, and its name is what error and not-loaded broadcasts carry.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so LOAD and EXPAND intents
     * handled later by the same instance report cancellation.
     */
    private volatile boolean cancelled ;

    private static final String PACKAGE_NAME = "net.mivorio.dev278432.app406510" ;
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Radio86601.PlaylistManager." ;
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

    /**
     * Lets other classes build or match action strings with the same prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Other Intent Extras
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra." ;

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME" ;
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID" ;
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID" ;
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Only read by EXPAND, and only honoured when the filename extra is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    // Broadcasts

    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Radio86601.PlaylistManager.broadcast." ;
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;

    // Shared Preferences

    private static final String MANAGER_PREFERENCES = "net.mivorio.dev278432.app406510.Radio86601.PlaylistManager" ;
    /**
     * Holds the enum constant name of the last status written by setStatus.
     */
    private static final String PREF_KEY_STATUS = "STATUS" ;

    /**
     * Returns the last loaded or expanded playlist, or null if there is none yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and across
     * service instances.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING ;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper) ;
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper) ;
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted. Without this extra, onHandleIntent applies a 24 hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio86601_PlaylistManager.class) ;
        intent.putExtra(EXTRA_FILENAME, filename) ;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
        return intent ;
    }

    public Radio86601_PlaylistManager() {
        super("Radio86601_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;
        SharedPreferences prefs = wrapper.getSharedPreferences(MANAGER_PREFERENCES, Context.MODE_PRIVATE) ;
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String value = prefs.getString(PREF_KEY_STATUS, status.name()) ;
                status = PlaylistStatus.valueOf(value) ;
            }
        }
        return status ;
    }

    /**
     * Every status change goes through here, so the field and the preferences stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus ;
        saveStatus(PREF_KEY_STATUS, newStatus) ;
    }

    private void saveStatus(String key, PlaylistStatus _status) {
        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFERENCES, Context.MODE_PRIVATE) ;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit() ;
            if (editor != null) {
                editor.putString(key, _status.name()) ;
                // commit writes synchronously, so a readStatus call from another component sees
                // the new status as soon as this returns.
                editor.commit() ;
            }
        }
    }

    /**
     * The status name tells receivers which operation failed and how. The filename and playlist id
     * are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent() ;
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name()) ;
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename) ;
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId) ;
        }
        broadcastManager.sendBroadcast(intent) ;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent() ;
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename) ;
        broadcastManager.sendBroadcast(intent) ;
    }

    /**
     * Returns null unless the file loads fresh. For example, with maxAgeMillis 86,400,000 (24 h)
     * and a saved timestamp 25 h before start, age is 90,000,000, so the status becomes STALE and
     * null is returned. If the loader is cancelled without failing, the status stays LOADING and
     * the caller detects the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader() ;
        if (loader == null) {
            return null ;
        }
        Playlist playlist = null ;

        try {
            long start = System.currentTimeMillis() ;
            loader.load(this, filename) ;

            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Age is measured from the time captured before loading, so slow reads don't make
                // a file look older. A negative age, meaning a timestamp in the future, is also
                // treated as stale.
                long age = start - loader.timestamp ;
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE) ;
                        return playlist ;
                    }
                }

                playlist = loader.getPlaylist(this) ;
                setStatus(PlaylistStatus.FRESH) ;
                // AudioService is notified here, before onHandleIntent assigns currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING) ;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND) ;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING) ;
        }
        return playlist ;
    }

    /**
     * A null playlist or an empty or null filename ends in ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the playlist is wrapped in a new loader, which replaces
     * the loader field, so a later cancel or destroy targets this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING) ;
            broadcastError(filename, null) ;
            return ;
        }

        // Set before writing so that onDestroy sees SAVING and leaves the write running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist) ;
        if (loader == null) {
            return ;
        }

        try {
            loader.save(this, filename) ;
            setStatus(PlaylistStatus.SAVED) ;
            broadcastPlaylistSaved(filename) ;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING) ;
            broadcastError(filename, null) ;
        }
    }

    static void setCurrentPlaylist(Playlist _currentPlaylist) {
        currentPlaylist = _currentPlaylist ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this) ;
    }

    @Override
    public void onDestroy() {
        // A loader that is loading is marked cancelled, but one that is saving is left alone while
        // the status is SAVING, so a partly written file is avoided. A running or pending expander
        // is cancelled in every case.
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
            final String action = intent.getAction() ;
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true ;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf() ;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return ;
        }

        final String action = intent.getAction() ;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING) ;
            String filename = intent.getStringExtra(EXTRA_FILENAME) ;
            // The 24 hour limit applies only when the extra is absent; createLoadIntent always
            // sends 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L) ;  // 24 hour default

            if (filename != null && !"".equals(filename)) {

                Playlist playlist = loadPlaylist(filename, maxAgeMillis) ;

                // Cancellation is detected from the instance flag, the loader, or an expander left
                // over from an earlier EXPAND, and any of them turns the load into
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return ;
                }

                if (playlist != null) {                 // Broadcast load success
                    if (playlist != null) {
                        Intent br = new Intent() ;
                        br.setAction(BROADCAST_PLAYLIST_LOADED);
                        br.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before broadcasting, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist ;
                        br.putExtra(EXTRA_FILENAME, filename) ;
                        br.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
                        broadcastManager.sendBroadcast(br) ;
                    }
                } else {        // Broadcast load failure
                    Intent br = new Intent() ;
                    br.setAction(BROADCAST_PLAYLIST_NOT_LOADED) ;
                    br.addCategory(Intent.CATEGORY_DEFAULT) ;

                    // Carries the status loadPlaylist left, letting receivers tell a stale file
                    // from a missing or unreadable one.
                    br.putExtra(EXTRA_STATUS, status.name()) ;
                    br.putExtra(EXTRA_FILENAME, filename) ;
                    broadcastManager.sendBroadcast(br) ;
                }
            } else {        // No Filename, so treat as an error
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the playlist currently held. With none held, it fails
            // at once with ERROR_EXPANDING.
            Playlist source = currentPlaylist ;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured so that the cancellation and error broadcasts below can name the source
            // playlist.
            String playlistId = source.id;
            Playlist playlist ;

            // A CANCEL received earlier by this instance stops the expansion before any work is
            // done.
            if (cancelled) {
                playlist = null ;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source != null) {
                Resources res = this.getResources() ;
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(source.id, source.title) ;
                    if (expander != null) {
                        // Each extra names a string-array resource. A missing extra gives id 0,
                        // which getStringArray rejects with Resources.NotFoundException.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;

                        String[] template_files = res.getStringArray(filesResId) ;
                        String[] track_titles = res.getStringArray(titlesResId) ;
                        String[] track_descriptions = res.getStringArray(descriptionsResId) ;
                        String[] track_types = res.getStringArray(trackTypesResId) ;

                        // Metadata is copied from the source, so the expanded playlist keeps its
                        // description, image, creator and info.
                        expander.description =  source.description ;
                        expander.image = source.image ;
                        expander.creator = source.creator ;
                        expander.info = source.info;
                        // The four arrays are passed as parallel lists describing the tracks to
                        // add.
                        playlist = expander.addTracks(template_files, track_titles, track_descriptions, track_types).build() ;
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            // Catches a cancel that arrived while tracks were being built, and discards the built
            // playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, before currentPlaylist is replaced
                // with the expanded one.
                AudioService.onPlaylistExpanded(playlist) ;
                if (playlist != null) {                 // Broadcast expand success
                    Intent br = new Intent() ;
                    br.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    br.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced only after AudioService has received the
                    // expanded playlist.
                    currentPlaylist = playlist ;
                    br.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
                    broadcastManager.sendBroadcast(br) ;
                }

                // Saving needs both a non-empty filename and the flag. A null filename passes this
                // check but is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = false ;
                String filename = intent.getStringExtra(EXTRA_FILENAME) ;
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename) ;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again after validating, but setting it here first lets
            // pollers see the save as soon as it starts.
            setStatus(PlaylistStatus.SAVING) ;
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)) ;
        } else if (ACTION_CANCEL.equals(action)) {
            // This is handled in onStartCommand()
        }

    }

}
