/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The action of each intent selects a branch in
 * onHandleIntent: loading and saving go through a Playlist.PlaylistLoader, and expanding builds a
 * new playlist with a Playlist.PlaylistExpander from string-array resources. A successful load or
 * expand replaces the static currentPlaylist, which the expand and save branches then read, so
 * those requests fail unless a playlist was loaded or set first. Status changes go through
 * setStatus into both a volatile field and private SharedPreferences, which the static isLoading,
 * isExpanding and isSaving helpers read. A cancel intent is acted on in onStartCommand on the main
 * thread.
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

public class Radio91519_PlaylistManager extends IntentService {

    /**
     * Prefix for every action name and, through BROADCAST_BASE, every broadcast action;
     * getActionPrefix exposes it so receivers can match these names.
     */
    private static final String ACTION_BASE = "net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_BASE = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

	/**
	 * Key for the status name in the shared preferences; EXTRA_STATUS is the key for the same name
	 * on broadcast intents.
	 */
	private static final String STATUS = "STATUS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	private static final String SHARED_PREFS_NAME = "net.mivorio.dev278432.app406510.Radio91519.PlaylistManager";

	/**
	 * Fallback freshness limit of 24 hours (24 × 60 × 60 × 1000 ms), used when a load intent has
	 * no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist from the last successful load or expand outlives this service
	 * instance and is shared with getCurrentPlaylist and setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader from the last load or save, so onStartCommand and onDestroy on the main
	 * thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip the age check and
	 * accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio91519_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio91519_PlaylistManager() {
		super("Radio91519_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still running while status is SAVING is left alone, so stopping the service
		// does not mark a save in progress as cancelled; a running load is cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isLoading() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs requests one
			// after another and would reach the cancel intent only after the current load or
			// expand finished.
			if (ACTION_CANCEL.equals(action)) {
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
		// The cancel intent still reaches the IntentService queue, where its branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles each load, expand or save request on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives the 24-hour default.
			long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist playlist = null;
			// A null or empty filename is reported as ERROR_LOADING without creating a loader.
			if (filename != null && ! "".equals(filename)) {
				playlist = loadPlaylist(filename, millisecs);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Checked after the load returns, so a cancel that arrived mid-load turns any result,
			// even a loaded playlist, into CANCELLED_LOADING; loadPlaylist leaves status unchanged
			// for a plain cancel.
			if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result carries the status loadPlaylist set, such as NOT_FOUND, STALE or
			// ERROR_LOADING, so receivers can tell why nothing was loaded.
			if (playlist == null) {
				// Broadcast failure
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				// Broadcast success
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the one later expand and save requests work on.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
			String id;
			// Expanding always starts from currentPlaylist; with none, the request ends as
			// ERROR_EXPANDING.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			id = playlistToExpand.id;
			// Each extra names a string-array resource; the four arrays go to addTracks in this
			// order: files, titles, descriptions, track types.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving follows only when the flag is set and the filename is not empty; a null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the current playlist's id and title, and the lines below
					// copy its description, image, creator and info, so the result keeps that
					// metadata with the resource tracks added.
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.description = playlistToExpand.description;
                        expander.image = playlistToExpand.image;
                        expander.creator = playlistToExpand.creator;
                        expander.info = playlistToExpand.info;

						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// The expander can be cancelled from onStartCommand while addTracks runs; any result
			// is then dropped as CANCELLED_EXPANDING.
			if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, id);
				return;
			}

			if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces currentPlaylist, so a later save request
					// writes the expanded version.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs on the same worker thread, so status moves from EXPANDED to SAVING
				// and then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			}
			else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        }

		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand(...), which sets the volatile flag "cancelled" to true
		}
	}

    /**
     * Routing every change through here keeps the field and the copy read by readStatus equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    /**
     * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED, or
     * ERROR_SAVING with the filename on null or empty input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the shared field lets onStartCommand cancel it; onDestroy skips it
        // because status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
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
    }

    /**
     * Returns the stored playlist with status FRESH, or null with status NOT_FOUND, STALE or
     * ERROR_LOADING; a plain cancel returns null and leaves status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before loading, so time spent loading does not add to the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

                // For example, with the 86,400,000 ms default, a timestamp 90,000,000 ms old gives
                // an age over the limit, and the playlist is reported STALE.
                long age = currentTimeMillis - loader.timestamp;

				// A max age of 0 or less turns the check off; a negative age, from a timestamp
				// later than now, also counts as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

				// AudioService hears only of fresh playlists; stale, failed and cancelled loads
				// return before this point.
				result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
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
     * commit writes synchronously on the calling thread, so once this returns readStatus sees the
     * new value.
     */
    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

	/**
	 * Returns UNKNOWN until a status has been stored; afterwards it reports the last status
	 * written, which persists in SharedPreferences after the service stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast successful save
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Receivers get the status name, plus the filename and playlist id only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error together with the current status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Answers from the stored status, not the live field, and counts EXPANDING as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while EXPANDING, read from the stored status like isLoading.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
