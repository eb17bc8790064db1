/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, reporting each outcome with LocalBroadcastManager broadcasts. Work intents run one at
 * a time on the IntentService worker thread in onHandleIntent. Cancel intents are also caught in
 * onStartCommand on the main thread, which sets volatile flags and cancels the live loader or
 * expander. The current playlist sits in a static field: load and expand replace it on success,
 * and expand and save read it. setStatus records each step both in a field and in
 * SharedPreferences, which the static readStatus helpers query.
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

// Handles loading, expanding, and saving of the playlist
public class Radio210761_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "net.mivorio.dev278432.app406510.Radio210761";
    /**
     * Action and broadcast names share the prefix returned by getActionPrefix(), for example
     * "...Radio210761.PlaylistManager.action.LOAD" and
     * "...Radio210761.PlaylistManager.broadcast.ERROR".
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";


    // Extra keys
    private static final String EXTRA_KEY_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys are literal strings without the ".Radio210761" segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_KEY_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_KEY_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcast keys
    private static final String EXTRA_KEY_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private static final String EXTRA_KEY_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    // Broadcast actions
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    // Preferences file name
    private static final String PM_PREFS_MANAGER_NAME = PACKAGE_NAME + ".PlaylistManager";

    // .. shared preferences Keys
    private static final String PM_PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread assigns the loader and expander while
     * onStartCommand and onDestroy read them and set cancelled on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    // Current playlist
    private static Playlist currentPlaylist;

    /**
     * Holds the latest status for this instance; setStatus also mirrors it to preferences for
     * readers outside the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio210761_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio210761_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Radio210761_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
        // without this extra gets the one-day default (86,400,000 ms).
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public static String getActionPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because this runs right away on
            // the main thread, while queued intents wait until the current job finishes.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The super call is what queues the intent for onHandleIntent, including a cancel intent,
        // which that method then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel any load or expansion still in progress; a running save is left alone
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist also stores its saving loader in playlistLoader, so the SAVING check
            // keeps an in-progress save from being marked cancelled.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // Without the extra the default allows one day (24 × 60 × 60 × 1000 = 86,400,000
                // ms).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    final Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation is checked before the null test because loadPlaylist also
                    // returns null when cancelled. The expander check can also match an expander
                    // left over from an earlier expand in this instance.
                    if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_KEY_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (loadedPlaylist != null) {
                        // Broadcast that it was loaded successfully
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one. The status stays FRESH, as
                        // set in loadPlaylist.
                        setCurrentPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(EXTRA_KEY_FILENAME, playlistFilename);
                        broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so every later check and the expansion use the
                // same playlist even if another caller replaces it.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    // Get the extras
                    int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING with no filename extra.
                    final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] rawFileNames = resources.getStringArray(filesResId);
                                    String[] rawTitles = resources.getStringArray(titlesResId);
                                    String[] rawDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] rawTrackTypes = resources.getStringArray(trackTypesResId);

                                    // Copy the playlist's settings to the expander
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.creator = sourcePlaylist.creator;
                                    playlistExpander.image = sourcePlaylist.image;
                                    playlistExpander.info = sourcePlaylist.info;

                                    // Expand and get the result
                                    expandedPlaylist = playlistExpander
                                            .addTracks(rawFileNames, rawTitles, rawDescriptions, rawTrackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        // Reports a cancel that arrived before expansion started. The status check
                        // just below keeps it from being reported a second time.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Covers a cancel that arrived while build() was running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (expandedPlaylist != null) {
                        // Order: EXPANDED, then AudioService is notified, then the current
                        // playlist is replaced and broadcast, then the optional save changes the
                        // status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast that the playlist was expanded (success)
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        // Reached when build() returned null or getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast has neither
                    // a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever a prior load or expand left as current. If that is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String saveFileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
                savePlaylist(playlistToSave, saveFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistLoader != null) {
            try {
                // .. get the current time, which we'll need to compare
                long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, playlistFileName);
                // On cancellation the status stays LOADING and null is returned. The caller
                // detects the cancel through isCancelled() and sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Loaded: check if stale
                    long ageInMillis = currentTimeMillis - playlistLoader.timestamp;
                    boolean isStale = false;
                    // A maxAgeMillis of zero or less never marks a playlist stale.
                    if (maxAgeMillis > 0) {
                        if (ageInMillis < 0 || ageInMillis > maxAgeMillis)
                            isStale = true;
                    }
                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent makes it current
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the same private preferences file that putStatus writes, so any component of the app
     * can query the status without a reference to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus managerStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefsManager = context.getSharedPreferences(PM_PREFS_MANAGER_NAME, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN. A stored string that names no PlaylistStatus constant
        // makes valueOf throw IllegalArgumentException.
        if (prefsManager != null && prefsManager.contains(PM_PREF_STATUS)) {
            String managerStatusString = prefsManager.getString(PM_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            managerStatus = PlaylistStatus.valueOf(managerStatusString);
        }
        return managerStatus;
    }

    private void broadcastPlaylistSaved(String saveFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY_FILENAME, saveFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // playlistId can be null for use with load action
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart the cancel and error kinds, such as
        // CANCELLED_LOADING, ERROR_LOADING or ERROR_EXPANDING.
        broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
        // Extras are added only when non-null, so a receiver must allow for either one being
        // absent.
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(final String uniquePrefName, PlaylistStatus detail) {
        SharedPreferences prefsSettings = getSharedPreferences(PM_PREFS_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefsSettings != null) {
            SharedPreferences.Editor prefsEditor = prefsSettings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(uniquePrefName, detail.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns. The blocking write happens on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlistToSave, String fileName) {
        boolean saved = false;
        // Null or empty input skips saving and goes straight to the single failure path below.
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            // Good to begin saving
            setStatus(PlaylistStatus.SAVING);
            // Start saving
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that it was saved successfully
                    broadcastPlaylistSaved(fileName);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // One failure path covers both invalid input and an IOException from save. It sets
        // ERROR_SAVING and broadcasts the filename when present.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The volatile write makes the new value visible to onDestroy and onStartCommand on the
        // main thread.
        status = newStatus;
        // Also store the status in preferences so other components can read it
        putStatus(PM_PREF_STATUS, newStatus);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Static and unsynchronized, so the value is shared by every instance in the process and
        // outlives the service.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Uses the stored status, not the instance field. The value is whatever setStatus last
     * committed, which stays in the preferences file between runs.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(readStatus(context));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    /**
     * True while a standalone save runs, and also during the save that can follow an expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

}
