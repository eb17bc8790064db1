package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading playlists in the background, expanding playlists from
 * resource arrays and saving playlists. It contains data and methods that can be referenced directly by the
 * consuming activity.
 */
public class Radio137217_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives this service instance and can be read by the activity
	 * through getPlaylist(); it changes only through setPlaylist().
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, so they are volatile to make a cancel request visible to the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared in this class, so every later load or expand
	 * handled by the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor for this class.
	 */
	public Radio137217_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio137217_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Get the current playlist.
	 *
	 * @return The Playlist, or null if there isn't one.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Create an {@link android.content.Intent} for this class that contains everything needed to load a playlist.
	 *
	 * @param filename The name of the playlist file.
	 * @return The {@link android.content.Intent}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio137217_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age. Without this extra, the handler
		// falls back to EXPIRY_MILLISECONDS.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Set the current playlist.
	 *
	 * @param playlist The Playlist object.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Determine whether playlist expansion is in progress.
	 *
	 * @param contextWrapper The {@link android.content.ContextWrapper} to use for the check.
	 * @return true if expanding the playlist, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether playlist loading or expanding is in progress.
	 *
	 * @param contextWrapper The {@link android.content.ContextWrapper} to use for the check.
	 * @return true if loading or expanding the playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine whether playlist saving or expanding is in progress.
	 *
	 * @param contextWrapper The {@link android.content.ContextWrapper} to use for the check.
	 * @return true if saving or expanding the playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get the status of this {@link android.app.IntentService}.
	 *
	 * @param contextWrapper The {@link android.content.ContextWrapper} to use.
	 * @return The stored status, or {@link net.mivorio.dev278432.app406510.PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is read from preferences rather than the field, so it can be queried without
		// a service instance. The last status stays stored after the service is destroyed. valueOf
		// round-trips because setStatus stores only enum names.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFERENCE_STATUS))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Get a prefix to be prepended to broadcasted messages' actions.
	 *
	 * @return The prefix.
	 */
	public static String getBroadcastPrefix() {
		// This matches the start of every ACTION_BROADCAST_* value. The EXTRA_* keys use a
		// different prefix.
		return "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.";
	}

	/**
	 * Called when the {@link android.app.IntentService} is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the {@link android.app.IntentService} is destroyed.
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled. Only a loader that is reading is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handle a new {@link android.content.Intent} being delivered.
	 *
	 * @param intent The new {@link android.content.Intent}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAcceptableAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRY_MILLISECONDS);
				// A null or empty file name is reported as ERROR_LOADING without touching the
				// loader.
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAcceptableAgeInMilliseconds);
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Notify the listening activity, providing the file name of the loaded playlist and the new playlist ID
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers that call getPlaylist() get the new one.
								Radio137217_PlaylistManager.setPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Notify the listening activity, providing the status and the file name of the attempted playlist load
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or FRESH if
							// readPlaylist returned null.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once so that a concurrent setPlaylist() cannot change the
				// source partway through expanding.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String originalId = originalPlaylist.id;
					// A missing resource id defaults to 0, which is not a valid resource, and
					// getStringArray then throws Resources.NotFoundException, which is not caught
					// here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						playlist = null; // Cancelled
					} else if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander gets the original id and title, and the metadata is
							// copied across so the expanded playlist keeps it.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								final String filenames[] = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = originalPlaylist.creator;
								expander.info = originalPlaylist.info;
								expander.description = originalPlaylist.description;
								expander.image = originalPlaylist.image;
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build(); // Get the expanded playlist
							} else
								playlist = null;
						} else
							playlist = null;
					} else
						playlist = null;
					// Cancellation takes priority, even if the expander returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before it replaces the
						// current one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Notify the listening activity of the new playlist ID
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before broadcasting, for the same reason as
							// in the load path.
							Radio137217_PlaylistManager.setPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save the expanded playlist if required
						if (save)
							savePlaylist(playlist, fileName);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist to the supplied file
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing file name ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Load a playlist.
	 *
	 * @param filename The file to load the playlist from.
	 * @param maxAcceptableAgeInMilliseconds The maximum acceptable age of the playlist; 0 or less accepts any age.
	 * @return A playlist, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, final long maxAcceptableAgeInMilliseconds) {
		Playlist playlist = null;

		// The field is replaced on each load so that a CANCEL request reaches the loader that is
		// currently running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// open() can end cancelled or failed without throwing. In that case no playlist is
				// read; a failure sets ERROR_LOADING.
				boolean callFailed = loader.isCancelled() || loader.hasFailed();
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!callFailed) {
					final long age = now - loader.timestamp; // Get the age of the current playlist
					// Check the age of the current playlist against the acceptable age and mark it stale if it is too old
					if ((maxAcceptableAgeInMilliseconds > 0) && ((age < 0L) || (age > maxAcceptableAgeInMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						// FRESH is set even when readPlaylist returns null.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Save a playlist.
	 *
	 * @param playlist The playlist.
	 * @param filename The filename of the data store where the playlist will be saved.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Persist the supplied playlist
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced here as well, so a CANCEL request during a save marks this
			// writer's state as CANCELLED.
			loader = new Playlist.PlaylistLoader(playlist); // Pass the playlist into the loader for saving
			if (loader != null) {
				try {
					loader.save(this, filename); // Save the playlist to the supplied file
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Only a successful write returns early. Every other path falls through to
					// ERROR_SAVING.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Notify the listening activity that an error has taken place.
	 *
	 * @param filename The filename of the file for which an error occurred (may be null).
	 * @param playlistId The playlist ID for which an error occurred (may be null).
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcasting an
		// error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // Provide the status
		if (filename != null) // This may be null
			broadcastIntent.putExtra(EXTRA_FILENAME, filename); // Provide the filename for which the error occurred
		if (playlistId != null) // This may be null
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); // Provide the playlist ID for which the error occurred
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Notify the listening activity that a playlist has been saved.
	 *
	 * @param filename The filename of the file where the playlist was saved.
	 */
	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename); // Provide the filename of the file where the playlist was saved
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Save the status in the preferences file.
	 *
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		savePreference(PREFERENCE_STATUS, status); // Storing status in shared preferences facilitates read access to it from other classes
	}

	/**
	 * Save a preference in the preferences file.
	 *
	 * @param key The preference key.
	 * @param status The status to store under the key.
	 */
	private void savePreference(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows, and getStatus() called from a receiver sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Called by the the Android framework when startService is called to deliver it an Intent.
	 *
	 * @param intent The {@link android.content.Intent}.
	 * @param flags The flags supplied to the request.
	 * @param startId A unique ID representing the request.
	 * @return A value indicating how the Android system should proceed if the service is killed due to lack of memory.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Capture cancel requests
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled here because onStartCommand runs on the main thread
				// while onHandleIntent may be busy on the worker thread; a queued CANCEL intent
				// would only be handled after the current job finished.
				cancelled = true; // The intent service has been asked to stop
				if (loader != null) // There may not be a loader yet
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) // There may not be an expander yet
					expander.cancel();
				stopSelf(); // Stops the intent service even if there are more requests in the queue
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static final private String PREFERENCE_FILENAME = "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager";
	static final public String PREFERENCE_STATUS = "STATUS";

	/** Intent service actions. **/
	static final public String ACTION_LOAD_PLAYLIST = "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.action.LOAD";
	static final public String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.action.EXPAND";
	static final public String ACTION_SAVE_PLAYLIST = "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.action.SAVE";
	static final public String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.action.CANCEL";

	/** Intent broadcasts. **/
	static final public String ACTION_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final public String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final public String ACTION_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final public String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final public String ACTION_BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio137217.PlaylistManager.broadcast.ERROR";

	/** Intent parameters. **/
	static final public String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	static final public String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
	static final public String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
	static final public String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	static final public String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	static final public String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final public String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final public String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final public String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	static final public long EXPIRY_MILLISECONDS = 1000L * 60L * 60L * 24L; // 24 hours
}
