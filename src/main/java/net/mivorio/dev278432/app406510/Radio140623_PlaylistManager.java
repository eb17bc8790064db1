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
 * An {@link IntentService} subclass for handling asynchronous loading,
 * expanding and saving of playlists.
 */
public class Radio140623_PlaylistManager extends IntentService {
	// Actions the IntentService can perform
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions to be sent upon playlist load/expand/save etc.
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Parameters for IntentService actions
	private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Parameters for broadcast intents
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Status is persisted in SharedPreferences under this name so the static queries below can
	 * read it from any ContextWrapper, without a reference to the running service.
	 */
	private static final String STATUS_PERSIST_PREFIX = "net.mivorio.dev278432.app406510.Radio140623.PlaylistManager";
	private static final String STATUS_PERSIST_KEY = "STATUS";

	// Static member
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio140623_PlaylistManager() {
		super("Radio140623_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio140623_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// No problem detected having loaded the file, so check how old it is
					long age = now - playlistStore.timestamp;
					// Age is checked only when maxAge > 0. A negative age (timestamp after now)
					// also counts as stale. Example: max 86,400,000 ms and age 90,000,000 ms give
					// STALE and null.
					if ((maxAgeMilliSecs > 0L) && (age < 0L || age > maxAgeMilliSecs)) {
						// too old
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						//So return inited playlist
						Playlist curPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(curPlaylist);
						return curPlaylist;
					}
				}
			}
			catch (FileNotFoundException e) {
				// File wasn't found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Something else went wrong
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// A cancelled or failed load that throws nothing also lands here, and is reported as an
		// error loading.
		if (status == PlaylistStatus.LOADING) {
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	// Get the current state of the manager
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// UNKNOWN is returned when nothing is stored. A stored string that is not a PlaylistStatus
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(STATUS_PERSIST_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PERSIST_KEY)) {
			ret = PlaylistStatus.valueOf(
			  prefs.getString(STATUS_PERSIST_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PERSIST_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit() writes synchronously, so a getStatus() call straight after setStatus()
				// sees the new value.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			// Set to the Saving state here, whether we're saving immediately or whether
			// it's the end result of an expansion
			setStatus(PlaylistStatus.SAVING);

			// Create the loader
			playlistStore = new Playlist.PlaylistLoader(playlist);

			// Check the loader got created
			if (playlistStore == null) return;

			// Save it
			try {
				if (false) throw new IOException();
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				// Saving failed
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the persisted copy feeds the static is...()
	 * queries. Both must change together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_PERSIST_KEY, newStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while saving.
		if (status != PlaylistStatus.SAVING) {
			// If the loader is currently running, we can cancel it.
			if (playlistStore != null) {
				// This is skipped while SAVING so a save is not cut short. The expander below is
				// cancelled whatever the status.
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// If the expander is currently running, we can cancel it.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMilliSecs =
				  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (filename != null && !"".equals(filename)) {
					// loadPlaylist() may take a while; this runs on the IntentService's
					// worker thread.
					newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after loading returns. Any loaded playlist is
					// dropped and CANCELLED_LOADING is reported instead.
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						// If we have been cancelled, just broadcast an error (so that the relevant
						// listeners will be notified of the cancellation) and then return immediately
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					// Didn't load, filename was empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newPlaylist != null) {
					//Send a broadcast with a reference to the loaded playlist
					if (newPlaylist != null) {
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// calling getCurrentPlaylist() get the loaded playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Update static with loaded value
						currentPlaylist = newPlaylist;
						// Construct intent to broadcast that we've loaded the playlist
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						// Broadcast it
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Didn't load; report the status
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent here is whatever loadPlaylist left, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean saveAfterExpand = false;
				String filename = "";
				Playlist expandedPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);

				// The static is read once into a local so a concurrent setCurrentPlaylist() cannot
				// swap the playlist mid-expansion.
				Playlist curPlaylist = currentPlaylist;
				if (curPlaylist != null) {
					String orgPlaylistId = curPlaylist.id;

					// Get the resources to expand the playlist with
					final int TitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int TrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int FilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int DescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final Resources res;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra gives null, which passes this test. savePlaylist
					// then reports ERROR_SAVING.
					saveAfterExpand = (!"".equals(filename) &&
										 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Expand the playlist here
					if (cancelled) {
						// If we have just been cancelled, don't bother doing anything
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast that there's been an error, so listeners can be alerted that
						// this has happened
						broadcastError(null, curPlaylist.id);
						return;
					} else {
						if (curPlaylist != null) {
							// Get a reference to the application resources (needed for expansion)
							res = getResources();

							// And we need a resources object!
							if (res != null) {
								// The expander is kept in a field so onStartCommand and onDestroy
								// can cancel it from the main thread.
								expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
								if (expander != null) {
									// Get the arrays to expand the current playlist with
									final String[] files = res.getStringArray(FilesResId);
									final String[] titles = res.getStringArray(TitlesResId);
									final String[] descriptions = res.getStringArray(DescriptionsResId);
									final String[] trackTypes = res.getStringArray(TrackTypesResId);

									// Initialise and launch the expander
									expander.creator = curPlaylist.creator;
									expander.image = curPlaylist.image;
									expander.description = curPlaylist.description;
									expander.info = curPlaylist.info;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation wins over a result, so an expanded playlist produced before the
					// cancel is discarded.
					if (expander != null && expander.isCancelled()) {
						// If we were cancelled while expanding, ignore the result
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast that there's been an error, so listeners can be alerted that
						// this has happened
						String playlistId = null;
						if (curPlaylist != null) playlistId = curPlaylist.id;
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist
						// is replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Inform listeners that a new playlist has been created.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Update static with expanded value
							currentPlaylist = expandedPlaylist;
							// Construct intent to broadcast that we've expanded the playlist
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							// Broadcast it
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast and moves the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							// Save it. We're expanded, so save the result of the expand
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Expansion failed - report an error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// No expanded playlist exists, so the error carries the original
						// playlist's id.
						broadcastError(null, orgPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on a valid save. An invalid one goes straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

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
			// Cancel is handled here on the main thread, because onHandleIntent only sees intents
			// after the queued ones before them have finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// cancelled is never reset in this class, so later EXPAND intents on this instance
				// end as CANCELLED_EXPANDING.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
