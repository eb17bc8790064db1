/*
 * Runs load, expand and save requests for one shared playlist, one at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Each status is kept both in an
 * instance field and, under the key STATUS, in private shared preferences, so the static checks
 * can read it without a service instance. A loaded or expanded playlist replaces the static
 * currentPlaylist before its broadcast is sent. EXPAND builds on whatever currentPlaylist holds,
 * so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is handled on the main thread
 * in onStartCommand, where it can flag the loader or expander that the worker is still running.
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

// Manages the current playlist in the background:
// - loading a playlist from a file
// - expanding the current playlist with tracks from string-array resources
// - saving a playlist to a file
// - providing notifications to other app components so they can pick up
//   the current playlist from the manager in a timely fashion
public class Radio86592_PlaylistManager extends IntentService {
	

	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread. broadcastError copies this field into its STATUS extra, so setStatus must run
	 * before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives the service instance, which is destroyed once its queue is empty;
	 * other components read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// required no-arguments constructor
	public Radio86592_PlaylistManager() {
		super("Radio86592_PlaylistManager");
	}
	
	
	// public static intent-creation methods
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component plus the LOAD action routes this intent to the LOAD branch of
		// onHandleIntent.
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.action.LOAD",
								   null, context, Radio86592_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		// 0 = no age limit
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Both the action strings and the broadcast strings begin with this prefix, but the extra keys
	 * do not, because they lack the Radio86592 segment.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.";
	}

	/**
	 * These are assigned on the worker thread and touched from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance, so later LOAD or EXPAND
	 * intents handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
    /**
     * Returns null when the load is cancelled, fails, is missing or is stale; on cancel the status
     * stays LOADING, and a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null) {
    		return null;
    	}
    	
    	try {
    		// The time is taken before loading starts, so the age is measured from when the load
    		// began.
    		long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
    		if (playlistLoader.isCancelled()
					|| playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
    		// do not keep a playlist that is older than specified maxAge
    		// maxAge of 0 is infinity
			long age = now - playlistLoader.timestamp;
			// With maxAge 86400000 and a timestamp two hours old, age is 7200000, so the playlist
			// is kept; a timestamp in the future gives a negative age and counts as STALE.
			if (maxAge > 0
					&& (age < 0 || age > maxAge)) {
    			setStatus(PlaylistStatus.STALE);
    			return null;
    		}
    		// AudioService gets the playlist here, before onHandleIntent stores it in
    		// currentPlaylist and broadcasts it.
    		playlist = playlistLoader.getPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// This is caught ahead of IOException, its superclass, so a missing file reports
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }

    // PREFERENCES
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Stored values come only from saveStatus via name(), so valueOf receives a
				// constant name unless that constant is later removed from the enum.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private LocalBroadcastManager broadcastManager;
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast method can rely on this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This takes the current field value, so callers set the failure status first.
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(key, status.name());
		        // commit writes synchronously, so the new status is stored before the handler
		        // moves on to its next step.
		        editor.commit();
	        }
		}
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	// This lets other code supply the template that an EXPAND request builds on.
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// Null or empty input is rejected up front, with ERROR_SAVING and an error broadcast, and
    	// no loader is created.
    	if (playlist == null
    			|| filename == null
    			|| "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// The loader is wrapped around the given playlist so it can write it; keeping it in the
    	// field lets CANCEL and onDestroy reach it.
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
    	if (playlistLoader == null) {
    		return;
    	}
    	try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field serves this instance, while the preference serves the static readers.
		saveStatus("STATUS", status);
    }
    
    // static accessor methods
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	// This reads preferences rather than the field, so it reflects the last persisted status
    	// even after the service has been destroyed.
    	PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving.
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
    }
    
    
    @Override
	public void onDestroy() {
    	// While the status is SAVING, the loader is left alone so the write can finish.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistLoader != null
    				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	// A pending or running expansion is cancelled whatever the status is.
    	if (playlistExpander != null
    			&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			 
	        if ("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.action.LOAD".equals(action)) {
	        	// LOADING is persisted before validation, so isLoading turns true as soon as the
	        	// request is taken up.
	        	setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
	        	// When the extra is absent, the default 86400000 ms is 24 hours; createLoadIntent
	        	// always supplies 0, which means no limit.
	        	long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	if (filename == null
	        			|| "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
				Playlist playlist = loadPlaylist(filename,maxAgeMillis);
	            // This is checked after loadPlaylist returns, so a CANCEL that arrives during the
	            // load overrides any result and sends an error broadcast.
	            if(cancelled
	            		|| (playlistLoader != null && playlistLoader.isCancelled())
	            		|| (playlistExpander != null && playlistExpander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
				if (playlist != null) {
					if (playlist != null) {
						// broadcast PLAYLIST_LOADED
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sendBroadcast, so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
	        		return;
	        	}
				Intent broadcastIntent = new Intent();
				// This is reached when loadPlaylist returned null without a cancel; the STATUS
				// extra tells receivers why, for example STALE or NOT_FOUND.
				broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);

			} else if ("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.action.EXPAND".equals(action)) {
	        	Playlist playlist = null;
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// A local copy keeps the template fixed even if setCurrentPlaylist replaces the
	        	// static during expansion.
	        	Playlist template = currentPlaylist;
	        	if (template == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	// The id is captured up front so the cancel and error broadcasts below carry the
	        	// template's id.
	        	final String playlistId = template.id;
	        	// Each of the four ids must name a string-array resource, because each one is
	        	// passed to getStringArray.
	        	int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
	        	int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		
	        	String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
	        	boolean save = false;
	        	// A null filename still lets the flag through; savePlaylist then rejects it with
	        	// ERROR_SAVING.
	        	if (!"".equals(filename)) {
	                save = intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	}
	        	
	        	if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, template.id);
	        		return;
	        	} else if (template != null) {
					Resources resources = getResources();
		        	if (resources != null) {
		    			playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);
		    			if (playlistExpander != null) {
		    				String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
		        			// The metadata is copied from the template, so the expanded playlist
		        			// keeps its creator, image, description and info and adds the new
		        			// tracks.
		        			playlistExpander.creator = template.creator;
		        			playlistExpander.image = template.image;
		        			playlistExpander.description = template.description;
		        			playlistExpander.info = template.info;
		        			playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		    			}
		        	}
	        	}
	            // A cancel that arrives while tracks are being added is reported as
	            // CANCELLED_EXPANDING instead of producing a result.
	            if(playlistExpander != null
	            		&& playlistExpander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	            	return;
	            }
	        	if (playlist != null) {
			        setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so that receivers of PLAYLIST_EXPANDED
						// read the expanded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
			        // Saving comes after the broadcast, so the persisted status then moves on from
			        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			        if (save) {
			        	savePlaylist(playlist, filename);
			        }
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
			} else if ("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.action.SAVE".equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
			
	        	// This saves whatever currentPlaylist holds at the time; a null value ends in
	        	// ERROR_SAVING.
	        	Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");			
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread as soon as the intent arrives, so it can flag work that
			// the worker thread is still running.
			if("net.mivorio.dev278432.app406510.Radio86592.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
	    // The CANCEL intent is still passed to the base class and queued, but it matches no action
	    // in onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
}
