package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for managing a playlist. To support this, the
 * service also loads and saves playlist files to and from storage.
 */
public class Radio77776_PlaylistManager extends IntentService {

  /**
   * SharedPreferences file that holds the persisted status, so the static is* helpers can read it
   * without a running service instance.
   */
  private static final String   PREFS_STR                      = "net.mivorio.dev278432.app406510.Radio77776.PlaylistManager";
  private static final String   STATUS_STR                     = "STATUS";

  /**
   * Static, so the playlist is shared by every instance of this service and outlives onDestroy
   * while the process lives.
   */
  private static Playlist       currentPlaylist                = null;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread; a cancel set on one must be seen by the other.
   */
  private volatile Playlist.PlaylistLoader      loader;
  private volatile Playlist.PlaylistExpander    expander;
  /**
   * Never cleared once set, so it stays true for the rest of this instance's life.
   */
  private volatile boolean                      cancelled;
  private volatile PlaylistStatus               status         = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager                 broadcastManager;

  public Radio77776_PlaylistManager() {
    super("Radio77776_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context,
      final String filename) {
    final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
        context, Radio77776_PlaylistManager.class);
    intent.putExtra(getExtraPrefix() + "FILENAME", filename);
    // A max age of 0 disables the age check in loadPlaylist. The one-day default in onHandleIntent
    // applies only when this extra is absent.
    intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Get the string prefix that the actions and broadcasts of this service have.
   *
   * @return The action prefix.
   */
  public static String getActionPrefix() {
    return "net.mivorio.dev278432.app406510.Radio77776.PlaylistManager.";
  }

  /**
   * Loads the given playlist, if the playlist's age in milliseconds is not more than the
   * number of milliseconds passed in, or that number is not positive. If not, the status
   * will be set to STALE.
   *
   * @param filename The playlist's filename.
   * @param mostRecentMilliSecs The number of milliseconds in the past to look for a
   * playlist.
   * @return The loaded playlist, or null.
   */
  private Playlist loadPlaylist(final String filename, final long mostRecentMilliSecs) {
    loader = new Playlist.PlaylistLoader();
    Playlist pl = null;
    if (loader != null) {
      try {
        // Taken before open, so time spent opening the file does not count toward the playlist's
        // age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long duration = now - loader.timestamp;
          // A negative age (saved time later than now) counts as stale unless the limit is
          // disabled. With a one-day limit of 86,400,000 ms, a file saved 90,000,000 ms ago is
          // STALE.
          if (mostRecentMilliSecs <= 0 || (duration >= 0 && duration <= mostRecentMilliSecs)) {
            pl = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl); // Notify audio service
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return pl;
  }

  // ********** Status Stuff

  /**
   * Read the status of the playlist manager. Status is persistent across different
   * instances of the Playlist Manager.
   *
   * @param context Any context.
   * @return Current status.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus stat = PlaylistStatus.UNKNOWN;
    final SharedPreferences pref = context.getSharedPreferences(PREFS_STR, Context.MODE_PRIVATE);
    if (pref != null && pref.contains(STATUS_STR)) {
      // Enum valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant.
      stat = PlaylistStatus.valueOf(pref.getString(STATUS_STR, PlaylistStatus.UNKNOWN.name()));
    }

    return stat;
  }

  // ******************* Send messages to others

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(getExtraPrefix() + "FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the current status field, so callers must call setStatus before this.
    intent.putExtra(getExtraPrefix() + "STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra(getExtraPrefix() + "FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  // Prefix of the "extra" keys of the intents sent and received by this service.
  private static String getExtraPrefix() {
    return "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
  }

  /**
   * Changes and saves the status of the playlist manager.
   *
   * @param stat The new status.
   */
  private void setStatus(final PlaylistStatus stat) {
    status = stat;
    writeStatus(STATUS_STR, status);
  }

  private void writeStatus(final String key, final PlaylistStatus stat) {
    final SharedPreferences pref = getSharedPreferences(PREFS_STR, Context.MODE_PRIVATE);
    if (pref != null) {
      final SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString(key, stat.name());
        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        // The value persists, so if the process dies mid-task, LOADING or SAVING stays stored.
        edit.commit();
      }
    }
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Indicates whether a playlist manager is currently expanding, as indicated by
   * persistent shared preferences.
   *
   * @param context Any context.
   * @return True if expanding, false if not.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Indicates whether a playlist manager is currently loading or expanding, as indicated by
   * persistent shared preferences.
   *
   * @param context Any context.
   * @return True if, and only if, your playlist manager is currently loading or expanding.
   */
  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus stat = readStatus(context);
    // EXPANDING counts as both loading and saving.
    return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
  }

  /**
   * Indicates whether a playlist manager is currently saving or expanding, as indicated by
   * persistent shared preferences.
   *
   * @param context Any context.
   * @return True if, and only if, your playlist manager is currently saving or expanding.
   */
  static boolean isSaving(final ContextWrapper context) {
    final PlaylistStatus stat = readStatus(context);
    return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader in use for writing is left alone while saving. Only an expander still pending or
    // running gets cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
        final long maxAge = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS",
            DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename ends in ERROR_LOADING without touching storage.
        if (filename != null && !"".equals(filename)) {
          final Playlist pl = loadPlaylist(filename, maxAge);
          // Cancellation is checked after loading and wins over a playlist that was read; that
          // playlist is then dropped.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (pl != null) {
            if (pl != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = pl;
              broadcast.putExtra(getExtraPrefix() + "FILENAME", filename);
              broadcast.putExtra(getExtraPrefix() + "PLAYLIST_ID", pl.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            final Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status may be STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(getExtraPrefix() + "STATUS", this.status.name());
            broadcast.putExtra(getExtraPrefix() + "FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist pl = null;
        final Playlist initialList = currentPlaylist;
        if (initialList != null) {
          final String id = initialList.id;
          // All four resource ids default to 0. getStringArray throws Resources.NotFoundException
          // for an id with no array, so callers must supply real ones.
          final int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
          final int descrsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
          final int typesResId = intent.getIntExtra(
              getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
          boolean save = false;
          // A null filename still reads the save flag. savePlaylist then rejects it with
          // ERROR_SAVING.
          if (!"".equals(filename)) {
            save = intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, initialList.id);
            return;
          } else if (initialList != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(initialList.id, initialList.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descrsResId);
                final String[] types = resources.getStringArray(typesResId);
                expander.creator = initialList.creator;
                expander.info = initialList.info;
                expander.description = initialList.description;
                expander.image = initialList.image;
                pl = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (pl != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service receives the expanded list; currentPlaylist is
            // replaced with the expanded one just below.
            AudioService.onPlaylistExpanded(pl); // Notify audio service

            if (pl != null) {
              final Intent notify = new Intent();
              notify.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              notify.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = pl;
              notify.putExtra(getExtraPrefix() + "PLAYLIST_ID", pl.id);
              broadcastManager.sendBroadcast(notify);
            }
            if (save) {
              // Saving runs after the EXPANDED broadcast, so listeners next see SAVING, then SAVED
              // or ERROR_SAVING.
              savePlaylist(pl, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current. With none loaded, this ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(getExtraPrefix() + "FILENAME"));
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * IntentService handles intents one at a time on its worker, so a queued CANCEL would wait
   * behind the task it is meant to stop. It is acted on here instead, as soon as it arrives.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null
        && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(final Playlist pl, final String filename) {
    boolean error = true;
    // A null playlist or a null or empty filename skips the write and reports ERROR_SAVING.
    if (pl != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(pl);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          error = false;
          broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
}
