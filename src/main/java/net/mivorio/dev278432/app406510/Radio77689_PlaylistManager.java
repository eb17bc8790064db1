/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the status name, filename or
 * playlist id. The status of each step is held in a volatile field and also committed to shared
 * preferences, which the static is...Expanding helpers and getStatus read from any component. The
 * last loaded or expanded playlist is held in a static field that other classes read and replace
 * through the static getter and setter. A cancel intent is handled at once in onStartCommand on
 * the main thread, which flags the service and its current loader or expander; the worker checks
 * these flags once a load or expansion returns. Expanding and saving both work on the current
 * playlist, so a load or a setCurrentPlaylist call has to come first.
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

public class Radio77689_PlaylistManager extends IntentService {
	
	public final static String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77689.PlaylistManager";

	public final static String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager";

	public final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
	public final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
	public final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
	public final static String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_PREFIX + ".action.CANCEL";
	
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/** If true and a non-empty filename is given, save the expanded playlist to that file after expanding. */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long; a value of 0 or less turns off the age check.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Holds the name of a PlaylistStatus, so receivers can turn it back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	public final static String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	
	// Broadcasts sent by this service when loading, saving or expanding finishes.
	public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

	/**
	 * These three are written by onStartCommand on the main thread and read on the worker thread,
	 * hence volatile; each request stores a new loader or expander here.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status that broadcastError and the not-loaded broadcast report;
	 * setStatus keeps it equal to the saved preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all service instances and by callers of getCurrentPlaylist and setCurrentPlaylist;
	 * a successful load or expansion replaces it before its broadcast is sent.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio77689.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

  /**
   * Sets the status of the Playlist Manager.
   */
  private void setStatus(PlaylistStatus status) {
  	this.status = status;
  	// Persisting the status as well lets the static helpers report progress to components that
  	// hold no reference to this service instance.
  	saveStatus(PREF_STATUS_KEY, status);
  }

  /**
   * Reads the status last committed by any instance, falling back to UNKNOWN when none was ever
   * saved, so it needs no running service.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
  	PlaylistStatus status = PlaylistStatus.UNKNOWN;

  	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  	if (null != sharedPreferences && sharedPreferences.contains(PREF_STATUS_KEY)) {
  		status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
  	}
  	
  	return status;
  }

  /**
   * Saves a status value to the preferences.
   */
  private void saveStatus(String name, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (null != prefs) {
    	SharedPreferences.Editor e = prefs.edit();
    	if (null != e) {
    		e.putString(name, status.name());
    		// commit writes synchronously, so a status set just before a broadcast can already be
    		// read through getStatus when the receiver checks it.
    		e.commit();
    	}
    }
  }

