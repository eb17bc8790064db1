/*
 * Runs playlist load, expand and save jobs in a background IntentService, one queued intent at a
 * time, and reports each outcome through local broadcasts. A load reads a file, accepts it only if
 * it is not older than the requested age, and stores it as the shared current playlist. An expand
 * builds a larger playlist from the current one plus track lists from string-array resources, and
 * may save the result. A save writes the current playlist to a file. Each status change is also
 * written to shared preferences, so static helpers outside the service can ask whether a job is
 * running, while cancel requests act at once from onStartCommand.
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

public class Radio188162_PlaylistManager extends IntentService {

  /**
   * Shared by the action and broadcast names below and, without its trailing dot, by the
   * preferences file name.
   */
  private static final String BROADCAST_ACTION_PREFIX =
    "net.mivorio.dev278432.app406510.Radio188162.PlaylistManager.";

  // Keys for an intent's extended properties
  static final String EXTRA_FILENAME =
    "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
  static final String EXTRA_STATUS =
    "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID =
    "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

  // Keys used by this service
  private static final String EXTRA_FILES_RES_ID =
    "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_TITLES_RES_ID =
    "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Set in onCreate; all result broadcasts go through it, so they stay inside this app's process.
   */
  private LocalBroadcastManager broadcastManager;

  private static final String ACTION_CANCEL =
    BROADCAST_ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND =
    BROADCAST_ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_LOAD =
    BROADCAST_ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE =
    BROADCAST_ACTION_PREFIX + "action.SAVE";

  static final String BROADCAST_ERROR =
    BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
  static final String BROADCAST_PLAYLIST_EXPANDED =
    BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_LOADED =
    BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
    BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED =
    BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Static so it outlives a single service instance: a load or expand sets it, and later expand
   * and save intents read it, as do other components through the accessors.
   */
  private static Playlist currentPlaylist;

  // Special keys used only locally
  private static final String PREFS_KEY_STATUS =
    EXTRA_STATUS.substring(EXTRA_STATUS.lastIndexOf('.') + 1);

  /**
   * The preferences file is named after the action prefix without its final dot, and the status
   * key above is the text after the last dot of EXTRA_STATUS, that is STATUS.
   */
  private static final String PREFS_NAME = BROADCAST_ACTION_PREFIX.substring(0,
    BROADCAST_ACTION_PREFIX.length() - 1);

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile PlaylistExpander expander;
  private volatile PlaylistLoader loader;

  // Builds an intent that loads the given playlist file regardless of its age
  static Intent createLoadIntent(final Context context,
    final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
      Radio188162_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, which skips the age
    // check; without this extra, onHandleIntent would default to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the prefix of this service's actions and local broadcasts.
   *
   * @return action prefix
   */
  public static String getActionPrefix() {
    return BROADCAST_ACTION_PREFIX;
  }

  /**
   * Uses a new PlaylistLoader kept in the field so a cancel can reach it, and returns the playlist
   * only when loading succeeded and the age test passed; otherwise it returns null with status
   * STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was cancelled.
   */
  private Playlist loadPlaylist(final String filename,
    final long maxAgeMillis) {
    loader = new PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        final long before = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Age runs from the loader's timestamp to the moment just before loading; a timestamp
          // 3,600,000 ms earlier passes the one-day default of 86,400,000, while a timestamp later
          // than that moment gives a negative age and counts as stale.
          final long loadTimeMillis = before - loader.timestamp;
          if ((maxAgeMillis <= 0) ||
            ((loadTimeMillis >= 0) && (loadTimeMillis <= maxAgeMillis))) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the new playlist before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the last status persisted by setStatus, so callers outside the service see progress;
   * UNKNOWN when nothing was stored. A stored name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Get the permanent settings to find the last known status
    final SharedPreferences settings = contextWrapper.getSharedPreferences(
      PREFS_NAME, Context.MODE_PRIVATE);
    if ((settings != null) && settings.contains(PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
        PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reports a failure with the current status name as the reason; filename and playlist id are
   * added only when non-null.
   */
  private void broadcastError(final String filename,
    final String playlistId) {
    final Intent intent = new Intent();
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
   * commit writes synchronously, so the stored status is in place before the broadcast that
   * follows it.
   */
  private void saveStatus(final String prefsKey, final PlaylistStatus status) {
    // Store the status in the permanent settings
    final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
      Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(prefsKey, status.name());
        editor.commit();
      }
    }
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename; any other input, or an IOException while
   * writing, ends in ERROR_SAVING and an error broadcast carrying the filename. Success sends
   * PLAYLIST_SAVED after SAVED is stored.
   */
  private void savePlaylist(final Playlist playlist,
    final String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (final IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Status changes go through here so the field and the persisted value stay in step.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus(PREFS_KEY_STATUS, status);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, because an expand job both builds
   * a playlist and may end by saving it.
   */
  static boolean isLoading(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  public Radio188162_PlaylistManager() {
    super("Radio188162_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone so a write in progress is not marked cancelled; a
    // running or pending expander is cancelled regardless.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isRunning() || loader.isPending())) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time; each branch sets a starting status first so
   * isLoading, isExpanding and isSaving report the job while it runs.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    final Resources resources;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);
        Playlist playlist = null;
        // A null or empty filename fails at once with ERROR_LOADING.
        if ((filename != null) && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Checked after loading because a cancel from onStartCommand can arrive while loadPlaylist
        // is still running.
        if (cancelled ||
            ((loader != null) && loader.isCancelled()) ||
            ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;
        }
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced before the broadcast so receivers calling
          // getCurrentPlaylist see the new one.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        else {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // Expansion works on whatever a load or setCurrentPlaylist stored last; with none, it
        // fails at once with ERROR_EXPANDING.
        final Playlist playlist = currentPlaylist;
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(
          EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
          0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving afterwards needs the flag and a filename other than the empty string; a null
        // filename passes this test and is then rejected inside savePlaylist with ERROR_SAVING.
        final boolean saveAfterExpanding =
          !"".equals(filename) && intent.getBooleanExtra(
          EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null) {
          resources = getResources();
          if (resources != null) {
            // Stored in the field before building so onStartCommand and onDestroy can cancel it
            // mid-build; it copies the source playlist's id, title, creator, description, info and
            // image and appends tracks from the four string arrays.
            expander = new PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions =
                resources.getStringArray(descriptionsResId);
              final String[] ftypes =
                resources.getStringArray(trackTypesResId);
              expander.creator = playlist.creator;
              expander.description = playlist.description;
              expander.info = playlist.info;
              expander.image = playlist.image;
              expandedPlaylist = expander.addTracks(files, titles, descriptions,
                ftypes).build();
            }
          }
        }
        // A cancel during the build wins over any result the build produced.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist first, then the shared playlist is replaced
          // and EXPANDED is broadcast; a requested save comes last and sends its own SAVED or
          // error broadcast.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
              expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the shared current playlist; a null playlist or a missing filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * IntentService queues intents for the worker thread, so a cancel handled only in onHandleIntent
   * would wait behind the job it should stop; here it runs on the main thread as soon as it
   * arrives, flags the loader and expander, and stops the service, while super still queues the
   * intent for the empty CANCEL branch.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
    final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
