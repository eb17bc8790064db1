/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file through
 * Playlist.PlaylistLoader, expand intents rebuild the current playlist from four string-array
 * resources with Playlist.PlaylistExpander, and save intents write the current playlist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll progress through the static status helpers, and results go out as
 * local broadcasts. The static currentPlaylist links the steps: a successful load or expansion
 * replaces it, and expand and save read it. Cancel intents are acted on in onStartCommand, on the
 * main thread, while queued work runs.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in the background.
 */
public class Radio188776_PlaylistManager extends IntentService {

	protected static final String TAG = "Radio188776_PlaylistManager";

	/**
	 * Name of the SharedPreferences file written by saveStatus and read by getStatus; it holds one
	 * entry, the status name under SHARED_PREFS_KEY_STATUS.
	 */
	private static final String _SHARED_PREFS = "net.mivorio.dev278432.app406510.Radio188776.PlaylistManager";
	protected static final String _ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.";
	private static final String _EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.";

	private static final String _ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
	private static final String _ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_LOAD = _ACTION_LOAD;
	private static final String _ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
	private static final String _ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";

	private static final String _BROADCAST_PLAYLIST_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String _BROADCAST_PLAYLIST_NOT_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String _BROADCAST_PLAYLIST_EXPANDED = _ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String _BROADCAST_PLAYLIST_SAVED = _ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String _BROADCAST_ERROR = _ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = _EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = _EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A value of 0 or less makes loadPlaylist accept the file at any age; when the extra is
	 * absent, onHandleIntent uses one day (86400000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Read from the main thread by onDestroy while the worker thread changes it, hence volatile;
	 * broadcastError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
	 * a cancel can reach an expansion in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds either the loader of the last load or the one created by savePlaylist, whichever ran
	 * last; cancellation and onDestroy act on that one.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a cancel intent and not cleared in this class, so it affects every later load or
	 * expand handled by this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; a later expand or save intent still finds it.
	 */
	private static Playlist currentPlaylist;

	public Radio188776_PlaylistManager() {
		super(TAG);
	}

	/**
	 * Passes a max age of 0, so the file is accepted whatever its timestamp, unlike the one-day
	 * limit used when the extra is missing.
	 */
	static Intent createLoadIntent(final Context _context, final String _fileName) {
		final Intent intent = new Intent(_ACTION_LOAD, null, _context, Radio188776_PlaylistManager.class);
		intent.putExtra(Radio188776_PlaylistManager.EXTRA_FILENAME, _fileName);
		intent.putExtra(Radio188776_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return _ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status, so it works without a running service; with no stored entry it
	 * returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper _contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = _contextWrapper.getSharedPreferences(_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(final ContextWrapper _contextWrapper) {
		final PlaylistStatus _status = getStatus(_contextWrapper);
		return (_status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper _contextWrapper) {
		final PlaylistStatus status = getStatus(_contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper _contextWrapper) {
		final PlaylistStatus status = getStatus(_contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns null unless the file loads and is fresh enough. Status becomes FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING, the last also after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(final String _fileName, final long _maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the request: with
				// loader.timestamp 1000 ms earlier, age is 1000, which is STALE for a max age of
				// 500 but FRESH for 2000.
				final long currentTimestamp = System.currentTimeMillis();
				loader.load(this, _fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currentTimestamp - loader.timestamp;
					// A negative age, from a file timestamp later than now, counts as stale unless
					// the max age is 0 or less.
					if ((_maxAgeMillisecs <= 0) || ((age >= 0) && (age <= _maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {

				// This catch must stay ahead of the IOException catch, since FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left unmarked while saving, so destroying the
		// service does not flag a write in progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent _intent) {
		if (_intent != null) {
			final String action = _intent.getAction();
			if (_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = _intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel signal wins over the result, even a loaded playlist, which is
					// then neither made current nor broadcast; the outcome is reported as
					// CANCELLED_LOADING.
					if (!(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty file name is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String id = playlistToExpand.id;
					boolean expandedOk = false;
					boolean savePlaylistAfterExpanding = false;
					int filesResourceId = 0;
					int titlesResourceId = 0;
					int descriptionsResourceId = 0;
					int trackTypesResourceId = 0;
					String savePlaylistFilename = "";
					Playlist expandedPlaylist = null;
					// Each of the four ids is later passed to getStringArray, so the caller must
					// supply all of them.
					filesResourceId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					savePlaylistFilename = _intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is set and the name is not empty; a null
					// name passes this test, and savePlaylist then reports ERROR_SAVING.
					savePlaylistAfterExpanding = ("".equals(savePlaylistFilename) ? false : _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Only the tracks come from resources; id, title, description,
							// creator, info and image are copied from the current playlist.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String files[] = resources.getStringArray(filesResourceId);
								final String titles[] = resources.getStringArray(titlesResourceId);
								final String descriptions[] = resources.getStringArray(descriptionsResourceId);
								final String trackTypes[] = resources.getStringArray(trackTypesResourceId);
								expander.description = playlistToExpand.description;
								expander.creator = playlistToExpand.creator;
								expander.info = playlistToExpand.info;
								expander.image = playlistToExpand.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								expandedOk = (expandedPlaylist != null);
							}
						}
					}
					// A cancel that lands while the tracks are built wins even if build() returned
					// a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedOk) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also becomes current
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Playlist is null!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or a missing name, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, _intent.getStringExtra(EXTRA_FILENAME));
			} else if (_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent _intent, final int _flags, final int _startId) {
		if (_intent != null) {
			// This runs on the main thread before super.onStartCommand queues the intent, so the
			// flags reach a load or expansion already running; the queued cancel intent itself
			// does nothing in onHandleIntent.
			if (_ACTION_CANCEL.equals(_intent.getAction())) {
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
		return super.onStartCommand(_intent, _flags, _startId);
	}

	private void savePlaylist(final Playlist _playlist, final String _filename) {
		boolean saved = false;
		if ((_playlist != null) && (_filename != null) && (!"".equals(_filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy sees this save loader
			// instead of the load one.
			loader = new Playlist.PlaylistLoader(_playlist);
			if (loader != null) {
				try {
					loader.save(this, _filename);
					saved = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Any failure, including a null playlist or name, ends as ERROR_SAVING with the file name
		// attached.
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(_filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_filename, null);
		}
	}

	/**
	 * The current status is read when the broadcast is built, so callers set the status first.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Keeps the field and the persisted copy in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(final PlaylistStatus _status) {
		status = _status;
		saveStatus(SHARED_PREFS_KEY_STATUS, _status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void saveStatus(final String _key, final PlaylistStatus _status) {
		final SharedPreferences prefs = getSharedPreferences(_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(_key, _status.name());
				// commit writes synchronously on the worker thread, so getStatus elsewhere sees
				// the new value once setStatus returns.
				editor.commit();
			}
		}
	}

}
