/*
 * Runs playlist loading, expansion and saving as queued background work, keeps the playlist
 * currently in use, and reports each outcome to the app through local broadcasts. Each request is
 * an Intent whose action is getActionPrefix() plus one of the ACTION_ suffixes. Loading reads a
 * file through a PlaylistLoader and checks its age. Expanding builds a new playlist from the
 * current one plus four string-array resources and can then save it. Saving writes the current
 * playlist to a file. Every status change is mirrored into SharedPreferences so that other
 * components can query progress through the static helpers, and a cancel request sets volatile
 * flags that the worker checks after each step.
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

public class Radio87533_PlaylistManager extends IntentService {

    /**
     * Action suffixes only; the full action is the prefix plus the suffix, e.g.
     * "net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.action.LOAD".
     */
    public static final String ACTION_LOAD = "action.LOAD";
    public static final String ACTION_SAVE = "action.SAVE";
    public static final String ACTION_CANCEL = "action.CANCEL";
    public static final String ACTION_EXPAND = "action.EXPAND";
    
    /**
     * Broadcast actions are built the same way, prefix plus suffix, and every broadcast also
     * carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent, onHandleIntent uses 86400000 ms (one day); a value of 0 or less
     * disables the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Name of the preferences file holding the last status under KEY_STATUS, stored as the enum
     * constant's name().
     */
    public static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio87533.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";
    
    /**
     * Static, so it outlives a single service instance and links the steps: load sets it, expand
     * reads and replaces it, save writes it out.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * A new loader or expander is created for each operation and kept here so that cancellation
     * reaches the one currently running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public Radio87533_PlaylistManager() {
        super("Radio87533_PlaylistManager");
    }
    
    /**
     * Creates an Intent for loading a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio87533_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio87533.PlaylistManager.";
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
     * then records which of these it was, except for cancelled, which leaves it unchanged. A
     * failed load records ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load(), so the time spent reading the file is not
                // counted in the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a timestamp one hour old with maxAge 86400000 gives age 3600000,
                    // which is FRESH. A timestamp in the future gives a negative age, which counts
                    // as STALE.
                    long age = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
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
    
    /**
     * Reads the persisted status rather than the field, so it works from any component even when
     * no service instance exists. It returns UNKNOWN when nothing has been stored; a stored string
     * that is not an enum name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
           playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast the Intent.
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The error broadcast always carries the current status name, so receivers can tell which
     * failure happened; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast the Intent.
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // written before the next step of the operation runs.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
     * error broadcast; an IOException ends the same way. Only a successful save returns early with
     * SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Every status transition goes through here, which keeps the field and the persisted copy in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers compare the persisted status only, so they reflect the last recorded
     * transition, including one from an instance that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked CANCELLED unless the status is SAVING, so a
        // save that has already reported SAVING is left alone.
        if(status != PlaylistStatus.SAVING && playlistLoader != null) {
            if(playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null) {
            if(playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one queued Intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // A missing or empty filename ends with ERROR_LOADING and an error broadcast; no
                // NOT_LOADED broadcast is sent in this case.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // This check runs after the load, so a cancel that arrives during the read
                // discards any playlist read. A cancelled flag, a cancelled loader or a cancelled
                // expander each leads to CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    
                    // Broadcast event if the playlist was successfully loaded.
                    if (playlist != null) {
                        // Create an intent with some data to identify the action.
                        Intent broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Keep the playlist and broadcast its id and the filename that it was loaded from.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        // Broadcast the Intent.
                        broadcastManager.sendBroadcast(broadcastIntent);                
                    }
                        
                } else {
                    // Broadcast failure to load playlist with status and filename but no playlist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist recorded, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                String currentPlaylistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier load or setCurrentPlaylist; without
                // one it ends with ERROR_EXPANDING and an error broadcast with no id.
                Playlist source = currentPlaylist;
                Playlist expanded = null;
                if(source != null) {
                    currentPlaylistId = source.id;
                    // Each missing id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is true and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources(); 
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                                if (playlistExpander != null) {
                                    // The four arrays are passed to addTracks together. The new
                                    // playlist keeps the source's id, title, description, shuffle
                                    // and repeat modes and image.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    expander.description = source.description;
                                    expander.shuffleMode = source.shuffleMode;
                                    expander.repeatMode = source.repeatMode;
                                    expander.image = source.image;
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    
                    // A cancel that arrives while the expander is building is only seen here, so
                    // any expanded result is dropped with CANCELLED_EXPANDING.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        
                        // Broadcast event if the playlist was successfully expanded.
                        if (expanded != null) {
                            // Create an intent with some data to identify the action.
                            Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Keep the expanded playlist and broadcast its id.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            
                            // Broadcast the Intent.
                            broadcastManager.sendBroadcast(broadcastIntent);                
                        }
                        // When saving follows, the persisted status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if(save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                // SAVING is recorded even when savePlaylist then rejects the inputs and moves
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist source = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(source, filename);
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the Intent arrives, so a cancel
        // reaches the running loader and expander at once instead of waiting in the queue. super
        // still queues the cancel Intent, and onHandleIntent does nothing with it.
        if(intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
