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
 * IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome by local broadcast. Every status change is also stored in
 * SharedPreferences, so readStatus and the is* helpers work without binding to the service.
 */
public class Radio77677_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
	
	// Keys to PlaylistManager's SharedPreferences file
	private static final String STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single intent and a single service instance. It is shared with
	 * other classes through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;  // the most recently loaded or expanded playlist
	
	private volatile Playlist.PlaylistLoader playlistStore;  // retain reference to the active loader so a cancel can reach it
	private volatile Playlist.PlaylistExpander playlistExpander;  // retain reference to the active expander so a cancel can reach it
	/**
	 * Never cleared in this instance. Once set, every later load or expand handled by the same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;  // true once onStartCommand has received an intent with ACTION_CANCEL
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio77677_PlaylistManager() {
		super("Radio77677_PlaylistManager");
	}

	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, so a saved file of any age
	 * is accepted. Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Return load intent initialized for given filename, with MAX_AGE of zero.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio77677_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Matches the ACTION_ and BROADCAST_ constants only; the EXTRA_ keys lack the "Radio77677."
	 * segment.
	 */
	public static String getActionPrefix() {
		// Return prefix used in action strings.
		return "net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.";
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, and also when the load was
	 * cancelled or interrupted. A cancel leaves the status as LOADING; an interrupted load sets
	 * ERROR_LOADING. The loader is kept in a field so onStartCommand or onDestroy can cancel it
	 * mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// Check for a playlist that is too old.
				long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
					long ageMilliseconds = timeNow - playlistStore.timestamp;
					// A max age of zero or less disables the check. With the default 86,400,000
					// ms, a file modified 25 hours earlier has an age of 90,000,000 ms and is
					// STALE. A modification time in the future gives a negative age and is also
					// STALE.
					if ((maxAgeMilliseconds > 0) && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until saveStatus has written a value. The preference file name must match
	 * the one used in saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Read the last saved status from SharedPreferences.
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager", MODE_PRIVATE);
		if ((sp != null) && (sp.contains(STATUS))) {
			String statusStr = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			st = PlaylistStatus.valueOf(statusStr);
		}
		return st;
	}

	private void broadcastSaved(String filename) {
		// Broadcast that a playlist has been saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast that an error has occurred.
	 * @param filename PlaylistManager EXTRA_FILENAME to pass in broadcast result.  May be null.
	 * @param playlistId Playlist EXTRA_PLAYLIST_ID to pass in broadcast result.  May be null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever error state the caller set just before, so receivers can tell the kind
		// of failure.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String statusKey, PlaylistStatus playlistStatus) {
		SharedPreferences sp = getSharedPreferences("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(statusKey, playlistStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				spe.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an error
	 * broadcast. Reassigning playlistStore means a loader from an earlier load can no longer be
	 * cancelled through this field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// Get a playlist store connected to the playlist passed in
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		// must be error condition since didn't save successfully
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Save status in instance variable and SharedPreferences.
	 * @param playlistStatus
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(STATUS, playlistStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Return whether the saved status is EXPANDING.
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		// Return whether the saved status is LOADING or EXPANDING.
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		// Return whether the saved status is SAVING or EXPANDING.
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop any currently running load or expansion activity.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && ((playlistStore.isPending()) || (playlistStore.isRunning()))) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with the intent
	 * that is passed to startService(Intent). When this method returns, IntentService stops
	 * the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The system may pass a null intent when it restarts the service.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// 86,400,000 ms = 24 × 60 × 60 × 1000. createLoadIntent passes 0 instead, which
        	// disables the age check.
        	final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day by default
          
     		if ((filename == null) || ("".equals(filename))) {
        		// Filename required for this operation, so abort.
     			setStatus(PlaylistStatus.ERROR_LOADING);
     			broadcastError(filename, null);
     			return;
        	} else {
        		// Null covers not found, read error, stale and cancelled alike. The status sent in
        		// the NOT_LOADED broadcast tells them apart.
        		Playlist existingPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
        		// Broadcast the result only if neither this service, the loader nor the expander was cancelled.
        		if (!cancelled
        				&& (playlistStore == null || !playlistStore.isCancelled())
        				&& (playlistExpander == null || !playlistExpander.isCancelled())) {
        			if (existingPlaylist == null) {
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcastManager.sendBroadcast(broadcastIntent);
        			} else {
        				// Only a fresh, successful load replaces currentPlaylist; a failed load
        				// leaves the previous one in place.
        				currentPlaylist = existingPlaylist;
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, existingPlaylist.id);
        				broadcastManager.sendBroadcast(broadcastIntent);
        			}
        		} else {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		}
        	}
		} else if (ACTION_EXPAND.equals(action)) {
			// expand the playlist kept from the most recent load
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// The static is read once, so a concurrent setCurrentPlaylist cannot swap the playlist
        	// partway through expansion.
        	Playlist currentPlaylist = Radio77677_PlaylistManager.currentPlaylist;
        	if (currentPlaylist == null) {
        		// Cannot expand a null playlist, so abort.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	} else {
        		// Taken before expansion, so error broadcasts name the playlist that was asked to
        		// expand.
        		String playlistId = currentPlaylist.id;
	        	// Callers must supply all four array ids. 0 is not a valid resource id, and
	        	// getStringArray would throw on it.
	        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);  // only used if expansion succeeds
	        	// An empty filename turns saving off. A null filename does not, and the save then
	        	// ends in ERROR_SAVING.
	        	final boolean saveAfter = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	        	Playlist expandedPlaylist = null;
	        	if (cancelled) {
	        		// Cannot expand if a cancel is pending.
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, currentPlaylist.id);
	        		return;
	        	} else if (currentPlaylist != null) {
	    			Resources resources = getResources();
	    			if (resources != null) {
		    			// Kept in a field so a cancel from onStartCommand or onDestroy can reach
		    			// the expander while expand runs.
		    			playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		    			if (playlistExpander != null) {
		    				String[] urlStrings = resources.getStringArray(filesResId);
		    				
		    				String[] titles = resources.getStringArray(titlesResId);
		    				
		    				String[] descriptions = resources.getStringArray(descriptionsResId);
		    				
		    				String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
		    				
		    				// The metadata is copied across because the expander is built only
		    				// from the id and name.
		    				playlistExpander.description = currentPlaylist.description;
		    				playlistExpander.info = currentPlaylist.info;
		    				playlistExpander.image = currentPlaylist.image;
		    				playlistExpander.creator = currentPlaylist.creator;
		    				
		    				expandedPlaylist = playlistExpander.addTracks(urlStrings, titles, descriptions, trackTypeStrings).build();
		    		    }
	    			}
	        	}
        		// Cancellation takes priority over a result, so nothing expanded is broadcast
        		// after a cancel.
        		if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	} else if (expandedPlaylist != null) {
            		// notify listeners and save playlist at caller's discretion
            		setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
                		// keep the expanded playlist and broadcast its id
            			Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// From here on, ACTION_SAVE and any later ACTION_EXPAND operate on the
                		// expanded version.
                		Radio77677_PlaylistManager.currentPlaylist = expandedPlaylist;
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
                	}
            		// The save runs after the EXPANDED broadcast, so listeners hear about the
            		// expansion even if the save then fails.
            		if (saveAfter) { savePlaylist(expandedPlaylist, filename); }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds, loaded or expanded. A null playlist ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand(Intent, int, int), which is called before the queued intent reaches this method
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread when startService is called, before the intent is queued. This
    	// lets a cancel reach a load or expansion already running on the worker thread instead of
    	// waiting behind it.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    		// Set before touching the loader or expander, so onHandleIntent still sees the cancel
    		// if either has already finished.
    		cancelled = true;
    		// Stop any currently running load or expansion activity.
    		if ((playlistStore != null)) {
    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		stopSelf();
    	}
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
