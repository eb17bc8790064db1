/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a larger playlist from the current one
 * plus four string-array resources through Playlist.PlaylistExpander, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, and the static isLoading, isExpanding and isSaving helpers read it back from
 * any context. Results go out as local broadcasts carrying filename, playlist id or status extras.
 * The last loaded or expanded playlist is kept in a static field shared with callers. A CANCEL
 * action is caught in onStartCommand, outside the job queue, so it can reach a job already
 * running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio163121_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status set by this instance; broadcastError reads it, while
	 * static callers read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save; savePlaylist replaces it, and cancellation
	 * writes its state from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by
	 * this same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives the service; it is replaced on a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Shared prefix for action, broadcast and preferences names; the extra keys use a different,
	 * fixed prefix.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.";
	}
	
	public Radio163121_PlaylistManager() {
		super("Radio163121_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status, so callers need no handle on the running service; an expansion
	 * in progress also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;		
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * Returns UNKNOWN when no status was ever written; otherwise the stored enum name is mapped
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name is the action prefix minus its final dot, the same name saveStatus writes
		// to.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handled here on the main thread because onHandleIntent runs queued intents one at a
    	// time, so a cancel waiting in that queue would only run after the current job finished.
    	if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
    		cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
    	}
    	// The CANCEL intent is still queued, but onHandleIntent has no branch for its action, so
    	// it does nothing there.
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	public void onDestroy() {
    	// A loader used for saving is left alone while status is SAVING, so an unfinished save is
    	// not marked cancelled when the service stops.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isPending() || loader.isRunning()) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
    	Intent broadcastIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // When the extra is missing the maximum age is one day: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms; a value of 0 or less skips the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                	// Cancellation wins over the result: even a playlist that did load is dropped
                	// and reported as CANCELLED_LOADING.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		return;
                	}
                	if (playlist != null) {
                		broadcastIntent = new Intent();
                		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// currentPlaylist changes only on success, so a failed or stale load keeps
                		// the previous playlist.
                		currentPlaylist = playlist;
                		broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
                		broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
                	} else {
	                	broadcastIntent = new Intent();
	            		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
	                	// ERROR_LOADING.
	                	broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
	                	broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
	            		broadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else {
                	// A null or empty filename ends the LOAD before any loader is created.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	Playlist expanded = null;
            	if (playlist != null) {
            		// Each resource id falls back to 0 when its extra is missing; the four arrays
            		// are passed to addTracks together.
            		int files_res_id = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titles_res_id = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptions_res_id = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int track_types_res_id = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	
                	String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                	// Only an empty filename turns saving off here; a null filename with the flag
                	// set reaches savePlaylist, which answers with ERROR_SAVING.
                	boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	// A CANCEL that arrived before this point skips the expansion entirely.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
                	} else if (playlist != null) {

                		Resources resources = getResources();
                		if (resources != null) {
                        	// Stored in the field before building, so onStartCommand or onDestroy
                        	// can cancel it while addTracks and build run.
                        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                		if (expander != null) {
	                        	String[] files = resources.getStringArray(files_res_id);
	                        	String[] titles = resources.getStringArray(titles_res_id);
	                        	String[] descriptions = resources.getStringArray(descriptions_res_id);
	                        	String[] trackTypes = resources.getStringArray(track_types_res_id);
	                        	
	                        	// The expanded playlist takes its id and title from the
	                        	// constructor and the remaining metadata from the current
	                        	// playlist.
	                        	expander.creator = playlist.creator;
	                        	expander.description = playlist.description;
	                        	expander.info = playlist.info;
	                        	expander.image = playlist.image;
	                        	expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                		}
                		}
                	}
                	// A cancel during the build is checked only after build returns, and any built
                	// result is then discarded.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
                	}
                	if (expanded != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService gets the expanded playlist. currentPlaylist is replaced
                		// only further down, after expansion succeeded.
                		AudioService.onPlaylistExpanded(expanded);
                		if (playlist != null) {
                    		broadcastIntent = new Intent();
                    		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = expanded;
                    		broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    		broadcastManager.sendBroadcast(broadcastIntent);
                		}
                    	// Saving runs after the broadcast, so listeners first get
                    	// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error, while the status
                    	// moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    	if (save) {
                    		savePlaylist(expanded, filename);
                    	}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlist.id);
                	}
                } else {
                	// No current playlist to expand, so the error broadcast carries neither
                	// filename nor playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE always writes the static current playlist; a null one ends as ERROR_SAVING
            	// inside savePlaylist.
            	Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null on staleness, a missing file, an I/O error, cancellation or loader failure.
     * Each case sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist loadedPlaylist = null;
    	
    	// Kept in the field before load starts so a CANCEL can set its state while load runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loaded = loader.timestamp;
					// Age of the saved data: with start 100,000,000 and timestamp 10,000,000,
					// elapsed is 90,000,000, over the one-day default of 86,400,000, so the result
					// is STALE; a timestamp later than start gives a negative age and is STALE
					// too.
					long elapsed = start - loaded;
					if (maxAgeMillisecs > 0) {
						if (elapsed < 0 || elapsed > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return loadedPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field with a saving loader; with status SAVING, onDestroy does
    		// not cancel it.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
        			loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    			} catch (IOException e) {
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
    		}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);	
    }
    
    /**
     * The STATUS extra comes from the status field, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String expanded_from_id) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		}
		if (expanded_from_id != null) {
			broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", expanded_from_id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Field and preferences are written together so this instance and readStatus report the same
     * status.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
  		saveStatus("STATUS", this.status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// setStatus already sees the new value.
				editor.commit();
			}
		}
	}
    
    /**
     * A MAX_AGE of 0 turns off the age check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Radio163121_PlaylistManager.class);
		intent.setAction(getActionPrefix() + "action.LOAD");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
