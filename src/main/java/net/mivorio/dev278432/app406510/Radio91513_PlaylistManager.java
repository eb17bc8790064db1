/*
 * Runs playlist loading, expansion and saving as queued background jobs, one intent at a time, and
 * reports each outcome to local broadcast receivers and to AudioService. A LOAD reads a file
 * through a PlaylistLoader and, if it is fresh enough, makes it the shared current playlist. An
 * EXPAND builds a new playlist from the current one plus tracks taken from four string-array
 * resources, and can then save it. Every step writes its status both to a volatile field and to
 * shared preferences, so the static query methods can read progress from any component. A CANCEL
 * intent is acted on in onStartCommand, which flags and cancels the running loader or expander
 * instead of waiting its turn in the queue.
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

public class Radio91513_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared with the static accessors and outlives each service instance; it is
   * replaced after each successful load or expansion.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set only in onStartCommand and never cleared here, so later intents handled by the same
   * instance see it too. Volatile because it is set outside the worker thread that reads it.
   */
  private volatile boolean cancelled;
  /**
   * Held so that onStartCommand and onDestroy can cancel a running expansion or load from outside
   * the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status set; broadcastError and the not-loaded broadcast report its
   * name. The persisted copy is what getStatus reads.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  public Radio91513_PlaylistManager()
  {
    super("Radio91513_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
   * onHandleIntent falls back to one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.action.LOAD", null, context, Radio91513_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Common prefix of every action and broadcast string built below, so receivers can match on it.
   */
  public static String getActionPrefix()
  {
    return "net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.";
  }

  /**
   * Returns null when the file is missing, stale, unreadable or cancelled, or when the loader
   * reports failure. When cancelled, the status is left unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    long now;
    long age;
    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      try
      {
        // The time is taken before loading, so the file's age is measured against when the load
        // began.
        now = System.currentTimeMillis();
        loader.load(this, filename);
        if(!(loader.isCancelled()))
        {
          if(!loader.hasFailed())
          {
            // For example, maxAgeMillis 86400000 and a timestamp 5000 ms before now gives age
            // 5000, which is fresh. A timestamp after now gives a negative age, which counts as
            // stale.
            age = now - loader.timestamp;
            // A positive max age marks older (or future-dated) files as stale
            if((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
            {
              playlist = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService hears about the playlist before onHandleIntent stores it in
              // currentPlaylist and broadcasts it.
              AudioService.onPlaylistLoaded(playlist);
            }
            else
              setStatus(PlaylistStatus.STALE);
          }
          else
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any component that has a context, not just this
   * service. Returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    SharedPreferences prefs;
    PlaylistStatus ret;
    ret = PlaylistStatus.UNKNOWN;
    prefs = context.getSharedPreferences("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager", MODE_PRIVATE);
    if((prefs != null) && (prefs.contains("STATUS")))
      ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return ret;
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent saved = new Intent();
    saved.setAction("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_SAVED");
    saved.addCategory("android.intent.category.DEFAULT");
    saved.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(saved);
  }

  /**
   * Either argument may be null and is then left out of the intent. The status extra always
   * carries the current status name.
   */
  private void broadcastError(String name, String id)
  {
    Intent errBroadcast = new Intent();
    errBroadcast.setAction("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.ERROR");
    errBroadcast.addCategory("android.intent.category.DEFAULT");
    errBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
    if(name != null)
      errBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", name);
    if(id != null)
      errBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", id);
    broadcastManager.sendBroadcast(errBroadcast);
  }

  private void saveStatus(String statusKey, PlaylistStatus stat)
  {
    android.content.SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager", MODE_PRIVATE);
    if(prefs == null)
      return;
    prefsEditor = prefs.edit();
    if(prefsEditor == null)
      return;
    prefsEditor.putString(statusKey, stat.name());
    // commit writes synchronously, so the status is on disk before the worker thread moves on to
    // the next broadcast.
    prefsEditor.commit();
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * On success it records SAVED and sends PLAYLIST_SAVED. A null playlist, a null or empty
   * filename, or an IOException all reach ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader == null)
        return;
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change goes through here so the field and the persisted value stay the same.
   */
  private void setStatus(PlaylistStatus stat)
  {
    status = stat;
    saveStatus("STATUS", stat);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Like the two checks below, this reads the persisted status rather than the field, so it can be
   * called without a service instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    boolean expanding = false;
    PlaylistStatus stat = getStatus(context);
    if(stat == PlaylistStatus.EXPANDING)
      expanding = true;
    return expanding;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    boolean loadingOrExpanding;
    PlaylistStatus stat;
    loadingOrExpanding = false;
    stat = getStatus(context);
    if((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING))
    {
      loadingOrExpanding = true;
    }
    return loadingOrExpanding;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    boolean isSavingOrExpanding = false;
    PlaylistStatus stat = getStatus(context);
    if((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING))
      isSavingOrExpanding = true;
    return isSavingOrExpanding;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running load is stopped by setting the loader's state directly, while an expansion is
   * stopped through its cancel method.
   */
  @Override
  public void onDestroy()
  {
    // A running load is abandoned, but a save is allowed to finish
    if((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if((expander != null) && ((expander.isPending()) || (expander.isRunning())))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * IntentService calls this on its worker thread with one queued intent at a time, so loads,
   * expansions and saves never overlap.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      String action = intent.getAction();
      if("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before anything else, so isLoadingOrExpanding reports true for the
        // whole load.
        setStatus(PlaylistStatus.LOADING);
        String playlistFilename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if((playlistFilename != null) && (!"".equals(playlistFilename)))
        {
          Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
          // loadPlaylist returns null on cancellation without setting a status, so the
          // cancellation outcome is decided here.
          if((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          }
          else
          {
            Intent loadedBroadcast;
            // Covers missing, stale and failed files; the status extra tells receivers which of
            // these happened.
            if(playlist == null)
            {
              loadedBroadcast = new Intent();
              loadedBroadcast.setAction("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              loadedBroadcast.addCategory("android.intent.category.DEFAULT");
              loadedBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
              loadedBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
              broadcastManager.sendBroadcast(loadedBroadcast);
            }
            else
            {
              loadedBroadcast = new Intent();
              loadedBroadcast.setAction("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedBroadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              loadedBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
              loadedBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(loadedBroadcast);
            }
          }
        }
        else
        {
          // A null or empty filename fails without trying to load.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }
      }
      else
      {
        Intent expandedBroadcast;
        if ("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.action.EXPAND".equals(action)) {
          // Expansion needs a current playlist from an earlier load; without one it ends in
          // ERROR_EXPANDING with no ids in the broadcast.
          setStatus(PlaylistStatus.EXPANDING);
          Playlist playlist = null;
          if(currentPlaylist != null)
          {
            // The id is captured before expansion so that error broadcasts name the playlist being
            // expanded.
            String playlistId = currentPlaylist.id;
            // Each of the four resource ids must name a string array; an absent extra reads as 0.
            int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // An empty filename turns off saving after expansion. A null filename still sets the
            // flag, and savePlaylist then records ERROR_SAVING.
            if ((!"".equals(filename))
                    && (intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
              saveAfterExpanding = true;
            }
            // A cancel that arrived before this point ends the expansion without reading any
            // resources.
            if(cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, currentPlaylist.id);
              return;
            }
            else if(currentPlaylist != null)
            {
              Resources res = getResources();
              if(res != null)
              {
                // The new playlist takes the current playlist's id and title, and the fields
                // copied below carry its metadata over.
                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                if(expander != null)
                {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  expander.creator = currentPlaylist.creator;
                  expander.image = currentPlaylist.image;
                  expander.description = currentPlaylist.description;
                  expander.info = currentPlaylist.info;
                  // The four arrays are passed together, so tracks pair up by index across files,
                  // titles, descriptions and track types.
                  playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
            // A cancel during addTracks or build is reported as a cancellation even if a playlist
            // was built.
            if((expander != null) && (expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else
            {
              if(playlist != null)
              {
                setStatus(PlaylistStatus.EXPANDED);
                // Called before currentPlaylist is replaced below; it receives the expanded
                // playlist.
                AudioService.onPlaylistExpanded(playlist);
                if(playlist != null)
                {
                  expandedBroadcast = new Intent();
                  expandedBroadcast.setAction("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                  currentPlaylist = playlist;
                  expandedBroadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcastManager.sendBroadcast(expandedBroadcast);
                }
                // The save runs only after the expanded playlist has replaced currentPlaylist and
                // been broadcast.
                if(saveAfterExpanding)
                  savePlaylist(playlist, filename);
              }
              else
              {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
              }
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME"));
        }
        else if("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.action.CANCEL".equals(action))
        {
          // cancellation is handled in onStartCommand
        }
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the worker
   * is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if((intent != null) && ("net.mivorio.dev278432.app406510.Radio91513.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // Cancel both the loader and the expander, because it is not known which one is running.
      cancelled = true;
      if(loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(expander != null)
      {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued like any other, and onHandleIntent ignores it when it
    // arrives.
    return super.onStartCommand(intent, flags, startId);
  }
}
