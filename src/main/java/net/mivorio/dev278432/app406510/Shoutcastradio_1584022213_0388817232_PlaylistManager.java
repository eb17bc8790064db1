/*
 * Does playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file through a PlaylistLoader, EXPAND builds a new playlist from the current one and
 * four string-array resources, and SAVE writes the current playlist to a file. Every status change
 * goes through setStatus into both a field and shared preferences, and outcomes go out as local
 * broadcasts. The static currentPlaylist hands playlists from LOAD and EXPAND to later EXPAND and
 * SAVE intents, while CANCEL is acted on in onStartCommand.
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

public class Shoutcastradio_1584022213_0388817232_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL in onStartCommand and never reset by this class, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Shoutcastradio_1584022213_0388817232_PlaylistManager() {
		super("Shoutcastradio_1584022213_0388817232_PlaylistManager");
	} 

	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.";
	}

	/**
	 * MAX_AGE_MILLISECS is set to 0, and loadPlaylist checks age only when the limit is above 0,
	 * so loads started with this intent are never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String xspfFilename) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null, context, Shoutcastradio_1584022213_0388817232_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.FILENAME", xspfFilename);
        intent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);
		return intent;
	}

	/**
	 * Returns the playlist only for a finished, fresh load; otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged when the loader was cancelled
	 * without failing. The loader is stored in the field so that CANCEL or onDestroy can mark it
	 * cancelled.
	 */
	private Playlist loadPlaylist(String xspfFilename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
		PlaylistStatus status = null;

		if (loader != null) {
			try {
				long currTime = System.currentTimeMillis();
				loader.load(this, xspfFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = currTime - loader.timestamp;
					// With the 86400000 ms default, a timestamp 25 hours before currTime gives an
					// age of 90000000, above the limit, so the result is STALE; a timestamp after
					// currTime gives a negative age, which is also STALE.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If the loader is cancelled or has failed, this returns null; a failure is
				// stored as ERROR_LOADING.
				return playlist;
			} catch (FileNotFoundException e) {
				// Caught ahead of its superclass IOException, so a missing file becomes NOT_FOUND
				// rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
        return playlist;
	}

	/**
	 * Reads the status that setStatus last committed, or UNKNOWN when none is stored, so any
	 * component with a ContextWrapper can check progress; valueOf turns the stored name() string
	 * back into the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager", MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void broadcastSaved(String xspfFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.FILENAME",
				xspfFilename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * STATUS comes from the status field, so every caller runs setStatus first; FILENAME and
	 * PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String xspfFilename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.STATUS", status.name());
    if (xspfFilename != null)
      broadcastIntent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.FILENAME", xspfFilename);
    if (playlistID != null)
      broadcastIntent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.PLAYLIST_ID", playlistID);
    broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so once setStatus returns, getStatus called elsewhere reads the
	 * new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING; otherwise status
	 * goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String xspfFilename) {
		if (playlist == null || xspfFilename == null || "".equals(xspfFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(xspfFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, xspfFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(xspfFilename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(xspfFilename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String xspfFilename = intent.getStringExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.FILENAME");
      // When the extra is absent the limit is 86400000 ms, which is 24 hours; intents from
      // createLoadIntent carry 0, which turns the age check off.
      long maxAgeMillis =
        intent.getLongExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
			          86400000L);

			if (xspfFilename == null || "".equals(xspfFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(xspfFilename, null);
        return;
      }

			final Playlist playlist = loadPlaylist(
				xspfFilename,
				maxAgeMillis);

			// Checked before the null test, so a cancelled load sends ERROR with CANCELLED_LOADING
			// rather than PLAYLIST_NOT_LOADED; an expander still in the field from an earlier
			// EXPAND is checked too.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(xspfFilename, null);
				return;
			}

			// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra tells
			// receivers which one.
			if (playlist == null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.FILENAME",
            xspfFilename);
        broadcaster.sendBroadcast(broadcastIntent);
        return;
      }

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so receivers that call getCurrentPlaylist get this
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.FILENAME",
					xspfFilename);
				broadcastIntent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist; without one,
			// the error broadcast carries no extras.
			final Playlist srcPlaylist = currentPlaylist;
			if (srcPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourcePlaylistID = srcPlaylist.id;

			final Resources res = getResources();
			Playlist playlist = null;

			// All four IDs must be given: a missing extra leaves 0, which is not a valid resource
			// ID, so getStringArray would throw Resources.NotFoundException.
			final int filesResID = intent.getIntExtra(
				"net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResID = intent.getIntExtra(
				"net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResID = intent.getIntExtra(
				"net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResID = intent.getIntExtra(
				"net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String xspfFilename = intent.getStringExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.FILENAME");
			// A missing file name passes this empty-string test, but savePlaylist then reports
			// ERROR_SAVING.
			final boolean save = !"".equals(xspfFilename) &&
				intent.getBooleanExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.id);
				return;
			} else if (srcPlaylist != null && res != null) {
				expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
				if (expander != null) {
					final String[] files = res.getStringArray(filesResID);
					final String[] titles = res.getStringArray(titlesResID);
					final String[] descriptions = res.getStringArray(descriptionsResID);
					final String[] trackTypes = res.getStringArray(trackTypesResID);
					expander.creator = srcPlaylist.creator;
					expander.info = srcPlaylist.info;
					expander.description = srcPlaylist.description;
					expander.image = srcPlaylist.image;

					playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}

			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistID);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist here; it also replaces
				// currentPlaylist below.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// Saving here moves status on from EXPANDED to SAVING, then to SAVED or
				// ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, xspfFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistID);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
				currentPlaylist,
				intent.getStringExtra("net.mivorio.dev278432.app406510" + ".PlaylistManager.extra.FILENAME"));
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is busy. The intent is still passed to super.onStartCommand; if it reaches
	 * onHandleIntent, the CANCEL branch there does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
		return super.onStartCommand(intent, flags, startId); 
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status through getStatus, not the field of any running
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is not marked cancelled, so a save in progress is left
	 * alone; otherwise a running or pending loader or expander is cancelled.
	 */
	@Override
	public void onDestroy() {
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
