/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the working playlist in a static field that callers can read and replace, and reports each
 * outcome as a local broadcast. Loading reads a named file through a PlaylistLoader and rejects it
 * when older than a maximum age. Expanding builds a fuller playlist from four string-array
 * resources through a PlaylistExpander and can save it afterwards. Saving writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, which static helpers read back. Cancel requests act in onStartCommand, so they
 * reach the loader and expander while the worker is still busy.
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

public class Radio190209_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.action.LOAD"; 
	private static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.action.CANCEL"; 
	private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.ERROR";
	/**
	 * Sent when loading yields no playlist; it carries the status that explains why.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
			"net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_FILENAME = 
			"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";

	/**
	 * A value of zero or less turns off the age check in loadPlaylist; a missing extra means one
	 * day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = 
			"net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS"; 
	private static final String EXTRA_PLAYLIST_ID = 
			"net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID"; 
	
	private static final String EXTRA_FILES_RES_ID = 
			"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = 
			"net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

	/**
	 * Preferences file holding the last status under STATUSPREF, stored as the enum constant's
	 * name.
	 */
	private static final String PLAYLISTMANAGERPREFS = "net.mivorio.dev278432.app406510.Radio190209.PlaylistManager"; 
	private static final String STATUSPREF = "STATUS";  

	/**
	 * Static, so it outlives any one service instance. Load and expand replace it only on success,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in a field, not a local, so the main thread can cancel the running load or see that a
	 * save is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Never cleared in this instance, so once a cancel arrives, every later load or expand in the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
   
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.";
	}

    /**
     * Sets the maximum age to 0, so a file loaded through this intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio190209_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    public Radio190209_PlaylistManager() {
        super("Radio190209_PlaylistManager");
    }

	@Override
	public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every result goes out through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		/* Saving is left to finish; a pending or running load is cancelled.
		 */ 
		if (status != PlaylistStatus.SAVING 
				&& playlistLoader != null 
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Sets the loader state directly, so the worker sees isCancelled() once load()
			// returns.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Normally have no action here as just want the Intent to be queued up for processing
		 * in onHandleIntent. However, want separate cancel option or it may not get processed
		 * until finished with whatever action it's currently processing.
		 */
		boolean cancelRequested = intent != null && ACTION_CANCEL.equals(intent.getAction());
		// This runs on the main thread before the intent is queued, so the flags change at once
		// instead of after the current job.
		if (cancelRequested) {
			this.cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; when the worker reaches it, onHandleIntent does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
     * All work is done in onHandleIntent, which is called on a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it widens to
                // long.
                final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default to 1 day
				// An empty or missing name fails at once. broadcastError leaves out a null file
				// name, and the ERROR status goes with it.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				
				// && binds tighter than ||, so this reads: the service flag, or a cancelled
				// loader, or a cancelled expander.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					// Cancelled while loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
                    return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only here, after a successful load that was
						// not cancelled.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
                
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from whatever the last load, expand or setCurrentPlaylist left here.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// All four resource ids must be supplied. The default 0 is not a valid resource,
				// and getStringArray would throw for it.
				int originalResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string blocks the save here. A missing name still passes, and
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
					!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				String unexpandedId = unexpandedPlaylist.id;
				
				Playlist playlist = null;
				// Checked before the resources are read, so a cancel that comes before this job
				// skips the whole build.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
					return;
                    
				} else if (unexpandedPlaylist != null) {
					Resources resources = getResources();
                    if (resources != null) {
						// Stored in the field so onStartCommand or onDestroy can cancel it during
						// addTracks or build.
						playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (playlistExpander != null) {
							String[] original = resources.getStringArray(originalResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = 
								resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the metadata across first, so the expanded playlist keeps the
							// description, creator, info and image of the source.
							playlistExpander.description = unexpandedPlaylist.description;
							playlistExpander.creator = unexpandedPlaylist.creator;
							playlistExpander.info = unexpandedPlaylist.info;
							playlistExpander.image = unexpandedPlaylist.image;
							playlist = playlistExpander.addTracks(original, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during the build takes priority over a result, even one that is not
				// null.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Cancelled while expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
                    
				} else if (playlist != null) {
					// Set before the broadcast, so a receiver that calls isExpanding sees that
					// expansion has finished.
					setStatus(PlaylistStatus.EXPANDED);
					// Passed the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent archivedIntent = new Intent();
						archivedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						archivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						archivedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(archivedIntent);
					}
                    
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
                    
				} else { // Expanded playlist is null				
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
				
            } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this earlier call covers the case where
				// it returns before that point.
				setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
				
            } else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
            }
        }
    }

	/**
	 * These helpers read the status saved in preferences, so other components can call them
	 * without a bound service; the value stays after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentArchived) {
		Radio190209_PlaylistManager.currentPlaylist = currentArchived;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
	
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistLoader so onDestroy sees status SAVING and does not cancel this
			// write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
					
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Covers a null playlist, a null or empty name and an IOException during save(); each
		// reports ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Cancelled
	 * opens set no status here, leaving LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		PlaylistStatus error = null;
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before the load, so a slow read does not add to the measured age.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, fileName);
				// A failure after a cancel is not reported as an error, so a cancelled load leaves
				// the status at LOADING.
				if (playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
					error = PlaylistStatus.ERROR_LOADING;
				}
				
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					// Example: now 100,000 and timestamp 40,000 give an age of 60,000; with a
					// maximum of 50,000 the file is STALE. A timestamp later than now gives a
					// negative age and is also STALE.
					long ageMillisecs = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0
							|| ageMillisecs > maxAgeMillisecs) 
						) {
						/* Too old or clock wound backwards.
						 */
						setStatus(PlaylistStatus.STALE);
                        // playlist is still null here, so the caller broadcasts not-loaded with
                        // STALE.
                        return playlist;
                    }

                    playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told only about fresh playlists, before the loaded broadcast
					// is sent.
					AudioService.onPlaylistLoaded(playlist);
	            }
				
			} catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
				
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			// Only failures set the status here; FRESH and STALE were already set in the try
			// block.
			if (error != null) setStatus(error);
        }
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = 
			contextWrapper.getSharedPreferences(PLAYLISTMANAGERPREFS, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUSPREF)) {
			// The stored string must be a PlaylistStatus name, which saveStatus ensures; valueOf
			// throws for any other text.
			status = PlaylistStatus.valueOf(
				preferences.getString(STATUSPREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		// Updates the in-memory copy for this instance's broadcasts, then the stored copy for the
		// static helpers.
		this.status = status;
		saveStatus(STATUSPREF, status);
	}

	private void saveStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PLAYLISTMANAGERPREFS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously on the worker thread, so the new status is in
				// storage before the next step or broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent archivedIntent = new Intent();
		archivedIntent.setAction(ACTION_PLAYLIST_SAVED);
		archivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		archivedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(archivedIntent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Includes the current status, so receivers can tell a cancel from a failure and see which
		// step was running.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
