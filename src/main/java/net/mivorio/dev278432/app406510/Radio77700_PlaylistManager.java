/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action begins with ACTION_PREFIX. Progress
 * lives in the volatile status field and, through setStatus, in a private SharedPreferences file,
 * so static helpers such as isLoading can read it from any ContextWrapper. The static
 * currentPlaylist links jobs: LOAD and EXPAND replace it on success, and EXPAND and SAVE start
 * from it. CANCEL takes effect in onStartCommand on the main thread, so it can reach a job that is
 * already running.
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

public class Radio77700_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which drops the
	 * "Radio77700." segment, so extra keys cannot be built from getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77700.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.";
	private static final String PREFS_NAME =
		"net.mivorio.dev278432.app406510.Radio77700.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance. A successful LOAD or EXPAND sets it, and so
	 * does setCurrentPlaylist; EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError also copies it into the ERROR broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * These hold the job in progress so the main thread (onStartCommand, onDestroy) can cancel it;
     * each LOAD or SAVE replaces the loader and each EXPAND replaces the expander.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Created in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Creates an IntentService.
     */
    public Radio77700_PlaylistManager() {
        super("Radio77700_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
     * Creates an intent for the PlaylistManager.LOAD action and adds the arguments to
     * its Extras.
     * @param fileName the name of the file to load
     * @return An intent to start PlaylistManager with the LOAD action.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent result = new Intent(ACTION_PREFIX + "action.LOAD", null,
            context, Radio77700_PlaylistManager.class);

        result.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        // A max age of 0 turns off the freshness check in loadPlaylist, so this intent loads the
        // file however old it is; the one-day default in onHandleIntent applies only when the
        // extra is absent.
        result.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0l);

        return result;
    }

    /**
     * @return The prefix of the actions and broadcasts this class uses.
	 */
	public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Returns null unless the read succeeds and the file is fresh enough. Example: with
     * maxAgeMillis 86400000, a file 90000000 ms old gives STALE and null. If the read is cancelled,
     * the status is left unchanged; if it fails, it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.
                    load(this, fileName);
                
                    if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                        // A timestamp later than now gives a negative age, which counts as STALE
                        // unless maxAgeMillis <= 0; e.g. now 1000 and timestamp 6000 give age
                        // -5000.
                        long age = now - playlistLoader.timestamp;
                        if (maxAgeMillis <= 0 ||
                            (age >= 0 && age <= maxAgeMillis)) {
                            result = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
							// AudioService hears of the playlist before onHandleIntent makes it
							// current and broadcasts PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any service instance; it
     * gives UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // Enum.valueOf throws IllegalArgumentException for a string that is not a
            // PlaylistStatus name; setStatus stores value.name(), which round-trips.
            result = PlaylistStatus.valueOf(prefs.
                getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
            fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The current status is added as the reason, so callers set the status first; a null fileName
     * or playlistId is left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX +
            "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void putStatusPref(String key, PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty fileName, or an IOException from save each end in
     * ERROR_SAVING plus an ERROR broadcast carrying fileName. Success ends in SAVED plus
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean broadcast = false;
        if (playlist == null || fileName == null || "".equals(fileName)) {
            broadcast = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the given playlist and kept in the field so that CANCEL
            // can mark it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcast = true;
            }
        }

        if (broadcast) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;

        // Save it in a preference
        putStatusPref(STATUS_KEY,
            status);
    }

    /**
     * @return The Playlist that has most recently been loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    /**
     * These helpers read the persisted value, so they can answer from any context while the job
     * runs on the worker thread; EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
    public void onDestroy() {

        // The loader is marked CANCELLED here only when status is not SAVING, so a SAVE in
        // progress keeps its loader state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * Results are sent as local broadcasts.
     */

	@Override
    protected void onHandleIntent(Intent intent) {

        String action;

        if (intent != null) {
            action = intent.getAction();

            // Only LOAD, EXPAND, SAVE and CANCEL are handled; any other action, or a null intent,
            // is ignored without a status change.
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {

				setStatus(PlaylistStatus.LOADING);

                String fileName =
                    intent.getStringExtra(
                        EXTRA_PREFIX + "extra.FILENAME");

                // Without the extra, a file older than one day (86400000 ms) is treated as STALE.
                long maxAgeMillis =
                    intent.getLongExtra(EXTRA_PREFIX +
                        "extra.MAX_AGE_MILLISECS",
						86400000l);

                Playlist playlist = null;
                // An empty or missing fileName fails at once with ERROR_LOADING; when fileName is
                // null, the broadcast carries no FILENAME.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A cancellation overrides the load outcome, even when a playlist was loaded. It
                // can come from the CANCEL flag, from the loader's state, or from an expander left
                // over from an earlier EXPAND.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                } else {
                    // The STATUS extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist == null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(ACTION_PREFIX +
                            "broadcast.PLAYLIST_NOT_LOADED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        bcIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(bcIntent);
                    } else {
                        if (playlist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(ACTION_PREFIX +
                                "broadcast.PLAYLIST_LOADED");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current only here, after the cancel check
                            // passes, so EXPAND and SAVE then work on it.
                            currentPlaylist = playlist;
                            bcIntent.
                                putExtra(EXTRA_PREFIX + "extra.FILENAME",
                                    fileName);
                            bcIntent.
                                putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(bcIntent);

                        }
                    }
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String fileName = null;
                boolean saveAfterExpanding = false;

                // EXPAND builds on whatever LOAD, EXPAND or setCurrentPlaylist left current. With
                // no current playlist it fails with ERROR_EXPANDING and an ERROR broadcast that
                // carries no ids.
                playlist = currentPlaylist;
                String playlistId = "";
                if (playlist != null) {
                    // Defaulting to the current playlist.
                    playlistId = playlist.id;

                    filesResId = intent.getIntExtra(EXTRA_PREFIX +
                        "extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX +
                        "extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_PREFIX +
                        "extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PREFIX +
                        "extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra(EXTRA_PREFIX +
                        "extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING extra set and a fileName other than
                    // empty; a missing fileName still passes here and then ends in ERROR_SAVING
                    // inside savePlaylist.
                    saveAfterExpanding = !("".equals(fileName))
                        && intent.getBooleanExtra(EXTRA_PREFIX +
                        "extra.SAVE_AFTER_EXPANDING", false);

                    // The flag is checked only before expansion; a CANCEL that arrives during
                    // expansion is seen below only through playlistExpander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null && playlist != null) {

                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);

                            if (playlistExpander != null) {
                                // All four array resource ids must be supplied: with the default
                                // 0, Resources.getStringArray throws Resources.NotFoundException.
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.
                                    getStringArray(descriptionsResId);
                                String[] trackTypes = res.
                                    getStringArray(trackTypesResId);
                                // The expander gets the base playlist's id, title, creator, image,
                                // description and info; its tracks come from the four resource
                                // arrays.
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.image = playlist.image;
                                playlistExpander.description = playlist.description;
                                playlistExpander.info = playlist.info;
                                expandedPlaylist = playlistExpander.addTracks(fileNames,
                                    titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancelled expander wins over its result, and the error broadcast names the
                // base playlist's id.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // EXPANDED is set before the optional save, which then moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(ACTION_PREFIX +
                            "broadcast.PLAYLIST_EXPANDED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        bcIntent.
                            putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(bcIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {

				// SAVE writes currentPlaylist, so it needs an earlier LOAD or EXPAND (or
				// setCurrentPlaylist); otherwise savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String fileName = intent.
                    getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

                savePlaylist(playlist, fileName);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every start request before the intent is
        // queued, so CANCEL reaches a job the worker is busy with instead of waiting behind it.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
            // stopSelf ends the service, which runs onDestroy. The CANCEL intent is still passed
            // to super.onStartCommand and does nothing in onHandleIntent.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
