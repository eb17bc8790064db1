/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, the playlist id or
 * the status name. onHandleIntent dispatches on the intent action. Load and expand store their
 * result in the static currentPlaylist, which later expand and save requests read, so a playlist
 * must be loaded or set before those can succeed. Each stage writes a PlaylistStatus both to a
 * field and to SharedPreferences, and the static helpers read that stored value back. Cancellation
 * arrives through onStartCommand, which flags the running loader and expander from the calling
 * thread.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio188165_PlaylistManager extends IntentService {
private static final String TAG = Radio188165_PlaylistManager.class.getSimpleName();

/**
 * Every action and broadcast name is built from this prefix, so receivers must match the full
 * strings; the extras use a different prefix without the class segment.
 */
public  static final String ACTION_PREFIX     = "net.mivorio.dev278432.app406510.Radio188165.PlaylistManager.";

/**
 * The latest status name is persisted under this file and key, so it outlives the service instance
 * and getStatus can read it from any Context.
 */
public  static final String SHARED_PREFS_NAME = "net.mivorio.dev278432.app406510.Radio188165.PlaylistManager";
public  static final String PREF_STATUS       = "STATUS";

public  static final String ACTION_LOAD       = (ACTION_PREFIX + "action.LOAD");
public  static final String ACTION_EXPAND     = (ACTION_PREFIX + "action.EXPAND");
public  static final String ACTION_SAVE       = (ACTION_PREFIX + "action.SAVE");
public  static final String ACTION_CANCEL     = (ACTION_PREFIX + "action.CANCEL");

public  static final String EXTRA_FILENAME    = ("net.mivorio.dev278432.app406510.PlaylistManager" + ".extra.FILENAME");
public  static final String EXTRA_FILES_RESID = ("net.mivorio.dev278432.app406510.PlaylistManager" + ".extra.FILES_RES_ID");
public  static final String EXTRA_TITLES_RESID = ("net.mivorio.dev278432.app406510.PlaylistManager" + ".extra.TITLES_RES_ID");
public  static final String EXTRA_DESCRIPTIONS_RESID = ("net.mivorio.dev278432.app406510.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID");
public  static final String EXTRA_TRACK_TYPES_RESID = ("net.mivorio.dev278432.app406510.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID");
public  static final String EXTRA_SAVE_AFTER_EXPANDING = ("net.mivorio.dev278432.app406510.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING");
public  static final String EXTRA_STATUS      = ("net.mivorio.dev278432.app406510.PlaylistManager" + ".extra.STATUS");
public  static final String EXTRA_PLAYLIST_ID = ("net.mivorio.dev278432.app406510.PlaylistManager" + ".extra.PLAYLIST_ID");
public  static final String EXTRA_MAX_AGE_MILLISECS = ("net.mivorio.dev278432.app406510.PlaylistManager" + ".extra.MAX_AGE_MILLISECS");

public  static final String BROADCAST_ERROR          = (ACTION_PREFIX + "broadcast.ERROR");
public  static final String BROADCAST_PLAYLIST_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
public  static final String BROADCAST_PLAYLIST_NOT_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
public  static final String BROADCAST_PLAYLIST_EXPANDED = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
public  static final String BROADCAST_PLAYLIST_SAVED  = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");

/**
 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
 * onHandleIntent runs on the worker thread, and both sides read or write them.
 */
private volatile PlaylistStatus status         = PlaylistStatus.UNKNOWN;
private volatile Playlist.PlaylistLoader playlistStore;
private volatile Playlist.PlaylistExpander playlistExpander;
/**
 * This flag is only ever set to true in this class, so after a cancel, later load and expand
 * requests to the same instance also report cancellation.
 */
private volatile boolean cancelled;
private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
/**
 * The playlist is static so it outlives the IntentService instance, which stops once its queue
 * empties; expand and save requests read it on later starts.
 */
private static Playlist currentPlaylist;

public Radio188165_PlaylistManager() {
	super(TAG);
}

public static String getActionPrefix() {
	return(ACTION_PREFIX);
}

/** Executed/called by Service (on its own Thread). */
@Override
protected void onHandleIntent(Intent intent) {
	if (null == intent) {
		return;
	}
	final String action = intent.getAction();
	// The flags were already set in onStartCommand when this intent arrived, so the queued cancel
	// intent has nothing left to do here.
	if (ACTION_CANCEL.equals(action)) {
		return;
	}
	else if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		final String filename            = intent.getStringExtra(EXTRA_FILENAME);
		// When the extra is missing, the default is 86400000 ms, one day. createLoadIntent passes
		// 0, which loadPlaylist treats as no age limit.
		final long   maxSecsSinceSaved   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		if ((null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		final Playlist playlist          = loadPlaylist(filename, maxSecsSinceSaved);
		// Cancellation is checked after the load returns, because a cancel can land mid-read. It
		// overrides any playlist that came back, so a cancelled load always reports an error.
		if ((true == cancelled) ||
				((null != playlistStore) && (true == playlistStore.isCancelled())) ||
				((null != playlistExpander) && (true == playlistExpander.isCancelled()))) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
		else if (null != playlist) {
			broadcastPlaylistLoaded(filename, playlist);
		}
		else {
			// Status here is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist, and the
			// broadcast carries that name so receivers can tell the cases apart.
			broadcastPlaylistNotLoaded(filename);
		}
	}
	else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// Expansion builds on the current static playlist. Without one, ERROR_EXPANDING is
		// broadcast with neither a filename nor an id.
		final Playlist currentPlaylist    = getCurrentPlaylist();
		if (null == currentPlaylist) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		final String   currentPlaylistID  = currentPlaylist.id;
		// Each ID names a string array resource; a missing extra yields 0, which is passed on
		// unchanged to getStringArray.
		final int      filenamesResID     = intent.getIntExtra(EXTRA_FILES_RESID, 0);
		final int      titlesResID        = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
		final int      descriptionsResID  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
		final int      trackTypesResID    = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
		final String   filename           = intent.getStringExtra(EXTRA_FILENAME);
		// An empty filename turns autosave off. A missing filename still reads the flag, and
		// savePlaylist then reports ERROR_SAVING for the null name.
		final boolean  autosave           = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		final Playlist expandedPlaylist;
		// The instance-wide flag is checked first, so no expander is created once a cancel has
		// arrived.
		if (true == cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylistID);
			expandedPlaylist = null;
			return;
		}
		else {
			expandedPlaylist = expandPlaylist(currentPlaylist, filenamesResID, titlesResID, descriptionsResID, trackTypesResID);
		}

		// A cancel that arrives while tracks are being added shows up on the expander, and the
		// built result is then discarded.
		if ((null != playlistExpander) && (true == playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylistID);
		}
		else if (null != expandedPlaylist) {
			// Order matters here: status becomes EXPANDED, AudioService is notified, and the
			// broadcast makes the playlist current. An optional save follows, so after autosave
			// the stored status ends as SAVED or ERROR_SAVING, not EXPANDED.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			broadcastPlaylistExpanded(expandedPlaylist);
			if (true == autosave) {
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, currentPlaylistID);
		}
	}
	else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		// Whatever playlist is current gets saved; if none was loaded, savePlaylist reports
		// ERROR_SAVING.
		final Playlist currentPlaylist    = getCurrentPlaylist();
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(currentPlaylist, filename);
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startID) {
	if (null != intent) {
		final String action = intent.getAction();
		// This runs on the main thread while the worker may still be busy. Setting the loader
		// state directly and calling cancel lets the in-progress read or expansion see the cancel.
		if (true == ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (null != playlistStore) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
	}
	// The intent is still passed to super, so the cancel intent is queued and later ignored by
	// onHandleIntent.
	return(super.onStartCommand(intent, flags, startID));
}

@Override
public void onCreate() {
	super.onCreate();
	// Created here because every broadcast helper uses it. Broadcasts stay inside this app's
	// process.
	localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
	// A loader that is still pending or running is cancelled on destroy unless the status is
	// SAVING, so a save in progress is left alone.
	if ((status != PlaylistStatus.SAVING) && (null != playlistStore) && ((true == playlistStore.isPending()) || (true == playlistStore.isRunning()))) {
		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	if ((null != playlistExpander) && ((true == playlistExpander.isPending()) || (true == playlistExpander.isRunning()))) {
		playlistExpander.cancel();
	}
	super.onDestroy();
}

/**
 * A max age of 0 makes loadPlaylist accept a saved file of any age.
 */
static Intent createLoadIntent(Context context, String filename) {
	final Intent intent = new Intent(ACTION_LOAD, null, context, Radio188165_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return(intent);
}

/**
 * Returns null when the source playlist or the Resources object is null. The expander is kept in
 * the field so onStartCommand and onDestroy can cancel it while tracks are added from the four
 * parallel arrays.
 */
private Playlist expandPlaylist(final Playlist sourcePlaylist, final int filenamesResID, final int titlesResID, final int descriptionsResID, final int trackTypesResID) {
	if (null == sourcePlaylist) {
		return(null);
	}
	final Resources res = getResources();
	if (null != res) {
		this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
		if (null != this.playlistExpander) {
			final String[] filenames    = res.getStringArray(filenamesResID);
			final String[] titles       = res.getStringArray(titlesResID);
			final String[] descriptions = res.getStringArray(descriptionsResID);
			final String[] trackTypes   = res.getStringArray(trackTypesResID);
			final Playlist.PlaylistExpander expander = this.playlistExpander;
			// Carry the source playlist's attributes over to the expanded one.
			expander.creator    = sourcePlaylist.creator;
			expander.description = sourcePlaylist.description;
			expander.info       = sourcePlaylist.info;
			expander.image      = sourcePlaylist.image;
			final Playlist newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
			return(newPlaylist);
		}
	}
	return(null);
}

/**
 * A null playlist or a null or empty filename fails before any loader is created. The loader
 * wrapping the playlist goes into playlistStore, which onDestroy leaves alone while the status is
 * SAVING.
 */
private void savePlaylist(final Playlist playlist, final String filename) {
	if ((null == playlist) || (null == filename) || ("".equals(filename))) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	setStatus(PlaylistStatus.SAVING);
	this.playlistStore = new Playlist.PlaylistLoader(playlist);
	if (null == playlistStore) {
		return;
	}
	try {
		playlistStore.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}
	catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}

/**
 * Returns null when the read is cancelled or incomplete, or the file is missing, unreadable or too
 * old. Status then shows which case happened; cancel or incomplete set ERROR_LOADING.
 */
private Playlist loadPlaylist(final String filename, final long maxSecsSinceSaved) {
	Playlist playlistAtDisk = null;
	this.playlistStore = new Playlist.PlaylistLoader();
	if (null != this.playlistStore) {
		try {
			// The time is taken before the read, so the file's age does not include the time spent
			// reading.
			final long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if ((true == playlistStore.isCancelled()) || (true == playlistStore.hasFailed())) {
				// Don't attempt to create a Playlist if it's incomplete:
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			else {
				final long millisecsSinceSave = (now - playlistStore.timestamp);
				// With the one-day default, a file saved 1000 ms ago gives 1000 <= 86400000, so it
				// is FRESH. A negative age, from a timestamp later than now, is STALE. A limit of
				// 0 or less skips the age test.
				if ((maxSecsSinceSaved <= 0) || ((millisecsSinceSave >= 0) && (millisecsSinceSave <= maxSecsSinceSaved))) {
					playlistAtDisk = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about a fresh load; for a stale file getPlaylist
					// is never called.
					AudioService.onPlaylistLoaded(playlistAtDisk);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e) {
			// Not error then
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return(playlistAtDisk);
}

/**
 * The status comes from the field, so callers set the error status before calling; the filename
 * and id are added only when non-null.
 */
private void broadcastError(final String filename, final String playlistId) {
	final Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(EXTRA_STATUS, status.name());
	if (null != filename) {
		broadcast.putExtra(EXTRA_FILENAME, filename);
	}
	if (null != playlistId) {
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	localBroadcastManager.sendBroadcast(broadcast);
}

private void broadcastPlaylistSaved(final String filename) {
	final Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(EXTRA_FILENAME, filename);
	localBroadcastManager.sendBroadcast(broadcast);
}

private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
	if (null == playlist) {
		return;
	}
	final Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	// The playlist is set as current before sending, so receivers that call getCurrentPlaylist see
	// it.
	setCurrentPlaylist(playlist);
	broadcast.putExtra(EXTRA_FILENAME, filename);
	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	localBroadcastManager.sendBroadcast(broadcast);
}

private void broadcastPlaylistNotLoaded(final String filename) {
	final Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(EXTRA_STATUS, status.name());
	broadcast.putExtra(EXTRA_FILENAME, filename);
	localBroadcastManager.sendBroadcast(broadcast);
}

private void broadcastPlaylistExpanded(final Playlist playlist) {
	if (null == playlist) {
		return;
	}
	final Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	setCurrentPlaylist(playlist);
	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	localBroadcastManager.sendBroadcast(broadcast);
}

/**
 * Every change is written synchronously with commit on the calling thread, so getStatus elsewhere
 * sees it as soon as this returns.
 */
private void setStatus(final PlaylistStatus status) {
	this.status = status;
	saveStatus(PREF_STATUS, status);
}

private void saveStatus(final String pref, final PlaylistStatus status) {
	final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	if (null != prefs) {
		final SharedPreferences.Editor editor = prefs.edit();
		if (null != editor) {
			editor.putString(pref, status.name());
			editor.commit();
		}
	}
}

static PlaylistStatus getStatus(ContextWrapper    context) {
	final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	// With no stored key the result is UNKNOWN; otherwise the stored name is turned back into the
	// enum.
	return((null != prefs) && (true == prefs.contains(PREF_STATUS))
			? PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN);
}

static Playlist getCurrentPlaylist() {
	return(currentPlaylist);
}

/**
 * These helpers read the persisted status rather than the field, so they work from any
 * ContextWrapper without a service instance.
 */
static boolean isLoadingOrExpanding(ContextWrapper context) {
	final PlaylistStatus status = getStatus(context);
	return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
}

static boolean isSavingOrExpanding(ContextWrapper context) {
	final PlaylistStatus status = getStatus(context);
	return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
}

static boolean isExpanding(ContextWrapper context) {
	return(getStatus(context) == PlaylistStatus.EXPANDING);
}

/**
 * Lets callers supply the playlist that later expand and save requests use.
 */
static void setCurrentPlaylist(Playlist playlist) {
	Radio188165_PlaylistManager.currentPlaylist = playlist;
}
}
