/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * instance field and in private SharedPreferences, so the static query methods can read the latest
 * state from any context. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which the EXPAND and SAVE actions then work on, so a LOAD or setCurrentPlaylist call must come
 * before them. A CANCEL intent is handled in onStartCommand, which flags the running loader or
 * expander.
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

public class Radio188167_PlaylistManager extends IntentService {
	/**
	 * Static so that it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	public Radio188167_PlaylistManager() {
		super("Radio188167_PlaylistManager");
	}
	/**
	 * MAX_AGE_MILLISECS is set to 0 here, which turns off the age check in loadPlaylist, because
	 * that check needs a value above zero.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.action.LOAD", null, context, Radio188167_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.";
	}
	/**
	 * Returns null when the load fails, is cancelled or is stale, and sets the matching status.
	 * Only a fresh load hands the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist=null;
		loader=new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeStamp=System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is the start time of this call minus the loader's timestamp. For
					// example, with a one-day limit of 86,400,000 ms and a timestamp two days old,
					// the age is 172,800,000, so the result is STALE and null. A negative age,
					// meaning a timestamp in the future, also counts as stale.
					long age=(timeStamp-loader.timestamp);
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist=loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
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
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service. The stored string must be a name written by persistStatus, because valueOf accepts
	 * only enum constant names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status=PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String fileName, String expandedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status that was last set, so each caller sets an error status before calling
		// this method.
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
		if (expandedPlaylistId != null)
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step and
				// before any getStatus call from another component.
				editor.commit();
			}
		}
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
	 * storage. Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING on an
	 * IOException, with a broadcast in each case.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	/**
	 * Keeps the in-memory status and the persisted "STATUS" entry in step. broadcastError reads
	 * the first, and the static queries read the second.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		persistStatus("STATUS", status);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding=false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
			expanding=true;
		return expanding;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding=false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			loadingOrExpanding=true;
		return loadingOrExpanding;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding=false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			savingOrExpanding=true;
		return savingOrExpanding;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so that destroying the service does not mark a save
		// in progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the limit is one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, because a cancelled load also
					// returns null. Without this check it would be reported as
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist == null) {
							Intent failedIntent=new Intent();
							failedIntent.setAction("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status comes from loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why no playlist was loaded.
							failedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
							failedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(failedIntent);
						} else {
							if (playlist != null) {
								// broadcast that playlist loaded
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
								loadedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so that the rest of the expansion uses one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist tempPlaylist=currentPlaylist;
				if (tempPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				} else {
					String origPlaylistId=tempPlaylist.id;
					int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId  = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId  = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId  = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName  = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty file name. A missing name (null) still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						return;
					} else if (tempPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Builds a new playlist with the same id and title. It copies creator,
							// info, description and image from the current one, then adds the
							// tracks from the four string-array resources.
							expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
							if (expander != null){
								String[] files=resources.getStringArray(filesResId);
								String[]titles=resources.getStringArray(titlesResId);
								String[]descriptions=resources.getStringArray(descriptionsResId);
								String[]trackTypes=resources.getStringArray(trackTypesResId);
								expander.creator=tempPlaylist.creator;
								expander.info=tempPlaylist.info;
								expander.description=tempPlaylist.description;
								expander.image=tempPlaylist.image;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand while addTracks runs, so
					// this is checked before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// currentPlaylist is replaced just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// broadcast that playlist expanded
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status ends as SAVED or
						// ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.action.SAVE".equals(action)) {
				// Set before the checks in savePlaylist, which replaces it with SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ("net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "net.mivorio.dev278432.app406510.Radio188167.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled=true;
			if (loader != null)
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
