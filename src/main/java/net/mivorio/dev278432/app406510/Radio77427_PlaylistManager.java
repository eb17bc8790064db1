/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the work by intent
 * action. Load reads a file through a Playlist.PlaylistLoader and may reject it as stale. Expand
 * builds a new playlist from the current one plus four string-array resources, and can save it
 * afterwards. Save writes the current playlist. Every step records its status in a volatile field
 * and in private shared preferences, and a static field holds the last loaded or expanded playlist
 * for all instances.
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

public class Radio77427_PlaylistManager
		extends IntentService {
	
	/**
	 * Actions use this prefix, while extras use EXTRA_PREFIX, which lacks the Radio77427 segment,
	 * so callers must build keys only through these constants.
	 */
	private static final String ACTION_PREFIX =
			"net.mivorio.dev278432.app406510.Radio77427.PlaylistManager.";
	
	private static final String EXTRA_PREFIX =
			"net.mivorio.dev278432.app406510.PlaylistManager.";
	
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ERROR_ACTION =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * The key text says MAX_AGE, but the value is read as the stale interval in milliseconds.
	 */
	private static final String EXTRA_STALE_INTERVAL_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_SHARED_PREFERENCES =
			"net.mivorio.dev278432.app406510.Radio77427.PlaylistManager";
	private static final String STATUS_KEY =
			"STATUS";
	
	/**
	 * Static, so it outlives each service instance. Load and expand replace it only on success,
	 * and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written only through setStatus, which also persists it. Error and not-loaded broadcasts copy
	 * its name at send time.
	 */
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag this object
	 * while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request in onStartCommand. Load and expand check it to report
	 * CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	public Radio77427_PlaylistManager() {
		super("Radio77427_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Puts 0 as the stale interval, which turns off the age check in loadPlaylist because that
	 * check requires a positive interval. A load intent without the extra instead gets the one-day
	 * default.
	 */
	static Intent createLoadIntent (
			Context aContext, 
			String aPathAndFilename) {
		Intent result = new Intent(
				ACTION_LOAD, 
				null, 
				aContext, 
				Radio77427_PlaylistManager.class);
		result.putExtra(
				EXTRA_FILENAME, 
				aPathAndFilename);
		result.putExtra(
				EXTRA_STALE_INTERVAL_MILLISECS, 
				0L);
		return result;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled. If the reader
	 * cancels without throwing, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist (
			String aPathAndFilename,
			long aStaleIntervalMillisecs) {
		// Stores the new loader in the field before loading, so a cancel arriving mid-load reaches
		// this instance.
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Time is taken before the read, so the age is measured from when the request
				// started. Example: with an interval of 86400000 and a file timestamp 90000000 ms
				// earlier, the age exceeds the interval, the status becomes STALE and null is
				// returned.
				long itsCurrentTimeMillisecs = System.currentTimeMillis();
				playlistFile.load(
						this, 
						aPathAndFilename);
				if (!playlistFile.isCancelled()
						&& !playlistFile.hasFailed()) {
					long itsFileAgeMillisecs = 
							itsCurrentTimeMillisecs - playlistFile.timestamp;
					// A negative age means the file is dated in the future.
					if ((aStaleIntervalMillisecs > 0) 
							&& ((itsFileAgeMillisecs < 0) 
								|| (itsFileAgeMillisecs > aStaleIntervalMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Static so any component can read progress with its own context. It returns UNKNOWN when
	 * nothing has been stored yet. Enum valueOf throws IllegalArgumentException if the stored text
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus (ContextWrapper aContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences itsStatusSharedPreferences = 
				aContext.getSharedPreferences(
					STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (itsStatusSharedPreferences != null
					&& itsStatusSharedPreferences.contains(STATUS_KEY) ) {
			result = PlaylistStatus.valueOf(
					itsStatusSharedPreferences.getString(
							STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so the new value is in preferences before setStatus returns.
	 */
	private void writeStatus(
			String aKey,
			PlaylistStatus aStatus) {
		SharedPreferences itsStatusSharedPreferences = 
				getSharedPreferences(
					STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (itsStatusSharedPreferences != null) {
			SharedPreferences.Editor itsSharedPreferencesEditor =
					itsStatusSharedPreferences.edit();
			if (itsSharedPreferencesEditor != null) {
				itsSharedPreferencesEditor.putString(
						aKey, aStatus.name());
				itsSharedPreferencesEditor.commit();
			}
		}
	}

	private void broadcastSaved(String aPathAndFilename) {
		Intent itsActionPlaylistSavedIntent = new Intent();
		itsActionPlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		itsActionPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		itsActionPlaylistSavedIntent.putExtra(EXTRA_FILENAME, aPathAndFilename);
		broadcastManager.sendBroadcast(itsActionPlaylistSavedIntent);
	}

	/**
	 * Carries the current status name, so receivers can tell which error occurred. The filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(
			String aPathAndFilename, 
			String aPlaylistId) {
		Intent itsBroadcast = new Intent();
		itsBroadcast.setAction(BROADCAST_ERROR_ACTION);
		itsBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		itsBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (aPathAndFilename != null) {
			itsBroadcast.putExtra(EXTRA_FILENAME, aPathAndFilename);
		}
		if (aPlaylistId != null) {
			itsBroadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		broadcastManager.sendBroadcast(itsBroadcast);
	}

	/**
	 * These helpers read the persisted value, not the field, so they work without a service
	 * instance. They report the last status written even after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus itsStatus = Radio77427_PlaylistManager.readStatus(aContext);
		return (itsStatus == PlaylistStatus.LOADING)
				|| (itsStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus itsStatus = Radio77427_PlaylistManager.readStatus(aContext);
		return (itsStatus == PlaylistStatus.SAVING)
				|| (itsStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper aContext) {
		PlaylistStatus itsStatus = Radio77427_PlaylistManager.readStatus(aContext);
		return (itsStatus == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
		
		currentPlaylist = aCurrentPlaylist;
	}

	/**
	 * A null playlist, null path or empty path yields ERROR_SAVING and an error broadcast without
	 * touching any file. An IOException from save yields the same outcome.
	 */
	private void savePlaylist(
			Playlist aPlaylistToSave,
			String aPathAndFilename) {
		if ((aPlaylistToSave == null)
			|| (aPathAndFilename == null)
			|| ("".equals(aPathAndFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aPathAndFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(aPlaylistToSave);
			if (playlistFile != null) {
				try {
					playlistFile.save(
							this, 
							aPathAndFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(aPathAndFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(aPathAndFilename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the in-memory field and the persisted value in step. Always change status here, not by
	 * assigning the field.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		writeStatus(STATUS_KEY, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast uses it, and IntentService delivers work only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not
		// flagged as cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isLoading()
						|| playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled only if it is running or pending.
		if (playlistExpander != null
				&& (playlistExpander.isRunning()
					|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String itsAction = intent.getAction();
			if (ACTION_LOAD.equals(itsAction)) {
				// Set before the filename is validated, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				String itsPathAndFilename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Defaults to one day.
				long itsStaleIntervalMillisecs = intent.getLongExtra(
						EXTRA_STALE_INTERVAL_MILLISECS, 
						86400000L);
				if (itsPathAndFilename == null
						|| "".equals(itsPathAndFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(itsPathAndFilename, null);
					return;
				}
				Playlist itsLoadedPlaylist;
				itsLoadedPlaylist = loadPlaylist(
						itsPathAndFilename, 
						itsStaleIntervalMillisecs);
				// Cancellation is detected from any of three sources: the service flag, the
				// loader, or an expander left from an earlier expand. Any of them overrides a
				// successfully read playlist.
				if (cancelled
						|| ((playlistFile != null) 
							&& playlistFile.isCancelled()) 
					|| ((playlistExpander != null)
						&& playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(itsPathAndFilename, null);
				} else {
					if (itsLoadedPlaylist != null) {
						if (itsLoadedPlaylist != null) {
							Intent itsActionPlaylistLoadedIntent = new Intent();
							itsActionPlaylistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
							itsActionPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on a successful, uncancelled load.
							currentPlaylist = itsLoadedPlaylist;
							itsActionPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, itsPathAndFilename);
							itsActionPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, itsLoadedPlaylist.id);
							broadcastManager.sendBroadcast(itsActionPlaylistLoadedIntent);
						}
					} else {
						Intent itsActionPlaylistNotLoadedIntent = new Intent();
						itsActionPlaylistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
						itsActionPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						itsActionPlaylistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						itsActionPlaylistNotLoadedIntent.putExtra(EXTRA_FILENAME, itsPathAndFilename);
						broadcastManager.sendBroadcast(itsActionPlaylistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(itsAction)) {
				// Each of the paths below replaces this status with EXPANDED, CANCELLED_EXPANDING
				// or ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist itsPlaylistToExpand = currentPlaylist;
				Playlist itsExpandedPlaylist = null;
				String itsPlaylistId = null;
				if (itsPlaylistToExpand != null) {
					itsPlaylistId = itsPlaylistToExpand.id;
					// The four ids default to 0 when absent. Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					int itsFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int itsTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int itsDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int itsTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String itsPathAndFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean itsSaveAfterExpanding = false;
					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist then rejects the null path with ERROR_SAVING.
					if (!"".equals(itsPathAndFilename)) {
						itsSaveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel already received stops the work before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, itsPlaylistToExpand.id);
						return;
					} else if (itsPlaylistToExpand != null) {
						Resources itsResources = getResources();
						if (itsResources != null) {
							// The expander starts from the current playlist's id and title.
							// Creator, info, description and image are copied onto it before the
							// tracks are added in the order files, titles, descriptions, types.
							playlistExpander = new Playlist.PlaylistExpander(
									itsPlaylistToExpand.id, 
									itsPlaylistToExpand.title);
							if (playlistExpander != null) {
								String[] itsFiles = itsResources.getStringArray(itsFilesResId);
								String[] itsTitles = itsResources.getStringArray(itsTitlesResId);
								String[] itsDescriptions = itsResources.getStringArray(itsDescriptionsResId);
								String[] itsTrackTypes = itsResources.getStringArray(itsTrackTypesResId);
								playlistExpander.creator = itsPlaylistToExpand.creator;
								playlistExpander.info = itsPlaylistToExpand.info;
								playlistExpander.description = itsPlaylistToExpand.description;
								playlistExpander.image = itsPlaylistToExpand.image;
								itsExpandedPlaylist = playlistExpander.addTracks(
										itsFiles, 
										itsTitles, 
										itsDescriptions, 
										itsTrackTypes).build();
							}
						}
					}
					// Cancellation is checked after building and wins over a non-null result.
					if ((playlistExpander != null) 
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null, 
								itsPlaylistId);
					} else if (itsExpandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(itsExpandedPlaylist);
						if (itsExpandedPlaylist != null) {
							Intent itsActionPlaylistExpandedIntent = new Intent();
							itsActionPlaylistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							itsActionPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before receivers are
							// told its id.
							currentPlaylist = itsExpandedPlaylist;
							itsActionPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, itsExpandedPlaylist.id);
							broadcastManager.sendBroadcast(itsActionPlaylistExpandedIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (itsSaveAfterExpanding) {
							savePlaylist(
									itsExpandedPlaylist, 
									itsPathAndFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, itsPlaylistId);
					}
				} else {
					// Reached when no playlist has been loaded, so the error broadcast has no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, itsPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(itsAction)) {
				// Saves whatever the last load or expand left in the shared field, which may be
				// null.
				setStatus(PlaylistStatus.SAVING);
				String itsPathAndFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, itsPathAndFilename);
			} else if (ACTION_CANCEL.equals(itsAction)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String itsAction = intent.getAction();
			if (ACTION_CANCEL.equals(itsAction)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
