/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in private shared preferences,
 * and each outcome is reported by local broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a file through Playlist.PlaylistLoader and makes the result the static current playlist;
 * EXPAND builds a larger playlist from that current one plus string-array resources; SAVE writes
 * the current playlist to a path. CANCEL is acted on in onStartCommand, on the calling thread, so
 * it can flag the running loader or expander without waiting in the queue. The static status
 * helpers let other components read the persisted status without binding to the service.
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

public class Radio77781_PlaylistManager extends IntentService {

	/**
	 * Preferences file name; getStatus and saveStatus must use the same name so that readers
	 * outside the service see what the worker wrote.
	 */
	private static final String PREFS_NAME = Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Shared by every instance of the service and by the static accessors, so a playlist loaded by
	 * one request stays available to later EXPAND and SAVE requests while the process lives.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * saveStatus keeps a persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL in onStartCommand and never cleared in this class, so once set it affects
	 * every later LOAD and EXPAND handled by this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio77781_PlaylistManager() {
		super("Radio77781_PlaylistManager");
	}

	/**
	 * Same string as PREFS_NAME plus a trailing dot; the action and broadcast names below start
	 * with it, but the extra keys use a prefix without the Radio77781 part.
	 */
	public static String getPrefix() {
		return Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager.";
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(Radio77781_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				final String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio77781_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = Radio77781_PlaylistManager.getStatus(cw);
		// EXPANDING counts as loading here and also as saving in isSaving, so both report true
		// while an expansion runs.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = Radio77781_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saver, so it is left alone; otherwise a pending
		// or running load is marked cancelled.
		if (status!=PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	private void saveStatus(final String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast it.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here so that the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order; a CANCEL arriving here has
	 * nothing left to do because onStartCommand already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86400000 ms, which is one day; createLoadIntent
				// passes 0, which turns the staleness check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (path != null && !"".equals(path)) {
					playlist = loadPlaylist(path, maxAgeMillis);
					// A cancel wins over a result: even when loadPlaylist returned a playlist, a
					// set flag or a cancelled loader or expander gives CANCELLED_LOADING. The
					// expander checked here may be left over from an earlier EXPAND.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
					else if (playlist != null) {
						// now broadcast playlist loaded event:
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes the current one before listeners are told, so a
							// receiver calling getCurrentPlaylist sees it.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, path);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// else broadcast playlist not loaded event:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						final String statusName = status.name();
						broadcastIntent.putExtra(EXTRA_STATUS, statusName);
						broadcastIntent.putExtra(EXTRA_FILENAME, path);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty path ends here; broadcastError then reads the ERROR_LOADING
					// just set.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String[] files = null;
				String[] titles = null;
				String[] descs = null;
				String[] trackTypes = null;
				 // Expansion always starts from the static current playlist, so a LOAD or an
				 // earlier EXPAND must have set it.
				 Playlist playlist, unexpandedPlaylist = lastPlaylist;
				 if (unexpandedPlaylist != null) {
					 final String playlistId = unexpandedPlaylist.id;
					 // All four resource ids default to 0 when absent, so callers must supply
					 // every array id.
					 final int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					 final int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					 final int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					 final int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					 final String path =  intent.getStringExtra(EXTRA_FILENAME);
					 // Only an empty path turns saving off; a missing path gives null, which
					 // passes this test, and savePlaylist then reports ERROR_SAVING.
					 final boolean saveAfterExpanding = !"".equals(path) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					 if (cancelled) {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, unexpandedPlaylist.id);
						 playlist = null;
						 return;
					 }
					 else if (unexpandedPlaylist != null) {
						 Resources res = getResources();
						 if (res != null) {
							 // Kept in a field so that onStartCommand and onDestroy can cancel it
							 // while addTracks runs.
							 playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							 if (playlistExpander != null) {
								 files = res.getStringArray(filesResId);
								 titles = res.getStringArray(titlesResId);
								 descs = res.getStringArray(descriptionsResId);
								 trackTypes = res.getStringArray(trackTypesResId);
								 // Header fields are copied from the source playlist; only the
								 // tracks come from the resource arrays.
								 playlistExpander.creator = unexpandedPlaylist.creator;
								 playlistExpander.info = unexpandedPlaylist.info;
								 playlistExpander.description = unexpandedPlaylist.description;
								 playlistExpander.image = unexpandedPlaylist.image;
								 playlist = playlistExpander.addTracks(files, titles, descs, trackTypes).build();
							 }
							 else {
								 playlist = null;
							 }
						 }
						 else {
							 playlist = null;
						 }
					 }
					 else {
						 playlist = null;
					 }
					 // A cancel during addTracks is checked before the result is used, so a built
					 // playlist is dropped and CANCELLED_EXPANDING is reported.
					 if (playlistExpander != null && playlistExpander.isCancelled()) {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, playlistId);
					 }
					 else if (playlist != null) {
						 setStatus(PlaylistStatus.EXPANDED);
						 // Receives the expanded result.
						 AudioService.onPlaylistExpanded(playlist);
						 // now broadcast playlist expanded event:
						 if (playlist != null) {
							 Intent broadcastIntent = new Intent();
							 broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 // Replacing the current playlist here means a later SAVE writes the
							 // expanded version.
							 setCurrentPlaylist(playlist);
							 broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							 broadcastManager.sendBroadcast(broadcastIntent);
						 }
						 // The save runs in the same request after the expanded broadcast, so
						 // listeners get PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
						 if (saveAfterExpanding) {
							 savePlaylist(playlist,path);
						 }
					 }
					 else {
						 setStatus(PlaylistStatus.ERROR_EXPANDING);
						 broadcastError(null, playlistId);
					 }
				 }
				 else {
					 setStatus(PlaylistStatus.ERROR_EXPANDING);
					 broadcastError(null, null);
				 }
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the static current playlist; if that is null, or the path is
				// missing, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = lastPlaylist;
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,path);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Sets SAVING and writes through a PlaylistLoader built around the playlist. It ends in SAVED
	 * with a saved broadcast, or in ERROR_SAVING with an error broadcast on bad input or
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		if (playlist == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onStartCommand can mark it cancelled; onDestroy skips
			// it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(path);
					// saved okay
				} 
				catch (IOException e) {
					// discard
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(path, null);
				}
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the request the
	 * worker is busy with instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 if (intent != null) {
			 if (Radio77781_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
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
		// The CANCEL intent is still queued, which is why onHandleIntent keeps an empty branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_LOAD = Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager.action.LOAD",
			ACTION_SAVE = Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager.action.SAVE",
			ACTION_EXPAND = Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager.action.EXPAND",
			ACTION_CANCEL = Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager.action.CANCEL",
			BROADCAST_PLAYLIST_LOADED = Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_SAVED = Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED = Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_NOT_LOADED = Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_ERROR = Radio77781_PlaylistManager.class.getPackage().getName()+".Radio77781.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = Radio77781_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.FILENAME",
			EXTRA_STATUS = Radio77781_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.STATUS",
			EXTRA_MAX_AGE_MILLISECS = Radio77781_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = Radio77781_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = Radio77781_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = Radio77781_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = Radio77781_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_PLAYLIST_ID = Radio77781_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING = Radio77781_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77781_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio77781_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * Returns a playlist only on a successful load that passes the age check, after setting FRESH
	 * and passing it to AudioService; every other path returns null.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, path);
				// A cancel returns null and leaves the status unchanged; the caller decides what
				// to report.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// loading was cancelled or stopped: a failure is stored as ERROR_LOADING
					if (playlistLoader.hasFailed()) {
						errorStatus = PlaylistStatus.ERROR_LOADING;
					}
				}
				else {
					// Example: saved at 1000 and read at 5000 with max age 3000 gives age 4000 >
					// 3000, so STALE; a timestamp later than now gives a negative age and is stale
					// too.
					final long ageMillis = nowMillis - playlistLoader.timestamp;
					if (maxAgeMillis>0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// stale
						errorStatus = PlaylistStatus.STALE;
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e) {
				// discard
				errorStatus = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e) {
				// discard
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		// Error statuses are persisted once at the end, so the caller can read them from the
		// status field when building its broadcast.
		if (errorStatus != null) {
			// persist status
			setStatus(errorStatus);
		}
		return playlist;  
	}

	private void broadcastPlaylistSaved(String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is read from the field, so callers must set the error status before
	 * calling; the path and id extras are added only when non-null.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		final String statusName = status.name();
		broadcastIntent.putExtra(EXTRA_STATUS, statusName);
		if (path!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, path);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
