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

/**
 * IntentService for working with playlists.
 * Runs various tasks in the background.
 */
public class Radio160512_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it.
     * Senders and receivers must match these exact strings, so changing the prefix breaks every
     * intent filter that uses it.
     */
    private static final String actionPrefix = "net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.";
    private static final String actionLoadPlaylist = actionPrefix + "action.LOAD";
    private static final String actionExpandPlaylist = actionPrefix + "action.EXPAND";
    private static final String actionSavePlaylist = actionPrefix + "action.SAVE";
    private static final String actionCancel = actionPrefix + "action.CANCEL";
    // broadcast intent actions
    private static final String broadcastPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String broadcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String broadcastError = actionPrefix + "broadcast.ERROR";
    // extras
    private static final String extraFileName = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private static final String extraPlaylistId = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraFilesResId = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResId = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extraMaxPlaylistAgeMilliSecs = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extraSaveAfterExpanding = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extraStatus = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    // shared preferences
    private static final String preferencesName = "net.mivorio.dev278432.app406510.Radio160512.PlaylistManager";
    private static final String preferenceName_status = "STATUS";

    // the loader for loading and saving the Playlist
    private volatile Playlist.PlaylistLoader playlistLoader;
    // the expander for expanding the Playlist
    private volatile Playlist.PlaylistExpander playlistExpander;

    // boolean flag to track cancellation, set when a cancel request arrives
    // so that playlist operations are not continued
    private volatile boolean cancelled;

    // status representation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // local broadcast manager for broadcasting events
    private LocalBroadcastManager broadcaster;

    // the most recently loaded or expanded Playlist
    private static Playlist currentPlaylist;

    /**
     * The name given to IntentService is used for its worker thread. onHandleIntent runs there,
     * one intent at a time.
     */
    public Radio160512_PlaylistManager() {
        super("Radio160512_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // need broadcast manager for broadcasting events
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread when the intent arrives, before it is queued. A cancel can
     * therefore reach the loader and expander while onHandleIntent is still busy with an earlier
     * intent. Once set, cancelled stays true for the life of this service instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check status of Intent
        if (intent != null && actionCancel.equals(intent.getAction())) {
            // a cancel request: don't continue with IntentService processing
            cancelled = true;
            // cancel loading and expanding
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // to cancel service
            stopSelf();
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only loading is skipped while SAVING. A running expansion is always cancelled here.
     */
    @Override
    public void onDestroy() {
        // need to cancel outstanding reads (loading and expanding) when service stops
        // NOTE: never cancel saving. Need to finish that operation.

        if (status != PlaylistStatus.SAVING) {
            // if saving, let it proceed without cancelling
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Given an Intent, performs one of the pre-defined Manager Actions to manage a Playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and unknown actions are ignored without any broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoadPlaylist.equals(action)) {
                // LOAD PLAYLIST ACTION
                // sets status
                // loads the playlist from the given file
                // a successfully loaded Playlist becomes the current Playlist and a broadcast
                // with the file name and playlist id is sent
                setStatus(PlaylistStatus.LOADING);

                final String loadFromUri = intent.getStringExtra(extraFileName);
                // default maximum age is one day
                final long maxAgeAllowed = intent.getLongExtra(extraMaxPlaylistAgeMilliSecs, 86400000L);
                Playlist playlist = null;

                // A null or empty file name never reaches the loader. It ends in ERROR_LOADING,
                // with no file name in the error broadcast.
                if (loadFromUri != null && !"".equals(loadFromUri)) {
                    playlist = loadPlaylist(loadFromUri, maxAgeAllowed);
                    // Cancellation is checked before the result, so a cancelled load reports an
                    // error even if a playlist was built. An expander left over from an earlier
                    // expand also counts here.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // operation was cancelled, don't report error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // send back error so we can clean up waiters
                        broadcastError(loadFromUri, null);
                    } else if (playlist != null) {
                        // broadcast loaded Playlist
                        broadcastPlaylistLoaded(playlist, loadFromUri);
                    } else {
                        // This covers STALE, NOT_FOUND and ERROR_LOADING. The status set inside
                        // loadPlaylist goes out with the broadcast as the reason.
                        broadcastPlaylistNotLoaded(loadFromUri);
                    }
                } else {
                    // no file name given to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // send back error so we can clean up waiters
                    broadcastError(loadFromUri, null);
                }
            } else if (actionExpandPlaylist.equals(action)) {
                // EXPAND PLAYLIST ACTION
                // sets status
                // expands the current playlist with the tracks from the given array resources
                // if the playlist is successfully expanded, a broadcast with the
                // expanded Playlist id is sent
                // if CANCELLED or ERROR_EXPANDING, send error back so it can be handled on
                // main thread
                setStatus(PlaylistStatus.EXPANDING);
                // Take one snapshot of the static playlist, so a concurrent setCurrentPlaylist
                // cannot swap it during expansion.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    final String expandedPlaylistId = playlistToExpand.id;

                    // The default id 0 is not a valid resource, and getStringArray throws
                    // Resources.NotFoundException for it. Callers must supply all four array ids.
                    int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    String saveExpandedPlaylistToFile = intent.getStringExtra(extraFileName);
                    // A null file name passes the empty check, but savePlaylist rejects it and
                    // then broadcasts ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(saveExpandedPlaylistToFile) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    Playlist playlist = null;
                    if (cancelled) {
                        // process was killed or aborted, don't expand playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        playlist = null;
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it from other threads.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                // get the arrays from the string resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copy the details of the current Playlist
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlistToExpand.description;
                                expander.image = playlistToExpand.image;
                                expander.creator = playlistToExpand.creator;
                                expander.info = playlistToExpand.info;
                                // expand the playlist
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // send back error so we can clean up waiters
                        broadcastError(null, expandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // expanded playlist successfully
                        AudioService.onPlaylistExpanded(playlist);
                        // send expanded playlist id back so it can be used
                        if (playlist != null)
                            broadcastPlaylistExpanded(playlist);
                        // Saving happens after the expanded broadcast. Status then moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            // saving the expanded playlist was requested
                            savePlaylist(playlist, saveExpandedPlaylistToFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // send back error so we can clean up waiters
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (actionSavePlaylist.equals(action)) {
                // SAVE PLAYLIST action
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty name ends in ERROR_SAVING.
                final String saveToUri = intent.getStringExtra(extraFileName);
                // save the static current playlist of the Playlist Manager
                savePlaylist(currentPlaylist, saveToUri);
            } else if (actionCancel.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Gets the current status of the Playlist Manager, stored in Shared Preferences.
     * @param context The context to retrieve preferences from e.g. the application context, or an
     * activity
     * @return The PlaylistStatus of the Manager, or {@link PlaylistStatus#UNKNOWN} if not found
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Status lives in shared preferences so that other components can read it without a
        // reference to the running service. The stored value remains after the service stops.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(preferenceName_status)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Only setStatus writes this key, and it always stores enum names.
            currentStatus = PlaylistStatus.valueOf(prefs.getString(preferenceName_status, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Checks whether playlist expansion is occurring
     * @param context The context to retrieve preferences from e.g. the application context, or an
     * activity
     * @return true if Playlist Expansion is occurring
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether playlist loading or expansion is occurring
     * @param context The context to retrieve preferences from e.g. the application context, or an
     * activity
     * @return true if Playlist Loading or Expansion is occurring
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        // Only the in-progress states count. Terminal states such as FRESH, STALE or
        // CANCELLED_LOADING return false.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a save Playlist operation is occurring (including expansion)
     * @param context The context to retrieve preferences from e.g. the application context, or an
     * activity
     * @return true if Playlist Saving or Expansion is occurring
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts because an expansion can go on to save its result.
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Return the most recently accessed Playlist
     * @return The most recently accessed Playlist or null if none have been accessed so far
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This is the same static field that the loaded and expanded broadcasts overwrite.
     */
    static void setCurrentPlaylist(Playlist playlist) {
         currentPlaylist = playlist;
    }

    /**
     * Creates an Intent that makes the Playlist Manager load a Playlist from a file
     * @param context The context to create the Intent with
     * @param loadFromFileName The file name of the Playlist to load
     * @return Intent for the load action
     */
    static Intent createLoadIntent(Context context, String loadFromFileName) {
        // An explicit component intent, so only this service handles the load.
        Intent intent = new Intent(actionLoadPlaylist, null, context, Radio160512_PlaylistManager.class);
        intent.putExtra(extraFileName, loadFromFileName);
        // a maximum age of 0 turns off the age check, so the playlist is always loaded
        intent.putExtra(extraMaxPlaylistAgeMilliSecs, 0L);
        return intent;
    }

    /**
     * Gets the action prefix for the Playlist Manager
     * @return String Action Prefix for the Playlist Manager
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /*
     * Broadcasts
     */

    /**
     * Broadcasts a Playlist Loaded message, with necessary information to work with the Playlist
     * @param playlist Playlist that was loaded, and to refer to when calling Playlist Manager
     * @param fileName The file name of the Playlist that was loaded
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        Intent intent = new Intent();
        intent.setAction(broadcastPlaylistLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current playlist is set before sending, so receivers that call getCurrentPlaylist
        // see the playlist that was just loaded.
        currentPlaylist = playlist;
        intent.putExtra(extraFileName, fileName);
        // send back the playlist id for easy reference, e.g. for calling the Manager
        // to expand it during the same session, to prevent playlist ID mismatch
        intent.putExtra(extraPlaylistId, playlist.id);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the fact the Playlist was not loaded
     * @param fileName The file name of the Playlist that failed to load
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(broadcastPlaylistNotLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status at send time tells receivers why the load failed.
        intent.putExtra(extraStatus, status.name());
        intent.putExtra(extraFileName, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a Playlist Expanded, with necessary information to work with the updated Playlist
     * @param playlist Playlist that was expanded, and to refer to when calling Playlist Manager
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(broadcastPlaylistExpanded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current playlist is replaced before sending, so receivers see the expanded playlist.
        currentPlaylist = playlist;
        intent.putExtra(extraPlaylistId, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a Playlist was Saved
     * @param fileName The save file name
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(broadcastPlaylistSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extraFileName, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error that happened when attempting a Playlist operation
     * @param fileName Optional file name of the Playlist associated with this error
     * @param playlistId Optional playlist ID associated with this error
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers use the status to tell a cancellation from a failure.
        intent.putExtra(extraStatus, status.name());
        if (fileName != null) {
            intent.putExtra(extraFileName, fileName);
        }
        if (playlistId != null)
            intent.putExtra(extraPlaylistId, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the current status of the Playlist Manager and saves it in Shared Preferences
     * @param newStatus The status to save
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is read by onDestroy and by the broadcasts, and the preference is read by the
        // static getters, so both must always be updated together.
        status = newStatus;
        saveStatus(preferenceName_status, newStatus);
    }

    /**
     * Saves the status param in shared preferences
     * @param name The preference key to save
     * @param status The PlaylistStatus object to write
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Loads the specified Playlist from a file
     * @param playlistFileName The file name of the Playlist
     * @param maxPlaylistAgeAllowedMilliSecs A time in ms; if greater than 0 and the playlist is older
     * than this, it is not built
     * @return The loaded Playlist, or null on error, on cancellation or if the playlist was too old
     */
    private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeAllowedMilliSecs) {
        Playlist playlist = null;
        // create PlaylistLoader, which will load the playlist
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // keep track of time for loading
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(Radio160512_PlaylistManager.this, playlistFileName);
                // check for errors / cancellation
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // compute the age of the loaded Playlist
                final long playlistAgeMilliSecs = currentTime - playlistLoader.timestamp;
                // With a positive maximum, a negative age is stale too. For example, max 86400000
                // and age 90000000 give STALE, and a max of 0 skips the check entirely.
                if (maxPlaylistAgeAllowedMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxPlaylistAgeAllowedMilliSecs)) {
                    // the loaded playlist is older than the allowed age
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // create Playlist
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // send playlist to Audio Service
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ff) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the given Playlist to a File
     * @param playlist The Playlist to save
     * @param saveToFileName The file name for the save
     */
    private void savePlaylist(Playlist playlist, String saveToFileName) {
        // A null playlist, or a null or empty name, skips saving and falls through to the error
        // broadcast.
        if (playlist != null && saveToFileName != null && !"".equals(saveToFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // create a new PlaylistLoader holding the Playlist to save
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, saveToFileName);
                setStatus(PlaylistStatus.SAVED);
                // broadcast success saving the Playlist
                broadcastPlaylistSaved(saveToFileName);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // broadcast error saving the Playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveToFileName, null);
    }
}
