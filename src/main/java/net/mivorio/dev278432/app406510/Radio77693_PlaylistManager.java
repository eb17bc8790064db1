/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * records progress as a status kept both in a field and in private SharedPreferences, and reports
 * results through local broadcasts. LOAD reads a file through Playlist.PlaylistLoader, rejects it
 * as stale when it is older than the requested maximum age, and stores the result in the static
 * loadedPlaylist. EXPAND builds a fuller playlist from that stored one plus four string-array
 * resources using Playlist.PlaylistExpander, replaces the stored playlist with it, and can then
 * save it. SAVE writes the stored playlist to a named file, and CANCEL is acted on in
 * onStartCommand before it is queued.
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

public class Radio77693_PlaylistManager extends IntentService {
	public Radio77693_PlaylistManager() {
		// IntentService uses this name for its single worker thread, which runs each queued intent
		// through onHandleIntent one at a time.
		super("Radio77693_PlaylistManager");
	}

	/**
	 * Broadcasts report this in-memory copy, while static callers have no instance and read the
	 * copy that setStatus mirrors into SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and other classes can read it through
	 * getLoadedPlaylist without a running service.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and also as saving in isSaving, so callers treat an
		// expansion as busy in both senses.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The default passed to getString is not reached because contains was checked first,
			// and valueOf throws IllegalArgumentException for a stored string that is not a
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio77693_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 makes loadPlaylist skip the age check, because its condition accepts
		// any maxAgeMilliSecs that is zero or less.
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent is handled, so every broadcast helper
		// can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. Once cancelled is set it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a save in progress is not cut
		// short when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int idx) {
		// CANCEL has to be handled here, on the main thread. onHandleIntent runs intents one at a
		// time and would only reach this one after the current load or expansion had ended.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, idx);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The specific failure travels in the status extra, and the filename and id extras are
		// added only when they are non-null.
		msgIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			msgIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			msgIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(msgIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(msgIntent);
	}

	//-----------------------------------------------------------------------
	// Action handling

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
				// hours, while createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result because loadPlaylist returns null
					// and leaves the status at LOADING when its loader was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) { //success
						if (playlist != null) {
							// Broadcast successful load
							Intent msgIntent = new Intent();
							msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is assigned before sending, so a receiver calling
							// getLoadedPlaylist gets the playlist named in this broadcast.
							loadedPlaylist = playlist;
							msgIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
							msgIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(msgIntent);
						}
					} else { // not loaded
						// Broadcast playlist not loaded
						Intent msgIntent = new Intent();
						msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING.
						msgIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
						msgIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(msgIntent);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without trying to load
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Expand loaded playlist
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist rawPlaylist = loadedPlaylist;
				if (rawPlaylist != null) {
					final String rawPlaylistId = rawPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saveAfter off. A null filename still leaves it
					// true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					} else if (rawPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field rather than a local so that onStartCommand and
							// onDestroy can cancel the build while addTracks runs.
							expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
							if (expander != null) {
	                            final String[] playlistFiles = res.getStringArray(filesResId), trackTitles = res.getStringArray(titlesResId), trackDescriptions = res.getStringArray(descriptionsResId), trackTypes = res.getStringArray(trackTypesResId);
	                            // The descriptive fields come from the raw playlist, while the
	                            // track list comes from the four resource arrays, matched by
	                            // position.
	                            expander.description = rawPlaylist.description;
	                            expander.creator = rawPlaylist.creator;
	                            expander.info = rawPlaylist.info;
	                            expander.image = rawPlaylist.image;
	                            playlist = expander.addTracks(playlistFiles, trackTitles, trackDescriptions, trackTypes).build();
	                        } else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancelled expander takes priority over any playlist it returned, so the
					// status becomes CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylistId);
					} else if (playlist != null) { // successful expansion of playlist
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before loadedPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							//broadcast successful expansion
							Intent msgIntent = new Intent();
							msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							msgIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(msgIntent);
						}
						if (saveAfter) {
							// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
							// so EXPANDED does not survive an expansion that also saves.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rawPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is stored at that moment, whether it was loaded or
				// expanded, and a null value ends in ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Three cases lead to ERROR_SAVING and an error broadcast: a null playlist, a null or
		// empty filename, and an IOException from save. Only success broadcasts PLAYLIST_SAVED.
		boolean error = playlist == null;
		if (!error) {
			if (filename == null || "".equals(filename)) {
				error = true;
			} else {
				setStatus(PlaylistStatus.SAVING);
				// This replaces the loader field, so onDestroy sees this saving loader, and its
				// SAVING status keeps it from being cancelled.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
				} else {
					try {
						loader.save(this, filename);
					} catch (IOException e) {
						e.printStackTrace();
						error = true;
					}
					if (!error) {
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					}
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field before load starts so that a CANCEL arriving on the main thread can
		// mark it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from when loading began, not from when it finished.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null and leaves the status at LOADING when cancelled.
				if (loader.isCancelled()) { // loader cancelled
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// For example, with a start of 1,000,000 and a timestamp of 900,000 the age is
					// 100,000 ms, which is within the 86,400,000 default, so the playlist is
					// FRESH. A timestamp later than the start gives a negative age, and that
					// counts as STALE unless maxAgeMilliSecs is zero or less.
					long fileAgeMilliSecs = startTime - loader.timestamp; // File age in starting milliseconds
					if (!(maxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 && fileAgeMilliSecs <= maxAgeMilliSecs))) { // file is too old to load
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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
}
