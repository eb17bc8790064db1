/*
 * An IntentService that handles three actions on its worker thread. LOAD reads a saved playlist
 * file through a PlaylistLoader and rejects it when it is too old. EXPAND builds a playlist from
 * four string-array resources, taking the id, title and metadata from the pending playlist, and
 * can then save it. SAVE writes the pending playlist. Each result goes out as a local broadcast
 * whose action starts with getPrefix(), and the playlist itself is handed over through the static
 * currentPlaylist. Every status change is written to shared preferences, so the static queries can
 * read it from any context. CANCEL is caught in onStartCommand, on the main thread, and sets flags
 * that the worker checks.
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

public class Radio100239_PlaylistManager extends IntentService {
	/**
	 * The handoff slot shared by every request: it is the source for EXPAND and SAVE, and it is
	 * replaced by a loaded or expanded playlist just before that result is broadcast.
	 */
	private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand on the main thread cancels these objects while
     * onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander builder = null;
	/**
	 * Set by CANCEL and never cleared for the life of this service instance, so any later LOAD or
	 * EXPAND it handles reports itself cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Mirrors the last setStatus value; broadcastError and the not-loaded broadcast send its name
	 * as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio100239_PlaylistManager() {
		super("Radio100239_PlaylistManager");
	}

	public static String getPrefix() {
		return "net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context theContext, String playlistFilename) {
		Intent theIntent = new Intent(getPrefix() + "action.LOAD", null, theContext, Radio100239_PlaylistManager.class);
		theIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
		theIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return theIntent;
	}

	static Playlist getPendingPlaylist() {
		return currentPlaylist;
	}

	static boolean isBusy(ContextWrapper theContext) {
		return getStatus(theContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isActive(ContextWrapper theContext) {
		PlaylistStatus status = getStatus(theContext);
		// EXPANDING counts as loading here and also as saving in isSaved.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status and is true for SAVING or EXPANDING, not for SAVED.
	 */
	static boolean isSaved(ContextWrapper theContext) {
		PlaylistStatus status = getStatus(theContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null unless the file loads, the load is not cancelled and the file is fresh enough.
	 * The time is taken before reading. For example, with a max age of 86400000 ms and a file
	 * saved 90000000 ms earlier, age exceeds the limit, the status becomes STALE and null is
	 * returned. A saved time in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			PlaylistStatus errorStatus;
			try {
				long now = System.currentTimeMillis();
				// A missing file raises FileNotFoundException, which must be caught before the
				// general IOException so it maps to NOT_FOUND rather than ERROR_LOADING.
				this.loader.load(this, playlistFilename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// A saved playlist older than the allowed age is reported as stale and not used
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled or failed load returns null; a failed one is reported as ERROR_LOADING.
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	private void savePlaylist(Playlist thePlaylist, String filename) {
		String errorId = null;
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		// A missing playlist or an empty or null filename fails at once with ERROR_SAVING. errorId
		// stays null, so the error broadcast carries no playlist id.
		if (thePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(errorStatus);
			 broadcastError(filename, errorId);
			 return;
		}

		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(thePlaylist);

		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}catch(IOException e) {
			e.printStackTrace();
		}

		setStatus(errorStatus);
		broadcastError(filename, errorId);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor theEditor = prefs.edit();
			if ( theEditor != null ) {
				theEditor.putString(key, status.name());
				// commit writes synchronously, so getStatus called from another context sees the
				// new value once setStatus returns.
				theEditor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper theContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences thePreferences = theContext.getSharedPreferences("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager", Context.MODE_PRIVATE);
		// Gives UNKNOWN until any status has been stored.
		return ( thePreferences != null && thePreferences.contains("STATUS") ) ? PlaylistStatus.valueOf(thePreferences.getString("STATUS", status.name())) : status;
	}

	static void setPendingPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent theBroadcastIntent = new Intent();
		theBroadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		theBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theBroadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
		this.broadcastManager.sendBroadcast(theBroadcastIntent);
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent theBroadcastIntent = new Intent();
		theBroadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		theBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theBroadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", this.status.name());
		// Extras are added only when present, so receivers must tolerate a missing filename or id.
		if (playlistFilename != null) {
			theBroadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			theBroadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(theBroadcastIntent);
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public int onStartCommand(Intent theIntent, int startFlags, int startId) {
		// CANCEL is acted on here because IntentService queues intents and would reach it only
		// after the current work ends. The loader keeps a CANCELLED state through finish(), and
		// addTracks checks the builder's state on each track and stops early. The CANCEL intent is
		// still queued below and does nothing when it reaches onHandleIntent.
		if (theIntent != null && (getPrefix() + "action.CANCEL").equals(theIntent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(theIntent, startFlags, startId);
	}

	@Override 
	protected void onHandleIntent(Intent theIntent) {
		Playlist playlist;
		if (theIntent != null) {
			String action = theIntent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = theIntent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default allows a file up to one day old (86400000
				// ms).
				long maxAgeMillis = theIntent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAgeMillis);
				// Cancellation from any of the three sources takes precedence over a loaded
				// result.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (loaded != null) {
					if (loaded != null) {
						Intent theBroadcastIntent = new Intent();
						theBroadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						theBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast so receivers can read it
						// through getPendingPlaylist.
						Radio100239_PlaylistManager.setPendingPlaylist(loaded);
						theBroadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
						theBroadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
						this.broadcastManager.sendBroadcast(theBroadcastIntent);
						return;
					}
					return;
				} else {
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, which tells
					// receivers why nothing was loaded.
					Intent theBroadcastIntent = new Intent();
					theBroadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					theBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					theBroadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", this.status.name());
					theBroadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(theBroadcastIntent);
					return;
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// EXPAND needs a pending playlist. Without one it fails with ERROR_EXPANDING.
				// Folder, source and play modes are not copied from it, so the result gets the
				// builder's defaults, SEQUENTIAL and OFF.
				Playlist source = Radio100239_PlaylistManager.getPendingPlaylist();
				boolean savePostExpand;
				String playlistFilename;
				if (source != null) {
					playlistId = source.id;
					playlist = null;
					int filesResId = theIntent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = theIntent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = theIntent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = theIntent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					playlistFilename = theIntent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					// Saving after expansion happens only when the flag is set and the filename is
					// not empty. A null filename passes this test and is then rejected by
					// savePlaylist with ERROR_SAVING.
					savePostExpand = ("".equals(playlistFilename) || !theIntent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
					if (!this.cancelled) {
						if (source != null) {
							Resources theResources = getResources();
							if (theResources != null) {
								this.builder = new Playlist.PlaylistExpander(source.id, source.title);
								if (this.builder != null) {
									String[] files = theResources.getStringArray(filesResId);
									String[] titles = theResources.getStringArray(titlesResId);
									String[] descriptions = theResources.getStringArray(descriptionsResId);
									String[] trackTypes = theResources.getStringArray(trackTypesResId);
									this.builder.description = source.description;
									this.builder.image = source.image;
									this.builder.creator = source.creator;
									this.builder.info = source.info;
									// build() runs even after a cancelled addTracks; the partial
									// playlist is discarded by the isCancelled check below.
									playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (this.builder != null && this.builder.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent theBroadcastIntent = new Intent();
						theBroadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						theBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the source playlist with the expanded one, so a later SAVE
						// writes the expanded tracks.
						Radio100239_PlaylistManager.setPendingPlaylist(playlist);
						theBroadcastIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(theBroadcastIntent);
					}
					// The status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
					// with a second broadcast for the save result.
					if (savePostExpand) {
						savePlaylist(playlist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String propertiesFilename = theIntent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever playlist is pending at the moment it runs, whether that
				// came from a load or an expansion.
				Playlist pending = Radio100239_PlaylistManager.getPendingPlaylist();
				savePlaylist(pending, propertiesFilename);
			} else {
				(getPrefix() + "action.CANCEL").equals(action);
			}
		}
	}

	@Override 
	public void onDestroy() {
		// A loader is cancelled only when the status is not SAVING, so a save still in progress is
		// not marked as cancelled. A builder that is pending or running is cancelled so its loop
		// stops.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}
}
