/*
 * Runs playlist work (load from a file, expand with tracks from resource arrays, save to a file)
 * on the IntentService's worker thread, one intent at a time, and reports each outcome as a local
 * broadcast. onHandleIntent dispatches by action; loading goes through loadPlaylist, expanding
 * builds a new playlist from the static current playlist, and saving goes through savePlaylist.
 * Each step updates a status that is kept both in a field, read by the broadcasts, and in shared
 * preferences, read by the static query methods. Cancel intents are handled in onStartCommand on
 * the main thread, which sets volatile flags that the worker checks after each long step.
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

public class Radio170295_PlaylistManager extends IntentService {
        
    public Radio170295_PlaylistManager() {
        super("Radio170295_PlaylistManager");
    }
    
	/**
	 * Action and broadcast names are built on this prefix, but the extras use their own prefix at
	 * EXTRA_PREFIX, so receivers should use these constants rather than rebuilding the strings.
	 */
	public static String getPackagePrefix() {
		return "net.mivorio.dev278432.app406510.Radio170295.PlaylistManager.";
	}
	
	static final String ACTION_LOAD = getPackagePrefix()+"action.LOAD";

    static final String ACTION_EXPAND = getPackagePrefix()+"action.EXPAND";
    
    static final String ACTION_SAVE = getPackagePrefix()+"action.SAVE";
    
	static final String ACTION_CANCEL = getPackagePrefix()+"action.CANCEL";

    static final String BROADCAST_PREFIX = getPackagePrefix()+"broadcast.";
    
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
	
    static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; the one-day default applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio170295_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * This is volatile because the main thread (onStartCommand, onDestroy) reads it while the
     * worker assigns it. savePlaylist also reuses this field for the loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader loader; // only one loader at a time
    
    private volatile Playlist.PlaylistExpander expander; // there's only one expander at a time
	
    /**
     * This is static, so it outlives a service instance. The broadcast methods set it before
     * sending, so a receiver calling getCurrentPlaylist sees the new playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Only a cancel intent sets this flag, and a new service instance starts with false.
     */
    private volatile boolean cancelled = false;
    
    /**
     * The broadcasts read this in-memory copy; other components read the copy persisted by
     * saveStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Returns UNKNOWN when no status was ever stored. A stored string that matches no constant
     * name makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN; 
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev278432.app406510.Radio170295.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * commit() writes synchronously on the calling thread. Every setStatus call is reached from
     * onHandleIntent, so that thread is the worker.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.Radio170295.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Updates the field and the preferences together, so the broadcasts and getStatus report the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding also counts as loading and, in isSaving, as saving, because an expand builds a
     * playlist and may end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
    	Radio170295_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader from savePlaylist, so it is not
        // marked cancelled then. The expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    // The loader is cancelled by setting its state directly, whereas the expander
                    // is cancelled through cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
	    	final String action = intent.getAction();
	    	if(ACTION_LOAD.equals(action)) {
	    		// LOADING is stored before the filename is checked, so observers see a load start
	    		// even when it fails at once.
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is reported as ERROR_LOADING. When the filename is
                // null, the error broadcast has no filename extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
	    		// Cancellation is checked after the load returns. A cancel intent sets the flag
	    		// and cancels whichever workers exist, so any one of the three conditions counts.
	    		if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    		    setStatus(PlaylistStatus.CANCELLED_LOADING);
			        broadcastError(filename, null);
	    		} else if(playlist != null) {                    
	    		    broadcastPlaylistLoaded(filename, playlist);
	    		} else {
	    		    // Not cancelled and no playlist: loadPlaylist has left the reason in status
	    		    // (STALE, NOT_FOUND or ERROR_LOADING), and the broadcast carries it.
	    		    broadcastPlaylistNotLoaded(filename);
	    		}
	    	} else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if(playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 and is passed straight to getStringArray, which throws
                    // for an id that names no array, so the sender must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this check. With the save flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING after EXPANDED has already been
                    // broadcast.
                    if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                    Playlist expandedPlaylist = null;
                    // If a cancel arrived before this intent was handled, the expansion is skipped
                    // entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander is built with the source playlist's id and title. The
                            // four arrays are handed to addTracks together, in files, titles,
                            // descriptions, types order.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // carry the playlist's own properties over to the expanded one
                                expander.creator = playlist.creator;
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // This is checked again after build, because a cancel can arrive from the main
                    // thread while the tracks are being added.
                    if((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(expandedPlaylist != null) {
                        // The order is: store EXPANDED, notify AudioService, then broadcast, which
                        // also replaces the current playlist. The save uses expandedPlaylist
                        // directly.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if(save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
	    	} else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
	    	} else if(ACTION_CANCEL.equals(action)) {
	    	    // cancelling is handled in onStartCommand
	    	}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
	    	final String action = intent.getAction();
	    	// Service.onStartCommand runs on the main thread before the intent is queued, so a
	    	// cancel takes effect while the worker is busy with an earlier intent. The cancel
	    	// intent is still passed to super and later reaches the empty branch in
	    	// onHandleIntent.
	    	if(ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if(loader != null)
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if(expander != null)
	    			expander.cancel();
	    		// Once the service stops, onDestroy also cancels whatever is still pending or
	    		// running.
	    		stopSelf();
	    	}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns the playlist only when it is loaded, not cancelled, not failed and fresh; otherwise
     * it returns null and the status holds the reason. If the load is cancelled without failing,
     * the status stays LOADING and the caller reports the cancellation.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 with a timestamp 25 hours old gives an age of
                    // 90,000,000, which is more than maxAge, so the result is STALE and null. A
                    // timestamp in the future gives a negative age and is also STALE. A maxAge of
                    // 0 or less accepts any age.
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(loader.hasFailed()) {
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
        
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        // The current playlist is replaced before the broadcast goes out, so receivers can fetch
        // it at once.
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries the reason the playlist was not loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if(expandedPlaylist != null) {
            Intent intent = new Intent();
            // The expanded and saved action names are built inline from BROADCAST_PREFIX rather
            // than from constants, so receivers must match these suffixes.
            intent.setAction(BROADCAST_PREFIX+"PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX+"PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status extra is always present; the filename and playlist id extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel or onDestroy refers to this saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here on success skips the error path below. An IOException falls
                // through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


}
