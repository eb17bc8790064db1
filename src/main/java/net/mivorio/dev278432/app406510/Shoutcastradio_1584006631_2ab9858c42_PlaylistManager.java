/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a status in a field and
 * mirrors it to private shared preferences, so the static isLoading, isSaving and isExpanding
 * queries work from any ContextWrapper without a service instance. A playlist that loads or
 * expands becomes the static current playlist, which later expand and save requests read, so a
 * load or setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the
 * main thread and set flags that the worker checks around its load and expand steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Shoutcastradio_1584006631_2ab9858c42_PlaylistManager extends IntentService {
	/**
	 * Also serves as the shared preferences file name and as the prefix of every action and
	 * broadcast action.
	 */
	private static final String NAME = "net.mivorio.dev278432.app406510.Shoutcastradio_1584006631_2ab9858c42.PlaylistManager";
	private static final String ACTION_PREFIX = NAME + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_BASE = "net.mivorio.dev278432.app406510.PlaylistManager.extra";
	private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MS = 86400000L;
	
	private static final String BROADCAST_ACTION_BASE = NAME + ".broadcast";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + ".ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + ".PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + ".PLAYLIST_SAVED";
	/**
	 * Same string as EXTRA_FILENAME, so request intents and broadcasts carry the filename under
	 * one key.
	 */
	public static final String BROADCAST_EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
	public static final String BROADCAST_EXTRA_STATUS = EXTRA_BASE + ".STATUS";
	
	// Playlist status as at current action
	private static final String PREF_KEY_STATUS = "STATUS";
	
	// Currently loaded playlist
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker. Nothing shown sets cancelled back to false, so
	 * after a cancel each later load or expand in this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Shoutcastradio_1584006631_2ab9858c42_PlaylistManager() {
		super("Shoutcastradio_1584006631_2ab9858c42_PlaylistManager");
	}
	
	/**
	 * Passes 0 so a saved playlist of any age is accepted; intents without this extra fall back to
	 * the one-day DEFAULT_MAX_AGE_MS.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the saved copy
	 * is young enough. Example: maxAgeMS 86400000 and a timestamp 90000000 ms before now gives age
	 * 90000000, which is over the limit, so the status becomes STALE and null is returned. A
	 * timestamp in the future gives a negative age, which is also STALE unless maxAgeMS is 0 or
	 * less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before load() so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load sets no status here and returns null; onHandleIntent then
				// detects the cancellation itself.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeMS <= 0L || (age >= 0L && age <= maxAgeMS)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads preferences rather than the instance field, so it reports the last status any request
	 * saved, or UNKNOWN if none was ever stored. valueOf throws if the stored text is not an enum
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String statusString = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers must call setStatus before broadcasting; every caller
		// here does.
		i.putExtra(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs and before any broadcast goes out.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * plus an error broadcast. Success returns early after the SAVED broadcast, so only the
	 * failure paths reach the bottom.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory copy used in broadcast extras, then persists it for the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress, its loader is left to finish. In any other state, an active
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
				String playlistId = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation wins over any result, so a playlist loaded just before the
					// cancel is dropped and currentPlaylist stays unchanged.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistId);
					} else {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							i.putExtra(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
							i.putExtra(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						} else {
							Intent i = new Intent();
							i.setAction(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra lets receivers tell a stale saved copy from a
							// missing or unreadable file.
							i.putExtra(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_EXTRA_STATUS, status.name());
							i.putExtra(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist =
						Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// All four array IDs must be supplied; the default 0 is not a valid resource
					// ID, so getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving. A null filename with the flag set
					// still calls savePlaylist, which rejects it with ERROR_SAVING after the
					// expanded broadcast.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel received before this request started stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (playlistExpander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the source metadata so the built playlist keeps its
								// title, image, description and creator alongside the added
								// tracks.
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.image = currentPlaylist.image;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.creator = currentPlaylist.creator;
								playlist = playlistExpander.addTracks(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build() because a cancel from onStartCommand can arrive while
					// tracks are being added.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast and before the optional save, so the save writes the
								// expanded version.
								Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.currentPlaylist = playlist;
								i.putExtra(Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist =
						Shoutcastradio_1584006631_2ab9858c42_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist handles a null current playlist or a bad filename by reporting
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels any loader or expander
				// that is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
