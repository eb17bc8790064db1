/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by intents
 * whose action is getActionPrefix() plus "action.LOAD", "action.EXPAND", "action.SAVE" or
 * "action.CANCEL". onHandleIntent dispatches each action: loading and saving go through a
 * Playlist.PlaylistLoader, and expansion builds a Playlist.PlaylistExpander from string-array
 * resources. Every status change goes through setStatus, which also writes it to shared
 * preferences so that static helpers such as isLoading can read it from any context. Results go
 * out as local broadcasts, and the static currentPlaylist is replaced whenever a load or expansion
 * succeeds. A CANCEL intent is caught in onStartCommand, which sets flags that the worker checks
 * after each long step.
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
import java.util.concurrent.TimeUnit;

public class Radio240459_PlaylistManager extends IntentService
{
  /**
   * Name of the preferences file that holds the persisted status, stored as a PlaylistStatus name
   * under SETTING_STATUS.
   */
  private static final String SHARED_PREFS_NAME =
      "net.mivorio.dev278432.app406510.Radio240459.PlaylistManager";
  private static final String SETTING_STATUS = "STATUS";

  /**
   * Extra keys for request intents and for the broadcasts this service sends back.
   */
  private static final String EXTRA_FILENAME =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Actions of the local broadcasts that report the outcome of each request.
   */
  private static final String BROADCAST_PLAYLIST_SAVED =
      "net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      "net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED =
      "net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Static, so it outlives a single service instance; EXPAND and SAVE read it, and
   * setCurrentPlaylist and the loaded and expanded broadcasts replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy write or cancel these on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the status; broadcastError and broadcastPlaylistNotLoaded send its name to
   * receivers.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio240459_PlaylistManager()
  {
    super("Radio240459_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
   * maxAgeMillis > 0.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
        Radio240459_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Shared prefix of every request action; onHandleIntent and onStartCommand compare actions
   * against it.
   */
  public static String getActionPrefix()
  {
    return "net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.";
  }

  /**
   * Saves the playlist to "filename".
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // Stays false unless loader.save returns without an IOException. A null playlist or a null or
    // empty filename skips saving and ends in ERROR_SAVING with an error broadcast.
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Kept in the field so that onDestroy can see it; while the status is SAVING, onDestroy
      // leaves it uncancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }

      try
      {
        loader.save(this, filename);
        saved = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    if (saved)
    {
      setStatus(PlaylistStatus.SAVED);

      broadcastPlaylistSaved(filename);
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Returns a playlist only on the fresh path; cancellation, failure, staleness and a missing file
   * all return null, and each case except cancellation records its own status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Captured before loading and compared with the loader's timestamp afterwards.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // When cancelled, the status is left unchanged and null is returned.
        if (loader.isCancelled())
        {
          // Do nothing.
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          // Example: with maxAgeMillis = 86,400,000 (24 hours), a timestamp 90,000,000 ms old
          // gives STALE. A timestamp in the future gives a negative elapsed time and is also
          // STALE.
          long elapsedMillis = now - loader.timestamp;
          if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Only here is AudioService told about the new playlist.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException ex0)
      {
        // This catch must stay before the IOException catch, because FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
   * the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(
        SHARED_PREFS_NAME, MODE_PRIVATE);
    if (preferences != null && preferences.contains(SETTING_STATUS))
    {
      String name = preferences.getString(SETTING_STATUS, status.name());
      status = PlaylistStatus.valueOf(name);
    }
    return status;
  }

  /**
   * Like the other broadcast helpers, this relies on broadcastManager, which is only set in
   * onCreate.
   */
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell error kinds apart by this status name, so setStatus must run before this
    // helper.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME,
        MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus in other components sees the new value as
        // soon as setStatus returns.
        editor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(SETTING_STATUS, this.status);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading too, so callers don't start a load while an expansion is running.
   */
  static boolean isLoading(ContextWrapper context)
  {
    boolean loading = false;
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.LOADING)
    {
      loading = true;
    }
    else if (status == PlaylistStatus.EXPANDING)
    {
      // If we are expanding that assume we are loading (initializing) as well.
      loading = true;
    }
    return loading;
  }

  /**
   * EXPANDING also counts as saving, because an expansion may end by saving the expanded playlist.
   */
  static boolean isSaving(ContextWrapper context)
  {
    boolean saving = false;
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.SAVING)
    {
      saving = true;
    }
    else if (status == PlaylistStatus.EXPANDING)
    {
      // If we are expanding that assume we are saving (initializing) as well.
      saving = true;
    }
    return saving;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running or pending load is cancelled by setting the loader state directly. A save is never
    // interrupted, but an expander is cancelled whatever the status is.
    if (status != PlaylistStatus.SAVING)
    {
      // While a playlist is being saved the loader must not be cancelled. Otherwise any
      // in-progress loading can safely be cancelled.
      if (loader != null)
      {
        if (loader.isRunning() || loader.isPending())
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread, one queued intent at a time, so actions never overlap within an
    // instance.
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 24-hour default applies only when the extra is absent; createLoadIntent always
        // supplies 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            TimeUnit.HOURS.toMillis(24));
        Playlist playlist = null;
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked after the load returns, since a CANCEL may have arrived meanwhile; the status
          // then becomes CANCELLED_LOADING, replacing whatever loadPlaylist recorded.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (playlist != null)
          {
            broadcastPlaylistLoaded(filename, playlist);
          }
          else
          {
            // Covers stale, not-found and failed loads; the broadcast carries the status so
            // receivers can tell which one happened.
            broadcastPlaylistNotLoaded(filename, playlist);
          }
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist expandedPlaylist = null;
        Playlist playlist = currentPlaylist;
        String playlistId = null;
        String filename = null;
        boolean saveAfterExpanding = false;
        // Missing resource-id extras default to 0; Resources.getStringArray throws
        // NotFoundException for an id that does not exist.
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        if (playlist != null)
        {
          playlistId = playlist.id;
          filesResId = intent.
              getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.
              getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.
              getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.
              getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename still reads the flag, and
          // savePlaylist then reports ERROR_SAVING.
          saveAfterExpanding = "".equals(filename) ? false : intent.
              getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
          // A cancel that came before expansion stops the request before any resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // Stored in the field before building so that a CANCEL or onDestroy can cancel it
              // mid-build.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.image = playlist.image;
                expander.creator = playlist.creator;
                expander.info = playlist.info;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Checked again after build, because a cancel may have arrived while tracks were being
        // added.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // Stays null if getResources returned null, which ends in ERROR_EXPANDING.
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService is told first; the broadcast that follows makes the expanded playlist the
          // current one, which a later SAVE will write.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null)
          {
            broadcastPlaylistExpanded(expandedPlaylist);
          }

          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever currentPlaylist holds at this moment, which may be null and then gives
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        // Handled in onStartCommand();
      }
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Replaced before sending so that receivers calling getCurrentPlaylist get the expanded
    // playlist.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String filename, Playlist playlist)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Set before sending so that receivers see the loaded playlist through getCurrentPlaylist.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
    // expander while the worker is still busy with them. stopSelf then leads to onDestroy, and the
    // intent is still passed on to super.
    if (intent != null)
    {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