  /**
   * Saves a playlist to a file.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips straight to ERROR_SAVING below, with an
    // error broadcast.
    if (null != playlist && null != filename && !"".equals(filename)) {
    	setStatus(PlaylistStatus.SAVING);
    	
      // PlaylistLoader also does the writing; keeping it in the field is why onDestroy has to
      // check for SAVING before it cancels the loader.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (null == playlistLoader) {
      	return;
      }
      try {
      	playlistLoader.save(this, filename);

      	setStatus(PlaylistStatus.SAVED);
      	
      	broadcastPlaylistSaved(filename);
      	
      	return;
			} catch (IOException e) {
				// An IOException falls through to the error path after this block instead of
				// returning.
				e.printStackTrace();
			}
  	}
    // Something went wrong.
  	setStatus(PlaylistStatus.ERROR_SAVING);
  	broadcastError(filename, null);
  }

  /** Broadcasts information about an error encountered while loading, saving, or expanding. */
	private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // status is whatever the failing step just set, such as ERROR_SAVING or CANCELLED_EXPANDING,
    // so one error action serves all three operations.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
	}

	/** Broadcasts that a playlist was written to a file. */
	private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
	}
	
	/** Returns the current playlist. */
  static Playlist getCurrentPlaylist() {
  	return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
  	currentPlaylist = playlist;
  }

  /** Loads a playlist from a file, unless the file is older than maxAgeMillis. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
  		try {
  	  	// Taken before reading, so the file's age is measured from when loading began.
  	  	long loadTimestamp = System.currentTimeMillis();
  	  	playlistLoader.load(this, filename);
  	  	// On a cancelled or failed loader, null is returned. A cancel leaves the status
  	  	// unchanged; a failure sets ERROR_LOADING.
  	  	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    	  	// Example: with maxAgeMillis 86,400,000 and a file stamped two days earlier, fileAge
    	  	// is 172,800,000, so the status becomes STALE and null is returned; a timestamp in the
    	  	// future gives a negative age and also counts as stale.
    	  	long fileAge = loadTimestamp - playlistLoader.timestamp;
    	  	// A maxAgeMillis of 0 or less skips this test, so any file that was read without
    	  	// failure counts as fresh.
    	  	if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
    	  		// The saved playlist is too old.
    	  		setStatus(PlaylistStatus.STALE);
    	  	} else {
  	      	playlist = playlistLoader.getPlaylist(this);
  	      	setStatus(PlaylistStatus.FRESH);
  	      	AudioService.onPlaylistLoaded(playlist);
    	  	}
  	  	} else if (playlistLoader.hasFailed()) {
  	  		setStatus(PlaylistStatus.ERROR_LOADING);
  	  	}
  		} catch (FileNotFoundException e) {
  			// A missing file is reported as NOT_FOUND, not as an error, and the caller then sends
  			// the not-loaded broadcast.
  			setStatus(PlaylistStatus.NOT_FOUND);
  		} catch (IOException e) {
  			e.printStackTrace();
  			setStatus(PlaylistStatus.ERROR_LOADING);
  		}
		}
  	return playlist;
  }
  
  /**
   * These helpers read the persisted status, so they give the last status committed, not proof
   * that a request is running now.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
  	PlaylistStatus status = getStatus(contextWrapper);
  	return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
  	return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
  	PlaylistStatus status = getStatus(contextWrapper);
  	return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created once here; every broadcast relies on it, and onHandleIntent only runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, so load, expand and save requests never overlap, while
		// a cancel can arrive meanwhile on the main thread.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				String filename = null;
				long maxAgeMillis = 0;

				// Committed before the extras are read, so isLoadingOrExpanding reports true while
				// the file is being read.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default, 60 * 24 * 60 * 1000 ms, is one day; createLoadIntent passes 0
				// instead, which turns the age check off.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60l * 24 * 60 * 1000);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loadPlaylist returns because onStartCommand can set these
					// flags on the main thread while the load runs here.
					if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != playlist) {
							if (null != playlist) {
						    Intent playlistIntent = new Intent();
						    
						    playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
						    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

						    // Stored before sending, so a receiver that calls getCurrentPlaylist
						    // sees the loaded playlist.
						    currentPlaylist = playlist;
						    
						    playlistIntent.putExtra(EXTRA_FILENAME, filename);
						    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistIntent);
							}
						} else {
					    Intent playlistIntent = new Intent();
					    playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					    playlistIntent.putExtra(EXTRA_STATUS, status.name());
					    playlistIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistIntent);
						}
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy of the static playlist, so the whole expansion works on one instance
				// even if setCurrentPlaylist is called meanwhile.
				Playlist currentPlaylist = Radio77689_PlaylistManager.currentPlaylist;

				if (null != currentPlaylist) {
					String playlistId = currentPlaylist.id;
					Playlist playlist = null;
					// Each id defaults to 0, and Resources.getStringArray throws for an id it
					// cannot find, so callers must supply all four string-array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than ""; a null filename
					// passes this test and then ends as ERROR_SAVING inside savePlaylist.
					boolean save = false != intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

					// A cancel that arrived before expansion started ends the request here,
					// leaving the current playlist untouched.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (null != currentPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							/// Expand the playlist.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (null != playlistExpander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.folder = currentPlaylist.folder;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.image = currentPlaylist.image;
								playlistExpander.creator = currentPlaylist.creator;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// playlistId was captured before expansion, so error broadcasts name the
					// playlist that was being expanded.
					if ((null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else { 
						if (null != playlist) {
							// EXPANDED is set before any save, so a later SAVING, SAVED or
							// ERROR_SAVING status replaces it.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							
							if (null != playlist) {
						    Intent playlistIntent = new Intent();
						    
						    playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

						    Radio77689_PlaylistManager.currentPlaylist = playlist;
						    
						    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistIntent);
							}
							
							if (save) {
								savePlaylist(playlist, filename);
							}
							
					  } else {
					  	setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
					  }
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				String filename = null;

				// savePlaylist sets SAVING again; a null current playlist or an empty filename
				// ends as ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
  	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
  	// worker is still busy with an earlier request.
  	if (null != intent) {
  		String action = intent.getAction();
  		if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
	    	// The flag stays set for this instance; the loader is marked CANCELLED directly, the
	    	// expander through cancel(), and stopSelf asks for the service to stop.
	    	cancelled = true;
  	  	if (null != playlistLoader) {
  	  		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  	  	}
  	  	if (null != playlistExpander) {
  	  		playlistExpander.cancel();
  	  	}
  			stopSelf();
  		}
  	}
  	
  	// The cancel intent is still queued here, and onHandleIntent then ignores it.
  	return super.onStartCommand(intent, flags, startId);
  }
  
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, because savePlaylist keeps its writer in
		// playlistLoader and a save in progress must not be marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			/// Stop loading the current playlist.
			if (null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	public Radio77689_PlaylistManager() {
		/// Name of the worker thread.
		super("Radio77689_PlaylistManager");
	}

	/**
	 * Returns the same text as ACTION_PREFIX with a trailing dot.
	 */
	public static String actionPrefix() {
		/// Prefix of this service's action strings.
		return "net.mivorio.dev278432.app406510.Radio77689.PlaylistManager.";
	}
	
	/**
	 * Builds an explicit load intent for this service with a max age of 0, so the saved file is
	 * loaded whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio77689_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
    		context, Radio77689_PlaylistManager.class);
		intent.putExtra(Radio77689_PlaylistManager.EXTRA_FILENAME, filename);
  	intent.putExtra(Radio77689_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
  	
  	return intent;
	}

}
