/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves a playlist to a file, reporting each outcome through
 * local broadcasts. Load, expand and save intents are handled one at a time on the service's
 * worker thread in onHandleIntent, while onStartCommand runs first on the main thread and acts on
 * cancel requests at once by flagging the running loader or expander. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as isLoading can read the last status from other components. The loaded or expanded
 * playlist is kept in a static field that expand and save read, so a load must succeed before
 * either of them has anything to work on.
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

public class Radio77702_PlaylistManager extends IntentService {

	/**
	 * Shared by the four actions and the five broadcast names, and exposed through getActionPrefix
	 * so receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The broadcasts reuse EXTRA_STATUS, EXTRA_FILENAME and EXTRA_PLAYLIST_ID, so receivers read
	 * results with the same keys that requests use.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev278432.app406510.Radio77702.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every instance and by the static accessors, and it outlives a
	 * single run of the service. It is replaced on a successful load or expansion and is read by
	 * expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written only by onStartCommand on the main thread and read on the worker thread, hence
	 * volatile. Nothing here resets it to false, so it affects the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN for each instance. Broadcasts copy its name into EXTRA_STATUS, and
	 * onDestroy uses it to spare a loader that is saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader that is in flight so the main-thread cancel paths can reach it. It is
	 * replaced on each load and each save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; 
	private volatile Playlist.PlaylistExpander playlistExpander; 
	
	public Radio77702_PlaylistManager() {
		super("Radio77702_PlaylistManager");
	}
	
	/**
	 * Sends a max age of 0, which loadPlaylist treats as accepting a file of any age. The 24-hour
	 * default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		long maxAgeMillis = 0l;
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77702_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the last persisted status, so it reflects earlier service instances too. It returns
	 * UNKNOWN when nothing has been stored, and valueOf throws IllegalArgumentException if the
	 * stored text is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}
	
	/**
	 * Returns true if the last status of the Radio77702_PlaylistManager is LOADING or EXPANDING
	 * @param ctx The context of the caller
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;  
	}
	
	/**
	 * Returns true if the last status of the Radio77702_PlaylistManager is EXPANDING
	 * @param ctx The context of the caller
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status ==  PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the last status of the Radio77702_PlaylistManager is SAVING or EXPANDING
	 * @param ctx The context of the caller
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the playlist only when the file loaded, was not cancelled, and passed the age check.
	 * In every other case it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status,
	 * or leaves LOADING when the load was cancelled. The time is captured before load, so the
	 * file's age is measured from when loading began.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				// Open the playlist file. 
				playlistLoader.load(this, playlistFilename);
				// Do we still want the playlist.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Is the file not too old?
					long age = now - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the limit, so the result is STALE and null. A timestamp in
					// the future gives a negative age, which is also STALE unless maxAgeMillis is
					// 0 or less.
					if(maxAgeMillis <= 0 || (age >= 0l && age <= maxAgeMillis)) {
						// We still want this Playlist so read it 
						playlist = playlistLoader.getPlaylist(this);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation, so it can receive a playlist that the UI then sees
						// reported as cancelled.
						setStatus(PlaylistStatus.FRESH);
						
						// Send to service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Playlist too old 
						setStatus(PlaylistStatus.STALE);
					}
				} else if(playlistLoader.hasFailed()) {
					// Covers a load that failed without throwing.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException. If open errors without throwing, ERROR_LOADING is
				// set above.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename becomes ERROR_SAVING plus an error broadcast.
	 * Otherwise status is SAVING while the write runs, which keeps onDestroy from cancelling this
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			// Nothing to save or no target file
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means a later cancel request targets this saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
	
	/**
	 * Carries the current status name, so callers must call setStatus first. A null filename or id
	 * is simply left out of the intent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	
	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns already sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {	
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
		
	/**
	 * Sets the current playlist. 
	 */
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The in-memory copy serves broadcasts and onDestroy, and the persisted copy serves the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running or pending loader is cancelled unless status is SAVING, while an active expander
	 * is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel current processes
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Process a received Intent. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Get the parameters
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				if(playlistFilename != null && !"".equals(playlistFilename)) {
					// Try to load the Playlist
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					
					// Check if the task was cancelled 
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancellation wins even when loadPlaylist returned a playlist. In that
						// case currentPlaylist is left unchanged and the UI gets a
						// CANCELLED_LOADING error instead.
						sendErrorBroadcast(playlistFilename, null);					
					} else if (playlist != null) {
						// Notify the UI that the Playlist was loaded
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so that receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);					
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFilename, null);}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Check if a Playlist is loaded
				Playlist unexpandedPlaylist = currentPlaylist;
				// Works on a local snapshot of the static field, so a concurrent
				// setCurrentPlaylist cannot swap the playlist mid-expansion.
				if(unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;
					// Get the parameters
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);	
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Check if we should write to disk after expanding
					final boolean saveAfterExpanding = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked only once, before expansion starts. A cancel that arrives during the
					// build is caught later through the expander.
					if(cancelled) {
						// Current Playlist was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						sendErrorBroadcast(null, unexpandedPlaylist.id);	
						return;
					} else if (unexpandedPlaylist != null) {
						// Expand the current Playlist with other resources 
						Resources res = getResources();
						if(res != null) {
							String[] newUrls;
							String[] newTitles, newDescriptions;
							String[] newTrackTypes;
							
							// A new expander is created for each request and stored in the field
							// so cancel requests can reach it. It copies the metadata fields from
							// the playlist being expanded.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if(playlistExpander != null) {
								newUrls = res.getStringArray(filesResId);
								newTitles = res.getStringArray(titlesResId);
								newDescriptions = res.getStringArray(descsResId);
								newTrackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.image = unexpandedPlaylist.image;
								playlistExpander.creator = unexpandedPlaylist.creator;
								playlistExpander.info = unexpandedPlaylist.info;
								expandedPlaylist = playlistExpander.addTracks(newUrls, newTitles, newDescriptions, newTrackTypes).build();
							}
						}
					}
					// A cancel that arrives during the build wins over any result it produced.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						sendErrorBroadcast(null, playlistId);	
					} else if (expandedPlaylist != null) {
						// Expanding has finished successfully
						setStatus(PlaylistStatus.EXPANDED);		
						// Notify the service that the Playlist was expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the persisted status moves
						// on to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							// Write the new expanded Playlist to a local file
							savePlaylist(expandedPlaylist, targetFilename);
						}
					} else {
						// Expanding has error state
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached when getResources returned null and no playlist was built.
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// No Playlist is loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Both extras are omitted because no playlist is loaded.
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the Playlist on disk
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever the static field holds. When nothing is loaded it is null, and
				// savePlaylist reports ERROR_SAVING.
				final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, targetFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// anything still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
