/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on a
 * worker thread. Results go out as local broadcasts. Each step writes its PlaylistStatus to
 * SharedPreferences, so the static isX checks can read progress from other components. The loaded
 * or expanded playlist is kept in a static field, which an expand or save intent then reads. A
 * cancel intent is caught in onStartCommand on the main thread, so it can flag the loader and
 * expander while the worker is still busy with an earlier intent.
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

public class Radio159615_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast action string below begins with this prefix, and getActionPrefix
	 * hands it to callers that match on it.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.";

	private static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the SharedPreferences file that holds the status under the STATUS key.
	 */
	private static final String PLAYLIST_MANAGER = "net.mivorio.dev278432.app406510.Radio159615.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Used only when a load intent carries no max-age extra; 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so that it outlives each service instance and is shared with the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The loader, expander, status and cancelled fields are volatile because onStartCommand and
	 * onDestroy write them on the main thread while onHandleIntent reads them on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled;

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio159615_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the staleness check, because loadPlaylist only compares ages when
		// maxAgeMillis is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio159615_PlaylistManager() {
		super("Radio159615_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, stale, cancelled or unreadable. If the loader is
	 * cancelled after open, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		try {
			// The time is taken before the load starts, so a slow read adds nothing to the
			// measured age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long diff = now - loader.timestamp;
				// Example: with a limit of 86400000 and a file timestamp two days old, diff is
				// 172800000, so the status is STALE and null is returned. A timestamp in the
				// future gives a negative diff and is also STALE.
				if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist only on a fresh load.
					AudioService.onPlaylistLoaded(result);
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
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the same file and key that setStatus writes. UNKNOWN is returned when nothing has
		// been stored yet.
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// storeStatus writes the enum's name(), which valueOf turns back into the constant.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the broadcast so receivers can tell which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs == null) {
			return;
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			} else {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// Null or empty input fails at once with ERROR_SAVING and an error broadcast, and the
		// loader is left untouched.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A new loader wraps the playlist to write it out, replacing any loader left from a load.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The status is kept in memory for broadcasts and also persisted for the static queries.
		this.status = status;
		storeStatus(STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy; only a pending or running load, or
		// expansion, is stopped.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoadingOrExpanding reports true during the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist result = loadPlaylist(filename, maxAgeMillis);
			// The cancelled flag, set by onStartCommand, is checked after the load returns, so a
			// cancel during the load is reported as CANCELLED_LOADING rather than as not loaded.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result carries the reason in the status: NOT_FOUND, STALE or ERROR_LOADING.
			if (result == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				// The static playlist is set before the broadcast, so receivers that call
				// getCurrentPlaylist get the new one.
				setCurrentPlaylist(result);
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already set by an earlier load or by setCurrentPlaylist;
			// without one, it fails with no filename or id.
			Playlist source = currentPlaylist;
			Playlist result = null;
			String sourceId = null;
			if (source != null) {
				sourceId = source.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The four extras must name string-array resources; when an extra is absent, 0 is
			// used.
			int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false)
					&& !"".equals(filename);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander copies the source's id, title and metadata, then appends the
					// tracks built from the four arrays.
					expander = new Playlist.PlaylistExpander(source.id,
							source.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesRes);
						String[] titles = res.getStringArray(titlesRes);
						String[] descriptions = res
								.getStringArray(descriptionsRes);
						String[] trackTypes = res.getStringArray(trackTypesRes);
						expander.creator = source.creator;
						expander.info = source.info;
						expander.description = source.description;
						expander.image = source.image;
						result = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			} else if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// As with loading, the playlist is replaced before the broadcast goes out.
					setCurrentPlaylist(result);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// saving is not the default
				if (saveAfterExpanding) {
					// Saving runs after EXPANDED is broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current at the time this intent is handled, not the one
			// current when it was sent.
			Playlist pl = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		if (ACTION_CANCEL.equals(action)) {
			// Nothing in this class clears the flag, so every later intent this instance handles
			// sees it as set.
			cancelled = true;
			if (loader != null) {
				// this will cancel
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also leads to onDestroy, which cancels any pending or running
			// loader or expander.
			stopSelf();
		}
		// The cancel intent is still queued by the superclass and later reaches onHandleIntent as
		// a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
