/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, for the LOAD, EXPAND and SAVE actions, and reports each result as a local broadcast. The
 * static currentPlaylist is shared between these actions: a successful LOAD sets it, EXPAND builds
 * a larger playlist from it and replaces it, and SAVE writes it to a file. Every status change
 * goes through setStatus, which keeps the field and a SharedPreferences entry in step, so the
 * static is* helpers can check progress from outside the service. CANCEL is caught in
 * onStartCommand on the main thread, where it marks the running loader or expander; onHandleIntent
 * checks those flags once its work finishes.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio188169_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes the loader and expander fields while
	 * onStartCommand and onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the persisted status, used for broadcast extras and for the SAVING check
	 * in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so it stays set for the rest of this service instance and later LOAD
	 * or EXPAND intents it handles are reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a single service instance and other classes can reach it
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio188169_PlaylistManager() {
		super("Radio188169_PlaylistManager");
	}

	/**
	 * Get a prefix for Playlist Manager actions to ensure uniqueness
	 *
	 * @return The prefix (in reverse URL style)
	 */
	public static String getActionPrefix() {
		// Actions use this prefix, but extra keys use
		// "net.mivorio.dev278432.app406510.PlaylistManager.extra." without "Radio188169".
		// Receivers must match each key exactly.
		return "net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.";
	}

	/**
	 * Broadcast an error together with the current status
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// The STATUS extra carries the reason for the error; FILENAME and PLAYLIST_ID are added
		// only when non-null, so receivers must check that they are present.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast playlist saved
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Get playlist manager status from Shared Preferences
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final String key = "STATUS";
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and key as setStatus. With no stored entry the result is
		// UNKNOWN, and Enum.valueOf throws if the stored text is not a constant name.
		final SharedPreferences settings = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains(key)) {
			final String statusAsString = settings.getString(key, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusAsString);
		}
		return readStatus;
	}

	/**
	 * Reflects the last persisted status, which can come from an earlier instance of the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);

	}

	/**
	 * Create an intent that loads a playlist regardless of its age
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A maximum age of 0 makes loadPlaylist skip the age check, so any readable file counts as
		// FRESH.
		final Intent loadPlaylistIntent = new Intent("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.action.LOAD", null, context, Radio188169_PlaylistManager.class);
		loadPlaylistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		loadPlaylistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // force load
		return loadPlaylistIntent;
	}

	/*
	 * Load playlist from a file; null if it is missing, stale or unreadable
	 */
	private Playlist loadPlaylist(final String filename, final long cacheTimeMillis) {
		Playlist loadedPlaylist = null;
		// A new loader is stored in the field before loading, so a CANCEL that arrives during the
		// load can mark it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);  // inflate loader
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long lastModified = playlistLoader.timestamp;
					final long age = now - lastModified;
					// With the default limit of 86400000, a file 3600000 ms old is FRESH and one
					// 90000000 ms old is STALE. A timestamp in the future gives a negative age,
					// which is also STALE.
					if (cacheTimeMillis <= 0 || age >= 0 && age <= cacheTimeMillis) {
						loadedPlaylist = playlistLoader.getPlaylist(this);  // inflate playlist
						setStatus(PlaylistStatus.FRESH);
						// The AudioService hears about the playlist before onHandleIntent stores
						// it in currentPlaylist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return loadedPlaylist;
	}

	/**
	 * Save playlist status to Shared Preferences
	 */
	private void saveStatus(final String key, PlaylistStatus newStatus) {
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		final SharedPreferences settings = getSharedPreferences("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Save playlist status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Save a playlist to the app storage area
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, which onDestroy leaves uncancelled while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached both for invalid input and for an IOException during save; the error broadcast
		// carries the filename if there is one.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio188169_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if we are still saving a playlist, don't cancel
		final boolean keepLoading = (status == PlaylistStatus.SAVING);
		if (!keepLoading && playlistLoader != null) {
			final boolean loadInProgress = (playlistLoader.isRunning() || playlistLoader.isPending());
			if (loadInProgress) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		}
		if (playlistExpander != null) {
			final boolean expandInProgress = (playlistExpander.isRunning() || playlistExpander.isPending());
			if (expandInProgress) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before any earlier queued intent
		// finishes. The CANCEL intent is still passed to super and queued, but onHandleIntent
		// ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The worker may still be inside onHandleIntent; it sees the flags set here once
				// its current step returns.
				stopSelf();  // stop service immediately
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long cacheTimeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, cacheTimeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and currentPlaylist stays unchanged.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// status already gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only when a load succeeds.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that the source stays fixed for the whole expansion even
				// if currentPlaylist is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String currentPlaylistId = sourcePlaylist.id;
					// All four resource IDs default to 0 and are read as string arrays, which are
					// passed together to addTracks.
					final int urlsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than "".
					// A missing filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is seeded with the source's id and title, and the
								// source's creator, image, description and info are copied onto it
								// before tracks are added.
								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (playlistExpander != null) {
									final String[] urls = resources.getStringArray(urlsResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] types = resources.getStringArray(typesResId);
									final Playlist.PlaylistExpander expander = playlistExpander;
									expander.creator = sourcePlaylist.creator;
									expander.image = sourcePlaylist.image;
									expander.description = sourcePlaylist.description;
									expander.info = sourcePlaylist.info;
									playlist = expander.addTracks(urls, titles, descriptions, types).build();
								}
							}
						}
					}
					// If the status is already CANCELLED_EXPANDING, the early-cancel branch has
					// sent its broadcast, and this check stops a second one.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancel before expanding was already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Called with the expanded playlist, before currentPlaylist is replaced
							// by it.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);

							}
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and ends at SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}

				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("net.mivorio.dev278432.app406510.Radio188169.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand() so service stops immediately
			}
		}
	}

}
