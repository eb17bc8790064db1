/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches each queued intent by action to
 * loadPlaylist, the expansion branch or savePlaylist. Every step records a PlaylistStatus both in
 * the status field and in shared preferences, so readStatus and the static isX checks can follow
 * progress from other components. The current playlist lives in a static field that outlasts any
 * one service instance. A CANCEL intent is handled in onStartCommand on the main thread, which
 * flags the running loader and expander while queued work is still pending.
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

public class Radio87726_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio87726.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use a shorter prefix than actions, for example
	 * "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME".
	 */
	private static final String EXTRA_PREFIX = ACTION_PREFIX.replace("app406510.Radio87726.PlaylistManager.", "app406510.PlaylistManager.");
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio87726.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * 86,400,000 ms. This is the default maximum age for a LOAD intent that carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist stays reachable through getLoadedPlaylist after the IntentService
	 * stops itself once its queue drains.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
	 * by onHandleIntent on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio87726_PlaylistManager() {
		super("Radio87726_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio87726_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * The value comes from shared preferences rather than from a running instance, so it is the
	 * last status any instance committed, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

// returns null on errors else returns playlist
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the file age is measured from the start of
				// the load.
				final long nowMillisecs = System.currentTimeMillis();
				this.loader.load(this, playlistFilename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					boolean ok = true;
					// With maxAge 86,400,000 and a file written 100,000,000 ms before now, the age
					// exceeds the limit, so the status becomes STALE and null is returned. A
					// negative age, from a timestamp in the future, also counts as stale.
					final long fileAgeMillisecs = nowMillisecs - this.loader.timestamp;
					if (maxAgeMillisecs > 0L && (fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						ok = false;
					}
					if (ok) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the caller stores the playlist or
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader that replaces this.loader, then writes it to
	 * playlistFilename. Success gives SAVED and a saved broadcast. Invalid arguments or an
	 * IOException give ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (null == playlist
				|| null == playlistFilename
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		// SAVING must be set before the write, because onDestroy checks it and then leaves the
		// loader alone so the save is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (null == this.loader) { return; }
		try {
			this.loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFilename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name goes into the extra, so setStatus has to be called first for
	 * receivers to learn why the request failed.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) { intent.putExtra(EXTRA_FILENAME, playlistFilename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string is converted with
	 * valueOf, so it must be an exact PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Pending or running work is cancelled on teardown. The loader is skipped while the status
		// is SAVING so that an in-progress save can finish.
		if (this.status != PlaylistStatus.SAVING
				&& (this.loader != null)
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancellation reaches work
		// that is already running. The cancelled flag is never reset, so later LOAD or EXPAND
		// intents handled by this instance also end as cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) { this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if (this.expander != null) { this.expander.cancel(); }
			stopSelf();
		}
		// CANCEL intents are still passed on and queued; onHandleIntent then does nothing with
		// them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();

		// EXTRA_FILENAME
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoadingOrExpanding reports true for the whole load,
			// including the validation failure path.
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			} else {
				final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// Cancellation can come from the service flag, the loader or the expander. Any one
				// of them makes the result CANCELLED_LOADING, even when a playlist was returned.
				final boolean wasNotCancelled = !cancelled &&
						!(this.loader != null && this.loader.isCancelled()) &&
						!(this.expander != null && this.expander.isCancelled());
				if (!wasNotCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (playlist == null) {
					Intent myIntent = new Intent();
					myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					myIntent.putExtra(EXTRA_STATUS, this.status.name());
					myIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(myIntent);
				} else if (null != playlist) {
					Intent myIntent = new Intent();
					myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers that call
					// getLoadedPlaylist see it.
					setLoadedPlaylist(playlist);
					myIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(myIntent);
				}
			}

		// loaded playlist will be expanded and then saved if requested. fails if there is no loaded playlist.
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getLoadedPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Each id defaults to 0 when its extra is absent. The four ids are resolved below as
			// string-array resources.
			final int stringResIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int stringResIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int stringResIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int stringResIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveAsPath = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a path that is not empty. A null path passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(saveAsPath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// A fresh expander takes the id and title of the loaded playlist, and the
					// lines below copy its remaining metadata before the resource tracks are
					// added.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (this.expander != null) {
						final String[] files = res.getStringArray(stringResIdFiles);
						final String[] titles = res.getStringArray(stringResIdTitles);
						final String[] descriptions = res.getStringArray(stringResIdDescriptions);
						final String[] trackTypes = res.getStringArray(stringResIdTrackTypes);
						expander.creator = playlist.creator;
						expander.info = playlist.info;
						expander.description = playlist.description;
						expander.image = playlist.image;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Only the expander is checked here, because the service flag was already handled
			// before expansion started.
			final boolean wasNotCancelled = !(this.expander != null && this.expander.isCancelled());
			if (!wasNotCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (null == expandedPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else if (null != expandedPlaylist) {
				// AudioService hears about the expanded playlist before the broadcast goes out.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				Intent myIntent = new Intent();
				myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				myIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setLoadedPlaylist(expandedPlaylist);	// replace loaded playlist with expanded playlist
				myIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(myIntent);
				// The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
				// SAVING, then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) { savePlaylist(expandedPlaylist, saveAsPath); }
			}

		// EXTRA_FILENAME
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. If nothing is loaded, it switches to ERROR_SAVING
			// and broadcasts the error.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// onStartCommand was already called
		}
	}
}
