/*
 * Loads, expands and saves a Playlist in the background as an IntentService, handling one queued
 * request at a time on its worker thread and reporting each outcome through local broadcasts.
 * onHandleIntent dispatches load, expand and save actions to loadPlaylist, an inline expander
 * build and savePlaylist. The resulting playlist is kept in a static field that other classes
 * reach through getCurrentPlaylist. Every status change is written to private SharedPreferences so
 * getStatus and the isLoading, isExpanding and isSaving helpers can read it without a service
 * instance. Cancel is acted on in onStartCommand on the main thread, so it can flag a loader or
 * expander while a request is still running.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77697_PlaylistManager extends IntentService {

	/**
	 * The same preferences file is read by getStatus and written by saveStatus, always under the
	 * key "STATUS".
	 */
	private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio77697.PlaylistManager";

	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These actions are sent only through LocalBroadcastManager, so only receivers registered in
	 * this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Keys for Intent Extras (both incoming and broadcast)
	public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
	 */
	public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives the service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value persisted by setStatus, and it is the status reported in NOT_LOADED
	 * and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio77697_PlaylistManager() {
		super("Radio77697_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above 0.
	 * Any file that loads without error is therefore FRESH.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77697_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * with a write to file.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// IntentService lifecycle management
	//
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because in onHandleIntent it would wait behind the very
			// request it should stop. The intent still goes to super, so it is queued and later
			// ignored by the empty branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, a loaded file older than one day is reported as STALE.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// Null or empty names fail at once with ERROR_LOADING. A null name is left out of the
			// error broadcast.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// Broadcast results unless load was cancelled
			if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled())) {
				// A null playlist leaves status at STALE, NOT_FOUND or ERROR_LOADING. Receivers
				// tell these apart by EXTRA_STATUS.
				if (playlist == null) {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(bcast);
				} else if (playlist != null) {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before sending, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					bcast.putExtra(EXTRA_FILENAME, fileName);
					bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(bcast);
				}
			} else {
				// Any cancellation flag discards the result, even when loading succeeded.
				// currentPlaylist is then left unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A snapshot of the static field, so the id used in later broadcasts stays the same
			// even if the field is replaced.
			final Playlist existing = currentPlaylist;
			// Don't overwrite "existing" variable - we need it if error status broadcast later
			Playlist newPlaylist = null;
			if (existing != null) {
				final String id = existing.id;
				// Every id must be supplied. The default 0 is not a valid resource, so
				// getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name is excluded here. With a null name and the flag set,
				// writeToFile is true, and savePlaylist then rejects null and reports
				// ERROR_SAVING.
				final boolean writeToFile = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existing.id);
					return;
				} else if (existing != null) {
					final Resources rsc = getResources();
					if (rsc != null) {
						// The expander starts from the existing id and title, and the next lines
						// copy description, shuffle mode, image and creator. The built playlist
						// therefore keeps the existing metadata.
						playlistExpander = new Playlist.PlaylistExpander(existing.id,
								existing.title);
						if (playlistExpander != null) {
							final String[] files = rsc.getStringArray(filesResId);
							final String[] titles = rsc.getStringArray(titlesResId);
							final String[] desc = rsc.getStringArray(descriptionsResId);
							final String[] types = rsc.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = existing.description;
							expander.shuffleMode = existing.shuffleMode;
							expander.image = existing.image;
							expander.creator = existing.creator;
							newPlaylist = expander.addTracks(files, titles, desc, types).build();
						}
					}
				}
				// Cancellation is checked after build and wins over a built playlist, so nothing
				// is broadcast as expanded or saved.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					// Don't write cancelled playlist to file
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					// currentPlaylist is replaced only after this call.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(bcast);
					}
					// The save runs after the EXPANDED broadcast. Its SAVING and then SAVED or
					// ERROR_SAVING status replaces EXPANDED.
					if (writeToFile) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The save uses whatever the static field holds. When it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not marked cancelled.
		// The expander is cancelled whatever the status.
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

	// Internal helper methods
	//
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		// The time is taken before load, so the time spent loading does not count toward the
		// file's age.
		long currentTime = System.currentTimeMillis();
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				playlistLoader.load(this, fileName);
				// If the loader was cancelled, status stays LOADING; if it set an error without
				// throwing, status becomes ERROR_LOADING. Either way null is returned.
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
					// currentTime give a delta above the limit, so the result is STALE and null is
					// returned. A negative delta, meaning a timestamp in the future, is also
					// STALE.
					long deltaLoadTime = currentTime - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0
							&& (deltaLoadTime < 0 || deltaLoadTime > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				// Saving replaces the playlistLoader field, so a cancel arriving during the save
				// sets this saving loader's state to CANCELLED.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, fileName);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(fileName);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// A null playlist, a null or empty name and an IOException all end here with ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(bcast);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status at send time, so callers call setStatus before this.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			bcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bcast);
	}

	/**
	 * The field and the stored preference are updated together, so in-process and cross-instance
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the write finishes. This is acceptable because setStatus is
				// only called from onHandleIntent and its helpers on the worker thread.
				editor.commit();
			}
		}
	}
}
