/*
 * Runs playlist requests one at a time on the IntentService worker thread: it loads a playlist
 * file, builds an expanded playlist from four string-array resources, and saves a playlist to a
 * file. Results reach listeners as local broadcasts, and AudioService is told about each loaded or
 * expanded playlist. The last loaded or expanded playlist is kept in a static field, and expand
 * and save both read that field, so one of those steps or setCurrentPlaylist must run first. Each
 * step writes a PlaylistStatus to SharedPreferences, and the static helpers read it back from any
 * ContextWrapper. Cancel intents are handled on the main thread and flag the running loader or
 * expander, which the worker checks after each step.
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

public class Radio91514_PlaylistManager extends IntentService {
	
    /**
     * Both fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread; each load or save replaces loader, and
     * each expansion replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent and never reset in this class, so every later load or expand handled
	 * by the same instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS, and
	 * onDestroy reads it to decide whether to stop the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static and shared by every instance; written by the loaded and expanded broadcasts and by
	 * setCurrentPlaylist, and read by the expand and save requests.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is used however old it
     * is; without this extra the default is 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio91514_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Status comes from SharedPreferences, so it stays at the last stored value until the next
     * setStatus, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, so callers see one busy state across both steps.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	public Radio91514_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Radio91514_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work already
	 * running on the worker thread; the cancel intent still goes to super and later reaches
	 * onHandleIntent, which has no branch for it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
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
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed; loads and expansions are.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
	}

    /**
     * Handles the load, expand and save requests on the worker thread.
     * Cancellation is handled in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true from the
                // start of the request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename is left out of the error broadcast, but an empty one is still
                // sent as the filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets its own outcome status (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING), which the broadcasts below report.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading because a cancel can arrive at any time during the
                    // load; && binds tighter than ||, so a cancelled expander left from an earlier
                    // expansion also counts.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a change to the static field during this request does
                // not change which playlist is expanded.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename passes this check, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building, so a cancel intent on the main
                        // thread can call cancel() on it while tracks are added.
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            // The four arrays are looked up by the ids from the intent and go to
                            // addTracks together.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                    
                            Playlist.PlaylistExpander expander = this.expander;
                            // Copies the source playlist's description, modes and image into the
                            // expanded list.
                            expander.description = source.description;
                            expander.repeatMode = source.repeatMode;
                            expander.shuffleMode = source.shuffleMode;
                            expander.image = source.image;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build because the cancel may have come in while tracks were being
                // added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded list first. The broadcast then sets
                    // currentPlaylist to it.
                    AudioService.onPlaylistExpanded(playlist);
                    // This broadcast also sets currentPlaylist, so a save that follows writes the
                    // expanded list; status then goes EXPANDED, SAVING, and then SAVED or
                    // ERROR_SAVING.
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

	/**
	 * Loads the playlist stored in the given file. Returns null if it is
	 * missing, older than maxAgeMillis (when positive), cancelled or unreadable.
	 */
	private Playlist loadPlaylist(String loadFileName, long maxAgeMillis) {
	    Playlist result = null;

        // Replaces the field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
	        
        try {
            // Taken before the load, so the age is measured from when the request started.
            long nowMillis = System.currentTimeMillis();
            loader.load(this, loadFileName);
            boolean ok = true;
            // A cancelled load that has not failed leaves status at LOADING here; onHandleIntent
            // then changes it to CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                ok = false;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                long ageMillis = nowMillis - loader.timestamp;
                // For example, with maxAgeMillis 86400000, a file stamped 90000000 ms ago is STALE
                // and gives null; a timestamp in the future gives a negative age and is also
                // treated as stale.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                	result = null;
                    setStatus(PlaylistStatus.STALE);
                    ok = false;
                }
            }
            if (ok) {
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            result = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        } 
        return result;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true, so any path that does not reach the success line reports ERROR_SAVING: a
		// null playlist, a null or empty filename, or an IOException.
		boolean errorSaving = true;

		if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	        // The new loader wraps the playlist for writing; onDestroy does not cancel it because
	        // status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
			    try {
			        loader.save(this, filename);
			        errorSaving = false;
			        setStatus(PlaylistStatus.SAVED);
			        broadcastPlaylistSaved(filename);
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			}

		}
		if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

    /**
     * Receivers and callers must use these exact strings; the broadcast actions below are built on
     * the same prefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio91514.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Gives other classes the prefix that the broadcast action names are built on.
     */
    static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_ACTION_ROOT = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_ROOT + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_ROOT + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_ROOT + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_ROOT + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_ROOT + "ERROR";

    private static final String SHARED_PREFERENCES_NAME = "net.mivorio.dev278432.app406510.Radio91514.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";
    
    /**
     * Returns UNKNOWN when nothing has been stored; the stored text always comes from
     * status.name() in saveStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(SHARED_PREFERENCES_STATUS)) {
                result = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Updates the field and the stored copy together, so the broadcasts and the static helpers see
     * the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		saveStatus(SHARED_PREFERENCES_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
	            editor.putString(key, status.name());
	            // commit writes synchronously, so getStatus called from elsewhere sees the new
	            // status as soon as setStatus returns.
	            editor.commit();
            }
        }
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before sending, so a receiver that calls getCurrentPlaylist
            // gets this playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the status to tell why nothing was loaded, for example STALE or
        // NOT_FOUND.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sets the static field before sending, as the loaded broadcast does.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // The filename and id extras are added only when not null, so receivers must check whether
        // each one is there.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        } 
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
