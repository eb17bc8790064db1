/*
 * Runs playlist loading, expanding and saving as an IntentService, so each request is handled one
 * at a time on a worker thread and the results go out as local broadcasts. A LOAD stores the
 * loaded playlist in a static shared slot. EXPAND reads that slot and replaces it with a playlist
 * built from string-array resources. SAVE writes the slot to a file, so LOAD must succeed before
 * EXPAND or SAVE has anything to work on. Each step also records its status in SharedPreferences,
 * so the static query methods can report progress to other components.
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
 * A playlist loader/expander/saver that works off the main activity thread. It is fully decoupled from the UI
 * and is controlled by Intents sent to Context.startService().
 * <p/>
 * When it completes an operation to load, expand, or save a playlist, an Intent will be broadcast to indicate
 * the results/status of that operation.
 */
public class Radio210776_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it
	 * through setStatus on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so a CANCEL handled on the main thread can reach the loader or expander that
	 * the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist stays available to later intents and to the static getter after this
	 * service instance is destroyed.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Set by a CANCEL in onStartCommand and checked by the LOAD and EXPAND handlers after their
	 * work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Radio210776_PlaylistManager() {
		super("Radio210776_PlaylistManager");
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, or when the loader is
	 * cancelled or fails after reading the header. A failure sets ERROR_LOADING; on a cancel the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the moment the
				// request began rather than from when reading finished.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diffTimeMillisecs = currentTimeMillisecs - loader.timestamp;

					// A max age of zero or less turns the age check off. Otherwise a negative age
					// (a header timestamp in the future) counts as stale, as does an age over the
					// limit: with the timestamp at 1000, the time at 5000 and a limit of 3000, the
					// age is 4000, so the status becomes STALE and null is returned.
					if (maxAgeMillisecs > 0 && ((diffTimeMillisecs < 0) || (diffTimeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename skips the save and falls through to the
		// ERROR_SAVING broadcast at the end.
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						// Returning here keeps the error broadcast below from following a
						// successful save. An IOException instead falls through to it.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Each status change is also persisted under "STATUS", so isLoading and the other static
		// checks see it from any component.
		writeStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure occurred, for example NOT_FOUND,
		// STALE or CANCELLED_EXPANDING.
		broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Indicates if the playlist loader is currently loading or expanding a playlist.
	 *
	 * @param c The context.
	 * @return True if currently loading or expanding.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the playlist loader is currently expanding a playlist.
	 *
	 * @param c The context.
	 * @return True if currently expanding.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the playlist loader is currently saving or expanding a playlist.
	 *
	 * @param c The context.
	 * @return True if currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Handles any LOAD, CANCEL, EXPAND, and SAVE Intents sent to Context.startService().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Every LOAD starts by setting LOADING, so isLoading reports true until one of the
			// branches below sets a final status.
			if ("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the limit defaults to 86400000 ms, which is 24 hours.
				// createLoadIntent passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a playlist that finished
					// loading is still reported as CANCELLED_LOADING if a cancel arrived
					// meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the playlist from the last successful LOAD or EXPAND. If there is none,
				// the final else reports ERROR_EXPANDING with no id.
				Playlist playlist = sharedPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					// The save-after-expanding flag is only read when the filename is not empty.
					// With an empty filename the save never happens.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the id and title, and the lines below copy the
							// remaining header fields. The expanded playlist therefore keeps the
							// source playlist's identity and only gains the tracks read from the
							// four resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.description = playlist.description;
								expander.image = playlist.image;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives while tracks are being added is seen here and wins
					// over any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared slot means a later SAVE or EXPAND works on the
							// expanded playlist.
							sharedPlaylist = expandedPlaylist;
							broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs only after the EXPANDED status and broadcast, so receivers
						// hear of the expansion before any save result.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING, so this first set
				// only marks the time before it is called.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				savePlaylist(sharedPlaylist, filename);
			} else if ("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			} // if
		} // if
	}

	/**
	 * Called when the service is created by the system.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must be set here, before any intent is handled, because every result
		// path uses it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is being destroyed.
	 */
	@Override
	public void onDestroy() {
		// A loader in use for a save is left alone, so destroying the service does not cut short a
		// save in progress.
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

	/**
	 * Handles a Intent, generally as a result of sending a 'cancel' action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread, while onHandleIntent may be busy on the
			// worker, so cancelling here can reach the running work. stopSelf then ends the
			// service once the current intent returns.
			if ("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The call to super passes every intent, CANCEL included, to the IntentService worker
		// queue.
		return super.onStartCommand(intent, flags, startId);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		// commit() writes synchronously, so a readStatus call made
		// afterwards sees the new value.
		SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file that writeStatus writes. A missing key gives UNKNOWN,
		// and valueOf throws if the stored string is not a PlaylistStatus constant name.
		SharedPreferences sharedPreferences = c.getSharedPreferences("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * @return the sharedPlaylist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * @param sharedPlaylist the sharedPlaylist to set
	 */
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio210776_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	/**
	 * Creates a LOAD intent.
	 *
	 * @param filename The playlist filename to load.
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit intent aimed at this service, to be passed to Context.startService.
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.action.LOAD", null, context,
				Radio210776_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the staleness check off, so a playlist loaded through this intent
		// is never reported as STALE.
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		// Returns the prefix shared by this class's action and broadcast strings, so receivers can
		// build or match those names from it.
		return "net.mivorio.dev278432.app406510.Radio210776.PlaylistManager.";
	}
}
