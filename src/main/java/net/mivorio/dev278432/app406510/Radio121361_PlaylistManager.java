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
 * Manager of a playlist (load, expand, save).
 * This service can be used to perform any of these playlist-related operations:
 * <ul>
 * <li>{@link #ACTION_LOAD}: loads a playlist from a file stored in local storage.</li>
 * <li>{@link #ACTION_EXPAND}: expands the loaded playlist with the items given by string array
 * resources.</li>
 * <li>{@link #ACTION_SAVE}: saves the loaded playlist to a file on local storage.</li>
 * <li>{@link #ACTION_CANCEL}: cancels the currently active operation.</li>
 * </ul>
 */
public class Radio121361_PlaylistManager extends IntentService {

  /**
   * Action to load or re-load the playlist to play from a file stored in local storage.
   */
  private static final String ACTION_LOAD =
      "net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.action.LOAD";

  /**
   * Action to expand the loaded playlist with the items listed in the string array resources
   * passed as extras, optionally saving it afterwards.
   */
  private static final String ACTION_EXPAND =
      "net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.action.EXPAND";

  /**
   * Action to save the loaded playlist. Callers of this action must pass as a parameter
   * the name of the file to save the playlist to.
   */
  private static final String ACTION_SAVE =
      "net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.action.SAVE";

  /**
   * Action to cancel the current action.
   */
  private static final String ACTION_CANCEL =
      "net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.action.CANCEL";

  /**
   * Broadcast action to broadcast a loaded playlist.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      "net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * Broadcast action for broadcasting that the playlist wasn't loaded.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast action to broadcast a expanded playlist.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast action to broadcast a saved playlist.
   */
  private static final String BROADCAST_PLAYLIST_SAVED =
      "net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Broadcast action to broadcast that an error happened (load, expand or save).
   */
  private static final String BROADCAST_ERROR =
      "net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.ERROR";

  /**
   * Extra with the id of the playlist in the broadcasts.
   */
  private static final String EXTRA_PLAYLIST_ID =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Parameter with the playlist filename to load or to save.
   */
  private static final String EXTRA_FILENAME =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";

  /**
   * Loads and saves the playlist file; kept to allow cancelling the operation.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Broadcast manager to manage local broadcast of the app.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Status of the manager, used to indicate if there's an ongoing operation
   * including which one (see {@link PlaylistStatus} for more info).
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set when the {@link #ACTION_CANCEL} action is passed to the service.
   */
  private volatile boolean cancelled;

  /**
   * Last loaded or expanded playlist kept in memory.
   */
  private static Playlist loadedPlaylist;

  /**
   * Constructor that does nothing except setting the name for the handling thread.
   */
  public Radio121361_PlaylistManager() {
    super("Radio121361_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued. Cancel therefore takes effect
    // while onHandleIntent is still busy on the worker thread, not after the running operation
    // ends.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag is only ever set to true, so it stays set for the rest of this service
        // instance's life.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf() with no start id stops the service even with intents still queued. Queued
        // intents not yet handled are dropped when the service is destroyed.
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A running save is left alone on destroy, so the file write is not cut off. Running loads and
    // expansions are cancelled.
    if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Creates an intent to call this service to load a playlist from a file on local storage.
   *
   * @return The resulting intent.
   * @see #ACTION_LOAD
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio121361_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 means no age limit in loadPlaylist, so this load accepts a file of any age.
    // Without this extra, DEFAULT_MAX_AGE (one day) would apply.
    intent.putExtra(Radio121361_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Returns the prefix of this service's actions and broadcasts.
   * @return The action prefix.
   */
  public static String getActionPrefix() {
    // Must match the prefix of the ACTION_ and BROADCAST_ constants. The EXTRA_ keys use a
    // different prefix without "Radio121361.".
    return "net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.";
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // The status is persisted first, so loadStatus reports LOADING for the whole read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
        // A null or empty filename skips loading and is reported as ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Checked after loading, so a cancel reports CANCELLED_LOADING even if the playlist was
          // read. A cancelled expander left from an earlier expand also counts.
          if (!cancelled && (loader == null || !loader.isCancelled())
                  && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              broadcastPlaylistLoaded(filename, playlist);
            } else {
              // Status here is the one loadPlaylist set (NOT_FOUND, STALE or ERROR_LOADING).
              broadcastPlaylistNotLoaded(filename);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // This local shadows the static field and is read once. A later setLoadedPlaylist does not
        // change which playlist is expanded here.
        Playlist loadedPlaylist = getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // The id is kept before expanding so error broadcasts can name the playlist.
          String loadedPlaylistId = loadedPlaylist.id;
          // Each missing resource extra gives id 0. Resources.getStringArray throws
          // NotFoundException for an id it cannot find.
          final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a filename that is not empty. A null filename passes
          // this test, but savePlaylist then reports ERROR_SAVING.
          final boolean doSave = !"".equals(filename)
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist;
          final boolean cancelledBeforeExpanding = cancelled;
          if (cancelledBeforeExpanding) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            expandedPlaylist = null;
          } else {
            expandedPlaylist = expandPlaylist(loadedPlaylist, fileRes, titleRes,
                                              descRes, typeRes);
          }
          if (cancelledBeforeExpanding) {
            // Already reported as CANCELLED_EXPANDING above.
          } else if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the expanded playlist. The broadcast below then replaces the
              // static loaded playlist with the expanded one.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              broadcastPlaylistExpanded(expandedPlaylist);
              if (doSave) {
                // The save runs on the same worker thread after the broadcast, so status goes
                // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, loadedPlaylistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no loaded playlist or no filename, this ends in an ERROR_SAVING broadcast.
        savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // onStartCommand() contains the logic to cancel operations
      }
    }
  }

  /**
   * Broadcasts that the playlist was loaded.
   *
   * @param filename Filename of the loaded playlist.
   * @param playlist The loaded playlist.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers calling getLoadedPlaylist already see the new playlist.
      Radio121361_PlaylistManager.setLoadedPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Broadcasts that the playlist wasn't loaded.
   *
   * @param filename Filename of the playlist to load.
   */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell NOT_FOUND from STALE or ERROR_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts that the playlist was expanded.
   *
   * @param playlist The expanded playlist.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      Radio121361_PlaylistManager.setLoadedPlaylist(playlist);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Broadcasts that the playlist was saved.
   *
   * @param filename Filename of the playlist saved.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts that an error happened.
   *
   * @param filename     Filename of the playlist to load or save, or null.
   * @param playlistId   Id of the playlist expanded, if the error happened when expanding, otherwise null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status is kept in memory and in shared preferences, so other components can read it
   * through loadStatus without binding to the service.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences =
        getSharedPreferences("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager",
                             Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously on the worker thread, so the status is stored before any
        // following broadcast is sent.
        editor.commit();
      }
    }
  }

  /**
   * Save a playlist.
   *
   * @param playlist The playlist to save.
   * @param filename The filename to use to save the playlist to.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so a cancel intent can mark this write as cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        // Only a successful write returns here. A null playlist, an empty filename or an
        // IOException all fall through to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Load a playlist.
   *
   * @param filename The filename to use to load the playlist from.
   * @param maxAge   Maximum age in milliseconds of the file, 0 or less for no limit.
   * @return The loaded playlist, or null if it wasn't loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before reading the header, so time spent reading does not add to the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // cancelled or aborted, nothing to load; the caller reports a cancel as CANCELLED_LOADING
          setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          long diff = now - loader.timestamp;
          // With maxAge 86,400,000 (one day), a file stamped 25 hours earlier gives diff
          // 90,000,000 and is stale. A timestamp in the future (diff < 0) is also stale, and
          // maxAge of 0 or less disables the check.
          boolean expired = maxAge > 0 && (diff < 0 || diff > maxAge);
          if (expired) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // If readPlaylist throws, FRESH is never set and the catch below sets the status.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first or the
        // code does not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Object that implements the logic to expand one playlist.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Expands a loaded playlist based on string array resources.
   *
   * @param loadedPlaylist The loaded playlist to expand.
   * @param fileRes        Id of array with the files of the items.
   * @param titleRes       Id of array with the titles of the items.
   * @param descRes        Id of array with the descriptions of the items.
   * @param typeRes        Id of array with the track types of the items.
   * @return Expanded playlist, null if couldn't be expanded.
   */
  private Playlist expandPlaylist(Playlist loadedPlaylist, int fileRes, int titleRes,
                                  int descRes, int typeRes) {
    Resources res = getResources();
    if (res != null) {
      // A new expander for each call, kept in the field so cancel and onDestroy can reach it.
      expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
      if (expander != null) {
        String[] objFilenameEntries = res.getStringArray(fileRes);
        String[] objTitleEntries = res.getStringArray(titleRes);
        String[] objDescEntries =
            res.getStringArray(descRes);
        String[] objTrackTypeEntries =
            res.getStringArray(typeRes);
        // The metadata is copied so the expanded playlist keeps the loaded one's id, title,
        // author, image, description and media URL.
        expander.creator = loadedPlaylist.creator;
        expander.image = loadedPlaylist.image;
        expander.description = loadedPlaylist.description;
        expander.info = loadedPlaylist.info;
        Playlist expandedPlaylist = expander.addTracks(objFilenameEntries, objTitleEntries,
                                                      objDescEntries, objTrackTypeEntries).build();
        return expandedPlaylist;
      }
    }
    return null;
  }

  /**
   * Gets the status of a playlist manager service.
   *
   * @param context Context on which to get the status of the playlist manager.
   * @return The current status of the playlist manager.
   */
  static PlaylistStatus loadStatus(ContextWrapper context) {
    // The stored value outlives the process, so a status written during an operation that never
    // finished is still returned.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
      context.getSharedPreferences("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager",
                             Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  /**
   * Sets the loaded playlist in memory.
   *
   * @param loadedPlaylist The playlist to set as loaded.
   */
  static void setLoadedPlaylist(Playlist loadedPlaylist) {
    // A static field shared by every service instance and caller, with no locking. It lasts as
    // long as the process, not the service.
    Radio121361_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  /**
   * Gets the loaded playlist (in memory) through this manager.
   *
   * @return The loaded playlist.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Checks if the playlist manager is expanding.
   *
   * @param context Context on which to get the status of the playlist manager.
   * @return Boolean indicating if the playlist is expanding or not.
   */
  static boolean isExpanding(ContextWrapper context) {
    return loadStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the playlist manager is loading or expanding.
   *
   * @param context Context on which to get the status of the playlist manager.
   * @return Boolean indicating if the playlist is loading/expanding or not.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the playlist manager is saving or expanding.
   *
   * @param context Context on which to get the status of the playlist manager.
   * @return Boolean indicating if the playlist is saving or expanding or not.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Parameter with resource id for the array with the items' files.
   */
  public static final String EXTRA_FILES_RES_ID =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
  /**
   * Parameter with resource id for the array with the items' titles.
   */
  public static final String EXTRA_TITLES_RES_ID =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
  /**
   * Parameter with resource id for the array with the items' descriptions.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /**
   * Parameter with resource id for the array with the items' track types.
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Parameter with maximum age in milliseconds to consider the playlist fresh.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
    "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Carries the status name in the NOT_LOADED and ERROR broadcasts.
   */
  private static final String EXTRA_STATUS =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
  /**
   * Boolean extra, read as false when absent.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Maximum age of a loaded playlist when the intent gives none: one day.
   */
  private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
}
