/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Every step is recorded as a PlaylistStatus, both
 * in a field and in private SharedPreferences, so that the static isExpanding-style helpers can
 * query it without the service instance. The current playlist lives in a static field that EXPAND
 * and SAVE read, so a successful LOAD or a call to setCurrentPlaylist has to come first. A CANCEL
 * intent is caught in onStartCommand on the main thread, which marks the volatile loader and
 * expander that the worker is using as cancelled.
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
import java.util.concurrent.TimeUnit;

public class Radio77777_PlaylistManager extends IntentService {
	private static final String APP_NAME = "Radio77777";

	/**
	 * Each action handled in onHandleIntent and each broadcast sent is this prefix plus a suffix
	 * such as action.LOAD or broadcast.ERROR. getActionPrefix exposes it so that callers can build
	 * the same names.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510." + APP_NAME + ".PlaylistManager.";

	// Extras use a prefix without the app name
	private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.";

	private static final String PREFS_NAME = "net.mivorio.dev278432.app406510." + APP_NAME + ".PlaylistManager";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Used only when a LOAD intent has no max-age extra. createLoadIntent always sets 0, which
	 * turns off the staleness check.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = TimeUnit.HOURS
			.toMillis(24);

	/**
	 * Static, so it is shared through getCurrentPlaylist and setCurrentPlaylist and outlives each
	 * service instance. EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. Nothing in this class resets it, so it stays set for the life of the
	 * instance.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio77777_PlaylistManager() {
		super(APP_NAME + "_PlaylistManager");
	}
	
	/**
	 * Sets max age 0, so the loaded playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
			Intent intent = new Intent(ACTION_PREFIX
					+ "action.LOAD", null, context,
					Radio77777_PlaylistManager.class);
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
			intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the playlist only when it loaded and is not stale, and also hands it to AudioService
	 * in that case. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long before = System.currentTimeMillis();

				loader.load(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: with the default max age of 86,400,000 ms and a timestamp 25 hours
					// before the load began, age is 90,000,000 ms, so the status becomes STALE and
					// null is returned. A timestamp later than the start gives a negative age,
					// which is also STALE.
					long age = before - loader.timestamp;

					// A non-positive maximum age never makes the playlist stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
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

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit returns only after the write, so a status set just before a broadcast can already be
	 * read through readStatus.
	 */
	private void writeStatus(String property, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(property, status.name());

				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
	 * plus an error broadcast. On success it broadcasts PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Each status change goes through here, which keeps the field and the stored preference in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still loading or saving is marked cancelled on teardown, except while
		// status is SAVING. A pending or running expander is cancelled either way.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling intents in the order they arrive, and branches on the
	 * LOAD, EXPAND, SAVE and CANCEL actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;

			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD")
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				long maxAge = intent.getLongExtra(EXTRA_PREFIX
						+ "extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				if (!(filename == null || "".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation from the service flag, the loader or an expander left over from
					// an earlier EXPAND wins over a loaded playlist. That playlist is then neither
					// stored nor broadcast.
					if ((cancelled)
							|| (loader != null && loader.isCancelled())
							|| (this.expander != null && this.expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast
										.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_PREFIX
										+ "extra.FILENAME", filename);
								broadcast.putExtra(EXTRA_PREFIX
										+ "extra.PLAYLIST_ID", playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Null playlist: the broadcast carries the status, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why loading
							// failed.
							Intent broadcast = new Intent();
							broadcast
									.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS",
									status.name());
							broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((ACTION_PREFIX + "action.EXPAND")
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				playlist = null;

				String id = null;

				// Expanding works from the current playlist; without one, the result is
				// ERROR_EXPANDING with no filename or id.
				Playlist toExpand = currentPlaylist;

				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				id = toExpand.id;

				// The four resource ids name string arrays that are passed together to addTracks;
				// each defaults to 0 when its extra is missing.
				int filesId = intent.getIntExtra(EXTRA_PREFIX
						+ "extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra(EXTRA_PREFIX
						+ "extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra(EXTRA_PREFIX
						+ "extra.DESCRIPTIONS_RES_ID", 0);
				int typesId = intent.getIntExtra(EXTRA_PREFIX
						+ "extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent
						.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				boolean save = false;
				// A save-after-expanding request with an empty filename is dropped. A null
				// filename passes this check and is then rejected by savePlaylist.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_PREFIX
							+ "extra.SAVE_AFTER_EXPANDING", false);
				}

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else if (toExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(toExpand.id,
								toExpand.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources
									.getStringArray(titlesId);
							String[] descriptions = resources
									.getStringArray(descriptionsId);
							String[] types = resources.getStringArray(typesId);

							// Copies metadata from the current playlist so the expanded one keeps
							// its title, description, creator and image.
							this.expander.title = toExpand.title;
							this.expander.description = toExpand.description;
							this.expander.creator = toExpand.creator;
							this.expander.image = toExpand.image;

							playlist = this.expander.addTracks(files, titles,
									descriptions, types).build();
						}
					}
				}

				// onStartCommand can call expander.cancel() while tracks are being built, so that
				// outcome is checked before the result is used.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the newly built expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PREFIX
									+ "extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after currentPlaylist is replaced and the expanded broadcast
						// is sent, so SAVED or ERROR_SAVING follows EXPANDED.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else if ((ACTION_PREFIX + "action.SAVE")
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; when it holds nothing, savePlaylist
				// reports ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PREFIX
						+ "extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can flag the loader and
	 * expander of a job the worker is busy with. The CANCEL intent itself still reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
