/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent's action. Each job records its progress through setStatus,
 * which updates the status field and also writes it to private SharedPreferences, so other
 * components can poll it through readStatus and the isX helpers without binding to the service.
 * The playlist that was last loaded or expanded is kept in a static field that outlives any one
 * service instance. Expand and save work from that field, so a load or setLoadedPlaylist must come
 * first. Results go out as local broadcasts carrying a filename, playlist id or status name, and
 * cancel intents are caught in onStartCommand on the main thread.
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

public class Radio86603_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, see the instance the
	 * worker created and can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so that a later expand or save still finds the playlist after IntentService has
	 * stopped itself on an empty queue and a new instance handles the next intent.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set on the main thread by onStartCommand and read by the worker between steps.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager localBroadcastManager;

	public Radio86603_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Radio86603_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86603_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is used
		// whatever its timestamp. A load intent without this extra falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every ACTION_ constant below begins with this string; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.";
	}

	/**
	 * Returns null when loading is cancelled, times out, finds a stale file or fails. On cancel
	 * the status is left as LOADING, and the caller decides how to report it. A timeout sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;
		try {
			// Taken before the load, so the time spent reading does not count toward the file's
			// age.
			long nowMilliSecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			boolean cancelTimeoutEtc = playlistLoader.isCancelled() || playlistLoader.hasFailed();
			if (cancelTimeoutEtc) {
				if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// With the one-day default of 86,400,000, a timestamp 25 hours old gives an age of
			// 90,000,000, which is stale. A negative age, meaning a timestamp later than now, is
			// stale too. A max age of zero or less skips the check.
			long ageMilliSecs = nowMilliSecs - playlistLoader.timestamp;
			boolean playlistTooOld = maxAgeMilliSecs > 0
					&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs);
			if (playlistTooOld) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = playlistLoader.getPlaylist(this);
			// FRESH is stored before AudioService is told, so anything that reads the status from
			// that callback sees the finished state.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Reads only the stored copy, so any component with a ContextWrapper can check a job's
	 * progress. A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Sends the current status field, so each caller sets the failure status first. A null
	 * filename or id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously, so the stored status already matches before the caller
		// sends its broadcast.
		editor.commit();
	}

	/**
	 * Lets other code supply the playlist that expand and save act on without going through a
	 * load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException falls through to the same two steps, and only a successful save
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load, and onDestroy leaves the loader alone while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any component
	 * and any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here, before any intent is handled, because every broadcast helper relies on
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Request cancellation.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename is checked, so an intent with no filename briefly reads
			// LOADING and then ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
	        if (filename == null || "".equals(filename)) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(filename, null);
	        	return;
	        }
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after loadPlaylist returns. When the loader was cancelled, loadPlaylist left
			// the status at LOADING, and it becomes CANCELLED_LOADING here. The expander check
			// also sees an expander left from an earlier expand in this instance.
			boolean loadingOrExpandingCancelled = cancelRequested
					|| (playlistLoader != null && playlistLoader.isCancelled()) 
					|| (playlistExpander != null && playlistExpander.isCancelled());
			if (loadingOrExpandingCancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
	    		if (playlist != null) {
		    		// Stored before the broadcast, so a receiver that calls getLoadedPlaylist gets
		    		// this playlist.
		    		loadedPlaylist = playlist;
			        Intent broadcast = new Intent();
			        broadcast.setAction(ACTION_PLAYLIST_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			        localBroadcastManager.sendBroadcast(broadcast);
	    		}
	        	return;
	        }
			// The playlist wasn't loaded; broadcast the failure with its status.
	        Intent broadcast = new Intent();
	        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        // Depending on what happened, this is NOT_FOUND, STALE or ERROR_LOADING.
	        broadcast.putExtra(EXTRA_STATUS, status.name());
	        broadcast.putExtra(EXTRA_FILENAME, filename);
	        localBroadcastManager.sendBroadcast(broadcast);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already in the static field; with none, the job ends as
			// ERROR_EXPANDING.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
	        final String originalPlaylistId = playlist.id;
			// Each id defaults to 0. getStringArray throws Resources.NotFoundException for an id
			// that does not exist, so all four arrays must be given.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns off saving. A null filename still tries to save, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
			// Cleared so it is non-null only if the expander builds a result; otherwise the job
			// ends as ERROR_EXPANDING.
			playlist = null;
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The new playlist keeps the loaded playlist's id, title and metadata and
					// takes its tracks from the four resource arrays.
					playlistExpander = new Playlist.PlaylistExpander(
							loadedPlaylist.id, loadedPlaylist.title);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.creator = loadedPlaylist.creator;
						playlistExpander.image = loadedPlaylist.image;
						playlistExpander.description = loadedPlaylist.description;
						playlistExpander.info = loadedPlaylist.info;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// A cancel that arrives while the expander runs is noticed only here, after build has
			// returned.
			boolean expandingCancelled = playlistExpander != null && playlistExpander.isCancelled();
			if (expandingCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
	    		if (playlist != null) {
			        Intent broadcast = new Intent();
			        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		// The expanded playlist replaces the stored one, so the broadcast carries its
		    		// id, and later saves or expands use it.
		    		loadedPlaylist = playlist;
			        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			        localBroadcastManager.sendBroadcast(broadcast);
	    		}
				// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
				// PLAYLIST_SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, originalPlaylistId);
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when they
			// are not.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing. The cancellation has already been handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * PREF_STATUS is the only key written to this file.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    
    public static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.action.CANCEL";
    public static final String ACTION_ERROR = "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * 86,400,000 ms, well inside int range, so the int multiplication does not overflow before it
	 * widens to long.
	 */
	private static final long DAY_MILLISECS = 1000 * 60 * 60 * 24;
}
