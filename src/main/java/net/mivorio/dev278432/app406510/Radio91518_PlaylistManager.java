/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through LocalBroadcastManager. onHandleIntent picks
 * the branch from the intent action, runs PlaylistLoader or PlaylistExpander, updates the status
 * and broadcasts the result. Every status change is also written to private SharedPreferences, so
 * the static readStatus helpers can report progress without a service instance. Cancel intents are
 * caught in onStartCommand on the main thread, which sets volatile flags that the worker checks
 * after each long step. The finished playlist is kept in the static currentPlaylist, which the
 * save and expand branches read.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistLoader;
import net.mivorio.dev278432.app406510.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio91518_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with
	 * getCurrentPlaylist, setCurrentPlaylist and the expand and save branches.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; the
	 * broadcast helpers copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread while the worker may still be using it.
	 */
	private volatile PlaylistLoader playlistLoader;
	
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent; once true, every later load or expand handled by this instance
	 * stops at its cancel check.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio91518_PlaylistManager() {
		super("Radio91518_PlaylistManager");
	}

    /**
     * Puts a max age of 0 so loadPlaylist skips the staleness check; without this extra
     * onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // create intent and set components
        Intent intent = new Intent(
                Radio91518_PlaylistManager.ACTION_LOAD, null, context,
                Radio91518_PlaylistManager.class);
        intent.putExtra(Radio91518_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio91518_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

	/**
	 * Preferences file that holds the status under the STATUS key, shared by setStatus and
	 * readStatus.
	 */
	public static final String shared_prefs_name = "net.mivorio.dev278432.app406510.Radio91518.PlaylistManager";
	public static final String shared_prefs_keyname_status = "STATUS";
	
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.";
	}
	
	public final static String ACTION_EXPAND =
		"net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE =
		"net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.action.SAVE";
	public final static String ACTION_LOAD =
		"net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.action.LOAD";
	public final static String ACTION_CANCEL =
		"net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.action.CANCEL";

	public final static String BROADCAST_ERROR =
		"net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED =
		"net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
		"net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
		"net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED =
		"net.mivorio.dev278432.app406510.Radio91518.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public final static String EXTRA_FILENAME =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
	public final static String EXTRA_MAX_AGE_MILLISECS =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException.
     * After a cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        playlistLoader = new PlaylistLoader();
        if (null == playlistLoader) return p;
        try {
            // The time is taken before load runs, so a slow load does not add to the measured age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return p;
            }
            // Example: with maxAge 86,400,000 and a timestamp 25 hours earlier, age is 90,000,000,
            // so the status becomes STALE and null is returned. A timestamp in the future (age
            // below zero) also counts as stale, and maxAge 0 skips the check.
            long age = now - playlistLoader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            p = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(p);
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

	/**
	 * Writes both the field and the preferences, so broadcasts from this instance and readStatus
	 * callers in other components see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(shared_prefs_keyname_status, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(shared_prefs_name, MODE_PRIVATE);
		if (null == prefs) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) return;
		editor.putString(key, value.name());
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(shared_prefs_name, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(shared_prefs_keyname_status)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						shared_prefs_keyname_status,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio91518_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist fails at once with ERROR_SAVING, and no
        // loader is created.
        if (null==playlist || null ==filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand branch calls savePlaylist directly, without going
        // through the SAVE branch.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new PlaylistLoader(playlist);
        if (null == playlistLoader) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a write in progress is not cut off; pending or
		// running loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
		}
		super.onDestroy();
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the worker's
		// current job instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
                playlistLoader.state = LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
                playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when the intent has no
			// max-age extra.
			final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if (null==filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeInMilliseconds);
			// A cancel can arrive while loadPlaylist runs; it sets CANCELLED_LOADING here,
			// replacing LOADING, which loadPlaylist left unchanged.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				broadcastPlaylistLoaded(filename, p);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once, so a later change by setCurrentPlaylist does not affect
			// this expansion.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Get resource ID extras
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources r = getResources();
				if (r != null) {
					playlistExpander = new PlaylistExpander(
							playlistToExpand.id,
							playlistToExpand.title
					);
					if (playlistExpander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] desc = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.creator = playlistToExpand.creator;
						playlistExpander.image = playlistToExpand.image;
						playlist = playlistExpander.addTracks(files, titles, desc, trackTypes).build();
					}
				}
			}
			
			// The expander may have been cancelled from onStartCommand while addTracks or build
			// ran.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService, the broadcast and currentPlaylist get the expanded one.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				// Saving runs only after the EXPANDED broadcast, so receivers hear of the
				// expansion before the save result.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
                }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistToExpand.id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and handles a null playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		
		if (null == p) return; 
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getCurrentPlaylist gets the playlist just
		// loaded.
		currentPlaylist = p;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Holds the reason set by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		if (null == p) return;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because its name is copied here; extras with null values
		// are left out.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

}
