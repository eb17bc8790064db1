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

/*
 * Loads, expands and saves {@link Playlist}s in the background.
 */
public class Radio77778_PlaylistManager extends IntentService {

	/**
	 * Prefix for all actions.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77778.PlaylistManager.";

	/**
	 * Prefix for all extras.
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.";

	/**
	 * Action for loading file asynchronously.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action for expanding loaded {@link Playlist}.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action for saving {@link Playlist} to file asynchronously.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action for cancelling any {@link Playlist} loading, expanding or saving
	 * in progress.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra containing the name of file to be loaded (if in ACTION_LOAD
	 * action) or name of file to be saved (if in ACTION_SAVE
	 * action).
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Extra containing the maximum age in milliseconds a {@link Playlist} can
	 * be before loading it is aborted.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra containing the resource id of the string array of track files.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Extra containing the resource id of the string array of track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	/**
	 * Extra containing the resource id of the string array of track
	 * descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra containing the resource id of the string array of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra containing true if created {@link Playlist} needs to be saved after
	 * expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra containing the name of the current {@link PlaylistStatus}.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Extra containing the id of the current {@link Playlist}.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Broadcast action prefix
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Broadcast action for errors and cancellations.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Broadcast action if a {@link Playlist} has been loaded successfully from file.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	/**
	 * Broadcast action if loading of a {@link Playlist} from file has not
	 * completed successfully.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action when a {@link Playlist} has been expanded successfully.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	/**
	 * Broadcast action when a {@link Playlist} has been saved successfully.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	/**
	 * Preferences namespace for this class' prefs.
	 */
	private static final String PREFERENCES = "net.mivorio.dev278432.app406510.Radio77778.PlaylistManager";
	/**
	 * Key for {@link #status} preference.
	 */
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Current status of any asynchronous {@link Playlist} tasks.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sends the local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current {@link Playlist}.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Loads {@link Playlist}s.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Expands {@link Playlist}s.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * If {@link #ACTION_CANCEL} has been requested.
	 */
	private volatile boolean cancelled;

	/*
	 * Creates the service.
	 */
	public Radio77778_PlaylistManager() {
		// Names the IntentService worker thread. Intents reach onHandleIntent one at a time, in
		// order, on that thread.
		super("Radio77778_PlaylistManager");
	}
	
	/**
	 * Creates an {@link #ACTION_LOAD Intent}
	 * @param context The Context to create the Intent from
	 * @param filename Filename for {@link #EXTRA_FILENAME Extra}.
	 * @return An ACTION_LOAD Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist. This matters because
		// onHandleIntent uses a 24-hour limit when the extra is missing.
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Radio77778_PlaylistManager.class)
						.putExtra(EXTRA_FILENAME, filename)
						.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never too old
		return intent;
	}

	/**
	 * Prefix for all {@link Intent} actions
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Loads a {@link Playlist} from file.
	 * 
	 * @param filename Filename to load from.
	 * @param maxAge Maximum age of {@link Playlist} in milliseconds, or 0 for
	 * 	no limit.
	 * @return Loaded {@link Playlist}, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Is the Playlist too old to use?
					long age = timeNow - playlistLoader.timestamp;
					// The check only runs when maxAge > 0. A timestamp in the future (negative
					// age) also counts as stale. For example, with maxAge 86,400,000 and a
					// playlist saved 90,000,000 ms ago, the status is STALE and null is returned.
					if (maxAge > 0L && (age < 0L || age>maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a playlist that passed the age check.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null covers stale, not found, read errors and a cancelled or failed loader. The caller
		// reads status to tell these apart.
		return playlist;
	}
	/**
	 * Currrent {@link PlaylistStatus}.
	 * 
	 * @param context ContextWrapper used to retrieve the playlist manager's
	 * shared preferences.
	 * @return The current status of the {@link Radio77778_PlaylistManager} as a {@link PlaylistStatus}.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. setStatus always stores status.name(), so the two stay in step.
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
				PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Broadcasts that a {@link Playlist} has been successfully saved to
	 * file.
	 * 
	 * @param filename Playlist filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a task has failed or has been cancelled.
	 * 
	 * @param filename Filename loaded or saved, or null.
	 * @param playlistId Id of the {@link Playlist}, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status set just before the call, so receivers can tell a cancellation
		// from an error.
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
	 * Saves {@link PlaylistStatus} to {@link SharedPreferences}.
	 * 
	 * @param pref Key string for preference.
	 * @param status {@link PlaylistStatus} to save.
	 */
	private void saveStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(pref, status.name());
				// commit() writes synchronously, so getStatus called from another component sees
				// the new value straight away.
				e.commit();
			}
		}
	}

	/**
	 * Saves playlist to file and broadcasts the result.
	 * 
	 * @param playlist The {@link Playlist} to be saved.
	 * @param filename Name of file the Playlist is saved to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails at once without creating a loader.
		if (playlist == null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistLoader, so cancellation now targets the save loader. onDestroy
			// skips it while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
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
		}
	}

	/**
	 * Sets the current status of {@link Radio77778_PlaylistManager}.
	 * 
	 * @param status The {@link PlaylistStatus} to set the current status to.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field serves reads within this instance. The preference serves the static getStatus
		// callers.
		this.status=status;
		saveStatus(STATUS_PREF, status);
	}

	/**
	 * Enables currently loaded or expanded {@link Playlist} to be set.
	 * 
	 * @param playlist The current {@link Playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so it outlives any single service instance between intents.
		currentPlaylist = playlist;
	}
	/**
	 * {@link #currentPlaylist}.
	 * 
	 * @return {@link #currentPlaylist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tests if expansion in progress.
	 * 
	 * @param context Activity to load status from.
	 * @return True if expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests if loading or expanding in progress.
	 * 
	 * @param context Activity to load status from.
	 * @return True if loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tests if saving or expanding in progress.
	 * 
	 * @param context
	 *            Activity to load status from.
	 * @return True if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy() Saving cannot be
	 *      interrupted.
	 */
	@Override
	public void onDestroy() {
		// Tell Loader to cancel
		if (status!=PlaylistStatus.SAVING && playlistLoader != null 
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Saving is never interrupted. Only a loader that has started or is running is marked
			// cancelled.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoading reports true for the whole request, even
				// one that fails validation.
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours).
				long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L*60L*60L*24L));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAge);
						// The cancelled flag is set by onStartCommand on the main thread.
						// Cancellation wins over any loaded result.
						if (cancelled || (playlistLoader != null && playlistLoader
								.isCancelled())
								|| (playlistExpander != null && playlistExpander
										.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (pl == null) {
							// Carries the status (STALE, NOT_FOUND, ERROR_LOADING and so on) so
							// receivers can tell why nothing was loaded.
							Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							in.putExtra(EXTRA_STATUS, status.name());
							in.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(in);
						} else if (pl != null) {
							// Stored before broadcasting, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = pl;
							Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							in.putExtra(EXTRA_FILENAME, filename);
							in.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(in);
						}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl=currentPlaylist;
				if (pl!=null) {
					// pl is reassigned below. The original's id is kept for error broadcasts.
					Playlist oldPl = pl;
					String oldPlId=pl.id;
					// All four resource ids default to 0, which is never a valid resource id, so
					// getStringArray would throw. Callers must set every array extra.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean callAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					// This covers a cancel that arrived before expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						pl=null;
						return;
					} else if (pl!=null) {
						Resources res = getResources();
						if (res!=null) {
							// A new expander per request, held in the field so onStartCommand and
							// onDestroy can cancel it.
							playlistExpander = new Playlist.PlaylistExpander(pl.id,
									pl.title);
							if (playlistExpander != null) {
								String[] trackFiles = res
									.getStringArray(filesResId);
								String[] trackTitles = res
									.getStringArray(titlesResId);
								String[] trackDescriptions = res
									.getStringArray(descriptionsResId);
								String[] trackTypes = res
									.getStringArray(typesResId);
								// Playlist metadata carries over from the loaded playlist to the
								// expanded one.
								playlistExpander.title = pl.title;
								playlistExpander.description = pl.description;
								playlistExpander.creator = pl.creator;
								playlistExpander.image = pl.image;
								pl = playlistExpander.addTracks(trackFiles,
										trackTitles, trackDescriptions,
										trackTypes)
										.build();
							} else {
								pl=null;
							}
						} else {
							pl=null;
						}
					}
					// Cancellation during expansion wins over any built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlId);
					} else if (pl == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. currentPlaylist is only swapped
						// afterwards.
						AudioService.onPlaylistExpanded(pl);
						currentPlaylist = pl;
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_EXPANDED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(in);
						// Saving runs after the EXPANDED broadcast, so status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (callAfterExpanding) {
							savePlaylist(pl, filename);
						}
					}
				} else {
					// There is no loaded playlist to expand, so the error carries neither filename
					// nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));				
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Need to handle cancellation in real time
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Tell this and Loader to cancel
			cancelled = true;
			// loadPlaylist and onHandleIntent read this state through isCancelled once load
			// returns.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels any started loader (unless saving)
			// and expander.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
