/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A loaded or expanded playlist is kept in a
 * static field. Expand and save read that field, and other code can set it through
 * setSharedPlaylist. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers such as isLoading can check progress from any context.
 * Cancel requests are handled at once on the calling thread in onStartCommand, which flags the
 * active loader and expander that the worker checks after each step.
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

public class Radio87531_PlaylistManager extends IntentService {

    /**
     * Also used as the SharedPreferences file name, so the last status outlives any single service
     * instance.
     */
    private static final String NAME = "net.mivorio.dev278432.app406510.Radio87531.PlaylistManager";
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = "net.mivorio.dev278432.app406510.Radio87531.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic before being widened to long.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
    private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty.
     */
    private static Playlist sharedPlaylist;

    public Radio87531_PlaylistManager() {
        super("Radio87531_PlaylistManager");
    }

    @Override
	public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * Puts a max age of 0, which makes loadPlaylist accept any age; an intent without the extra
     * falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87531_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    /**
     * Load playlist returning the playlist, or null if not successful.
     * @param filename Filename to load playlist from.
     * @param maxAgeInMillisecs If more than zero, then the playlist must be this many milliseconds old (at most)
     * or it will be considered stale and return null. Otherwise any age is accepted.
     * @return Freshly loaded playlist, or null if the playlist file was missing, could not be loaded or was a stale version. 
     */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
    	Playlist playlist = null;
		// Stored in the field before loading so that a cancel request in onStartCommand can mark
		// this loader cancelled mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;

		try {
        	// Taken before load() so the time spent loading is not counted toward the playlist's
        	// age.
        	long loadeeTimeInMillisecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled but not failed load returns null and leaves the status at LOADING; the
			// cancel check in onHandleIntent then reports CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// With a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms before the load
			// time gives an age over the limit and is stale; a timestamp after the load time gives
			// a negative age and is also stale.
			long playlistAgeInMillisecs = loadeeTimeInMillisecs - playlistLoader.timestamp;
			if (maxAgeInMillisecs > 0 && (playlistAgeInMillisecs < 0 || playlistAgeInMillisecs > maxAgeInMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before onHandleIntent makes it shared and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException catch, since FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

    /**
     * Reads the persisted status, so it works from any component without a running service; with
     * no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(NAME, MODE_PRIVATE);
	    if (preferences != null && preferences.contains(STATUS_KEY))
	    	status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    return status;
	}

	/**
	 * The status extra carries the current field value, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(NAME, MODE_PRIVATE);
		if (preferences == null)
			return;
	    SharedPreferences.Editor edit = preferences.edit();
	    if (edit == null)
	    	return;
        edit.putString(statusKey, status.name());
        edit.commit();
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or no playlist, ends at ERROR_SAVING; broadcastError leaves out a
	 * null filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader and stores it in the field, so onDestroy can see it while
        // it saves.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
        	return;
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

	/**
	 * Updates the in-memory status used in broadcast extras and the persisted copy read by the
	 * static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/** @param context Context whose preferences hold the playlist manager status.
	 * @return True if the playlist manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
        	return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the limit is one day; createLoadIntent passes 0 so that any age is
            // accepted.
            long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
            // Cancellation wins over any result, including one from an expander left over from an
            // earlier expand in this service instance.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() || (playlistExpander != null && playlistExpander.isCancelled()))) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
            	// A null playlist here means loadPlaylist already set NOT_FOUND, STALE or
            	// ERROR_LOADING, which notifyNotLoaded passes on.
            	notifyLoaded(filename, playlist);
            } else {
            	notifyNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist made shared earlier by a load, an expand or
            // setSharedPlaylist.
            Playlist playlist = sharedPlaylist;
            if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = playlist.id;
            // Each ID defaults to 0, and getStringArray throws Resources.NotFoundException for an
            // ID it cannot find, so callers supply all four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false; 
            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING for it.
            if (!"".equals(filename)) {
            	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            
            Playlist expandedPlaylist = null;
            // A cancel that arrives before this point skips reading the resources.
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist == null) {
                ;
            } else {
                
                Resources resources = getResources();
				if (resources == null)
					;
                else {
                    // Assigned to the field before building so onStartCommand and onDestroy can
                    // cancel it while tracks are added.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander == null)
                        ;
                    else {
	                    final String[] files = resources.getStringArray(filesResId);
	                    final String[] titles = resources.getStringArray(titlesResId);
	                    final String[] descriptions = resources.getStringArray(descriptionsResId);
	                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    
	                    // The expanded playlist takes the source playlist's description, image,
	                    // creator and info.
	                    playlistExpander.description = playlist.description;
	                    playlistExpander.image = playlist.image;
	                    playlistExpander.creator = playlist.creator;
	    				playlistExpander.info = playlist.info;
	                    // The four arrays are passed together; if build() gives null, the result
	                    // is reported as ERROR_EXPANDING below.
	                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building, so a cancel that lands during the build drops the result
            // even if one was produced.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expandedPlaylist != null) {
	        	setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. notifyExpanded then makes it
				// shared.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				notifyExpanded(expandedPlaylist);
				// The save runs after the expanded broadcast and moves the status on through
				// SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the current shared playlist; if none is set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    
	private void notifyExpanded(Playlist playlist) {
		if (playlist == null)
			return;
        // Notify playlist expanded.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getSharedPlaylist get the new playlist.
        sharedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void notifyNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why the load gave nothing: NOT_FOUND, STALE or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void notifyLoaded(String filename, Playlist playlist) {
		if (playlist == null)
			return;
        // Notify playlist loaded.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast for the same reason as in notifyExpanded.
        sharedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

    @Override
     public int onStartCommand(Intent intent, int flags, int startId) {    	
    	// This runs on the main thread while onHandleIntent may be busy on the worker, so the
    	// flags take effect at once instead of waiting in the queue; the cancel intent is still
    	// queued by super and later hits the empty branch.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (playlistLoader != null)
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (playlistExpander != null)
        		playlistExpander.cancel();
        	// Stopping the service leads to onDestroy, which also cancels any loader or expander
        	// still pending or running.
        	stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
		// Cancel a running load (but not a save) and a running expansion.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
    	super.onDestroy();
    }
}
