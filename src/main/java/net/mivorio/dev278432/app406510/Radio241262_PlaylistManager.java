/*
 * Runs playlist work on the background worker thread of an IntentService: it loads a playlist from
 * a file, expands the currently held playlist with tracks taken from string-array resources, and
 * saves a playlist to a file. Each outcome is reported as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers can
 * report progress from any component without binding to the service. The loaded or expanded
 * playlist lives in a static field that is shared across service instances and is read by the
 * expand and save actions. Cancel intents are intercepted in onStartCommand on the main thread,
 * which sets flags that the worker checks.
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

public class Radio241262_PlaylistManager extends IntentService {

  // Actions the service can perform
  private static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.action.SAVE";
  /**
   * ACTION_CANCEL is acted on in onStartCommand; when its queued copy later reaches
   * onHandleIntent, nothing happens.
   */
  private static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.action.CANCEL";

  // Broadcasts receivers can subscribe to
  public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   * Error broadcasts always carry EXTRA_STATUS, and carry EXTRA_FILENAME and EXTRA_PLAYLIST_ID
   * only when those values are non-null.
   */
  public static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.ERROR";

  // Parameters that can be passed to the service when asking it to perform work.
  public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";   // e.g. ACTION_LOAD
  public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";   // e.g. ACTION_EXPAND
  public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";   // e.g. ACTION_EXPAND
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";   // e.g. ACTION_EXPAND
  public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";   // e.g. ACTION_EXPAND
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";   // e.g. ACTION_EXPAND
  /**
   * A value of zero or less turns off the age check in loadPlaylist; if the extra is absent, a
   * one-day limit applies.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Key under which setStatus stores the status enum's name in the service's preferences file.
   */
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it outlives service instances; it is written by the loaded and expanded broadcasts
   * and by setLoadedPlaylist, and read by the expand and save actions.
   */
  private static Playlist _loadedPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus _status;
  private volatile Playlist.PlaylistLoader _store;
  private volatile Playlist.PlaylistExpander _expander;
  /**
   * Set only by a cancel intent, and never cleared afterwards, so it stays true for the rest of
   * this instance's life.
   */
  private volatile boolean _cancelled;

  private LocalBroadcastManager _broadcastManager;

  public Radio241262_PlaylistManager() {
    super("Radio241262_PlaylistManager");
    // Only the field starts as UNKNOWN; the persisted status is left untouched until the first
    // setStatus call.
    _status = PlaylistStatus.UNKNOWN;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio241262_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  public static String getPrefix() {
    return "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.";
  }

  /**
   * If the key is absent, this returns UNKNOWN; valueOf throws IllegalArgumentException if the
   * stored string does not match an enum name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * EXPANDING counts as busy in both this helper and isSavingOrExpanding.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Every broadcast method uses this manager, so the broadcasts depend on onCreate having run
    // first.
    _broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is busy is marked cancelled unless the service is saving, which lets a save in
    // progress finish; a busy expander is always cancelled.
    if ((_status != PlaylistStatus.SAVING) &&
        (_store != null) &&
        (_store.isRunning() || _store.isPending())) {
      _store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (_expander != null) {
      if (_expander.isRunning() || _expander.isPending()) {
        _expander.cancel();
      }
    }

    super.onDestroy();
  }

  static Playlist getLoadedPlaylist() { return _loadedPlaylist; }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted first, and each outcome below then overwrites it.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 1000*60*60*24 = 86,400,000 ms applies only when the extra is missing, and
        // it fits in an int before it is widened.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel from any source throws away the result, even when loadPlaylist succeeded.
          if (!_cancelled &&
              (_store == null || !_store.isCancelled()) &&
              (_expander == null || !_expander.isCancelled())) {
            if (playlist != null) {
              broadcastPlaylistLoaded(filename, playlist);
            }
            else {
              // A null result covers the NOT_FOUND, STALE and ERROR_LOADING cases; the broadcast
              // carries the status that loadPlaylist set, so receivers can tell these cases apart.
              broadcastPlaylistNotLoaded(filename);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        String playlistId = null;
        Playlist expandedPlaylist = null;

        // Copying to a local keeps the whole expansion on one playlist, even if the static field
        // is replaced in the meantime.
        Playlist playlist = _loadedPlaylist;
        if (playlist != null) {
          playlistId = playlist.id;

          // All four resource ids must be supplied; a missing one defaults to 0, and
          // getStringArray throws Resources.NotFoundException for that id.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off the save, but a null filename passes this test;
          // savePlaylist then reports ERROR_SAVING.
          final boolean savePlaylistAfterExpanding = (!"".equals(savePlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before expansion starts ends the intent here, and no expander is
          // created.
          if (_cancelled) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The expander is stored in the field so that a cancel or onDestroy can reach it
                // while addTracks is running.
                _expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (_expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);

                  _expander.description = playlist.description;
                  _expander.image = playlist.image;
                  _expander.creator = playlist.creator;
                  _expander.info = playlist.info;

                  // The four arrays are passed as parallel lists to addTracks, and build produces
                  // the new playlist.
                  expandedPlaylist = _expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // A cancel during building takes precedence over any playlist that was produced.
          if ((_expander != null) && _expander.isCancelled()){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (expandedPlaylist != null) {
              // The order matters: the status becomes EXPANDED, AudioService is notified, the
              // broadcast replaces the static playlist, and then the optional save moves the
              // status to SAVING and then to SAVED or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);

              AudioService.onPlaylistExpanded(expandedPlaylist);

              broadcastPlaylistExpanded(expandedPlaylist);

              if (savePlaylistAfterExpanding) {
                savePlaylist(expandedPlaylist, savePlaylistFilename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          // With no playlist held, playlistId is still null, so the error broadcast carries only
          // the status.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = _loadedPlaylist;
        final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
        // A null static playlist or a null or empty filename ends in ERROR_SAVING inside
        // savePlaylist.
        savePlaylist(playlist, savePlaylistFilename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread before the intent is queued, so it can interrupt work that is
      // already running on the worker thread; stopSelf then leads to onDestroy.
      if (ACTION_CANCEL.equals(action)) {
        _cancelled = true;
        if (_store != null) { _store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        if (_expander != null) { _expander.cancel(); }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Errors from all three paths, a null playlist, a null or empty filename, and an IOException,
   * end in ERROR_SAVING plus an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String savePlaylistFilename) {
    boolean error = false;

    if (playlist != null) {
      if ((savePlaylistFilename != null) &&
          (!"".equals(savePlaylistFilename))) {
        setStatus(PlaylistStatus.SAVING);

        // Kept in _store so that a cancel intent can reach it; onDestroy leaves it alone because
        // the status is SAVING.
        _store = new Playlist.PlaylistLoader(playlist);
        if (_store != null) {
          try {
            _store.save(this, savePlaylistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(savePlaylistFilename);
          }
          catch (IOException ioe) {
            ioe.printStackTrace();
            error = true;
          }
        }
      }
      else {
        error = true;
      }
    }
    else {
      error = true;
    }

    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(savePlaylistFilename, null);
    }
  }

  /**
   * Returns a playlist only in the FRESH case and returns null otherwise, leaving the reason in
   * _status for the not-loaded broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    _store = new Playlist.PlaylistLoader();
    if (_store != null) {

      try {
        // Taken before the load, so the time spent reading the file does not count toward the age.
        long now = System.currentTimeMillis();

        _store.load(this, filename);
        // A cancel leaves the status as the caller set it. An uncancelled failure is then
        // broadcast as not loaded with ERROR_LOADING.
        if (_store.isCancelled() || _store.hasFailed()) {
          playlist = null;
          if (!_store.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else {
          long age = now - _store.timestamp;
          // A saved timestamp in the future (age < 0) also counts as stale. For example, with a
          // max age of 86,400,000 and a timestamp 90,000,000 ms before now, the playlist is STALE.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = _store.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException fnfe) {
        // FileNotFoundException is caught before IOException, its superclass, so that a missing
        // file is reported as NOT_FOUND rather than as ERROR_LOADING.
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        playlist = null;
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist) { _loadedPlaylist = loadedPlaylist; }

  private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
    if (loadedPlaylist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // The static playlist is replaced only when a non-null playlist is broadcast.
      _loadedPlaylist = loadedPlaylist;

      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

      _broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Reads the status that loadPlaylist left, such as STALE or NOT_FOUND.
    broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

    _broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String savedPlaylistFilename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);

    _broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // After expansion, the expanded playlist becomes what later save and expand actions operate
      // on.
      _loadedPlaylist = expandedPlaylist;

      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

      _broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void setStatus(PlaylistStatus status) {
    // The field and the preferences are always updated together, so readStatus matches the
    // worker's view once this returns.
    _status = status;

    persistStatus(PREF_STATUS, status);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // The status is read from the field, so callers must call setStatus before broadcasting an
    // error.
    broadcastIntent.putExtra(EXTRA_STATUS, _status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    _broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, unlike apply, so the persisted status is visible to other
        // components immediately.
        editor.commit();
      }
    }
  }
}
