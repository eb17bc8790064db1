/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, handling one intent at a time on the IntentService worker thread. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so other
 * components can poll progress through the static status helpers. Results go out as local
 * broadcasts whose actions are built from getActionPrefix. The loaded or expanded playlist is kept
 * in a static field shared across service instances. Cancel intents are acted on in onStartCommand
 * on the main thread, setting flags that the worker checks after loading or expanding.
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

public class Radio115909_PlaylistManager extends IntentService {
	/**
	 * Used both as the action prefix and as the SharedPreferences file name; EXTRA_PREFIX is
	 * joined with the suffix constants below to form extra keys, for example EXTRA_PREFIX +
	 * ".extra.FILENAME".
	 */
	static final String BASE_PACKAGE_NAME = "net.mivorio.dev278432.app406510.Radio115909.PlaylistManager";
	static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager";

	static final String EXTRA_FILENAME = ".extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = ".extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = ".extra.STATUS";
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; this is used only when a load intent lacks the max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	private static final String STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives this service instance; it is read and replaced by
	 * onHandleIntent and setCurrentPlaylist without synchronization.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These volatile fields are written on the worker thread and also read or written on the main
	 * thread by onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never reset, so any later intent handled by the same instance
	 * also sees itself as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio115909_PlaylistManager() {
		super("Radio115909_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD);
		intent.setClass(context, Radio115909_PlaylistManager.class);
		intent.putExtra(getExtraFilename(), filename);
		intent.putExtra(getExtraMaxAgeMillisecs(), 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return BASE_PACKAGE_NAME + ".";
	}

	private static String getExtraFilename() {
		return EXTRA_PREFIX + EXTRA_FILENAME;
	}

	private static String getExtraMaxAgeMillisecs() {
		return EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS;
	}

	private static String getExtraFilesResId() {
		return EXTRA_PREFIX + EXTRA_FILES_RES_ID;
	}

	private static String getExtraTitlesResId() {
		return EXTRA_PREFIX + EXTRA_TITLES_RES_ID;
	}

	private static String getExtraDescriptionsResId() {
		return EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID;
	}

	private static String getExtraTrackTypesResId() {
		return EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID;
	}

	private static String getExtraSaveAfterExpanding() {
		return EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus even when the service is not
	 * running; returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException
	 * if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(BASE_PACKAGE_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraFilename(), filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name is included so receivers can tell error kinds and cancellations
	 * apart; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraStatus(), status.name());
		if (filename != null) {
			intent.putExtra(getExtraFilename(), filename);
		}
		if (playlistId != null) {
			intent.putExtra(getExtraPlaylistId(), playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private static String getExtraPlaylistId() {
		return EXTRA_PREFIX + EXTRA_PLAYLIST_ID;
	}

	/**
	 * commit writes synchronously, so the persisted status is updated before the broadcast that
	 * follows a setStatus call.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(BASE_PACKAGE_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * error stays true unless the save completes, so a null playlist, a null or empty filename, or
	 * an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					// Stored in the shared field while status is SAVING, which is why onDestroy
					// leaves this loader uncancelled.
					playlistLoader = new Playlist.PlaylistLoader(playlist);
					if (playlistLoader == null) {
						return;
					}
					try {
						playlistLoader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						error = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory copy, read by broadcasts and onDestroy, in step with the persisted copy
	 * read by the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled on destroy, only one that is loading; the
		// expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if ((playlistLoader.isPending() ||
					 playlistLoader.isRunning())) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.isPending() ||
				 playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(getExtraFilename());
				// A missing extra means 24 hours; createLoadIntent always supplies 0, which
				// disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(getExtraMaxAgeMillisecs(), DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else if ("".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading finishes; playlistExpander may remain from an earlier
					// expand intent, so an expander cancelled then also makes this load report
					// CANCELLED_LOADING.
					if (cancelled ||
							((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers
								// calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								resultIntent.putExtra(getExtraFilename(), filename);
								resultIntent.putExtra(getExtraPlaylistId(), playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						} else {
							// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING, including when the loader reported failure
							// without throwing.
							Intent resultIntent = new Intent();
							resultIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(getExtraStatus(), status.name());
							resultIntent.putExtra(getExtraFilename(), filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
				}
			} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The new playlist reuses the current one's id, title and metadata; the old
				// playlist stays current unless expansion succeeds.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String expandingPlaylistId = oldPlaylist.id;
					// Extras that are not supplied default to 0, which is not a valid resource id,
					// so callers need to pass all four array ids.
					final int filesResId = intent.getIntExtra(getExtraFilesResId(), 0);
					final int titlesResId = intent.getIntExtra(getExtraTitlesResId(), 0);
					final int descriptionsResId = intent.getIntExtra(getExtraDescriptionsResId(), 0);
					final int trackTypesResId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
					String filename = intent.getStringExtra(getExtraFilename());
					boolean saveAfterExpanding = false;
					Playlist playlist = null;
					// An empty filename becomes null and disables saving; a missing filename still
					// reads the save flag, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						filename = null;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(getExtraSaveAfterExpanding(), saveAfterExpanding);
					}

					// The early return skips building and the status handling below, so a
					// cancelled expansion reports only through this error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.creator = oldPlaylist.creator;
								playlistExpander.image = oldPlaylist.image;
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.info = oldPlaylist.info;
								Playlist.PlaylistExpander expander = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes);
								Playlist expandedPlaylist = expander.build();

								playlist = expandedPlaylist;
							}
						}
					}
					// A cancel arriving while addTracks or build runs is detected here, so the
					// built playlist is discarded even though build returned one.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra(getExtraPlaylistId(), playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// The save runs synchronously after the broadcast, moving status from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
				}
			} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				// savePlaylist sets SAVING again once filename and playlist pass its checks, or
				// ERROR_SAVING if they do not.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(getExtraFilename());
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent is still passed on and later reaches onHandleIntent, which
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				{
					cancelled = true;
					if (playlistLoader != null) {
						playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					// Asks the system to stop the service, after which onDestroy runs its own
					// cancellation of pending or running workers.
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load succeeds and is fresh enough; otherwise returns null
	 * with the reason left in status, and a cancelled load leaves the LOADING status set by the
	 * caller unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
		} else {
			try {
				// The time is taken before loading, so the duration of the load itself does not
				// add to the measured age.
				long localTimestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With maxAge 86,400,000 and a saved timestamp 90,000,000 ms before now, age
					// 90,000,000 exceeds the limit and gives STALE; a timestamp in the future
					// gives a negative age, which is also STALE; maxAge 0 accepts any age.
					long playlistAge = localTimestamp - playlistLoader.timestamp;
					if ((maxAgeMillisecs > 0L) &&
							((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent checks
						// for cancellation and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private static String getExtraStatus() {
		return EXTRA_PREFIX + EXTRA_STATUS;
	}
}
