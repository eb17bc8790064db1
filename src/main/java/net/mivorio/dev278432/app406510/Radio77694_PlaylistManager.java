/*
 * A background IntentService that loads a playlist from a file, expands the current playlist with
 * track arrays taken from string-array resources, and saves it back, reporting each outcome
 * through local broadcasts. LOAD, EXPAND and SAVE intents run one at a time on the worker thread
 * in onHandleIntent, while CANCEL is acted on at once in onStartCommand by raising a flag and
 * cancelling the active loader or expander. The playlist produced by a successful LOAD or EXPAND
 * is kept in a static field, so later EXPAND and SAVE requests work on it, or on whatever
 * setCurrentPlaylist stored. Each status change goes through setStatus, which also writes it to
 * shared preferences so other components can poll progress with the static helpers without binding
 * to the service.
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

public class Radio77694_PlaylistManager extends IntentService {
	// Actions
	private final static String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77694.PlaylistManager.";
	/**
	 * onStartCommand and onHandleIntent compare incoming actions against these strings; all share
	 * ACTION_PREFIX, which getActionPrefix exposes to callers.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras
	private final static String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
	/**
	 * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX, so receivers must read extras
	 * with these exact keys.
	 */
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * one day is used.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Resource ids default to 0 when the extra is missing and go straight to
	 * Resources.getStringArray.
	 */
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; a null filename still passes
	 * this test and is then rejected by savePlaylist with ERROR_SAVING.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Default maximum playlist age when the load intent carries none
	private final static long MILLISECS_FOR_1_DAY = 86400000L;

	// Shared preference keys
	private final static String SHARED_PREF_KEY = "net.mivorio.dev278432.app406510.Radio77694.PlaylistManager";
	/**
	 * The status enum name is stored under this key inside the preferences file named
	 * SHARED_PREF_KEY.
	 */
	private final static String SHARED_PREF_KEY_STATUS = "STATUS";

	/**
	 * Assigned in onCreate, so it exists before any intent is handled and any broadcast is sent.
	 */
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcasts read its name, and setStatus mirrors it to
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so cancellation always targets the most recent one.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * Static so the playlist outlives the service instance, which stops itself after its queue
	 * empties.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio77694_PlaylistManager() {
		super("Radio77694_PlaylistManager");
	}
	
	/**
	 * Sets the maximum age to 0, which disables the staleness check, so a stored playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77694_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Returns the playlist only when the load succeeds and passes the age check, also notifying
	 * AudioService; otherwise it returns null and leaves the reason in status. The time is taken
	 * before load, so time spent reading does not count toward the age. Example: maxAge 3600000
	 * and a timestamp two hours old gives 7200000, which exceeds it, so STALE and null; a
	 * timestamp in the future gives a negative age, also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load leaves status unchanged here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// load was cancelled or failed
					if (!playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long loadedAgeMillis = now - playlistStore.timestamp;
					if (maxAgeMillisecs > 0
							&& (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch because FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a worker that
		// is still busy; the cancel intent is still passed to super and later ignored by
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MILLISECS_FOR_1_DAY);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load sends an
					// error broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Broadcast Intent about playlist not loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers read the reason from the status name.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						mLocalBroadcastManager.sendBroadcast(broadcast);
					} else {
						// Broadcast Intent about playlist loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after a successful load.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mLocalBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared playlist; if none is set, the request
				// ends with ERROR_EXPANDING and an error broadcast carrying no filename or id.
				Playlist inputplaylist = currentPlaylist;
				Playlist outputplaylist = null;
				int resFilesId;
				int resTitlesId;
				int resDescriptionsId;
				int resTrackTypesId;
				String filename;
				boolean saveAfterExpanding;
				if (inputplaylist != null) {
					String inputplaylistId = inputplaylist.id;
					resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					resDescriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					resTrackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = !("".equals(filename))
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returns early, skipping the outcome checks below, when a cancel arrived
					// before the build started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputplaylist.id);
						outputplaylist = null;
						return;
					} else if (inputplaylist == null) {
						outputplaylist = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id and title; description, image, creator and
							// info are copied onto it below so the expanded playlist keeps them.
							playlistBuilder = new Playlist.PlaylistExpander(
									inputplaylist.id, inputplaylist.title);
							if (playlistBuilder != null) {
								String[] files = resources
										.getStringArray(resFilesId);
								String[] titles = resources
										.getStringArray(resTitlesId);
								String[] descriptions = resources
										.getStringArray(resDescriptionsId);
								String[] trackTypes = resources
										.getStringArray(resTrackTypesId);
								playlistBuilder.description = inputplaylist
										.description;
								playlistBuilder.image = inputplaylist
										.image;
								playlistBuilder.creator = inputplaylist
										.creator;
								playlistBuilder.info = inputplaylist
										.info;
								outputplaylist = playlistBuilder.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Builder cancellation is checked first, so a cancel during addTracks or build
					// reports CANCELLED_EXPANDING even if a playlist came back.
					if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputplaylistId);
					} else if (outputplaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputplaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before the broadcast and
						// before the shared field is updated.
						AudioService.onPlaylistExpanded(outputplaylist);

						// Broadcast that the playlist has been expanded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = outputplaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, outputplaylist.id);
						mLocalBroadcastManager.sendBroadcast(broadcast);

						// Saving runs on the same worker thread, so status moves from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(outputplaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is currently shared; if none is set, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistStore so a later cancel can reach it, though onDestroy leaves it
			// alone while status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				// Nothing to do
			} else {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mLocalBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Reads the status field, so setStatus must run before this call for receivers to see the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status, returning UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				SHARED_PREF_KEY, MODE_PRIVATE);
		if (sharedPref != null) {
			String key = SHARED_PREF_KEY_STATUS;
			if (sharedPref.contains(key)) {
				status = PlaylistStatus.valueOf(sharedPref.getString(key, status.name()));
			}
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_KEY,
				MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_PREF_KEY_STATUS, status);
	}

	/**
	 * Lets other components seed the playlist that EXPAND and SAVE will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted value, not the instance field, so they work when no service
	 * instance is running and report the last status written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onDestroy() {
		// A loader or expander that is still pending or running is cancelled, except a save in
		// progress, which is left to finish.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
}
