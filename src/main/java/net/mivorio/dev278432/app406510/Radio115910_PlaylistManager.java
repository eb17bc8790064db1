/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, keeping the latest loaded or expanded playlist in a static field that the expand
 * and save actions read back. Each step records a status both in a volatile field and in private
 * shared preferences, so static helpers can check progress from other components without a
 * reference to the service. Each outcome is announced by a local broadcast carrying the status, a
 * file name or a playlist id. An expand needs a stored playlist to start from, so a load or
 * setCurrentPlaylist must come first. Cancellation arrives through onStartCommand on the main
 * thread and sets flags that the worker checks once loading or expanding ends.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Radio115910_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives the service instance; replaced by each successful load and expansion
	 * and by setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so once set, every later load handled by this
     * instance reports CANCELLED_LOADING and every later expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
	/**
	 * Holds the most recent loader so the main thread can mark it cancelled; each load and each
	 * save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

    public Radio115910_PlaylistManager() {
        super("Radio115910_PlaylistManager");
    }
	
	/**
	 * Returns the leading part shared by the action and broadcast names this service uses.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.";
	}

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so it can only be delivered to this service.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.action.LOAD", null, context, Radio115910_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        // A zero max age makes loadPlaylist accept any timestamp; when the extra is absent,
        // onHandleIntent falls back to one day.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while status is SAVING, because savePlaylist reuses
		// the loader field for its write.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect at once instead of waiting behind queued work.
		if (intent != null && "net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// A CANCEL intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null file name produces an ERROR broadcast with no FILENAME extra, because
				// sendPlaylistError leaves out null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendPlaylistError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// mid-load discards even a returned playlist and currentPlaylist stays
					// unchanged.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendPlaylistError(filename, null);
					}
					else {
						if (playlist != null) {
							handleActionLoad(playlist, filename);
						}
						else {
							// The status sent here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
            }
			else if ("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field once, so the rest of this branch works on one reference
				// even if setCurrentPlaylist runs meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each id is passed to getStringArray below, so it must name a string array
					// resource.
					final int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING set to true and a file name that is not
					// empty; a null name passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendPlaylistError(null, playlist.id);
						expandedPlaylist = null;
						// Returning here leaves the status at CANCELLED_EXPANDING and skips the
						// result handling below.
						return;
					}
					else if (playlist != null) {

						Resources resources = getResources();
						if (resources != null) {

							// The expander starts from the current playlist's id and title, and
							// the remaining metadata is copied next, so the built playlist keeps
							// these fields alongside the tracks from the four arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

								playlistExpander.title = playlist.title;
								playlistExpander.creator = playlist.creator;
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;

								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypeStrings).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}

					// Checked before the result, so a cancel that arrives during addTracks or
					// build wins even when a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendPlaylistError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. This happens before
						// handleActionExpand replaces currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						handleActionExpand(expandedPlaylist);
						if (saveAfterExpanding) {
							// Saves the expanded playlist directly; the status moves through
							// SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendPlaylistError(null, playlistId);
					}
				}
				else {
					// No playlist was stored, so the error carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendPlaylistError(null, null);
				}
			}
            else if ("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                handleActionSave(filename);
            }
            else if ("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Stores the loaded playlist and broadcasts that it was loaded.
     */
    private void handleActionLoad(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist
			// finds the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		// A fresh loader per call replaces the field, so a cancel from onStartCommand reaches the
		// load in progress.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from the moment the request started. With a one-day max age
				// (86,400,000 ms), a timestamp one hour old gives an age of 3,600,000 and is
				// accepted, while one 25 hours old is STALE. A timestamp in the future gives a
				// negative age and is also STALE unless the max age is non-positive.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader is cancelled or has failed, the playlist stays null. A failure sets
				// ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Stores the expanded playlist and broadcasts that it was expanded.
     */
    private void handleActionExpand(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast, so receivers reading getCurrentPlaylist get the
			// expanded version.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
    }
	
    /**
     * Saves the current playlist to the given file.
     */
    private void handleActionSave(final String filename) {
		// Saves whichever playlist was stored last, loaded or expanded; with none stored,
		// savePlaylist reports ERROR_SAVING.
		final Playlist playlist = currentPlaylist;
        savePlaylist(playlist, filename);
    }
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty file name skips straight to the error path.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field while status is SAVING keeps onDestroy from marking this
			// write as cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				// Returning skips the error path below, which is reached only by rejected input or
				// an IOException.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendPlaylistError(filename, null);
	}

    /** Broadcasts the current status as an error, with the file name and playlist id when known. */
    private void sendPlaylistError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so this extra carries the outcome, such as ERROR_SAVING or
		// CANCELLED_LOADING.
		broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	private void sendPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	/**
	 * The field serves broadcasts from this instance; the persisted copy serves the static
	 * queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// setStatus returns sees the new value.
				editor.commit();
			}
        }
	}
	
	static PlaylistStatus getStatus(final ContextWrapper context) {
		final SharedPreferences sharedPreferences = context.getSharedPreferences("net.mivorio.dev278432.app406510.Radio115910.PlaylistManager", Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN; a stored name is turned back into the enum with valueOf.
		return (sharedPreferences != null && sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other components install a playlist that the next expand or save will act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running service and reports the last
	 * recorded step, such as FRESH after a finished load.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
