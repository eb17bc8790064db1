/*
 * Runs playlist work on an IntentService worker thread and reports the outcomes through local
 * broadcasts. The one current playlist is kept in a static field. LOAD reads a file with a
 * PlaylistLoader and checks its age. EXPAND rebuilds the current playlist from four string-array
 * resources with a PlaylistExpander and can save the result. SAVE writes the current playlist.
 * Every step records a status in both a field and shared preferences, so the static isLoading,
 * isExpanding and isSaving checks work without the service. CANCEL is handled in onStartCommand on
 * the main thread, where it flags the running loader and expander instead of waiting in the queue.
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

public class Radio130592_PlaylistManager extends IntentService {
	/**
	 * The broadcast methods read this field, so setStatus must run before they send. It is
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once CANCEL sets this, nothing in the class clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Each load or save replaces these, so cancel and onDestroy only reach the most recent loader
	 * and expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so that it outlives the service instance. EXPAND and SAVE operate on whatever this
	 * holds, so a load or setLoadedPlaylist must come first.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	
	public Radio130592_PlaylistManager() {
		super("Radio130592_PlaylistManager");
	}

	/**
	 * These checks read the persisted status, so they work from any context. EXPANDING counts both
	 * as loading and as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness test in loadPlaylist. The 24-hour default applies
		// only when the extra is absent.
		long maxAgeMilliSecs = 0;
		
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.action.LOAD", null,
				context, Radio130592_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not flagged, so a save in progress is not
		// marked cancelled. In any other status, a loader that is loading or saving is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

        super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a long load or expand is still running. The intent is then queued as usual, and
		// onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// The fallback is 1000*60*60*24 = 86,400,000 ms, which is one day.
				long maxAgeMilliSecs = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				// With a null or empty filename, the error broadcast carries only the status,
				// because broadcastError leaves out a null filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel can be signalled by the flag, the loader or the expander, and any
					// one of them overrides whatever result was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							handleLoadedPlaylist(playlist, filename);
						} else {
							// No cancel and no playlist: the status already set by loadPlaylist
							// (STALE, NOT_FOUND or ERROR_LOADING) goes out with this broadcast.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.action.EXPAND".equals(action)) {
				// The status is set before loadedPlaylist is checked, so isLoading and isSaving
				// already report true at this point.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					boolean savePlaylist = false;
					// A null filename passes this test, so saving can still be requested.
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					playlist = handleExpandedPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId);
					// The final !cancelled branch avoids a second broadcast: when the flag caused
					// the null result, handleExpandedPlaylist has already sent
					// CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before loadedPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							handleExpandedPlaylist(playlist);
						}
						// In this case the status moves from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.action.SAVE".equals(action)) {
				String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// If no playlist is loaded, savePlaylist ends in ERROR_SAVING and an error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, filename);
			} else if ("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Only writeStatus stores this key, and it stores an enum name(), so valueOf can read it back.
	 * Any other stored string would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences state = context.getSharedPreferences("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager", Context.MODE_PRIVATE);
		if (state != null && state.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(
					state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void writeStatus(String name, PlaylistStatus newStatus) {
		SharedPreferences state = getSharedPreferences("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager", Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(name, newStatus.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A playlist is returned only on the FRESH path. Otherwise the result is null and the status
	 * is STALE, NOT_FOUND or ERROR_LOADING, or it stays LOADING when the loader was cancelled
	 * without failing. For example, with max age 86,400,000 and a file timestamp 25 hours old,
	 * fileAge is 90,000,000, which exceeds the limit, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taking the time before load() keeps the loading time out of the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// A timestamp later than now gives a negative age, which is also treated as
					// stale.
					if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before handleLoadedPlaylist stores it
						// in loadedPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	/**
	 * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps this playlist, so onDestroy and CANCEL now act on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The new playlist keeps the current playlist's id, title, creator, info, description and
	 * image. Its tracks come from four parallel string arrays looked up by resource id. It returns
	 * null when cancelled, after already broadcasting CANCELLED_EXPANDING.
	 */
	private Playlist handleExpandedPlaylist(int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Playlist playlist = null;
		Playlist origPlaylist = loadedPlaylist;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, origPlaylist.id);
		} else if (origPlaylist != null) {
			Resources resources = this.getResources();
			if (resources != null) {
				expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
				if (expander != null) {
					String[] expandedFiles = resources.getStringArray(filesResId);
					String[] expandedTitles = resources.getStringArray(titlesResId);
					String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
					String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
					expander.creator = origPlaylist.creator;
					expander.info = origPlaylist.info;
					expander.description = origPlaylist.description;
					expander.image = origPlaylist.image;
					playlist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
				}
			}
		}
		return playlist;
	}

	private void handleExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// loadedPlaylist is replaced before the broadcast, so receivers that call
			// getLoadedPlaylist get the expanded version.
			loadedPlaylist = playlist;
			// Only the playlist id is sent; receivers fetch the playlist itself through getLoadedPlaylist().
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void handleLoadedPlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending, for the same reason: receivers read it
			// through getLoadedPlaylist.
			loadedPlaylist = playlist;
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status first. Null filename or id
	 * extras are left out, not sent as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Actions and broadcasts share this prefix. The extras use a different one, so this cannot be
	 * used to build extra keys.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.";
	}
}
