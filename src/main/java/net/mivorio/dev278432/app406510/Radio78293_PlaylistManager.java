/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a file through PlaylistLoader
 * and checks its age, EXPAND builds a new playlist from the last one plus string-array resources,
 * and SAVE writes the last playlist to a file. Results go out as local broadcasts, and each status
 * change is also saved in private shared preferences so other components can poll it through
 * readStatus, isExpanding, isLoading and isSaving. The static lastPlaylist carries a LOAD or
 * EXPAND result to later EXPAND and SAVE requests, so those need a prior successful LOAD or
 * EXPAND, or a call to setLastPlaylist. CANCEL is handled in onStartCommand on the main thread, so
 * it can flag the running job instead of waiting in the queue behind it.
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

import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistLoader;

public class Radio78293_PlaylistManager extends IntentService {
	/**
	 * The running loader and expander are kept in fields so that onStartCommand and onDestroy,
	 * which run on the main thread, can cancel them; volatile makes the worker thread's writes
	 * visible there.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only when a CANCEL arrives, and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcasts send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance. A successful LOAD or EXPAND sets it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * Returns UNKNOWN when there are no preferences or no STATUS key. setStatus stores name(), so
	 * valueOf turns it back into the same constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxWrapper.getSharedPreferences(
				"net.mivorio.dev278432.app406510.Radio78293.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains("STATUS")) {
				statusName = prefs.getString("STATUS", statusName);
				ret = PlaylistStatus.valueOf(statusName);
			}
		}
		return ret;
	}

	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving, since an expansion can end
	 * in a save.
	 */
	static boolean isLoading(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Every action string below begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.";
	}

	// Builds a load request that accepts a playlist file of any age
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.action.LOAD", null,
				context, Radio78293_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 fails the maxAge > 0 test in loadPlaylist, so the age check is skipped;
		// an intent without this extra gets 86400000 ms (one day).
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Radio78293_PlaylistManager() {
		super("Radio78293_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// These broadcasts reach only receivers registered in this app's process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// A loader that is saving is not marked cancelled; only an active load or a pending one
		// is.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
 	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filePath == null) || ("".equals(filePath))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filePath, null);
				} else {
					final Playlist playlist = loadPlaylist(filePath, maxAge);
					// Cancellation wins over any result. The expander check also covers an earlier
					// EXPAND cancelled in this same instance, because the field keeps that
					// expander.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filePath, null);
					} else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filePath);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only the id goes in the broadcast; the playlist itself is kept in
							// lastPlaylist, where getLastPlaylist can reach it.
							lastPlaylist = playlist;
							broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filePath);
							broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist oldPlaylist = lastPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					final String oldPlaylistId = oldPlaylist.id;
					// If a resource-id extra is missing it stays 0, and getStringArray rejects 0
					// with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filePath = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					// A null path passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filePath)) && intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// The new expander copies the old id and title, and the lines below
							// copy the rest of the metadata, so the expanded playlist keeps them.
							this.expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.shuffleMode = oldPlaylist.shuffleMode;
								this.expander.description = oldPlaylist.description;
								this.expander.image = oldPlaylist.image;
								this.expander.creator = oldPlaylist.creator;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build wins over the built
					// playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before lastPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							broadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// savePlaylist overwrites the status with SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED does not stay stored.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no LOAD or EXPAND has succeeded, this is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				final String filePath = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filePath);
			} else if ("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled here because onHandleIntent would see CANCEL only after the queued work
				// had finished. super.onStartCommand still queues the intent, and onHandleIntent
				// then ignores it.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which repeats the cancel checks
				// there.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Returns the playlist only if it loaded and passed the age check; otherwise it returns null,
	 * with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filePath, final long maxAge) {
		this.loader = new PlaylistLoader();
		Playlist ret = null;
		if (this.loader != null) {
			try {
				// The time is read before loading, so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filePath);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (!this.loader.isCancelled()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return ret;
				}

				// Example: with maxAge 86400000 and a file two days old, fileAge is 172800000,
				// which exceeds maxAge, so the result is STALE. A timestamp in the future gives a
				// negative age, which is also STALE.
				long fileAge = now - this.loader.timestamp;
				if (maxAge > 0) {
					if ((fileAge < 0) || (fileAge > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
						return ret;
					}
				}
				ret = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(ret);
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException catch because FileNotFoundException is a
				// subclass of IOException.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(final Playlist playlist, final String filePath) {
		if (playlist == null) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filePath, null);
		} else if ((filePath == null) || ("".equals(filePath))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filePath, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while the status is SAVING means onDestroy will not mark this
			// save cancelled.
			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filePath);
	        		this.setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filePath);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filePath, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = this.getSharedPreferences(
				"net.mivorio.dev278432.app406510.Radio78293.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra reads this.status, so callers set the status before sending the error.
	 */
	private void sendErrorBroadcast(final String fileName, final String plId) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS",
				this.status.name());
		if (fileName != null) {
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
		}
		if (plId != null) {
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", plId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	
	
	/* package */ static Playlist getLastPlaylist() {
		// Package-private accessors that let other classes read or seed the playlist that EXPAND
		// and SAVE use.
		return lastPlaylist;
	}
	
	/* package */ static void setLastPlaylist(final Playlist pl) {
		Radio78293_PlaylistManager.lastPlaylist = pl;
	}

	/**
	 * Keeps the in-memory field and the stored preference in step, so polling callers and
	 * broadcasts see the same status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

}
