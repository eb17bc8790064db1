/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome with local broadcasts. Every status change
 * is kept in a volatile field and also committed to shared preferences, so the static helpers can
 * read it from another context. A loaded or expanded playlist goes into the static
 * currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or a setCurrentPlaylist call has
 * to come first. CANCEL is caught in onStartCommand on the main thread and sets flags that the
 * running request checks after its loader or expander returns.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistLoader;
import net.mivorio.dev278432.app406510.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio188163_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances of the service in the process; null until a load or expand succeeds
	 * or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker, and they cancel the loader and expander stored in these fields.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so a later LOAD or EXPAND
	 * handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Puts a max age of 0, which makes loadPlaylist accept the file however old it is; without
	 * this extra onHandleIntent falls back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent(context, Radio188163_PlaylistManager.class);
		i.setAction(getActionPrefix() + "action.LOAD");
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	public Radio188163_PlaylistManager() {
		super("Radio188163_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Prefix of every action and broadcast name; with the trailing dot cut off it is also the
	 * shared preferences file name.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.";
	}

	/**
	 * Returns null when the load is cancelled, fails, finds no file, or the file is older than
	 * maxStalenessMillis. On cancel the status is left as the caller set it; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxStalenessMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load starts, so staleness is measured from the
				// start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long staleness = now - loader.timestamp;
					// A max of 0 or less skips the age check. With a max of 86400000 and a file
					// stamped 90000000 ms before now, staleness exceeds the max, so the status is
					// STALE and null is returned; a timestamp later than now gives negative
					// staleness and is also STALE.
					if (maxStalenessMillis <= 0L || (staleness >= 0L && staleness <= maxStalenessMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it can receive a playlist from a load that is then
						// reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last status committed by setStatus and gives UNKNOWN when none was ever written; a
	 * stored string that is not a PlaylistStatus name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries the current status name so receivers can tell a load, expand, save or cancel failure
	 * apart; the filename and id extras are left out when null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made after it returns
	 * sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast; only a completed save sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and onStartCommand can see it while the save runs.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isLoading, this also returns true while the stored status is EXPANDING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A SAVING status leaves the loader running so a save can finish; the expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			// Cancel a pending or running load, but let a save finish
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD marks LOADING, then answers with an ERROR broadcast (empty filename or
			// cancellation), PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent
						.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// Checked after loading because a CANCEL that arrives mid-load only sets
					// flags; cancellation wins even over a playlist that did load, and an expander
					// left from an earlier EXPAND on this instance counts too.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent it = new Intent();
							it.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							it.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							it.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
							it.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(it);
						}
					} else {
						Intent it = new Intent();
						it.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						it.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						it.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
						it.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastManager.sendBroadcast(it);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPAND builds a new playlist from the current one's metadata plus four parallel
				// string arrays named by resource ids, publishes it, and can save it afterwards.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = playlist == null ? null : playlist.id;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so the boolean extra alone decides, and
					// savePlaylist then ends in ERROR_SAVING.
					boolean save = !"".equals(saveFilename)
							&& intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A CANCEL that has already arrived stops the expand before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the build so a CANCEL or onDestroy during
							// addTracks can cancel it.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] downloadUrls = resources.getStringArray(filesResId);
								String[] downloadFilenames = resources.getStringArray(titlesResId);
								String[] downloadDescriptions = resources.getStringArray(descriptionsResId);
								String[] downloadTrackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.image = playlist.image;
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expandedPlaylist = expander.addTracks(downloadUrls, downloadFilenames, downloadDescriptions,
										downloadTrackTypes).build();
							}
						}
					}
					// Cancellation wins over a built result, as in the LOAD branch.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent it = new Intent();
							it.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							it.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist;
							it.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(it);
						}
						if (save) {
							// Runs after PLAYLIST_EXPANDED is sent; savePlaylist moves the status
							// on to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves currentPlaylist; with none set, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancellation reaches a
		// request that is already running on the worker.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
