/*
 * An IntentService that loads, expands and saves one shared playlist, one request at a time on its
 * worker thread. Each step goes through setStatus, which stores the status in a volatile field and
 * in a private preferences file, so the static is* helpers can read it from any component. Results
 * go out as local broadcasts. The static currentPlaylist is set when a load or expand succeeds,
 * and later EXPAND and SAVE requests read it. Cancel requests are caught in onStartCommand on the
 * main thread, so they reach the loader or expander that is running instead of waiting in the
 * queue.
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

public class Radio188166_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcasts copy its name into EXTRA_STATUS_ID.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so that a cancel or onDestroy can reach the job in progress; savePlaylist
	 * also puts its save loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any one service instance; written by the two success broadcasts and
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	static final String ACTION_LOAD =
		"net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
		"net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
		"net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL =
		"net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED =
		"net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		"net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
		"net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
	 * match them.
	 */
	static final String EXTRA_STATUS_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A max age of 0 makes loadPlaylist accept a cached file of any age; without this extra,
	 * ACTION_LOAD allows one day.
	 */
	static final Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio188166_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio188166.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN until setStatus has written the key; the stored value outlives the service,
	 * so it reports the last status written.
	 */
	static final PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = c.getSharedPreferences(
			"net.mivorio.dev278432.app406510.Radio188166.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			// valueOf throws for a name that is not a PlaylistStatus constant; this key is only
			// written from status.name().
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static final boolean isExpanding(final ContextWrapper c) {
		return PlaylistStatus.EXPANDING.equals(readStatus(c));
	}

	static final boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (PlaylistStatus.LOADING.equals(status) ||
			PlaylistStatus.EXPANDING.equals(status));
	}

	static final boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (PlaylistStatus.SAVING.equals(status) ||
			PlaylistStatus.EXPANDING.equals(status));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while SAVING, because during a save the field holds the save loader,
	 * and marking it cancelled would interrupt the write.
	 */
	@Override
	public void onDestroy() {
		if (!PlaylistStatus.SAVING.equals(this.status)) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	public Radio188166_PlaylistManager() {
		super("Radio188166_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, used only when the intent has no max-age extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result, so a playlist that loaded just before a
					// cancel is still reported as CANCELLED_LOADING.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
							this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The status sent here (STALE, NOT_FOUND or ERROR_LOADING, set by
						// loadPlaylist) tells receivers why there is no playlist.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand; without one the
				// request fails at the else branch below.
				final Playlist playlist = Radio188166_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Callers must supply all four ids, because getStringArray throws
					// Resources.NotFoundException for id 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since !"".equals(null) is true;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					// A cancel that arrived before expansion starts skips building the expander
					// altogether.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander goes into the field before the track arrays are read,
							// so a cancel during addTracks or build can reach it.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = playlist.description;
								this.expander.info = playlist.info;
								this.expander.creator = playlist.creator;
								this.expander.image = playlist.image;
								result = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel during expansion overrides a non-null
					// result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded result. The broadcast then makes the
						// expanded result the current playlist.
						AudioService.onPlaylistExpanded(result);
						broadcastPlaylistExpanded(result);
						// Saving runs only after the expanded broadcast, so the status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist checks its arguments, so a null playlist still goes from
				// SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio188166_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing. A
	 * cancelled load leaves the status at LOADING, and a failed load sets ERROR_LOADING.
	 */
	private final Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// Assigned before load() starts, so onStartCommand can mark this loader cancelled while it
		// reads.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		try {
			// The time is taken before the read, so age is measured from the start of the load.
			final long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				final long age = now - this.loader.timestamp;
				// Example: maxAgeMillis 86400000 and a timestamp 3600000 ms old give an age of
				// 3600000, which is fresh; a timestamp in the future gives a negative age, which
				// is stale.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (this.loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private final void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader in the field, so a later cancel or onDestroy sees the save
		// loader, not the last load.
		this.loader =
			new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			// Only IOException is turned into ERROR_SAVING; other exceptions from save leave the
			// status at SAVING.
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that follows,
	 * and a receiver calling readStatus sees it.
	 */
	private final void writeStatusPreference(final String name, final PlaylistStatus status) {
		final SharedPreferences p =
			getSharedPreferences("net.mivorio.dev278432.app406510.Radio188166.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(name, status.name());
				e.commit();
			}
		}
	}

	private final void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatusPreference("STATUS", status);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// the playlist that was just loaded.
			Radio188166_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS_ID, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio188166_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * The filename and id extras are only added when non-null, so receivers must handle either one
	 * being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS_ID, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread when each start request arrives, before IntentService queues it;
	 * that is the only place a cancel can act while onHandleIntent is busy.
	 */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// A null intent is passed straight to IntentService, which queues it; onHandleIntent
			// ignores null.
			return super.onStartCommand(null, flags, startId);
		}
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping leads to onDestroy, which also cancels a pending or running expander; the
			// cancel intent is still queued below and does nothing when handled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
