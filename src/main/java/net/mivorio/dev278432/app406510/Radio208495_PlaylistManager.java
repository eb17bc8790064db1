/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, keeps the result in a static current playlist and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in a field and in shared preferences, so
 * the static helpers such as getStatus and isLoadingOrExpanding can read progress from any
 * context. Expanding works on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must
 * come first, and an expand can end with a save inside the same intent. A CANCEL intent is acted
 * on in onStartCommand on the main thread, where it flags the running loader or expander and stops
 * the service.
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

public class Radio208495_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any single service instance. LOAD, EXPAND and setCurrentPlaylist
	 * write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio208495.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
	private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio208495.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;

	/**
	 * These four are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio208495_PlaylistManager() {
		super("Radio208495_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, whereas an intent
	 * without this extra falls back to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio208495_PlaylistManager.class);
		i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		i.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return i;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, failed or cancelled, with status
	 * set to match. The exception is a cancelled open, which leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is kept in the field so that a CANCEL arriving mid-load can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when loading began, e.g. start 1000000 and timestamp
					// 940000 give 60000 ms, which passes a one-day limit.
					long fileAgeMillis = startTimeMillis - loader.timestamp;
					// && binds tighter than ||, so a limit of 0 or less accepts any age, while a
					// negative age (timestamp after start) counts as stale.
					if (maxAgeMillis <= 0L || fileAgeMillis >= 0L && fileAgeMillis <= maxAgeMillis) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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

	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text matches no constant
				// name.
				status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PREFIX + "ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the error status before calling this.
		i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step
				// and visible to getStatus from other contexts.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null, or an empty name, ends in ERROR_SAVING and an error broadcast without touching the
		// loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left over from a load, and the SAVING status set above keeps
		// onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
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
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running expander is cancelled in every
		// case.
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				// The status is stored before the filename is checked, so readers see LOADING even
				// for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancellation flag wins over the load result, so a playlist that did load is
				// discarded and CANCELLED_LOADING is reported.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before AudioService and the receivers hear of the
						// load, so they can read it.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is STALE, NOT_FOUND or ERROR_LOADING here.
					i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcaster.sendBroadcast(i);
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied once, so a change to currentPlaylist during expansion does not affect
				// this request.
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get extra data included in the Intent
				final String playlistId = source.id;
				// An absent extra leaves the id at 0, and getStringArray throws
				// Resources.NotFoundException for that id.
				final int filesArrayResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				final int titlesArrayResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				final int descriptionsArrayResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				final int trackTypesArrayResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null filename passes this test, since it is not equal to "", and savePlaylist
				// then reports ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

				// Expand
				Playlist playlist;
				// The cancelled flag is checked once before expanding; later cancels reach the
				// expander through its own flag.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					playlist = null;
					return;
				} else {
					if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so CANCEL or onDestroy can cancel it, and it
							// takes the metadata of the source playlist.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesArrayResId);
								final String[] titlesArray = resources.getStringArray(titlesArrayResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);
								expander.description = source.description;
								expander.info = source.info;
								expander.creator = source.creator;
								expander.image = source.image;
								playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// A cancel during addTracks or build discards the built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which also becomes currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(i);
					}
					// Saving runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get extra data included in the Intent
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

				// Save
				savePlaylist(currentPlaylist, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancelling happens in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as the intent arrives, so it can reach the
			// worker's objects before the queue gets to CANCEL. cancelled stays true for the life
			// of this instance.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels anything still pending, and the
				// CANCEL intent itself is still passed to super and queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
