/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, records each
 * step as a PlaylistStatus and announces results through LocalBroadcastManager. Each intent passes
 * first through onStartCommand on the main thread, where a cancel request flags the running loader
 * or expander, and is then queued to onHandleIntent, which dispatches on the action. A successful
 * load or expand stores the result in the static currentPlaylist, which later expand and save
 * requests read. setStatus writes every status to both a volatile field and SharedPreferences, so
 * the static readStatus helpers let other components query progress without binding to the
 * service.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio188170_PlaylistManager extends IntentService {

	/**
	 * All action and broadcast names share the prefix returned by getActionPrefix, so senders and
	 * receivers must use these full strings, not the short suffixes.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio188170.PlaylistManager";
	static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read these fields.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on the main thread and polled by the worker between steps.
     */
    private volatile boolean cancelRequested;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance; replaced after a successful load or
     * expand or by setPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    
    public Radio188170_PlaylistManager() {
        super("Radio188170_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Creates an Intent to load the playlist without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio188170_PlaylistManager.ACTION_LOAD, null, context, Radio188170_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist, whereas a load intent without this
        // extra gets a one-day limit in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio188170.PlaylistManager.";
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load, setting STALE, NOT_FOUND or
     * ERROR_LOADING first; a cancelled load that did not fail leaves the status at LOADING for
     * onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist list = null;

	long now;
	loader = new Playlist.PlaylistLoader();

	if (loader != null) {
		try {
		    // The time is taken before loading so the age is measured from the start of the
		    // request.
		    now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
			    // Age is start time minus the stored timestamp; with a limit of 86,400,000 ms, a
			    // file written 90,000,000 ms earlier is stale, and a timestamp in the future gives
			    // a negative age, also treated as stale.
			    now = now - loader.timestamp;
				// A max age of zero or less disables the staleness check
				if (maxAgeMillis > 0 && (now < 0 || now > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return list;
				}
				list = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the new playlist before onHandleIntent replaces
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(list);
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

	return list;
}

    /**
     * Reads the persisted status rather than the field, so it works from any context; a missing
     * key gives UNKNOWN, and a stored string naming no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	String status;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
    		status = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(status);
    	}
    	
    	return result;
    }
    
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
    
	/**
	 * The current status name goes in every error broadcast so receivers can tell which failure
	 * occurred; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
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

	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; a null filename skips straight to
	 * ERROR_SAVING, and any IOException ends the same way, each followed by an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
	            	broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
    /**
     * Every status change goes through here so the in-memory field and the stored preference stay
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_NAME_STATUS, status);
    }
    
    static Playlist getPlaylist() {
    	return Radio188170_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Radio188170_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = Radio188170_PlaylistManager.readStatus(context);
		return (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = Radio188170_PlaylistManager.readStatus(context);
		return (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set before any broadcast helper runs, since they all send through it.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
	    // A loader that is saving is left running so the file write can complete; an expander is
	    // cancelled in every state.
	    if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
	    }
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * Handles the load, expand and save actions sent to this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before
                // widening.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
                }
                
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                
                // cancelRequested stays true for the life of this instance, so any later load it
                // handles also ends as cancelled. A failed load sets ERROR_LOADING and falls
                // through to PLAYLIST_NOT_LOADED.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                } else if (newPlaylist != null) {
                	if (newPlaylist != null) {
	                	Intent broadcastMsg = new Intent();
						broadcastMsg.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast so a receiver calling
						// getPlaylist sees the new list.
						currentPlaylist = newPlaylist;
                        broadcastMsg.putExtra(EXTRA_FILENAME, filename);
                        broadcastMsg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastMsg);
                	}
                	return;
                } else {
                	Intent broadcastMsg = new Intent();
					broadcastMsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
	                // Receivers use the status to tell a stale, missing or failed load apart.
	                broadcastMsg.putExtra(EXTRA_STATUS, status.name());
					broadcastMsg.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastMsg);
                	return;
				}
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds on the playlist already in currentPlaylist, so a load or
                // setPlaylist call must come first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                boolean saveAfterExpand = false;
                
            	// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
            	// an id that names no array, so callers must supply all four.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // A null filename also passes this test, in which case savePlaylist later rejects
                // it and sets ERROR_SAVING.
                if (!"".equals(filename)) {
                	saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist newPlaylist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
                } else if (this.getResources() != null) {
	                // The expanded playlist keeps the old id and title. The lines below also carry
	                // over its creator, image, info and description.
	                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String files[] = getResources().getStringArray(filesResId);
						String titles[] = getResources().getStringArray(titlesResId);
						String descriptions[] = getResources().getStringArray(descriptionsResId);
						String trackTypes[] = getResources().getStringArray(trackTypesResId);
						expander.creator = oldPlaylist.creator;
						expander.image = oldPlaylist.image;
						expander.info = oldPlaylist.info;
						expander.description = oldPlaylist.description;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
                }
                
                // Cancellation is checked after build, so a cancel that arrives mid-expansion
                // discards the new list and leaves currentPlaylist unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                	if (newPlaylist != null) {
	                	Intent broadcastMsg = new Intent();
						broadcastMsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
                        broadcastMsg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastMsg);
                	}
                    // The EXPANDED broadcast is already sent, so a save here moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                    	savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and reports
                // a null playlist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
            	Playlist oldPlaylist = currentPlaylist;
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(oldPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        
        if (intent != null) {
            action = intent.getAction();

            // Handled here on the main thread because the worker may be busy with an earlier
            // intent; flagging the loader and expander lets a running job stop, and stopSelf then
            // leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
            	cancelRequested = true;
				if (loader != null) {
					 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
                stopSelf();
            }
        }
		// The superclass queues every intent, so cancel intents also reach onHandleIntent, where
		// they take no action.
		return super.onStartCommand(intent, flags, startId);
	}

}
